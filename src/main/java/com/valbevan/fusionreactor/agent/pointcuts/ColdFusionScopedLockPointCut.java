/*
 * Times how long a thread waits for a ColdFusion scoped lock by intercepting
 * LockManager.requestScopedLock as a transaction. On entry it describes the lock scope, the
 * readonly or exclusive type and the timeout in seconds. On error it marks the transaction as
 * timed out, prefixes its description and finishes it. The point cut reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

public class ColdFusionScopedLockPointCut extends TransactionPointCut {

  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/runtime/LockManager".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    return "requestScopedLock".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {
    return new TransactionAdvice(args) {
      public void start(final Object[] args) {
        try {
          super.start(args);
          if (this.getTransaction() != null) {
            // Here the scope is [0], the readonly flag is [2] and the timeout in milliseconds is
            // [3]. These differ from the named-lock indices.
            final Object[] methodArgs = ((Object[]) args[4]);

            // true maps to "readonly" and false to "exclusive".
            final String type = ((Boolean) methodArgs[2]).booleanValue() ? "readonly" : "exclusive";
            long timeout = -1;
            try {
              // Milliseconds become whole seconds, so 5000 gives 5. A failed cast or unboxing
              // keeps -1.
              timeout = ((Long) methodArgs[3]).longValue() / 1000;
            } catch (final Exception e) {
            }

            // For example: "scope=session,type=readonly,timeout=5".
            this.getTransaction().setProperty("description", "scope=" + methodArgs[0] + ",type=" + type + ",timeout=" + timeout);
          }
        } catch (final Throwable t) {
        }
      }

      @Override
      public void error(final Object[] args) {

        // An error exit is recorded as a timeout, giving
        // "[TIMEDOUT],scope=session,type=readonly,timeout=5".
        try {
          if (this.getTransaction() != null) {
            this.getTransaction().setProperty("timedout", "true");
            this.getTransaction().setProperty("description", "[TIMEDOUT]," + this.getTransaction().getProperty("description"));
          }
        } catch (final Throwable t) {
        } finally {
          // The finally block guarantees the transaction is finished even if tagging it throws.
          super.finish(args);
        }

      }

      @Override
      public String getFlavor(final Object[] args) {
        return "CFLockWait::Scope";
      }
    };
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
