/*
 * Picks statement classes by package prefix and name suffix, then takes the SQL from the call's
 * own first argument rather than from the statement object.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * A "JDBC" transaction around the execute methods of the Macromedia JDBC driver's statements,
 * described by the SQL when the call passes it; nested calls add none.
 */
public class MacromediaJDBCMethodLogPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        // Any class under macromedia/jdbc/ whose name ends in Statement qualifies, so a name
        // ending in PreparedStatement does too; a null name is rejected before the string tests
        // run.
        return internalClassName != null && internalClassName.startsWith("macromedia/jdbc/") && internalClassName.endsWith("Statement");
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        return name.matches("execute|executeQuery|executeUpdate|executeBatch");
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                Object[] methodArgs = (Object[]) args[4];
                // A no-argument call such as executeQuery() or executeBatch() has no String first
                // argument and gets no description; a skipped nested start leaves transaction
                // null, which the null test covers.
                if (transaction != null && methodArgs.length > 0 && methodArgs[0] instanceof String) {
                    transaction.setProperty("description", methodArgs[0]);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JDBC";
            }
        };
    }
}
