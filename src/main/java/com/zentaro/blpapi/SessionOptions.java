/*
 * Carries the settings a session is started with, as plain getters and setters, plus two value
 * types those settings use. ClientMode is a closed set of three shared instances, each pairing an
 * int code with a display name. ServerAddress is a mutable host and port pair. Several public
 * names map onto differently named SessionParameters members, so to trace an option into the impl,
 * follow the calls rather than the names. getImpl gives package code the underlying
 * SessionParameters object itself.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.SessionParameters;

/**
 * Public settings facade for a session; every getter and setter forwards to one SessionParameters
 * created in the constructor, so this class holds no option state of its own.
 */
public final class SessionOptions {

    /**
     * Hand-rolled enumeration: the private constructor makes AUTO, DAPI and SAPI the only
     * instances, so == comparison between them works.
     */
    public static final class ClientMode {
        /**
         * Compile-time int constants, needed so valueOf can use them as switch case labels, where
         * the objects themselves cannot appear.
         */
        public static class Constants {
            public static final int AUTO = 0;
            public static final int DAPI = 1;
            public static final int SAPI = 2;
        }
        
        private int value;
        
        private String name;
        
        public static final ClientMode AUTO = new ClientMode(
                Constants.AUTO, "AUTO");
        public static final ClientMode DAPI = new ClientMode(
                Constants.DAPI, "DAPI");
        public static final ClientMode SAPI = new ClientMode(
                Constants.SAPI, "SAPI");

        private ClientMode(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int intValue() {
            return this.value;
        }
        
        public String toString() {
            return name;
        }
        
        /**
         * Maps an int code back to its shared instance, e.g. 2 gives SAPI; any code outside 0..2
         * returns null rather than throwing, so callers must check the result.
         */
        public static ClientMode valueOf(int value) {
            switch(value) {
            case Constants.AUTO:
                return AUTO;
            case Constants.DAPI:
                return DAPI;
            case Constants.SAPI:
                return SAPI;
            default:
                return null;
            }
        }
    };

    /**
     * Mutable pair with no validation: a null host or any int port is stored as given.
     */
    public static class ServerAddress {
        
        private String host;
        
        private int port;
        
        public ServerAddress(String host, int port) {
            this.host = host;
            this.port = port;
        }
        
        public String host() {
            return host;
        }
        
        public int port() {
	    return port;
        }
        
        public void setHost(String host) {
            this.host = host;
        }
        
        public void setPort(int port) {
            this.port = port;
        }

	/**
	 * Joins host and port with a colon, e.g. host alpha and port 8194 give alpha:8194; a null host
	 * prints as null.
	 */
	public String toString() {
	    return host + ":" + port;
	}
    };
    
    /**
     * The single store behind every option; assigned only in the constructor.
     */
    private SessionParameters impl;

    //
    // constructor
    //
    
    public SessionOptions() {
        impl = new SessionParameters();    
    }
 
    //
    // getters 
    //
    
    public int getMaxEventQueueSize() {
        return impl.getMaxEventQueueSize();
    }
    
    public int getMaxOutstandingRequests() {
        // Outstanding requests are read from the impl's correlation-ID limit.
        return impl.getMaxCorrelationIds();
    }
    
    public int getMaxPendingRequests() {
	return impl.getMaxPendingRequests();
    }
    
    public String getServerHost() {
        return impl.getServerHost();
    }
    
    public int getServerPort() {
        return impl.getServerPort();
    }
    
    public ServerAddress[] getServerAddresses() {
        return impl.getServerAddresses();
    }
    
    public boolean getAutoRestartOnDisconnection() {
        return impl.isAutoRestart();
    }
    
    public String authenticationOptions() {
        return impl.authenticationOptions();
    }
    
    public int numStartAttempts() {
        return impl.numStartAttempts();
    }
    
    public int getMaxSendCacheSize() {
        // The send cache size is the impl's maximum message size, the same value
        // setMaxSendCacheSize writes.
        return impl.getMaxMessageSize();
    }
    
