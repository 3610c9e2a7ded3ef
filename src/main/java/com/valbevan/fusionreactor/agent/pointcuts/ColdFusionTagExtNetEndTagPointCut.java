/*
 * Selects the FTP and mail tag classes under coldfusion/tagext/net/ and, within them, the
 * no-argument doEndTag that returns int, so the TransactionPointCut handling applies to those
 * calls; isActive returns true.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

public class ColdFusionTagExtNetEndTagPointCut extends TransactionPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        if (internalClassName != null && internalClassName.startsWith("coldfusion/tagext/net/")) {
            /*
             * Only the FTP and mail tags are matched by their simple class name.
             */
            String classNameEnding = internalClassName.substring(internalClassName.lastIndexOf('/') + 1);
            return ("FtpTag,MailTag".contains(classNameEnding));
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {
        return "doEndTag".equals(name) && "()I".equals(desc);
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
