package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * A "Servlet" transaction around HttpServlet.service(ServletRequest, ServletResponse), described
 * by the request URI. javax/servlet classes are excluded by default, so the class is included
 * explicitly.
 */
public class ServletPointCut extends TransactionPointCut {

    @Override
    public boolean classIncludes(String className) {
        return "javax/servlet/http/HttpServlet".equals(className);
    }

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return "javax/servlet/http/HttpServlet".equals(internalClassName);
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        return "service".equals(name) && "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V".equals(desc);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return requestAdvice(args, "Servlet");
    }

    /**
     * A non-recursive transaction of the given flavor, described by the URI of the request that is
     * the call's first argument.
     */
    static TransactionAdvice requestAdvice(Object[] args, final String flavor) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                try {
                    if (transaction != null) {
                        Object request = ((Object[]) args[4])[0];
                        transaction.setProperty("description", request.getClass().getMethod("getRequestURI").invoke(request));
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
                return flavor;
            }
        };
    }
}
