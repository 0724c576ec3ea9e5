package com.zentaro.blpapi.impl;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class representing connect options.
 */
public class ConnectionOptions {
    /**
     * Fields are public, so the setters are not the only way values change.
     */
    public ShortQuad sessionInfo;

    // Local address for the connection
    public SocketAddress localAddress;
    public SocketAddress remoteAddress;

    // Port for the connection
    public int port;

    public ProcessType endpoint;

    private Map<String,List<String>> headers;

    /**
     * Create a new ConnectionOptions object.
     */
    public ConnectionOptions() {
        headers = new HashMap<String,List<String>>();
    }

    /**
     * Get endpoint.
     *
     * @return Endpoint
     */
    public ProcessType getEndpoint() {
        return endpoint;
    }

    /**
     * Get port.
     *
     * @return Port
     */
    public int getPort() {
        return port;
    }

    /**
     * Get an iterator to values associated to an header.
     *
     * @param name name of the header
     * @return Iterator to values associated to an header, or null if the header is absent
     */
    public Iterator<String> getHeaderValues(String name) {
        // A header never added gives null rather than an empty iterator.
        if(!headers.containsKey(name)) {
            return null;
        }
        List<String> l = headers.get(name);
        assert(l != null);
        return l.iterator();
    }

    public void setLocalAddress(SocketAddress localAddress) {
        this.localAddress = localAddress;
    }

    public void setRemoteAddress(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setEndpoint(ProcessType endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Repeated names accumulate values in insertion order rather than replacing them.
     */
    public void addHeader(String name, String value) {
        List<String> l = headers.get(name);
        if(l==null) {
            l = new LinkedList<String>();
            headers.put(name, l);
        }
        // The same value added twice is kept twice.
        l.add(value);
    }

    public void setSessionInfo(ShortQuad info) {
        sessionInfo = info;
    }
}
