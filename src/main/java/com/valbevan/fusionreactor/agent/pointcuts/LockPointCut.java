package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.util.Arrays;

/**
 * A "Lock" transaction around lock, lockInterruptibly and tryLock of classes that declare
 * java/util/concurrent/locks/Lock, timing how long the caller waits for the lock.
 */
public class LockPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return Arrays.asList(classReader.getInterfaces()).contains("java/util/concurrent/locks/Lock");
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        return "lock".equals(name) || "lockInterruptibly".equals(name) || "tryLock".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return namedAdvice(args, "Lock");
    }

    /**
     * A non-recursive transaction of the given flavor described by the called method's name.
     */
    static TransactionAdvice namedAdvice(Object[] args, final String flavor) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                if (transaction != null) {
                    transaction.setProperty("description", args[2]);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return flavor;
            }
        };
    }
}
