/*
 * An extended access log valve that writes nothing for a request carrying any header named in a
 * shared set, and whose logData sends a message to this class's log at error level.
 */
package org.apache.catalina.valves;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class MEAccessLogValve extends ExtendedAccessLogValve {

    private static final Log log = LogFactory.getLog(MEAccessLogValve.class);

    /**
     * The set is static, so it is shared by every instance; while it is empty, every request is
     * logged.
     */
    protected static final Set<String> EXCLUDE_HEADERS = ConcurrentHashMap.newKeySet();

    @Override
    public void log(final Request request, final Response response, final long time) {
        for (final String header : EXCLUDE_HEADERS) {
            // Any value counts, even an empty one, and the first match returns before super.log
            // runs.
            if (request.getHeader(header) != null) {
                return;
            }
        }
        super.log(request, response, time);
    }

    protected void logData(final String message) {
        log.error(message);
    }
}
