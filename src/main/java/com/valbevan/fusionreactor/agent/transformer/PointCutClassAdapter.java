/*
 * Sits between a ClassReader and a ClassWriter: each class event passes straight to the writer,
 * and each concrete method's writer visitor is wrapped by the adapter of every pointcut that
 * matches it. The adapted flag records whether any wrapping happened, so isAdapted is only
 * meaningful once the reader has visited every method.
 */
package com.valbevan.fusionreactor.agent.transformer;

import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassWriter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * Copies a class into the writer and wraps each method with body that a pointcut matches in that
 * pointcut's adapter; several matching pointcuts nest in their registration order.
 */
public class PointCutClassAdapter extends ClassVisitor
{
	private final Class<?> classBeingRedefined;
	private final ClassLoader loader;
	private final ClassReader classReader;
	private final ClassNode classNode;
	private final String className;
	private final IPointCut[] pointCuts;
	/**
	 * Set by the first wrapped method and never cleared.
	 */
	private boolean adapted = false;

	public PointCutClassAdapter(Class<?> classBeingRedefined, ClassLoader loader, ClassReader classReader, ClassWriter classWriter, ClassNode classNode,
			String className, IPointCut[] pointCuts, boolean computeFrames)
	{
		super(Opcodes.ASM5, classWriter);
		this.classBeingRedefined = classBeingRedefined;
		this.loader = loader;
		this.classReader = classReader;
		this.classNode = classNode;
		this.className = className;
		this.pointCuts = pointCuts;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
	{
		// The writer's visitor is fetched first so the adapters wrap it rather than replace it.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract and native methods have no code to wrap, and a null visitor means the method is
		// dropped downstream; both pass through unchanged.
		if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0)
		{
			return mv;
		}
		// Each match wraps the visitor built so far, so with A then B matching the chain is
		// B(A(writer)) and B's adapter sees the method's events first.
		for (IPointCut pointCut : pointCuts)
		{
			if (pointCut.matches(loader, classReader, classBeingRedefined, className, access, name, desc, signature, exceptions))
			{
				mv = (MethodVisitor) pointCut.getAdapter(classNode, mv, className, access, name, desc);
				adapted = true;
			}
		}
		return mv;
	}

	public boolean isAdapted()
	{
		return adapted;
	}
}
