/*
 * Reuses LockPointCut.namedAdvice, so each transaction is described as "call" and none starts
 * while a RailoFunction transaction is already active on the thread.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * A "RailoFunction" transaction around each call of a Railo user-defined function.
 */
public class RailoFunctionPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "railo/runtime/type/UDFImpl".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        // Every overload and access level of call qualifies, so a function that calls another
        // function records only the outermost call.
        return "call".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return LockPointCut.namedAdvice(args, "RailoFunction");
    }
}
