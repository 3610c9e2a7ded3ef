package com.valbevan.fusionreactor.agent.advice.adapter;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Label;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Type;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * Weaves the advice of one pointcut around a method as a try/finally. On entry it builds the
 * advice arguments ([0] pointcut class name, [1] this or null, [2] name, [3] descriptor, [4] the
 * boxed arguments, [5] the pointcut's registered index) and asks the agent for the started advice.
 * On a normal return the advice is invoked with the return value in [9]; on a throw with the
 * throwable in [9] and [6] set to TRUE, and the throwable is rethrown. A failure while getting the
 * advice leaves it null and the method runs unchanged.
 */
public abstract class FinallyAdviceAdapter extends AdviceAdapter
{
	private static final Type OBJECT = Type.getType(Object.class);
	private static final String AGENT = ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass());
	private static final String HANDLER = "java/lang/reflect/InvocationHandler";
	private static final String INVOKE = "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";

	private final IPointCut pointCut;
	private final String name;
	private final int index;
	private final Label start = new Label();
	private final Label end = new Label();
	private int argsLocal;
	private int adviceLocal;

	public FinallyAdviceAdapter(ClassNode cn, int api, MethodVisitor mv, String className, int access, String name, String desc, IPointCut pointCut)
	{
		super(api, mv, access, name, desc);
		this.pointCut = pointCut;
		this.name = name;
		this.index = Agent.getInstance().register(pointCut);
	}

	@Override
	protected void onMethodEnter()
	{
		push(10);
		newArray(OBJECT);
		storeSlot(0, pointCut.getClass().getName());
		dup();
		push(1);
		if ((methodAccess & ACC_STATIC) != 0)
		{
			visitInsn(ACONST_NULL);
		}
		else
		{
			loadThis();
		}
		arrayStore(OBJECT);
		storeSlot(2, name);
		storeSlot(3, methodDesc);
		dup();
		push(4);
		loadArgArray();
		arrayStore(OBJECT);
		dup();
		push(5);
		push(index);
		box(Type.INT_TYPE);
		arrayStore(OBJECT);
		argsLocal = newLocal(Type.getType(Object[].class));
		storeLocal(argsLocal);

		visitInsn(ACONST_NULL);
		adviceLocal = newLocal(Type.getObjectType(HANDLER));
		storeLocal(adviceLocal);
		Label tryStart = new Label();
		Label tryEnd = new Label();
		Label handler = new Label();
		Label done = new Label();
		visitTryCatchBlock(tryStart, tryEnd, handler, "java/lang/Throwable");
		visitLabel(tryStart);
		visitMethodInsn(INVOKESTATIC, AGENT, "getFusionReactorAgent", "()L" + HANDLER + ";", false);
		visitInsn(ACONST_NULL);
		visitInsn(ACONST_NULL);
		loadLocal(argsLocal);
		visitMethodInsn(INVOKEINTERFACE, HANDLER, "invoke", INVOKE, true);
		checkCast(Type.getObjectType(HANDLER));
		storeLocal(adviceLocal);
		visitLabel(tryEnd);
		goTo(done);
		visitLabel(handler);
		pop();
		visitLabel(done);
		visitLabel(start);
	}

	private void storeSlot(int slot, String value)
	{
		dup();
		push(slot);
		push(value);
		arrayStore(OBJECT);
	}

	@Override
	protected void onMethodExit(int opcode)
	{
		if (opcode == ATHROW)
		{
			return;
		}
		Type returnType = Type.getReturnType(methodDesc);
		if (returnType.getSort() == Type.VOID)
		{
			visitInsn(ACONST_NULL);
		}
		else
		{
			if (returnType.getSize() == 2)
			{
				dup2();
			}
			else
			{
				dup();
			}
			box(returnType);
		}
		callAdvice(false);
	}

	/**
	 * Expects the value for args[9] on the stack.
	 */
	private void callAdvice(boolean thrown)
	{
		loadLocal(argsLocal);
		swap();
		push(9);
		swap();
		arrayStore(OBJECT);
		if (thrown)
		{
			loadLocal(argsLocal);
			push(6);
			getStatic(Type.getType(Boolean.class), "TRUE", Type.getType(Boolean.class));
			arrayStore(OBJECT);
		}
		Label skip = new Label();
		loadLocal(adviceLocal);
		ifNull(skip);
		loadLocal(adviceLocal);
		visitInsn(ACONST_NULL);
		visitInsn(ACONST_NULL);
		loadLocal(argsLocal);
		visitMethodInsn(INVOKEINTERFACE, HANDLER, "invoke", INVOKE, true);
		pop();
		visitLabel(skip);
	}

	@Override
	public void visitMaxs(int maxStack, int maxLocals)
	{
		Label handler = new Label();
		visitLabel(end);
		visitTryCatchBlock(start, end, handler, "java/lang/Throwable");
		visitLabel(handler);
		dup();
		callAdvice(true);
		throwException();
		super.visitMaxs(maxStack, maxLocals);
	}
}
