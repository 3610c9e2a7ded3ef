package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * Rewrites the getConnection methods of java/sql/DriverManager only, so the Connection each
 * returns normally is replaced by what StaticWrapper.getConnection gives back for it. isActive
 * returns false.
 */
public class DriverManagerConnectionPointCut extends AbstractPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        if ("java/sql/DriverManager".equals(internalClassName)) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {

        // Every method named getConnection matches, whatever its descriptor; the inserted call
        // expects a Connection on the stack at each normal return, so each matched overload must
        // return one.
        if ("getConnection".equals(name)) {
            return true;
        }

        return false;
    }

    /*
     * Passes the returned connection through StaticWrapper.getConnection before it is returned.
     */
    @Override
    public Object getAdapter(ClassNode cv, MethodVisitor mv, String internalClassName, int access, String name, String desc) {
        return new AdviceAdapter(Opcodes.ASM5, mv, access, name, desc) {
            @Override
            public void onMethodExit(int opcode) {
                // At athrow the stack holds the exception, which the call cannot take, so only
                // normal returns are wrapped.
                if (opcode == ATHROW) { // If throwing exception
                    return;
                }
                mv.visitMethodInsn(INVOKESTATIC, "com/valbevan/fusionreactor/jdbc/StaticWrapper", "getConnection",
                    "(Ljava/sql/Connection;)Ljava/sql/Connection;");
            }
        };
    }

    @Override
    public boolean isActive() {
        return false;
    }

}
