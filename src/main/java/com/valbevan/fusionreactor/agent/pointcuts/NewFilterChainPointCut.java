package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

/**
 * The same FilterChain.doFilter methods as FilterChainPointCut, run as one "FilterChain"
 * transaction per request (nested doFilter calls add none), described by the request URI.
 */
public class NewFilterChainPointCut extends FilterChainPointCut {

    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        return new FinallyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
        };
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return ServletPointCut.requestAdvice(args, "FilterChain");
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
