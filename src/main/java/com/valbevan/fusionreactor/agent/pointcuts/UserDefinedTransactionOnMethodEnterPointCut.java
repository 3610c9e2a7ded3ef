package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.Transaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;

/**
 * Starts a transaction when a matching method is entered and leaves it running; the linked
 * UserDefinedTransactionOnMethodExitPointCut ends it when its exit method returns on the same
 * thread.
 */
public class UserDefinedTransactionOnMethodEnterPointCut extends UserDefinedTransactionPointCut {

    final ThreadLocal<Transaction> started = new ThreadLocal<Transaction>();

    public UserDefinedTransactionOnMethodEnterPointCut(String classRegex, String enterMethodRegex, String flavor, boolean tracked) {
        super(classRegex, enterMethodRegex, flavor, tracked);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public void start(Object[] args) {
                super.start(args);
                started.set(transaction);
            }

            @Override
            public void finish(Object[] args) {
            }

            @Override
            public void error(Object[] args) {
            }

            @Override
            public String getFlavor(Object[] args) {
                return flavor;
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return tracked;
            }
        };
    }
}
