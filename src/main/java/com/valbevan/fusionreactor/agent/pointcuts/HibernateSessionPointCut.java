/*
 * Supplies only the class and method tests; the transaction itself comes from
 * LockPointCut.namedAdvice, which records the called method's name, so a persist call is described
 * as "persist".
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;

/**
 * A "Hibernate" transaction around the persistence operations of Hibernate's session
 * implementation, described by the operation's name; nested session calls add none.
 */
public class HibernateSessionPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "org/hibernate/internal/SessionImpl".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        // String.matches needs the whole name to match, so saveOrUpdate qualifies but a name like
        // getReference does not; desc is not checked, so every public overload of a listed name
        // qualifies.
        return (access & Opcodes.ACC_PUBLIC) != 0 && name.matches("save|saveOrUpdate|persist|merge|update|delete|remove|get|load|find|refresh|flush");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return LockPointCut.namedAdvice(args, "Hibernate");
    }
}
