/*
 * Optionally redirects a client connection to a locally started bbcomm process through two native
 * calls, loading the native library once when the class initialises. resolveAddress decides by
 * client mode whether to start bbcomm. When that yields a port, it returns an address on that
 * port; otherwise, or on any error, it returns the address it was given.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.SessionOptions;

import java.net.InetSocketAddress;
import java.util.logging.Logger;

public class DapiSupAdapter
{

    static Logger LOGGER = LoggerFactory.getLogger("blpapi.DapiSupAdapter");

    static native int getDefaultBbcommPort();
    static native int startBbcomm(int timeoutSeconds);

    public static InetSocketAddress resolveAddress(
            SessionOptions.ClientMode clientMode,
            InetSocketAddress serverAddress)
    {
        try {
            boolean loopbackServer = serverAddress.getAddress().
                    isLoopbackAddress();
            // Mode 0 starts bbcomm only when the server is a loopback address on the default
            // bbcomm port. Mode 1 always starts it. Other modes keep the address.
            switch (clientMode.intValue()) {
                case 0:
                    if (!loopbackServer ||
                        getDefaultBbcommPort() != serverAddress.getPort())
                    {
                        break;
                    }
                    // fall through: local server on the default port
                case 1:
                    // 15 is the start timeout in seconds; a port of zero or below is treated as
                    // failure.
                    int newPort = startBbcomm(15);
                    if (newPort > 0) {
                        if (loopbackServer) {
                            serverAddress = new InetSocketAddress(
                                    serverAddress.getAddress(), newPort);
                        }
                        else {
                            serverAddress = new InetSocketAddress("127.0.0.1",
                                    newPort);
                        }
                    }
                    else {
                        LOGGER.severe("Fail to start bbcomm.");
                    }
                    break;
                default:
            }
        }
        catch(Throwable t) {
        }
        // Every Throwable is swallowed above, including the UnsatisfiedLinkError raised when the
        // native library did not load, so in that case the input address comes back unchanged.
        return serverAddress;
    }

    static {
        String libName = null;
        try {
            // The JVM data-model property selects the 64-bit library name only when it reads "64";
            // any other value selects the plain name.
            String sunArchModel = System.getProperty("sun.arch.data.model");
            if("64".equals(sunArchModel)) {
                libName = "blpdapisup_64";
            } else {
                libName = "blpdapisup";
            }
        } catch(SecurityException e) {

        }
        try {
            // A load failure is only logged; later native calls then throw, and resolveAddress
            // absorbs that.
            System.loadLibrary(libName);
        }
        catch (Throwable t)
        {
            LOGGER.info("Fail to load " + libName);
        }
    }
}
