package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

import java.util.Arrays;

/**
 * Targets classes that declare javax/sql/DataSource and rewrites their no-argument getConnection.
 * The Connection it would return is first handed to StaticWrapper.getConnection, and the value
 * that call gives back is returned instead. classMatches picks the class, matches picks the method
 * and getAdapter supplies the rewriting; isActive returns false.
 */
public class ConnectionPointCut extends AbstractPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        if (internalClassName == null || "java/sql/Connection".equals(internalClassName)
            || internalClassName.startsWith("com/valbevan/")) {
            return false;
        }
        // ASM's getInterfaces lists only the interfaces named in this class's own declaration, so
        // a class that gets DataSource through a superclass is not matched.
        if (classReader.getInterfaces().length > 0 && Arrays.asList(classReader.getInterfaces()).contains("javax/sql/DataSource")) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {

        if ("getConnection".equals(name) && "()Ljava/sql/Connection;".equals(desc)) {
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
                // onMethodExit runs before each return and athrow. At a return the Connection is
                // on top of the stack, so the static call consumes it and leaves its result to be
                // returned. At athrow the top is the exception, so nothing is inserted.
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
