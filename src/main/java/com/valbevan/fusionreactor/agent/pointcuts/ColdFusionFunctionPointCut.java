/*
 * Turns calls to compiled ColdFusion functions into transactions when the function's metadata opts
 * in. On entry the advice reads the target's metadata map through getMetadata. Depending on which
 * transaction key is present, it picks the flavor and whether the transaction is tracked, and only
 * then starts the transaction. The stored flavor and tracked flag are then reported back through
 * getFlavor and isTrackedTransaction.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.ObjectMethodInvoker;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.util.Map;

public class ColdFusionFunctionPointCut extends TransactionPointCut {
  public TransactionAdvice getAdvice(Object[] args) {
    return new TransactionAdvice(args) {
      // Per-advice state set in start. A null flavor means start found no matching key or failed.
      String flavor = null;
      boolean trackedTransaction = false;
      @Override
      public void start(Object[] args) {
        try {
          Object target = args[1];

          final ObjectMethodInvoker omi = new ObjectMethodInvoker(target, "getMetadata", null);
          final Map metaData = (Map) omi.invoke(null);
          // The keys are tested in a fixed order: Transaction, then BaseTransaction, then
          // TrackedTransaction. The first one present wins, and only the last marks the
          // transaction as tracked. With none present, super.start is never called, so no
          // transaction is created.
          if (metaData.containsKey("com.valbevan.apm.transit.txn.Transaction")) {
            flavor = (String) metaData.get("com.valbevan.apm.transit.txn.Transaction");
            trackedTransaction = false;
            super.start(args);
          } else if (metaData.containsKey("com.valbevan.apm.transit.txn.BaseTransaction")) {
            flavor = (String) metaData.get("com.valbevan.apm.transit.txn.BaseTransaction");
            trackedTransaction = false;
            super.start(args);
          } else if (metaData.containsKey("com.valbevan.apm.transit.txn.TrackedTransaction")) {
            flavor = (String) metaData.get("com.valbevan.apm.transit.txn.TrackedTransaction");
            trackedTransaction = true;
            super.start(args);
          }
        } catch (Throwable t) {
          //If we blow up on anything - do NOT create a transaction
        }
      }

      @Override
      public String getFlavor(Object[] args) {
        // A flavor from metadata overrides the inherited flavor. Without one, the superclass
        // decides.
        if (flavor != null) {
          return flavor;
        } else {
          return super.getFlavor(args);
        }
      }

      @Override
      public boolean isTrackedTransaction(Object[] args) {
        return trackedTransaction;
      }
    };
  }

  public boolean classMatches(String name, ClassReader classReader) {
    // For example, a class named "cfindex2ecfm$funcGETUSER" matches, while a null name or one
    // lacking "$func" does not.
    if (name != null && name.startsWith("cf") && name.contains("$func")) {
      return true;
    }
    return false;
  }

  public boolean matches(ClassLoader loader, ClassReader classReader, Class<?> classBeingRedefined, String name, int access, String desc, String signature, String[] exceptions) {
    return "runFunction".equals(name);
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
