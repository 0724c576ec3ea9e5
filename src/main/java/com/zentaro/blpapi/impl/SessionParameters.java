/*
 * Holds the settings a session is configured with. Each setting starts at a built-in default and
 * changes through a setter, and several setters reject out-of-range values with
 * IllegalArgumentException. The constructor sets the keep-alive timings, splits the default
 * service list and reads the compat33x flag once from a system property. The server address array
 * always has at least one entry, so the host and port getters can read element 0. Arrays are
 * stored and returned by reference, so a caller's changes to them show up here.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.util.Arrays;

public final class SessionParameters {
    /**
     * Starts with a single entry; every later replacement also keeps at least one.
     */
    private SessionOptions.ServerAddress[] serverAddresses = {
        new SessionOptions.ServerAddress("127.0.0.1", 8194)
    };
    /**
     * 128 * 1024 * 1024 = 134217728; setMaxMessageSize stores any int without a check.
     */
    private int                  maxMessageSize = 128 * 1024 * 1024;               
    private int                  maxEventQueueSize = 10000; 
    private int                  maxCorrelationIds = 128; 
    private int                  maxPendingRequests = 1024;
    /**
     * Only the setters check these: hi must lie in (0, 1] and lo in [0, 1); the defaults 0.75 and
     * 0.50 are inside both ranges.
     */
    private float                slowConsumerWarningHiWaterMark = 0.75F;           
    private float                slowConsumerWarningLoWaterMark = 0.50F;           
    private boolean              allowMultipleCorrelatorsPerMsg = false; 
    /**
     * Assigned in the constructor and only ever replaced by a split array, so it is non-null after
     * construction.
     */
    private String[]             defaultServices;
    private String               defaultSubscriptionService = "//blp/mktdata";
    private String               defaultTopicPrefix = "ticker/";
    private SessionOptions.ClientMode clientMode = SessionOptions.ClientMode.AUTO;
                                                                             
    private boolean              autoRestartOnDisconnection=false;
    private String               authenticationOptions = "";
    /**
     * -1 means unset, and numStartAttempts() then falls back to the number of server addresses.
     * setNumStartAttempts clamps negatives to 0, so once the setter has run, that fallback no
     * longer applies.
     */
    private int                  numStartAttempts = -1;
    private int                  reconnectionInterval = 3000;
    private int                  connectTimeout = 5000;
    
    /**
     * Fixed at construction from a system property; no setter changes it.
     */
    private boolean compat33x;

    private int keepAliveRequestInterval;
    private int keepAliveResponseTimeout;    
    
    public SessionParameters() {
        keepAliveRequestInterval = 20000;
        keepAliveResponseTimeout = 5000;
        
        setDefaultServices("//blp/mktdata;//blp/refdata");
        // Any non-null property value turns the flag on; getProperty yields null when the property
        // is absent or cannot be read.
        if(getProperty("com.zentaro.blpapi.compat33x") != null) {
            compat33x = true;
        }
        else {
            compat33x = false;
        }
    }
    
    /**
     * Returns event queue size
     */
    public int getMaxEventQueueSize() {
        return maxEventQueueSize;
    }
    
    /**
     * Returns the maximum number of correlation ids.
     */
    public int getMaxCorrelationIds() {
        return maxCorrelationIds;
    }
    
    /**
     * Returns the maximum number of pending requests.
     */
    public int getMaxPendingRequests() {
        return maxPendingRequests;
    }

    /**
     * Return the host name of the first server address.
     */
    public String getServerHost() {
        // Element 0 always exists, because every path that replaces the array keeps at least one
        // entry.
        return serverAddresses[0].host();
    }
    
    /**
     * Return the port of the first server address.
     */
    public int getServerPort() {
        return serverAddresses[0].port();
    }
    
    /**
     * Returns the configured server addresses.
     */
    public SessionOptions.ServerAddress[] getServerAddresses() {
        // Returns the live array, so replacing an element through it changes this object's
        // addresses.
        return serverAddresses;
    }
    
    /**
     * Return whether to automatically restore the connection
     * after the connection is lost.
     */
    public boolean isAutoRestart() {
        return autoRestartOnDisconnection;
    }
    
    /**
     * Gets the authentication options to be used.
     */
    public String authenticationOptions() {
        return authenticationOptions;
    }
    
    /**
     * Returns the maximum size of messages.
     */
    public int getMaxMessageSize() {
        return maxMessageSize;
    }
    
    /**
     * Returns whether a single outgoing message is allowed to contain 
     * multiple correlators.
     */
    public boolean getAllowMultipleCorrelatorsPerMsg() {
        return allowMultipleCorrelatorsPerMsg;
    }

    /**
     * Returns the hi water mark for the event queue used by the
     * slow consumer warning.
     */
    public float getSlowConsumerWarningHiWaterMark() {
        return slowConsumerWarningHiWaterMark;
    }
    
    /**
     * Returns the low water mark for the event queue used by the
     * slow consumer warning.
     */
    public float getSlowConsumerWarningLoWaterMark() {
        return slowConsumerWarningLoWaterMark;
    }
    
    /**
     * Returns the default services
     */
    public String[] getDefaultServices() {
        // Returns the live array; writing into it changes the stored default services.
        return this.defaultServices;
    }

    /**
     * Returns the default subscription service
     */
    public String getDefaultSubscriptionService() {
        return defaultSubscriptionService;
    }

    /**
     * Returns the default topic prefix
     */
    public String getDefaultTopicPrefix() {
        return defaultTopicPrefix;
    }
    
    /**
     * Returns the client mode.
     */
    public SessionOptions.ClientMode getClientMode() {
        return clientMode;
    }
    
    /**
     * Returns the connect timeout.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public int numStartAttempts() {
        if(numStartAttempts > -1)
            return numStartAttempts;
            
        // Example: with three addresses configured and no call to setNumStartAttempts this returns
        // 3; after setNumStartAttempts(-5) it stores 0 and returns 0.
        return serverAddresses.length;
    }    
   
    /**
     * Returns the reconnection interval.
     */
    public int getReconnectionInterval() {
        return reconnectionInterval;
    }
    
    /**
     * Get the interval between keep alive requests.
     */
    public int getKeepAliveRequestInterval() { return keepAliveRequestInterval; }

    /**
     * Get the timeout to receive a response to a keep alive request.
     */
    public int getKeepAliveResponseTimeout() { return keepAliveResponseTimeout; }
    
    public void setMaxEventQueueSize(int maxEventQueueSize)
    throws IllegalArgumentException {
        // Zero and negative sizes are rejected; any positive int, up to Integer.MAX_VALUE, is
        // stored.
        if (maxEventQueueSize <= 0) {
            throw new IllegalArgumentException("Specified eventQueueSize = " + 
                                                maxEventQueueSize + " is out of range of (0, " +
                                                Integer.MAX_VALUE + "]");
        }
        this.maxEventQueueSize = maxEventQueueSize;
    }
        
    public void setMaxPendingRequests(int maxRequests) {
        // No range check here; zero or negative values are stored as given.
        maxPendingRequests = maxRequests;
    }
    
    public void setServerHost(String host) {
        // With several addresses configured, all are dropped for one default entry before the host
        // is set. For example, [a:1, b:2] becomes a single entry with host h and the default port
        // 8194.
        if(serverAddresses.length > 1) {
            serverAddresses = new SessionOptions.ServerAddress[] {
                new SessionOptions.ServerAddress("127.0.0.1", 8194)
            };
        }
        // With a single address, this changes that ServerAddress object in place, including one
        // passed in earlier through setServerAddresses.
        serverAddresses[0].setHost(host);
    }
    
    public void setServerPort(int port) {
        // Same collapse to one default entry as setServerHost, so the default host then stays
        // unless set separately.
        if(serverAddresses.length > 1) {
            serverAddresses = new SessionOptions.ServerAddress[] {
                new SessionOptions.ServerAddress("127.0.0.1", 8194)
            };
        }
        serverAddresses[0].setPort(port);
    }
    
    public void setServerAddresses(SessionOptions.ServerAddress[] serverAddresses) 
    throws IllegalArgumentException {

        if(serverAddresses.length < 1) {
            throw new IllegalArgumentException("No server address configured");
        }
        
        // Every element is checked before assignment, so a rejected array leaves the previous
        // addresses in place.
        for(int i = 0; i < serverAddresses.length; ++i) {
            if(null == serverAddresses[i]) {
                throw new IllegalArgumentException("Server address could not be null!");
            }
        }

        this.serverAddresses = serverAddresses;
    }
    
    public void setAutoRestartOnDisconnection(boolean autoRestart) {
        autoRestartOnDisconnection = autoRestart;
    }
    
    public void setAuthenticationOptions(String authenticationOptions) {
        this.authenticationOptions = authenticationOptions;
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public void setAllowMultipleCorrelatorsPerMsg(boolean allowMultipleCorrelatorsPerMsg) {
        this.allowMultipleCorrelatorsPerMsg = allowMultipleCorrelatorsPerMsg;
    }

    public void setDefaultServices(String services) {
        // String.split drops trailing empty pieces but keeps inner ones: "a; b;" becomes [a, b]
        // after trimming, while "a;;b" becomes [a, , b].
        String[] array = services.split(";");
        for(int i = 0; i < array.length; ++i) {
            array[i] = array[i].trim();
        }

        defaultServices = array;
    }
    
    /**
     * Sets the hi water mark for the event queue used by the slow consumer
     * warning. This value must be between 0 exclusive and 1 inclusive.
     */
    public void setSlowConsumerWarningHiWaterMark(float hiWaterMark)
    throws IllegalArgumentException {
        if (hiWaterMark <= 0 || hiWaterMark > 1) {
            throw new IllegalArgumentException("Specified slowConsumerWarningHiWaterMark = " + 
                                                hiWaterMark + " is out of range of (0, 1]");
        }
        this.slowConsumerWarningHiWaterMark = hiWaterMark;
    }
    
    /**
     * Sets the low water mark for the event queue used by the slow consumer
     * warning. This value must be non-negative and less than 1.
     */
    public void setSlowConsumerWarningLoWaterMark(float loWaterMark)
    throws IllegalArgumentException {
       if (loWaterMark < 0 || loWaterMark >= 1) {
            throw new IllegalArgumentException("Specified slowConsumerWarningLoWaterMark = " + 
                                                loWaterMark + " is out of range of [0, 1)");
        }
        this.slowConsumerWarningLoWaterMark = loWaterMark;
    }
    
    public void setDefaultSubscriptionService(String serviceId) {
        defaultSubscriptionService = serviceId;
    }

    public void setDefaultTopicPrefix(String prefix) {
        // Only null is rejected; any other value is stored unchecked.
        if (prefix == null) {
            throw new IllegalArgumentException("defaultTopicPrefix cannot be null");
        }
        defaultTopicPrefix = prefix;
    }
    
    public void setClientMode(SessionOptions.ClientMode clientMode) {
        this.clientMode = clientMode;
    }
    
    public void setNumStartAttempts(int value) {
        // Negative input is clamped to 0 rather than rejected, so the unset marker -1 cannot be
        // restored through this setter.
        if(value < 0) {
            numStartAttempts = 0;
        }
        else {
            numStartAttempts = value;
        }
    }
    
    public void setConnectTimeout(int timeout) {
        // 2*60*1000 = 120000, so the accepted range is 1 to 120000 inclusive; on rejection
        // connectTimeout keeps its old value.
        if (timeout <= 0 || timeout > 2*60*1000) {
            throw new IllegalArgumentException("ConnectTimeout is out of range of [1, 120000]");
        }

        this.connectTimeout = timeout;
    }
  
    /**
     * Set the interval between keep alive requests.
     */
    public void setKeepAliveRequestInterval(int interval) {
        // Values below 250 are rejected; 250 itself is accepted.
        if (interval < 250) {
            throw new IllegalArgumentException(
                    "KeepAliveResponseTimeout must be >= 250");
        }
        keepAliveRequestInterval = interval;
    }

    /**
     * Set the timeout to receive a response to a keep alive request.
     */
    public void setKeepAliveResponseTimeout(int timeout) {
        // Only zero and negative values are rejected; there is no upper bound.
        if (timeout <= 0) {
            throw new IllegalArgumentException(
                    "KeepAliveResponseTimeout must be > 0");
        }
        keepAliveResponseTimeout = timeout;
    }
    
    public boolean getCompat33x() {
        return compat33x;
    }
    
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        
        // numStartAttempts is printed as stored, so an unset value shows as -1 rather than the
        // derived count.
        sb.append("SessionParameters: [ ")
            .append("defaultServices = ").append(Arrays.toString(defaultServices))
            .append(", defaultSubscriptionService = ").append(defaultSubscriptionService)
            .append(", defaultTopicPrefix = ").append(defaultTopicPrefix)
            .append(", allowMultiCorrelatorsPerMsg = ").append(allowMultipleCorrelatorsPerMsg)
            .append(", connectTimeout = ").append(connectTimeout)
            .append(", clientMode = ").append(clientMode)
            .append(", maxPendingRequests = ").append(maxPendingRequests)
            .append(", autoRestartOnDisconnection = ").append(autoRestartOnDisconnection)
            .append(", authenticationOptions = ").append(authenticationOptions)
            .append(", numStartAttempts = ").append(numStartAttempts)
            .append(", reconnectionInterval = ").append(reconnectionInterval)
            .append(", compat33x = ").append(compat33x)
            .append(", serverAddress = ").append(Arrays.toString(serverAddresses))
            .append(", keepAliveRequestInterval= ").append(keepAliveRequestInterval)
            .append(", keepAliveResponseTimeout= ").append(keepAliveResponseTimeout)
            .append(", maxEventQueueSize= ").append(maxEventQueueSize)
            .append(", slowConsumerWarningHiWaterMark= ").append(slowConsumerWarningHiWaterMark)
            .append(", slowConsumerWarningLoWaterMark= ").append(slowConsumerWarningLoWaterMark)
            .append("]");        
       
        return sb.toString();
    }
    
    private static String getProperty(String name) {
        // Catching Throwable also covers a SecurityException and the exceptions System.getProperty
        // throws for a null or empty name; each of these reads as an absent property.
        try {
            return System.getProperty(name);
        }
        catch (Throwable t) {
            return null;
        }
    }
}
