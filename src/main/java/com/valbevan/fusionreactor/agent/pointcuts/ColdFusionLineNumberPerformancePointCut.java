/*
 * Experimental per-line timing for compiled ColdFusion templates. Its bytecode adapter injects a
 * call into the agent at every line-number entry of runPage or runFunction in classes whose names
 * start with "cf" and contain "2ecfm". The advice reports the current line number, the template
 * path and a nanosecond timestamp to the "coldfusion" instrumentation. The path is found through
 * GetCurrentTemplatePath on the caller. The point cut reports itself inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.Agent;
import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.instrumentation.coldfusion.Instrumentation;
import com.valbevan.fusionreactor.agent.utils.ClassUtil;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Label;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Type;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.commons.AdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

import java.lang.reflect.Method;

public class ColdFusionLineNumberPerformancePointCut extends AbstractPointCut {
  public AbstractAdvice getAdvice(final Object[] args) {
    return new AbstractAdvice(args) {
      @Override
      public void start(final Object[] args) {
        // The timestamp is taken before the reflective lookups, so their cost is not counted
        // against the line.
        final long currentNanoTime = System.nanoTime();
        Class<?> clazz = null;
        Object caller = null;
        try {
          caller = args[1];
          clazz = caller.getClass();
          // getMethod sees only public methods, including inherited ones. If it fails, the catch
          // below searches non-public declarations.
          final Method getTemplatePathMethod = clazz.getMethod("GetCurrentTemplatePath");
          final String path = (String) getTemplatePathMethod.invoke(caller);
          ((Instrumentation) Agent.getInstance().get("coldfusion")).setCurrentLineNo((Integer) ((Object[]) args[4])[0], path, currentNanoTime);
        } catch (final Throwable t) {
          // This walks up from the caller's class, checking each class's own declarations. For a
          // page class that only inherits the method, it is found one or more levels up. Reaching
          // Object's superclass (null) ends the loop.
          while (clazz != null) {
            try {
              final Method getTemplatePathMethod = clazz.getDeclaredMethod("GetCurrentTemplatePath");
              final String path = (String) getTemplatePathMethod.invoke(caller);
              ((Instrumentation) Agent.getInstance().get("coldfusion")).setCurrentLineNo((Integer) ((Object[]) args[4])[0], path, currentNanoTime);
              break;
            } catch (final NoSuchMethodException nsme) {
              clazz = clazz.getSuperclass();
            } catch (final Throwable t1) {
              // Any failure other than a missing method is printed and stops the search, so the
              // line is not recorded.
              t1.printStackTrace();
              break;
            }
          }
        }
      }
    };
  }

  public boolean classMatches(final String name, final ClassReader classReader) {
    // Dots in template names appear as "2e", so a class such as "cfindex2ecfm123" compiled from
    // index.cfm matches.
    if (name != null && name.startsWith("cf") && name.contains("2ecfm")) {
      return true;
    }
    return false;
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, int access, final String desc, final String signature, final String[] exceptions) {
    // This assumes a non-null name. A null name would throw here.
    return name.equals("runFunction") || name.equals("runPage");
  }

  @Override
  public Object getAdapter(final ClassNode classNode, final MethodVisitor methodVisitor, final String className, final int methodAccess, final String methodName, final String methodDesc) {
    // Unlike the default finally-style adapter, this uses a plain ASM AdviceAdapter and adds code
    // only at line-number entries.
    return new AdviceAdapter(Opcodes.ASM5, methodVisitor, methodAccess, methodName, methodDesc) {
      Label connectionStart = new Label();
      Label connectionEnd = new Label();
      public int adviceIndex;
      public int connectionIndex;
      int throwableIndex;

      private String name = methodName;
      private String desc = methodDesc;
      private int access = methodAccess;
      Label tryLabel = new Label();
      Label endTryLabel = new Label();
      Label catchTypeLabel = new Label();
      Label catchHandler = new Label();
      Label tryCatchFinished = new Label();

      String className = "";

      // Passes the maximums straight through; frames and sizes are left to ASM.
      public void visitMaxs(final int maxStack, final int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
      }

      // The original line-number entry is emitted first, so the injected code is attributed to
      // that source line.
      public void visitLineNumber(final int line, final Label start) {
        super.visitLineNumber(line, start);
        // Each line gets its own labels; a label placed twice breaks the method's frames.
        tryLabel = new Label();
        endTryLabel = new Label();
        catchTypeLabel = new Label();
        catchHandler = new Label();
        tryCatchFinished = new Label();
        // A fresh local is allocated at every line and initialised to null, so it is definitely
        // assigned before the try block writes it.
        adviceIndex = newLocal(Type.getType("Ljava/lang/reflect/InvocationHandler;"));
        mv.visitInsn(Opcodes.ACONST_NULL);
        storeLocal(adviceIndex);
        // Any Throwable raised from the try label to the end label is routed to the handler, so a
        // failure in the agent call never escapes into the template.
        mv.visitTryCatchBlock(tryLabel, endTryLabel, catchTypeLabel, "java/lang/Throwable");

        mv.visitLabel(tryLabel);
        // This loads the agent's InvocationHandler as the receiver. The two nulls that follow are
        // the proxy and Method arguments of invoke.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, ClassUtil.getInternalName(ClassUtil.getFusionReactorAgentBeanClass()), "getFusionReactorAgent", "()Ljava/lang/reflect/InvocationHandler;");
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitInsn(Opcodes.ACONST_NULL);

        // This builds an 8-element Object array. Index 0 holds this point cut's class name, index 1
        // the receiver and index 4 a one-element array with the line number; the rest stay null.
        push(8);
        Type arrayType = Type.getObjectType("java/lang/Object");
        newArray(arrayType);
        dup();
        push(0);
        // The class name is placed at index 0 so the agent can identify the point cut.
        mv.visitLdcInsn(ColdFusionLineNumberPerformancePointCut.class.getCanonicalName());
        arrayStore(arrayType);
        dup();
        push(1);
        // Static methods have no receiver, so null is stored at index 1 instead of loading this.
        if ((this.access & ACC_STATIC) != 0) {
          mv.visitInsn(ACONST_NULL);
        } else {
          loadThis();
        }

        arrayStore(arrayType);
        dup();
        push(4);
        push(1);
        newArray(arrayType);
        dup();
        push(0);
        push(line);
        box(Type.INT_TYPE);
        arrayStore(arrayType);
        arrayStore(arrayType);
        // The invoke result is cast to InvocationHandler and kept in the new local.
        mv.visitMethodInsn(INVOKEINTERFACE, "java/lang/reflect/InvocationHandler", "invoke", "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, "java/lang/reflect/InvocationHandler");
        mv.visitVarInsn(ASTORE, adviceIndex);

        mv.visitLabel(endTryLabel);
        // The normal path jumps over the handler. An exception lands at the catch label with the
        // throwable on the stack.
        mv.visitJumpInsn(GOTO, tryCatchFinished);
        mv.visitLabel(catchTypeLabel);
        throwableIndex = newLocal(Type.getType("Ljava/lang/Throwable;"));
        // The throwable is saved to its own local, then reloaded to print its stack trace before
        // execution rejoins the method.
        storeLocal(throwableIndex);
        mv.visitLabel(catchHandler);
        loadLocal(throwableIndex);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Throwable", "printStackTrace", "()V");
        mv.visitLabel(tryCatchFinished);
      }

    };

  }

  @Override
  public boolean isActive() {
    return false;
  }
}
