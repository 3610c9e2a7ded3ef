/*
 * Overrides only classMatches and isActive of AbstractPointCut, fixing both to false regardless of
 * the class name or any configuration.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

/**
 * Matches nothing and is inactive.
 */
public class NOPPointCut extends AbstractPointCut {

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }
}
