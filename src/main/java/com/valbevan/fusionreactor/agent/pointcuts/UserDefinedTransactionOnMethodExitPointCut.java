package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * Ends, when a matching method returns or throws, the transaction that the linked enter pointcut
 * started on this thread; without one it does nothing.
 */
public class UserDefinedTransactionOnMethodExitPointCut extends UserDefinedTransactionPointCut {

    private final UserDefinedTransactionOnMethodEnterPointCut enterPointCut;

    public UserDefinedTransactionOnMethodExitPointCut(String classRegex, String exitMethodRegex, UserDefinedTransactionOnMethodEnterPointCut enterPointCut) {
        super(classRegex, exitMethodRegex, null, false);
        this.enterPointCut = enterPointCut;
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                transaction = enterPointCut.started.get();
                enterPointCut.started.remove();
            }
        };
    }
}
