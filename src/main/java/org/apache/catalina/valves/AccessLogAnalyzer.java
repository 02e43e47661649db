/*
 * Keeps a running request count and total time for each request URI in a static concurrent map
 * that every caller shares, and logs each request's status and time with the updated totals.
 */
package org.apache.catalina.valves;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AccessLogAnalyzer {

    private static final Log log = LogFactory.getLog(AccessLogAnalyzer.class);

    /** For each request URI: the count of requests and their total time. */
    private static final Map<String, long[]> STATS = new ConcurrentHashMap<String, long[]>();

    public static void processAccessLog(final Request request, final Response response, final long time) {
        final String uri = request.getRequestURI();
        // The merge is atomic per key: the first request stores {1, time}, and later ones store a
        // new array, so times 5 then 3 give {1,5} then {2,8}.
        final long[] stats = STATS.merge(uri, new long[] { 1, time }, (old, one) -> new long[] { old[0] + 1, old[1] + time });
        log.info(uri + " status=" + response.getStatus() + " time=" + time + " count=" + stats[0] + " totalTime=" + stats[1]);
    }
}
