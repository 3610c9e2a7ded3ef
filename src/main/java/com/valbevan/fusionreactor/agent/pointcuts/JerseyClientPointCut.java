/*
 * Builds its own advice instead of the shared named one and reads the request and response by
 * reflection, without referring to Jersey types at compile time; the flavor is fixed, so a handle
 * call made while a JerseyClient transaction is active starts none.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * A "JerseyClient" transaction around each request a Jersey 1.x client handles, with the method,
 * the URI as description and the response's StatusCode.
 */
public class JerseyClientPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "com/sun/jersey/api/client/Client".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        return "handle".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                // super.start runs first so transaction is set; when it was skipped as nested,
                // transaction is null, setProperty throws, and the catch absorbs it.
                super.start(args);
                try {
                    Object request = ((Object[]) args[4])[0];
                    transaction.setProperty("method", request.getClass().getMethod("getMethod").invoke(request));
                    transaction.setProperty("description", String.valueOf(request.getClass().getMethod("getURI").invoke(request)));
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void finish(Object[] args) {
                try {
                    // args[9] is the value handle returned; the finally still finishes the
                    // transaction when getStatus cannot be read or none was started, and a thrown
                    // call goes to error instead, getting no StatusCode.
                    transaction.setProperty("StatusCode", args[9].getClass().getMethod("getStatus").invoke(args[9]));
                } catch (Throwable ignored) {
                } finally {
                    super.finish(args);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JerseyClient";
            }
        };
    }
}
