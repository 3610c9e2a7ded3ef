package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * Base for pointcuts whose matched calls become transactions.
 */
public abstract class TransactionPointCut extends AbstractPointCut {

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args);
    }
}
