/*
 * Reads annotations from a ClassNode parsed without method bodies, first to pick classes with at
 * least one annotated method and again for each method; weaving is handed to a
 * UserDefinedTransactionPointCut built for that single class and method.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.MethodVisitor;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.AnnotationNode;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.ClassNode;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.tree.MethodNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Methods annotated with @Transaction, @BaseTransaction or @TrackedTransaction (transit txn
 * package) become transactions whose flavor is the annotation's value; only @TrackedTransaction is
 * tracked.
 */
public class TransactionAnnotationPointCut extends AbstractPointCut {

    /**
     * ASM type descriptors; an annotation's desc is compared with these exactly, so a same-named
     * annotation from another package does not count.
     */
    private static final String TRACKED = "Lcom/valbevan/apm/transit/txn/TrackedTransaction;";
    private static final String[] ANNOTATIONS = { "Lcom/valbevan/apm/transit/txn/Transaction;", "Lcom/valbevan/apm/transit/txn/BaseTransaction;", TRACKED };

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        ClassNode cn = new ClassNode();
        classReader.accept(cn, ClassReader.SKIP_CODE);
        for (Object method : cn.methods) {
            if (annotation((MethodNode) method) != null) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        ClassNode cn = new ClassNode();
        // The class is parsed again for every candidate method; desc is passed on because
        // overloads share a name.
        classReader.accept(cn, ClassReader.SKIP_CODE);
        return annotation(cn, name, desc) != null;
    }

    /**
     * Weaves the method as a user-defined transaction of the annotation's flavor.
     */
    @Override
    public Object getAdapter(ClassNode cn, MethodVisitor methodVisitor, String className, int access, String name, String desc) {
        AnnotationNode annotation = annotation(cn, name, desc);
        // AnnotationNode.values alternates element names and values, so the entry after "value" is
        // the flavor; for values ["value", "Checkout"] the flavor is "Checkout".
        String flavor = (String) annotation.values.get(annotation.values.indexOf("value") + 1);
        // Pattern.quote makes the dotted names match literally, so for a/b/Outer$Inner the dots
        // and dollar in a.b.Outer$Inner are not regex operators; only @TrackedTransaction passes
        // true.
        return new UserDefinedTransactionPointCut(Pattern.quote(className.replace('/', '.')), Pattern.quote(name), flavor, TRACKED.equals(annotation.desc))
            .getAdapter(cn, methodVisitor, className, access, name, desc);
    }

    private static AnnotationNode annotation(ClassNode cn, String name, String desc) {
        for (Object method : cn.methods) {
            MethodNode mn = (MethodNode) method;
            if (mn.name.equals(name) && mn.desc.equals(desc)) {
                return annotation(mn);
            }
        }
        return null;
    }

    private static AnnotationNode annotation(MethodNode mn) {
        List<AnnotationNode> annotations = new ArrayList<AnnotationNode>();
        // Runtime-visible and class-retained annotations are both searched, visible ones first,
        // and the first recognised one in that order wins.
        if (mn.visibleAnnotations != null) {
            annotations.addAll(mn.visibleAnnotations);
        }
        if (mn.invisibleAnnotations != null) {
            annotations.addAll(mn.invisibleAnnotations);
        }
        for (AnnotationNode an : annotations) {
            for (String type : ANNOTATIONS) {
                // An annotation with no element values is skipped, so a bare @Transaction with no
                // flavor never matches.
                if (type.equals(an.desc) && an.values != null) {
                    return an;
                }
            }
        }
        return null;
    }
}
