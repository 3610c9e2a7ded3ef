/*
 * Default base for point cuts. By default it matches no class, returns an advice with no added
 * behavior, and wraps matched methods in a finally-style adapter bound to this point cut. It also
 * reports itself active and exposes no properties, so subclasses override only what they need.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.AbstractAdvice;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.adapter.FinallyAdviceAdapter;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.Opcodes;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;

public abstract class AbstractPointCut implements IPointCut {
  /**
   * Returns false for every name, so a subclass must override this for an include rule to apply.
   */
  public boolean classIncludes(final String className) {
    return false;
  }

  /**
   * Hands the method's name and descriptor on to the form without the class name, which the
   * ColdFusion pointcuts and CFHTTPEndTagPointCut write; that form matches nothing by default.
   */
  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String internalClassName, final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    return matches(loader, classReader, classBeingRedefined, name, access, desc, signature, exceptions);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    return false;
  }

  public IAdvice getAdvice(final Object[] args) {
    // The empty anonymous subclass gives a concrete advice over the intercepted call's arguments
    // without adding any hooks.
    return new AbstractAdvice(args) {
    };
  }

  public Object getAdapter(final ClassNode cn, final MethodVisitor methodVisitor, final String className, final int access, final String name, final String desc) {
    // The adapter is built against the ASM5 API level and receives this point cut as its last
    // argument.
    return new FinallyAdviceAdapter(cn, Opcodes.ASM5, methodVisitor, className, access, name, desc, this) {
    };
  }

  public boolean isActive() {
    return true;
  }

  /**
   * Null, not an empty array, signals that there are no properties.
   */
  public Object[] getProperties() {
    return null;
  }

}
