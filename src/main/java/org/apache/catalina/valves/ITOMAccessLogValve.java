/*
 * Extends an access log valve so that each message passed to log is also sent to enabled syslog
 * forwarders and, when a SIEM listener is registered, broadcast as an "ACCESS_LOG" property
 * change. Listeners are held in one static PropertyChangeSupport shared by all instances. The log
 * override runs the parent writer first, then the forwarder list, then the event. Pattern parsing
 * is overridden for client-to-server tokens: header parameters become elements that write nothing
 * but, in central scalability mode, hand the request to an analyzer.
 */
package org.apache.catalina.valves;

import com.adventnet.me.opmanager.service.tpiservice.constants.TPIConstants;
import com.adventnet.me.opmanager.service.tpiservice.listener.SIEMListener;
import com.manageengine.ads.fw.onpremise.logging.logforwarder.SyslogForwardFileConfigHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class ITOMAccessLogValve extends MEAccessLogValve {

    /**
     * Static, so a listener added through any instance receives events fired by every instance.
     */
    private static PropertyChangeSupport observerable = new PropertyChangeSupport(ITOMAccessLogValve.class);

	static {
        // Runs once at class load and adds this name to the parent's shared excluded-header set.
        EXCLUDE_HEADERS.add("opmcurrentroute");
    }

    /**
     * The debug line is written whether or not the registration happened.
     */
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        if (observerable != null) {
            observerable.addPropertyChangeListener(pcl);
        }
        TPIConstants.getDebugLogger().log("TPISIEM : Listener added for Access logs");
    }

    public void removePropertyChangeListener(final PropertyChangeListener pcl) {
        if (observerable != null) {
            observerable.removePropertyChangeListener(pcl);
        }
        TPIConstants.getDebugLogger().log("TPISIEM : Listener removed for Access logs");
    }

    @Override
    public void log(CharArrayWriter message) {
        // The parent writes the line before any forwarding or event, so both see a message that is
        // already logged.
        super.log(message);
        final SyslogForwardFileConfigHandler instance = SyslogForwardFileConfigHandler.getInstance();
        // A null list skips forwarding entirely, and the SIEM step still runs.
        final ArrayList<?> arr = instance.getForwarderMap();
        if (arr != null) {
            final Iterator<?> it = arr.iterator();
            while (it.hasNext()) {
                final HashMap map = (HashMap) it.next();
                // Only entries whose IS_ENABLED and ACCESS_LOGS values are both the string "true"
                // forward. A missing key throws here, outside the try below.
                if (map.get("IS_ENABLED").equals("true") && map.get("ACCESS_LOGS").equals("true")) {
                    // A fresh map is built for each forwarder, holding the whole line under
                    // "MESSAGE".
                    final HashMap<String, String> msgMap = new HashMap<String, String>();
                    msgMap.put("MESSAGE", message.toString());
                    instance.initiateForwarding((String) map.get("FORWARDER_NAME"), msgMap, map);
                }
            }
        }
        try {
            // The old value is null and the new one is a map, so PropertyChangeSupport always
            // delivers the event to listeners.
            if (SIEMListener.getInstance().isAccessLogListenerAdded()) {
                final HashMap<String, String> msgMap = new HashMap<String, String>();
                msgMap.put("MESSAGE", message.toString());
                observerable.firePropertyChange("ACCESS_LOG", null, msgMap);
            }
        }
        catch (Exception e) {
            // Failures from the check or from listeners are logged and printed, not rethrown.
            TPIConstants.getDebugLogger().debugLog("TPISIEM : Error while firing property change event for Audit logs, exception : " + e);
            e.printStackTrace();
        }
    }
    
    /**
     * Appends nothing to the buffer. In central scalability mode only, it passes the request,
     * response and time to AccessLogAnalyzer.
     */
    protected static class RequestHeaderElement implements AccessLogElement {
        private final String header;
        
        public RequestHeaderElement(final String header) {
            this.header = header;
        }
        
        public void addElement(final CharArrayWriter buf, final Date date, final Request request, final Response response, final long time) {
        	if (EEFrameworkUtil.isScalabilityModeCentral()) {
				AccessLogAnalyzer.processAccessLog(request, response, time);
			}
        }
    }
    
    @Override
    protected AccessLogElement getClientToServerElement(final PatternTokenizer tokenizer) throws IOException {
        // A sub-token form such as "cs-uri-query" is resolved here. Trace: token "uri", then
        // sub-token "query", which gives an element writing "-".
        if (tokenizer.hasSubToken()) {
            String token = tokenizer.getToken();
            if ("method".equals(token)) {
            	return new MethodElement();
            } else if ("uri".equals(token)) {
                // A bare "cs-uri" writes the request URI without its query string.
                if (!tokenizer.hasSubToken()) {
                    return new AccessLogElement() {
                        public void addElement(final CharArrayWriter buf, final Date date, final Request request, final Response response, final long time) {
                            buf.append(request.getRequestURI());
                        }
                    };
                }
                token = tokenizer.getToken();
                if ("stem".equals(token)) {
                	return new RequestURIElement();
                } else if ("query".equals(token)) {
                    return new AccessLogElement() {
                        public void addElement(final CharArrayWriter buf, final Date date, final Request request, final Response response, final long time) {
                            buf.append('-');
                        }
                    };
                }
            }
        }
        else if (tokenizer.hasParameter()) {
            final String parameter = tokenizer.getParameter();
            // A null parameter means the closing parenthesis was missing, so the element is
            // dropped.
            if (parameter == null) {
                logData(sm.getString("extendedAccessLogValve.noClosing"));
                return null;
            }
            return new RequestHeaderElement(parameter);
        }
        // Unmatched tokens such as "cs-foo" or "cs-uri-bar" reach this line and yield no element.
        logData(sm.getString("extendedAccessLogValve.decodeError", tokenizer.getRemains()));
        return null;
    }
}
