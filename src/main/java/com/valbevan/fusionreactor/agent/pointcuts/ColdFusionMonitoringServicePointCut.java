/*
 * Hooks ColdFusion's CFService.setupMonitoringService. Once that method returns, it creates a
 * ServletComponent bound to the service's class loader. If the method throws instead, the
 * exception is printed. No work happens on entry.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.plugin.coldfusion.ServletComponent;

public class ColdFusionMonitoringServicePointCut extends AbstractPointCut {
  public AbstractAdvice getAdvice(final Object[] arguments) {
    return new AbstractAdvice(arguments) {
      // Deliberately empty, because all the work happens after the monitored method completes.
      public void start(final Object[] args) {
      }

      @Override
      public void finish(final Object[] args) {
        try {
          // Element 1 is the CFService instance. Its class loader is passed so the component is
          // tied to ColdFusion's classes.
          new ServletComponent(args[1].getClass().getClassLoader());
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      }

      @Override
      public void error(final Object[] args) {
        try {
          // In the error path, element 9 of the arguments carries the thrown exception. Any
          // failure in reading it is printed as well.
          final Throwable t = (Throwable) args[9];
          t.printStackTrace();
        } catch (final Throwable t) {
          t.printStackTrace();
        }
      }
    };
  }

  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/server/CFService".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    return "setupMonitoringService".equals(name);
  }

  @Override
  public boolean isActive() {
    return true;
  }
}
