/*
 * Starts an embedded Tomcat on a free port with an ITOMAccessLogValve on its host, sends raw
 * HTTP/1.0 requests, and checks the access log file, UDP syslog forwarding, property-change events
 * and the analyzer's log output. Every check reads through get, which returns all lines written so
 * far in the test.
 */
package org.apache.catalina.valves;

import static org.junit.Assert.*;

import com.adventnet.me.opmanager.service.tpiservice.listener.SIEMListener;

import java.beans.PropertyChangeListener;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import java.util.stream.Collectors;

import org.apache.catalina.startup.Tomcat;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class ITOMAccessLogValveTest {

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Tomcat tomcat = new Tomcat();

    private final ITOMAccessLogValve valve = new ITOMAccessLogValve();

    @Before
    public void setUp() throws Exception {
        tomcat.setBaseDir(temp.getRoot().getPath());
        tomcat.setPort(0);
        tomcat.getConnector();
        // With buffering and rotation off, each entry reaches logs/access_log, whose name carries
        // no date, as soon as the request is logged.
        valve.setBuffered(false);
        valve.setRotatable(false);
        valve.setPattern("cs-method cs-uri cs-uri-stem cs-uri-query cs(User-Agent)");
        tomcat.getHost().getPipeline().addValve(valve);
        tomcat.start();
    }

    @After
    public void tearDown() throws Exception {
        tomcat.stop();
    }

    // Tomcat closes an HTTP/1.0 connection after logging, so all lines are in.
    private List<String> get(final String path, final String header) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", tomcat.getConnector().getLocalPort())) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" + header + ": p1\r\n\r\n").getBytes());
            // skip returns only at end of stream, so this blocks until the server closes.
            socket.getInputStream().skip(Long.MAX_VALUE);
        }
        // Lines starting with # are the directives of the extended format.
        return Files.lines(new File(temp.getRoot(), "logs/access_log").toPath()).filter(line -> !line.startsWith("#")).map(String::trim).collect(Collectors.toList());
    }

    @Test
    public void logsLineUnlessExcludedHeaderAndEndsAtUnknownField() throws Exception {
        get("/a/b?x=1", "x");
        get("/a/b?x=2", "opmcurrentroute");
        // The expected list shows that the opmcurrentroute request wrote no line, and that the new
        // line stops before the unknown cs-bogus field, dropping sc-status as well.
        valve.setPattern("cs-method cs-bogus sc-status");
        assertEquals(Arrays.asList("GET /a/b /a/b -", "GET"), get("/a", "x"));
    }

    @Test
    public void forwardsToEnabledForwardersOnly() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            final String forwarder = " ACCESS_LOGS=true SERVER=127.0.0.1 PORT=" + socket.getLocalPort();
            // A send to the disabled one would come first.
            System.setProperty("syslog.forwarders", Files.write(temp.newFile().toPath(), Arrays.asList("FORWARDER_NAME=off IS_ENABLED=false" + forwarder, "FORWARDER_NAME=on IS_ENABLED=true" + forwarder)).toString());
            final String line = get("/a", "x").get(0);
            final DatagramPacket packet = new DatagramPacket(new byte[99], 99);
            // Without the timeout, receive would block forever if nothing were forwarded.
            socket.setSoTimeout(1000);
            socket.receive(packet);
            assertEquals("<14>on: " + line, new String(packet.getData(), 0, packet.getLength()).trim());
        }
    }

    @Test
    public void firesEventsWhileListenerAddedAndFlagSet() throws Exception {
        final StringBuffer events = new StringBuffer();
        // Records the property name and the MESSAGE entry of the map passed as the new value.
        final PropertyChangeListener listener = event -> events.append(event.getPropertyName() + " " + ((Map<?, ?>) event.getNewValue()).get("MESSAGE"));
        valve.addPropertyChangeListener(listener);
        final SIEMListener siem = SIEMListener.getInstance();
        siem.setAccessLogListenerAdded(true);
        final String line = get("/one", "x").get(0);
        valve.removePropertyChangeListener(listener);
        get("/two", "x");
        valve.addPropertyChangeListener(listener);
        siem.setAccessLogListenerAdded(false);
        get("/three", "x");
        // Only /one had both the listener registered and the flag set, while /two lacked the
        // listener and /three the flag, so exactly one event is expected.
        assertEquals("ACCESS_LOG " + line, events.toString().trim());
    }

    @Test
    public void analyzesRequestsInCentralModeOnly() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Tomcat's JULI log goes through java.util.logging by default, so a handler on the logger
        // of that name captures the analyzer's output.
        final Handler handler = new StreamHandler(out, new SimpleFormatter());
        final Logger logger = Logger.getLogger(AccessLogAnalyzer.class.getName());
        logger.addHandler(handler);
        System.setProperty("scalability.mode", "central");
        get("/c", "x");
        get("/c", "x");
        System.clearProperty("scalability.mode");
        get("/c", "x");
        logger.removeHandler(handler);
        handler.flush();
        // The \1 backreference makes the first entry's totalTime equal its time. The pattern ends
        // at the count=2 entry, so the third request, sent after the mode was cleared, logged
        // nothing. Status is 404 because no web application is deployed.
        assertTrue(out.toString().matches("(?s).*/c status=404 time=(\\d+) count=1 totalTime=\\1\\s.* count=2 \\S+\\s+"));
    }
}
