/*
 * Keeps the inherited class and method tests and swaps in finally-style weaving plus a connection
 * advice of its own.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * The same Driver.connect(String, Properties) methods as DriverConnectionPointCut, run as a
 * "JDBCConnection" transaction described by the connection URL.
 */
public class NewDriverConnectionPointCut extends DriverConnectionPointCut {

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        // FinallyAdviceAdapter is abstract, hence the empty subclass; its constructor registers
        // this pointcut with the agent, and the woven code passes that index in args[5].
        return new FinallyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
        };
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                if (transaction != null) {
                    // The first argument of connect is the URL string; a driver whose connect
                    // calls another while a JDBCConnection transaction is active gets no second
                    // one, and transaction is then null, so this line is skipped.
                    transaction.setProperty("description", ((Object[]) args[4])[0]);
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "JDBCConnection";
            }
        };
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