    public boolean getAllowMultipleCorrelatorsPerMsg() {
        return impl.getAllowMultipleCorrelatorsPerMsg();
    }
    
    public float getSlowConsumerWarningHiWaterMark() {
        return impl.getSlowConsumerWarningHiWaterMark();
    }
    
    public float getSlowConsumerWarningLoWaterMark() {
        return impl.getSlowConsumerWarningLoWaterMark();
    }

    public String[] getDefaultServices() {
        return impl.getDefaultServices();
    }
    
    public String getDefaultSubscriptionService() {
        return impl.getDefaultSubscriptionService();
    }
    
    public String getDefaultTopicPrefix() {
        return impl.getDefaultTopicPrefix();
    }

    public ClientMode getClientMode() {
        return impl.getClientMode();
    }
    
    public int getConnectTimeout() {
        return impl.getConnectTimeout();
    }
  
    public int getDefaultKeepAliveInactivityTime() {
	// Reads the keep-alive request interval, which setDefaultKeepAliveInactivityTime writes.
	return impl.getKeepAliveRequestInterval();
    }

    public int getDefaultKeepAliveResponseTimeout() {
	return impl.getKeepAliveResponseTimeout();
    }
  
    // 
    // setters
    //
    
    public void setMaxEventQueueSize(int maxEventQueueSize) {
        impl.setMaxEventQueueSize(maxEventQueueSize);
    }
    
    public void setMaxPendingRequests(int maxPendingRequests) {
        impl.setMaxPendingRequests(maxPendingRequests);
    }
    
    public void setServerHost(String serverHost) {
        impl.setServerHost(serverHost);
    }
    
    public void setServerPort(int serverPort) {
        impl.setServerPort(serverPort);
    }

    public void setServerAddresses(ServerAddress[] addresses) {
        impl.setServerAddresses(addresses);
    }
    
    public void setAutoRestartOnDisconnection(boolean autoRestartOnDisconnection) {
        impl.setAutoRestartOnDisconnection(autoRestartOnDisconnection);
    }
    
    public void setAuthenticationOptions(String authenticationOptions) {
        impl.setAuthenticationOptions(authenticationOptions);
    }
    
    public void setMaxSendCacheSize(int maxSendCacheSize) {
        impl.setMaxMessageSize(maxSendCacheSize);
    }
    
    public void setAllowMultipleCorrelatorsPerMsg(boolean allow) {
        impl.setAllowMultipleCorrelatorsPerMsg(allow);
    }
    
    public void setSlowConsumerWarningHiWaterMark(float hiWaterMark) {
        impl.setSlowConsumerWarningHiWaterMark(hiWaterMark);
    }
    
    public void setSlowConsumerWarningLoWaterMark(float loWaterMark) {
        impl.setSlowConsumerWarningLoWaterMark(loWaterMark);
    }
    
    public void setDefaultSubscriptionService(String defaultSubscriptionService) {
        impl.setDefaultSubscriptionService(defaultSubscriptionService);
    }
    
    public void setDefaultTopicPrefix(String defaultTopicPrefix) {
        impl.setDefaultTopicPrefix(defaultTopicPrefix);
    }

    /**
     * The mode object is stored as given; this class does not reject a null, such as one returned
     * by ClientMode.valueOf for an unknown code.
     */
    public void setClientMode(ClientMode mode) {
        impl.setClientMode(mode);
    }
    
    public void setConnectTimeout(int connectTimeout) {
        impl.setConnectTimeout(connectTimeout);
    }
    
    public void setNumStartAttempts(int numStartAttempts) {
        impl.setNumStartAttempts(numStartAttempts);
    }

    public void setDefaultKeepAliveInactivityTime(int inactivityTime) {
	impl.setKeepAliveRequestInterval(inactivityTime);
    }

    public void setDefaultKeepAliveResponseTimeout(int responseTimeout) {
	impl.setKeepAliveResponseTimeout(responseTimeout);
    }

    //
    // non-public
    //
    
    SessionParameters getImpl() {
        // Returns the live object, not a copy, so changes made through it show up in every getter
        // here.
        return impl;
    }
}
