/*
 * Times how long a thread waits for a ColdFusion named lock by intercepting
 * LockManager.requestNamedLock as a transaction. On entry the transaction's description records
 * the lock name, whether it is readonly or exclusive, and the timeout in seconds. On error the
 * transaction is marked as timed out, its description is prefixed, and it is finished. The point
 * cut reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

public class ColdFusionNamedLockPointCut extends TransactionPointCut {
  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/runtime/LockManager".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    return "requestNamedLock".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TransactionAdvice(args) {
      public void start(final Object[] args) {
        try {
          super.start(args);

          if (this.getTransaction() != null) {
            // This is the intercepted call's arguments: [0] lock name, [1] readonly flag and [2]
            // timeout in milliseconds.
            final Object[] methodArgs = ((Object[]) args[4]);

            // true maps to "readonly" and false to "exclusive".
            final String type = ((Boolean) methodArgs[1]).booleanValue() ? "readonly" : "exclusive";

            long timeout = -1;
            try {
              // Integer division converts milliseconds to seconds, so 30000 gives 30 and 1500
              // gives 1. A non-Long or null value leaves -1.
              timeout = ((Long) methodArgs[2]).longValue() / 1000;
            } catch (final Exception e) {
            }

            // For example: "name=orders,type=exclusive,timeout=30".
            this.getTransaction().setProperty("description", "name=" + methodArgs[0] + ",type=" + type + ",timeout=" + timeout);
          }
        } catch (final Throwable t) {
        }
      }

      @Override
      public void error(final Object[] args) {

        // Any error exit is treated as a lock timeout. The description becomes, for example,
        // "[TIMEDOUT],name=orders,type=exclusive,timeout=30".
        try {
          if (this.getTransaction() != null) {
            this.getTransaction().setProperty("timedout", "true");
            this.getTransaction().setProperty("description", "[TIMEDOUT]," + this.getTransaction().getProperty("description"));
          }
        } catch (final Throwable t) {
        } finally {
          // finish, not error, runs in finally, so the transaction is closed even if tagging it
          // fails.
          super.finish(args);
        }
      }

      @Override
      public String getFlavor(final Object[] args) {
        return "CFLockWait::Named";
      }
    };
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
