/*
 * Picks methods by two regexes, one on the dotted class name and one on the bare method name, and
 * gives each woven call an advice that reports the configured flavor and tracked flag. Both
 * patterns are compiled once in the constructor and reused by every match; the enter and exit
 * subclasses keep this matching and replace only getAdvice.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.util.regex.Pattern;

/**
 * A transaction of the given flavor around each call of a method whose name matches methodRegex,
 * in a class whose dotted name matches classRegex (both whole-name matches).
 */
public class UserDefinedTransactionPointCut extends TransactionPointCut {

    protected final Pattern classPattern;
    protected final Pattern methodPattern;
    protected final String flavor;
    protected final boolean tracked;

    public UserDefinedTransactionPointCut(String classRegex, String methodRegex, String flavor, boolean tracked) {
        // An invalid regex fails here with PatternSyntaxException, so a bad definition stops
        // construction.
        this.classPattern = Pattern.compile(classRegex);
        this.methodPattern = Pattern.compile(methodRegex);
        this.flavor = flavor;
        this.tracked = tracked;
    }

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        // Slashes become dots, so "com/x/Foo" is tested as "com.x.Foo", and matches() needs the
        // whole name, so the regex "Foo" alone fails.
        return internalClassName != null && classPattern.matcher(internalClassName.replace('/', '.')).matches();
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        // Only static initializers are excluded; constructors named <init> and every overload,
        // whatever its descriptor, can match.
        return !"<clinit>".equals(name) && methodPattern.matcher(name).matches();
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {
            @Override
            public String getFlavor(Object[] args) {
                return flavor;
            }

            @Override
            public boolean isTrackedTransaction(Object[] args) {
                return tracked;
            }
        };
    }
}
