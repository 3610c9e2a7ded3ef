/*
 * Applies the inherited driver-connection instrumentation to ColdFusion's in-memory query engine,
 * matching only classes under coldfusion/sql/imq that directly implement java.sql.Driver. It is
 * inactive.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.util.Arrays;

public class ColdFusionQueryOfQueriesPointCut extends NewDriverConnectionPointCut {

  @Override
  public boolean classMatches(final String name, final ClassReader classReader) {
    // Only directly declared interfaces are checked, so a driver that gets Driver through a
    // superclass does not match.
    if (name != null && name.startsWith("coldfusion/sql/imq") && classReader.getInterfaces().length > 0 && Arrays.asList(classReader.getInterfaces()).contains("java/sql/Driver")) {
      return true;
    }
    return false;
  }

  @Override
  public boolean isActive() {
    return false;
  }
}
