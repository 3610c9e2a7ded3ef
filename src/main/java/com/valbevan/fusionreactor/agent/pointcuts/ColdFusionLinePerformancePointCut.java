/*
 * Records the executing ColdFusion line by intercepting CfJspPage._setCurrentLineNo(int). Each
 * call passes the new line number, the current page path and a nanosecond timestamp to the
 * "coldfusion" instrumentation. The page path comes from FusionContext.getCurrent().getPagePath()
 * loaded through the caller's class loader. If that fails, it falls back to a
 * GetCurrentTemplatePath method found by walking up the caller's class hierarchy.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.lang.reflect.Method;

public class ColdFusionLinePerformancePointCut extends AbstractPointCut {

  @Override
  public AbstractAdvice getAdvice(final Object[] args) {
    return new AbstractAdvice(args) {
      @Override
      public void start(final Object[] args) {
        // The timestamp is captured before any reflection, so the recorded time reflects when the
        // line began.
        final long currentNanoTime = System.nanoTime();
        Class<?> clazz = null;
        Object caller = null;
        try {
          caller = args[1];
          clazz = caller.getClass();

          // FusionContext is loaded through the page's own class loader so the lookup resolves
          // against ColdFusion's classes.
          Class<?> fusionContext = Class.forName("coldfusion.filter.FusionContext", true, clazz.getClassLoader());

          // getCurrent is static, hence the null receiver. setAccessible lets non-public methods
          // be called.
          Method getCurrent = fusionContext.getDeclaredMethod("getCurrent", null);
          getCurrent.setAccessible(true);
          Object currentFusionContext = getCurrent.invoke(null, null);
          Method getPagePath = fusionContext.getDeclaredMethod("getPagePath", null);
          getPagePath.setAccessible(true);
          String path = (String) getPagePath.invoke(currentFusionContext, null);
          ((Instrumentation) Agent.getInstance().get("coldfusion")).setCurrentLineNo((Integer) ((Object[]) args[4])[0], path, currentNanoTime);
        } catch (final Throwable t) {
          // The fallback checks each class's own declarations from the caller upward. A missing
          // method moves to the superclass, and any other failure is printed and ends the search.
          while (clazz != null) {
            try {
              final Method getTemplatePathMethod = clazz.getDeclaredMethod("GetCurrentTemplatePath");
              final String path = (String) getTemplatePathMethod.invoke(caller);
              ((Instrumentation) Agent.getInstance().get("coldfusion")).setCurrentLineNo((Integer) ((Object[]) args[4])[0], path, currentNanoTime);
              break;
            } catch (final NoSuchMethodException nsme) {
              clazz = clazz.getSuperclass();
            } catch (final Throwable t1) {
              t1.printStackTrace();
              break;
            }
          }
        }
      }
    };
  }

  @Override
  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/runtime/CfJspPage".equals(className);
  }

  @Override
  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    // The descriptor restricts the match to the one-int, void overload.
    return "_setCurrentLineNo".equals(name) && "(I)V".equals(desc);
  }

  @Override
  public boolean isActive() {
    // Line level performance monitoring is deactivated
    return false;
  }
}
