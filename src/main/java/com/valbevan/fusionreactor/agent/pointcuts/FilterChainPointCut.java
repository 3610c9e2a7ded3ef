package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Label;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

import java.util.Arrays;

/**
 * Rewrites doFilter(ServletRequest, ServletResponse) in classes that declare
 * javax/servlet/FilterChain. The first call for a request marks it with the __FusionReactor
 * request attribute, hands request, response and the chain to FusionReactorStaticFilter.doFilter
 * and returns without running the original body. Any later doFilter call on the same request finds
 * the attribute and runs the original body unchanged. isActive returns false.
 */
public class FilterChainPointCut extends AbstractPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        // Only interfaces named in the class's own declaration are checked, so chains that inherit
        // FilterChain from a superclass are not matched.
        if (classReader.getInterfaces().length > 0 &&
            Arrays.asList(classReader.getInterfaces()).contains("javax/servlet/FilterChain")) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {

        if ("doFilter".equals(name) &&
            "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V".equals(desc)) {
            return true;
        }

        return false;
    }

    @Override
    public Object getAdapter(ClassNode cv, MethodVisitor methodVisitor, String internalClassName, int access, String name, String desc) {
        return new AdviceAdapter(Opcodes.ASM5, methodVisitor, access, name, desc) {

            @Override
            protected void onMethodEnter() {
                // Slot 0 is this, slot 1 the request and slot 2 the response; these slots hold
                // because matches admits only doFilter with that descriptor.
                Label l0 = new Label();
                mv.visitLabel(l0);
                /* if (request.getAttribute("__FusionReactor") == null) { */
                mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/ServletRequest", "getAttribute", "(Ljava/lang/String;)Ljava/lang/Object;");
                Label l1 = new Label();
                // A non-null attribute means the request is already marked, so control jumps to
                // l1, placed after the injected block, and the original body runs.
                mv.visitJumpInsn(IFNONNULL, l1);
                /* request.setAttribute("__FusionReactor", Boolean.valueOf(true)); */
                Label l2 = new Label();
                mv.visitLabel(l2);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitLdcInsn("__FusionReactor");
                mv.visitInsn(ICONST_1);
                mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
                mv.visitMethodInsn(INVOKEINTERFACE, "javax/servlet/ServletRequest", "setAttribute", "(Ljava/lang/String;Ljava/lang/Object;)V");
                /* FusionReactorStaticFilter.doFilter(request, response, this); */
                Label l3 = new Label();
                mv.visitLabel(l3);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitVarInsn(ALOAD, 2);
                // Passes this as the third argument, so the static filter receives the chain that
                // is being run.
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/agent/filter/FusionReactorStaticFilter", "doFilter", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V");
                /* return; */
                Label l4 = new Label();
                mv.visitLabel(l4);
                // The method returns void, so a bare RETURN ends it here and the original body is
                // skipped for a first-time request.
                mv.visitInsn(RETURN);
                mv.visitLabel(l1);
            }

        };
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
