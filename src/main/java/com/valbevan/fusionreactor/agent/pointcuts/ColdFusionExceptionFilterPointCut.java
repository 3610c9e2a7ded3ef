/*
 * Intercepts ColdFusion's ExceptionFilter.handleException and records the exception being handled
 * on the active master transaction, so the transaction carries the error that ColdFusion caught.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

public class ColdFusionExceptionFilterPointCut extends AbstractPointCut {
  public AbstractAdvice getAdvice(final Object[] arguments) {
    return new AbstractAdvice(arguments) {
      public void start(final Object[] arguments) {
        try {
          // Element 4 of the advice arguments holds the intercepted method's own arguments. The
          // third of these is the throwable.
          Object[] methodArgs = (Object[]) arguments[4];

          // If there is no active master transaction, or the argument is not a Throwable, the
          // exception is swallowed and ColdFusion's handling continues unaffected.
          AgentImplementationHook.getTransit().getActiveMasterTransaction().setTrappedThrowable((Throwable) methodArgs[2]);

        } catch (final Throwable t) {
        }
      }
    };
  }

  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/filter/ExceptionFilter".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, int access, final String desc, final String signature, final String[] exceptions) {
    return "handleException".equals(name);
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
