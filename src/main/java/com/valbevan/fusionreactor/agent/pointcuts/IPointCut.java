package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * A pointcut claims classes (classMatches, or classIncludes for otherwise excluded names) and
 * methods (matches), and supplies the advice and the bytecode adapter woven into each method.
 */
public interface IPointCut
{
	boolean classIncludes(String className);

	boolean classMatches(String internalClassName, ClassReader classReader);

	boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> classBeingRedefined, String internalClassName, int access, String name, String desc,
			String signature, String[] exceptions);

	IAdvice getAdvice(Object[] args);

	Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc);

	boolean isActive();

	Object[] getProperties();
}
