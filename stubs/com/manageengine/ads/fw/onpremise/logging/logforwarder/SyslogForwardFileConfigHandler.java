package com.manageengine.ads.fw.onpremise.logging.logforwarder;

import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Stand-in for the larger program's log forwarder: forwarders from the file named by syslog.forwarders,
 * one a line of KEY=VALUE pairs, get messages as syslog UDP datagrams.
 */
public class SyslogForwardFileConfigHandler {

    private static final SyslogForwardFileConfigHandler INSTANCE = new SyslogForwardFileConfigHandler();

    public static SyslogForwardFileConfigHandler getInstance() {
        return INSTANCE;
    }

    public ArrayList<HashMap> getForwarderMap() {
        final ArrayList<HashMap> forwarders = new ArrayList<HashMap>();
        try {
            for (final String line : Files.readAllLines(Paths.get(System.getProperty("syslog.forwarders")))) {
                final Properties forwarder = new Properties();
                forwarder.load(new StringReader(line.replace(' ', '\n')));
                if (!forwarder.isEmpty()) {
                    forwarders.add(new HashMap(forwarder));
                }
            }
        }
        catch (Exception e) {
            return null;
        }
        return forwarders;
    }

    public void initiateForwarding(final String forwarderName, final HashMap<String, String> msgMap, final HashMap forwarder) {
        try (DatagramSocket socket = new DatagramSocket()) {
            final byte[] data = ("<14>" + forwarderName + ": " + msgMap.get("MESSAGE")).getBytes();
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress((String) forwarder.get("SERVER"), Integer.parseInt((String) forwarder.get("PORT")))));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
