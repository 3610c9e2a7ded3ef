/*
 * Tracks each ColdFusion request thread through
 * coldfusion.filter.ApplicationFilter.invoke(FusionContext). On entry the advice asks the
 * "coldfusion" instrumentation registered with the agent to initialize its thread tracker. On
 * normal or exceptional exit it finishes the tracker with a nanosecond timestamp. The point cut
 * reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

public class ColdFusionApplicationFilterPointCut extends AbstractPointCut {
  public AbstractAdvice getAdvice(final Object[] args) {
    return new AbstractAdvice(args) {
      public void start(final Object[] args) {
        // Any failure, such as a missing "coldfusion" instrumentation or a failed cast, is printed
        // rather than propagated into the request.
        try {
          ((Instrumentation) Agent.getInstance().get("coldfusion")).initializeThreadTracker();
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      }

      @Override
      public void finish(final Object[] args) {
        // The timestamp is taken first, so the time passed to the tracker excludes the agent
        // lookup.
        final long currentNanoTime = System.nanoTime();
        try {

          ((Instrumentation) Agent.getInstance().get("coldfusion")).finishThreadTracker(currentNanoTime);
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      }

      public void error(final Object[] args) {
        // An exception exit is handled exactly like a normal one, so the tracker is finished
        // either way.
        finish(args);
      }
    };
  }

  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/filter/ApplicationFilter".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    // Both the name and the descriptor must match. Only the one-argument void invoke overload
    // taking a FusionContext qualifies.
    return "invoke".equals(name) && "(Lcoldfusion/filter/FusionContext;)V".equals(desc);
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
