/*
 * Describes each operation by joining the method name from args[2] with the collection's full
 * name, fetched by reflection from the instance in args[1].
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;

/**
 * A "MongoDB" transaction around the operations of the legacy DBCollection, described by the
 * operation and the collection's full name; nested calls add none.
 */
public class MongoDBCollectionPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "com/mongodb/DBCollection".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        // Only public methods with a whole-name match qualify, so findOne does while findAndRemove
        // does not; all overloads of a listed name are included.
        return (access & Opcodes.ACC_PUBLIC) != 0 && name.matches("insert|save|update|updateMulti|remove|find|findOne|count|getCount|distinct|aggregate|findAndModify|drop");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                try {
                    if (transaction != null) {
                        // For a collection whose getFullName returns "shop.orders", a find call is
                        // described as "find shop.orders"; any reflection failure leaves the
                        // transaction running without a description.
                        transaction.setProperty("description", args[2] + " " + args[1].getClass().getMethod("getFullName").invoke(args[1]));
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "MongoDB";
            }
        };
    }
}
