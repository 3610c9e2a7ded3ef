/*
 * Reuses LockPointCut.namedAdvice, so the description is the method name, invokeNext, and no JRun
 * transaction starts while one is already active on the thread.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * A "JRun" transaction around JRun's servlet invoker chain, one per request.
 */
public class JRunInvokerChainPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "jrun/servlet/JRunInvokerChain".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        // Any access and descriptor qualify; each link of the chain calls invokeNext again, and
        // the non-recursive advice ignores those inner calls.
        return "invokeNext".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return LockPointCut.namedAdvice(args, "JRun");
    }
}
