package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.lang.reflect.Method;

/**
 * Records calls to executeMethod on org/apache/commons/httpclient/HttpClient as transactions
 * through the advice that getAdvice returns. start uses reflection on the call's arguments to set
 * the description, query string and HTTP method name. finish reads the status code from the
 * HttpMethod argument. Descriptions are cut to a configured length by truncateDescription, whose
 * limit is cached in a static field shared by the instances of this class.
 */
public class HTTPClientExecuteMethodPointCut extends TransactionPointCut {

    /**
     * Stays 0 until truncateDescription loads it; a configured value of 0 makes it load again on
     * each call.
     */
    static int descriptionCharLimit = 0;

    /**
     * The boxing suppression covers the int status code passed to setProperty.
     */
    @SuppressWarnings("boxing")
    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                // Every exception in start, whether from super.start or from reflection, is
                // swallowed by the empty catch, leaving whatever properties were set before it.
                try {
                    super.start(args);

                    if (transaction == null) {
                        return;
                    }

                    String methodDescription = (String) args[3];
                    // args[3] holds the descriptor of the intercepted executeMethod and args[4]
                    // its arguments. In this form the HttpMethod comes first, and the host is
                    // taken from that method's own host configuration.
                    if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/commons/httpclient/HttpMethod;")) {
                        Object httpMethod = ((Object[]) args[4])[0];

                        Method m = httpMethod.getClass().getMethod("getHostConfiguration", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        Object hostConfig = m.invoke(httpMethod, null);
                        m = hostConfig.getClass().getMethod("getHostURL", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);

                        // The URL is host URL, then path, then ? and query: host URL h, path /p
                        // and query x=1 give h/p?x=1.
                        StringBuilder fullUrl = new StringBuilder(m.invoke(hostConfig, null).toString());

                        m = httpMethod.getClass().getMethod("getPath", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        fullUrl.append(m.invoke(httpMethod, null).toString());

                        m = httpMethod.getClass().getMethod("getQueryString", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        String query = (String) m.invoke(httpMethod, null);
                        if (query != null && !(query.equals(""))) {
                            // QueryString is set from a second getQueryString call, not from
                            // query, and only when the query is non-empty.
                            transaction.setProperty("QueryString", m.invoke(httpMethod, null));

                            fullUrl.append("?");
                            fullUrl.append(query);
                        }

                        transaction.setProperty("description", truncateDescription(fullUrl.toString()));

                        m = httpMethod.getClass().getMethod("getName", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        transaction.setProperty("method", m.invoke(httpMethod, null));

                    } else if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;")) {
                        // Here the HostConfiguration comes first and the HttpMethod second, so the
                        // host URL is taken from the explicit configuration, not from the method.
                        Object httpHostConfig = ((Object[]) args[4])[0];
                        Method m = httpHostConfig.getClass().getMethod("getHostURL", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);

                        StringBuilder fullUrl = new StringBuilder(m.invoke(httpHostConfig, null).toString());

                        Object httpMethod = ((Object[]) args[4])[1];
                        m = httpMethod.getClass().getMethod("getPath", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        fullUrl.append((String) m.invoke(httpMethod, null));

                        m = httpMethod.getClass().getMethod("getQueryString", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        String query = (String) m.invoke(httpMethod, null);
                        if (query != null && !(query.equals(""))) {
                            transaction.setProperty("QueryString", m.invoke(httpMethod, null));

                            fullUrl.append("?");
                            fullUrl.append(query);
                        }

                        transaction.setProperty("description", truncateDescription(fullUrl.toString()));

                        m = httpMethod.getClass().getMethod("getName", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);
                        transaction.setProperty("method", m.invoke(httpMethod, null));

                    } else {
                        // Any other overload gets a description made of each non-null argument's
                        // toString in brackets, such as [a][b], and no method or query properties.
                        StringBuilder methodArgsString = new StringBuilder();
                        Object[] methodArgs = (Object[]) args[4];

                        for (Object methodArg : methodArgs) {
                            if (methodArg != null) {
                                methodArgsString.append("[");
                                methodArgsString.append((String) methodArg.getClass().getMethod("toString", (Class[]) null).invoke(methodArg, (Object[]) null));
                                methodArgsString.append("]");
                            }
                        }

                        transaction.setProperty("description", methodArgsString.toString());
                    }
                } catch (Throwable t) {
                }
            }

            @Override
            public void finish(Object[] args) {
                // super.finish runs only when a transaction exists; inside, the finally block runs
                // it even if reading the status fails.
                if (transaction != null) {
                    try {
                        Object httpMethod;
                        String methodDescription = (String) args[3];

                        // The HttpMethod is the first argument in the HttpMethod-first form and
                        // the second in every other form, matching the branches of start.
                        if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/commons/httpclient/HttpMethod;")) {
                            httpMethod = ((Object[]) args[4])[0];
                        } else {
                            httpMethod = ((Object[]) args[4])[1];
                        }

                        Method m = httpMethod.getClass().getMethod("getStatusCode", null);
                        if (!m.isAccessible())
                            m.setAccessible(true);

                        int status = (Integer) m.invoke(httpMethod, null);

                        transaction.setProperty("StatusCode", status);
                    } catch (Throwable t) {
                    } finally {
                        super.finish(args);
                    }
                }
            }

            @Override
            public boolean canBeARecursiveSubTransaction() {
                return false;
            }

            @Override
            public String getFlavor(Object[] args) {
                return "HTTPClient";
            }
        };
    }

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        // Only this exact class is matched, not subclasses or other classes with the same simple
        // name.
        if ("org/apache/commons/httpclient/HttpClient".equals(internalClassName)) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName, int access, String name, String desc, String signature, String[] exceptions) {
        // Every executeMethod overload is instrumented whatever its descriptor; start and finish
        // sort out the argument layout.
        return "executeMethod".equals(name);
    }

    private String truncateDescription(String description) {
        // Reads transit.description_char_limit, with default 2048, while the cached limit is 0.
        if (descriptionCharLimit == 0) {
            descriptionCharLimit = FRAPI.getInstance().getRunningConfiguration().getIntValue("transit.description_char_limit", 2048);
        }

        if (description.length() > descriptionCharLimit) {
            // The result has the limit's length: limit 10 and a 15-character description give 7
            // characters followed by ..., 10 in all.
            return description.substring(0, descriptionCharLimit - 3) + "...";
        }

        return description;
    }
}
