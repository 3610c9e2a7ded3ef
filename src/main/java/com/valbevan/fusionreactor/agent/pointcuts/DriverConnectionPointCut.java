package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

import java.util.Arrays;

/**
 * Targets classes that declare java/sql/Driver and rewrites connect(String, Properties) so each
 * Connection it returns normally passes through StaticWrapper.getConnection, and that call's
 * result is what the caller receives. The null name, the Connection interface and the agent's own
 * com/valbevan classes are never selected; isActive returns false.
 */
public class DriverConnectionPointCut extends AbstractPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        if (internalClassName == null || "java/sql/Connection".equals(internalClassName)
            || internalClassName.startsWith("com/valbevan/")) {
            return false;
        }
        // Only interfaces written in this class's own declaration are seen here, so a driver that
        // inherits Driver from a superclass is not matched.
        if (classReader.getInterfaces().length > 0 && Arrays.asList(classReader.getInterfaces()).contains("java/sql/Driver")) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {

        if ("connect".equals(name) &&
            "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;".equals(desc)) {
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
                // An athrow leaves the exception on the stack, not a Connection, so wrapping is
                // skipped there; at a normal return the static call replaces the Connection on the
                // stack with its result.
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
