package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.ext.org.objectweb.asm503.ClassReader;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;

/**
 * Records calls to execute on classes that declare org/apache/http/client/HttpClient as
 * transactions, using the advice returned by getAdvice. start reads the call's arguments by
 * reflection to set the HTTP method, description and query string for the two request forms it
 * recognises. finish reads the response status code. Descriptions pass through
 * truncateDescription, whose limit comes from the running configuration while the static field is
 * still 0.
 */
public class HTTPClient4ExecuteMethodPointCut extends TransactionPointCut {

    /**
     * 0 means not loaded yet; truncateDescription fills it and the value is shared by every
     * instance of this class.
     */
    static int descriptionCharLimit = 0;

    public boolean classMatches(String internalClassName, ClassReader classReader) {
        // Only interfaces in the class's own declaration are checked, so subclasses that inherit
        // HttpClient are not matched.
        if (classReader.getInterfaces().length > 0 &&
            Arrays.asList(classReader.getInterfaces()).contains("org/apache/http/client/HttpClient")) {
            return true;
        }
        return false;
    }

    public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz, String internalClassName,
        int access, String name, String desc, String signature, String[] exceptions) {

        // Every execute overload matches; start tells the argument forms apart by descriptor.
        return "execute".equals(name);
    }

    @Override
    public TransactionAdvice getAdvice(Object[] args) {
        return new TransactionAdvice(args) {

            @Override
            public void start(Object[] args) {
                try {
                    super.start(args);

                    // When super.start leaves no transaction there is nothing to record.
                    if (transaction == null) {
                        return;
                    }

                    // As read here, args[3] holds the intercepted method's descriptor and args[4]
                    // its argument array; the descriptor prefix decides which argument is the
                    // request.
                    String methodDescription = (String) args[3];
                    if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/http/client/methods/HttpUriRequest;")) {

                        // HttpUriRequest
                        Object httpUriRequest = ((Object[]) args[4])[0];
                        Method m = httpUriRequest.getClass().getMethod("getMethod", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        transaction.setProperty("method", m.invoke(httpUriRequest, null));

                        m = httpUriRequest.getClass().getMethod("getURI", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        URI uri = (URI) m.invoke(httpUriRequest, null);

                        StringBuilder desc = new StringBuilder(uri.getScheme());
                        desc.append("://");
                        desc.append(uri.getAuthority());
                        desc.append(uri.getPath());

                        String query = uri.getQuery();
                        if (query != null && !(query.equals(""))) {

                            desc.append("?");
                            desc.append(query);
                            transaction.setProperty("QueryString", query);
                        }

                        transaction.setProperty("description", truncateDescription(desc.toString()));

                    } else if (methodDescription != null && methodDescription.startsWith("(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;")) {

                        //HttpHost
                        Object httpHost = ((Object[]) args[4])[0];
                        Method m = httpHost.getClass().getMethod("toURI", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        String host = m.invoke(httpHost, null).toString();


                        // HttpRequest
                        Object httpRequest = ((Object[]) args[4])[1];
                        // getRequestLine is looked up on the request's own class, where a public
                        // one that it inherits is found too.
                        m = httpRequest.getClass().getMethod("getRequestLine", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        Object requestLine = m.invoke(httpRequest, null);

                        // RequestLine
                        m = requestLine.getClass().getMethod("getUri", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        String uri = m.invoke(requestLine, null).toString().trim();

                        // Splitting /a?x=1 gives two parts and sets QueryString to x=1; with no ?
                        // or more than one, QueryString is not set, but the description still gets
                        // the whole URI after the host.
                        String[] splitUri = uri.split("\\?");
                        if (splitUri.length != 0) {
                            if (splitUri.length == 2) {
                                transaction.setProperty("QueryString", splitUri[1]);
                            }
                        }
                        transaction.setProperty("description", truncateDescription(host + uri));

                        m = requestLine.getClass().getMethod("getMethod", null);
                        if (!m.isAccessible()) {
                            m.setAccessible(true);
                        }
                        transaction.setProperty("method", m.invoke(requestLine, null));
                    }
                } catch (Throwable t) {
                    // Any failure above, including one in super.start, lands here. The description
                    // is replaced by each non-null argument's toString in brackets, such as
                    // [a][b], overwriting any description already set. A failure in this fallback,
                    // for instance with no transaction, is ignored.
                    try {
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
                    } catch (Throwable ignored) {
                    }
                }
            }

            @Override
            public void finish(Object[] args) {
                // args[9] is read as the value execute returned.
                Object httpResponse = args[9];
                try {
                    if (transaction == null) {
                        return;
                    }

                    Method m = httpResponse.getClass().getMethod("getStatusLine", null);
                    if (!m.isAccessible())
                        m.setAccessible(true);
                    Object statusLine = m.invoke(httpResponse, null);
                    m = statusLine.getClass().getMethod("getStatusCode", null);
                    if (!m.isAccessible())
                        m.setAccessible(true);
                    int statusCode = (Integer) m.invoke(statusLine, null);
                    transaction.setProperty("StatusCode", statusCode);
                } catch (Throwable t) {
                    return;
                } finally {
                    // The finally block runs super.finish on every path, including the early
                    // return with no transaction and any reflection failure.
                    super.finish(args);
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

    private String truncateDescription(String description) {
        // The limit is fetched from transit.description_char_limit, default 2048, whenever the
        // cached value is 0.
        if (descriptionCharLimit == 0) {
            descriptionCharLimit = FRAPI.getInstance().getRunningConfiguration().getIntValue("transit.description_char_limit", 2048);
        }

        if (description.length() > descriptionCharLimit) {
            // Keeps limit minus three characters and appends three dots: with the limit 2048, a
            // 3000-character description becomes 2045 characters plus ..., 2048 in all.
            return description.substring(0, descriptionCharLimit - 3) + "...";
        }

        return description;
    }
}
