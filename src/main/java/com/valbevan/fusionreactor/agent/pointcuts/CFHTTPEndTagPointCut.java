/*
 * Times ColdFusion's HTTP tag as a transaction by intercepting HttpTag.doEndTag. The transaction
 * advice starts a transaction, then reads the tag's URL and HTTP method by reflection. These are
 * stored as description, QueryString and method properties. The description is truncated to a
 * configured limit that is loaded once and shared in a static field.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.lang.reflect.Method;

public class CFHTTPEndTagPointCut extends TransactionPointCut {

  /**
   * Zero means the limit has not been loaded yet. If the configuration itself yields 0, the lookup
   * is repeated on every call.
   */
  static int descriptionCharLimit = 0;

  public boolean classMatches(final String className, final ClassReader classReader) {
    return "coldfusion/tagext/net/HttpTag".equals(className);
  }

  public boolean matches(final ClassLoader loader, final ClassReader classReader, final Class<?> classBeingRedefined, final String name, final int access, final String desc, final String signature, final String[] exceptions) {
    return "doEndTag".equals(name);
  }

  @Override
  public TransactionAdvice getAdvice(final Object[] args) {

    return new TransactionAdvice(args) {
      public void start(final Object[] args) {
        try {
          super.start(args);
          // The properties are set only when super.start actually produced a transaction.
          if (transaction != null) {
            // Element 1 of the advice arguments is the intercepted HttpTag instance.
            final Object httpTag = args[1];

            Method m = httpTag.getClass().getMethod("getUrl", null);
            if (!m.isAccessible()) {
              m.setAccessible(true);
            }
            final String url = (String) m.invoke(httpTag, null);

            final String[] split_url = url.split("\\?");

            transaction.setProperty("description", CFHTTPEndTagPointCut.this.truncateDescription(url));
            if (split_url.length > 1) {
              transaction.setProperty("QueryString", split_url[1]);
            }

            m = httpTag.getClass().getMethod("getMethod", null);
            if (!m.isAccessible()) {
              m.setAccessible(true);
            }
            // For example, "post" is stored as "POST". A null result from getMethod throws and
            // falls into the catch below.
            transaction.setProperty("method", m.invoke(httpTag, null).toString().toUpperCase());
          }
        } catch (final Throwable t) {
          // This fallback sets at least the raw, untruncated URL as the description when any
          // earlier step failed. Its own failures are ignored.
          try {
            if (this.getTransaction() != null) {
              final Object target = args[1];
              this.getTransaction().setProperty("description", (String) target.getClass().getMethod("getUrl", (Class[]) null).invoke(target, (Object[]) null));
            }
          } catch (final Throwable ignored) {
          }
        }
      }

      @Override
      public String getFlavor(final Object[] args) {
        return "CFHTTP";
      }

      @Override
      public boolean canBeARecursiveSubTransaction() {
        // A CFHTTP call is never counted as a recursive sub-transaction of another one.
        return false;
      }
    };
  }

  /**
   * The limit is read from "transit.description_char_limit", defaulting to 2048.
   */
  private String truncateDescription(final String description) {
    if (descriptionCharLimit == 0) {
      descriptionCharLimit = FRAPI.getInstance().getRunningConfiguration().getIntValue("transit.description_char_limit", 2048);
    }

    if (description.length() > descriptionCharLimit) {
      // With a limit of 2048, a 3000-character URL becomes its first 2045 characters plus "...",
      // which is 2048 characters. Strings at or under the limit are returned unchanged.
      return description.substring(0, descriptionCharLimit - 3) + "...";
    }
    return description;
  }
}
