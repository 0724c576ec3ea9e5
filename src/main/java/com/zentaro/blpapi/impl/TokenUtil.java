/*
 * Fills a TokenRequest from an authorization option string and a source address. addAuthorization
 * rejects an empty string. parseOptions turns the semicolon-separated key=value pairs into an
 * AuthOptions and checks the required combinations. resolveIPv4Address picks a non-loopback IPv4
 * address, and populateRequest writes user information, application information and that address
 * into the request. Invalid input surfaces as IllegalArgumentException or IllegalStateException.
 */
package com.zentaro.blpapi.impl;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Logger;

public class TokenUtil {
    private final static Logger LOG = LoggerFactory.getLogger("blpapi.TokenUtil");
    
    /**
     * authenticationMode is a bit set where 1 means user and 2 means application, so
     * USER_AND_APPLICATION is 3; both parseOptions and populateRequest test it with & 1 and & 2.
     */
    static class AuthOptions {
        int authenticationMode;
        int authenticationType;
        /**
         * -1 means no application authentication type was given; parseOptions sets 0 for
         * APPNAME_AND_KEY and 1 for DIGITAL_SIGNATURE.
         */
        int applicationAuthenticationType;
        String directoryServiceProperty;
        String applicationName;
        
        AuthOptions() {
            // user only, OS logon, no application authentication
            authenticationMode = 1;
            authenticationType = 0;
            applicationAuthenticationType = -1;
            directoryServiceProperty = null;
            applicationName = null;
        }
    }
    
    private static void parseOptions(AuthOptions options, String authorization) {
        //AuthenticationMode=USER_ONLY;AuthenticationType=OS_LOGON

        String[] tokens = authorization.split(";");
        // Tokens without '=', such as an empty one between two ';', are skipped without error. The
        // value is cut at the first '=', so it may itself contain '='.
        for (int n = 0; n < tokens.length; ++n) {
            String token = tokens[n];
            int idx = token.indexOf('=');
            if (idx != -1) {
                String key = token.substring(0, idx);
                key = key.trim();
                String value = token.substring(idx + 1);
                value = value.trim();
                
                // Keys and values are trimmed and compared ignoring case, and a repeated key
                // simply overwrites the earlier value.
                if ("AuthenticationMode".equalsIgnoreCase(key)) {
                    if ("USER_ONLY".equalsIgnoreCase(value)) {
                        options.authenticationMode = 1;
                    }
                    else if ("APPLICATION_ONLY".equalsIgnoreCase(value)) {
                        options.authenticationMode = 2;
                    }
                    else if ("USER_AND_APPLICATION".equalsIgnoreCase(value)) {
                        options.authenticationMode = 3;
                    }
                    else {
                        LOG.warning("Invalid AuthenticationMode " + value);
                        throw new IllegalArgumentException("Invalid authorization option: " +
                                "Invalid AuthenticationMode " + value +
                                ". Authorization option: " + authorization);
                    }                        
                }
                else if ("AuthenticationType".equalsIgnoreCase(key)) {
                    if ("OS_LOGON".equalsIgnoreCase(value)) {
                        options.authenticationType = 0;
                    }
                    else if ("DIRECTORY_SERVICE".equalsIgnoreCase(value)) {
                        options.authenticationType = 1;
                    }
                    else {
                        LOG.warning("Invalid AuthenticationType " + value);
                        throw new IllegalArgumentException("Invalid authorization option: " +
                                "Invalid AuthenticationType " + value +
                                ". Authorization option: " + authorization);
                    }                        
                }
                else if ("DirSvcPropertyName".equalsIgnoreCase(key)) {
                    options.directoryServiceProperty = value;
                }
                else if ("ApplicationAuthenticationType".equalsIgnoreCase(key)) {
                    if ("APPNAME_AND_KEY".equalsIgnoreCase(value)) {
                        options.applicationAuthenticationType = 0;
                    }
                    else if ("DIGITAL_SIGNATURE".equalsIgnoreCase(value)) {
                        options.applicationAuthenticationType = 1;
                    }
                    else {
                        LOG.warning("Invalid ApplicationAuthenticationType " + value);
                        throw new IllegalArgumentException("Invalid authorization option: " +
                                "ApplicationAuthenticationType " + value +
                                ". Authorization option: " + authorization);
                    }                        
                }
                else if ("ApplicationName".equalsIgnoreCase(key)) {
                    options.applicationName = value;
                }
                else {
                    // Any unrecognized key aborts the whole parse with IllegalArgumentException,
                    // even when it is the last token.
                    LOG.warning("Invalid option " + key);
                    throw new IllegalArgumentException("Invalid option: " + " " + value +
                            ". Authorization option: " + authorization);
                }
            }
        }
        
        // The combination checks run only after every token is read, so option order does not
        // matter. For example, "AuthenticationMode=APPLICATION_ONLY" alone gives mode 2 with no
        // ApplicationName and fails the second check. "AuthenticationType=DIRECTORY_SERVICE" alone
        // keeps the default user mode and fails this first one.
        if ((options.authenticationMode & 1) != 0 &&
                options.authenticationType == 1 &&
                (options.directoryServiceProperty == null || options.directoryServiceProperty.length() == 0)) {
            LOG.warning("DirSvcPropertyName is required for DIRECTORY_SERVICE authentication");
            throw new IllegalArgumentException("Invalid authorization option: " +
                    "DirSvcPropertyName is required for DIRECTORY_SERVICE authentication. Authorization option: " +
                    authorization);
        }
        
        if ((options.authenticationMode & 2) != 0 &&
                (options.applicationName == null || options.applicationName.length() == 0)) {
            LOG.warning("ApplicationName is required for APPLICATION authentication");
            throw new IllegalArgumentException("Invalid authorization option: " +
                    "ApplicationName is required for APPLICATION authentication. Authorization option: " +
                    authorization);
        }
        
        return;
    }
    
    private static void populateRequest(TokenRequest request, AuthOptions options, Inet4Address ipAddr) {
        // User information is set only when bit 1 of the mode is on; APPLICATION_ONLY skips
        // straight to the application part.
        if ((options.authenticationMode & 1) != 0) {
            switch(options.authenticationType) {
            case 0: // OS logon
            {
                // For OS logon, the request gets a logon-info choice whose user and domain names
                // are read from the OS user the JVM runs as.
                SessionInfoChoice userInfo = new SessionInfoChoice();
                userInfo.selectLogonInfo();
                UserAuthInfo userauth = userInfo.getLogonInfo();
                request.setUserInfo(userInfo);
    
                String user = null;
                String domain = null;

                Object userObj = null;
                Object domainObj = null;                
                Class<?> userClass = null;
                Class<?> domainClass = null;
                String className = null;
                
                // The JDK's com.sun.security.auth.module classes are loaded by name and called
                // through reflection, so an absent class or a failed call becomes
                // IllegalStateException. Windows is detected by "windows" appearing anywhere in
                // the lower-cased os.name.
                String osName = System.getProperty("os.name");
                if (osName.toLowerCase().indexOf("windows") > -1)
                {
                    try {
                        className = "com.sun.security.auth.module.NTSystem";
                        userClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        String msg = "Generate token on " + e.getMessage();
                        LOG.warning(msg);
                        throw new IllegalStateException("Can't get class: " + className);
                    }
                    
                    try {
                        Object osObj = userClass.newInstance();
                        Method method = userClass.getMethod("getName", (java.lang.Class[])null);
                        user = (String) method.invoke(osObj, (Object[])null);
                        method = userClass.getMethod("getDomain", (java.lang.Class[])null);
                        domain = (String) method.invoke(osObj, (Object[])null);
                    }
                    catch (Exception e) {
                        String msg = "Generate token on " + e.getMessage();
                        LOG.severe(msg);
                        throw new IllegalStateException("Can't get user name/domain.");
                    }

                }
                else
                {
                    try {
                        className = "com.sun.security.auth.module.UnixSystem";
                        userClass = Class.forName(className);
                    } catch (ClassNotFoundException e) {
                        String msg = "Generate token on " + e.getMessage();
                        LOG.warning(msg);
                        throw new IllegalStateException("Can't get class: " + className);
                    }
                    
                    try {
                        Object osObj = userClass.newInstance();
                        // Non-Windows systems get an empty domain string, which passes the null
                        // check below.
                        Method method = userClass.getMethod("getUsername", (java.lang.Class[])null);
                        user = (String) method.invoke(osObj, (Object[])null);
                        domain = "";
                    }
                    catch (Exception e) {
                        String msg = "Generate token on " + e.getMessage();
                        LOG.severe(msg);
                        throw new IllegalStateException("Can't get user name/domain.");
                    }
                }
                
                // A null user or domain, such as one returned by the reflective getters, ends
                // authentication here.
                if (user == null || domain == null) {
                    String msg = "getLogonInfo failed";
                    LOG.warning(msg);
                    throw new IllegalStateException("Failed to get Logon information for authentication.");
                }
                userauth.setUserName(user);
                userauth.setDomainName(domain);
            }
                break;
            case 1: // directory service
            {
                // For directory service, the request records the property name and the value the
                // directory returns for it; a null lookup result ends with IllegalStateException.
                SessionInfoChoice userInfo = new SessionInfoChoice();
                userInfo.selectDirectoryServiceInfo();
                UserPropertyElement property = userInfo.getDirectoryServiceInfo();
                property.setPropertyName(options.directoryServiceProperty);
                request.setUserInfo(userInfo);

                String directoryValue = ActiveDirectorySearch.get(options.directoryServiceProperty);
                if (directoryValue == null) {
                    String msg = "Directory lookup failed";
                    LOG.warning(msg);
                    throw new IllegalStateException("Failed to get Attribute value from the directory for authentication.");
                }
                property.setUserId(directoryValue);
            }
                break;
            case 2:
                break;
            default:
                throw new IllegalArgumentException("Invalid authentication type");
            }
        }
        
        // Application info is attached only in application mode with APPNAME_AND_KEY, and it
        // carries the ApplicationName as its value.
        if ((options.authenticationMode & 2) != 0 &&
                options.applicationAuthenticationType == 0) {
            AuthenticationChoice app = new AuthenticationChoice();
            app.selectAppNameAndKey();
            app.getAppNameAndKey().setValue(options.applicationName);
            request.setAppInfo(app);
        }
        
        // getHostAddress on an Inet4Address gives dotted-decimal text, which becomes the request's
        // IP address.
        request.setIpAddress(ipAddr.getHostAddress());
    }

    /**
     * Each fallback runs only while the address is still null, loopback or not IPv4, and the final
     * check throws if all of them fail. For example, a loopback source is first swapped for the
     * local host address, and the interfaces are scanned only if that is loopback as well.
     */
    static InetAddress resolveIPv4Address(InetAddress address) {
        // fall back to the local host, then to the first usable IPv4 interface address
        if (   (address == null)
            || (address.isLoopbackAddress())
            || !(address instanceof Inet4Address)
        ) {
            try {
                // Lookup failures here and in getNetworkInterfaces are swallowed, so the next step
                // can still be tried.
                address = InetAddress.getLocalHost();
            }
            catch (UnknownHostException ex) {
            }
        }
        if (   (address == null)
            || (address.isLoopbackAddress())
            || !(address instanceof Inet4Address)
        ) {
            Enumeration<NetworkInterface> interfaces = null;
            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            }
            catch (SocketException ex) {
            }
            boolean found = false;
            if (interfaces != null) {
                while (!found && interfaces.hasMoreElements()) {
                    Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                    while (!found && addresses.hasMoreElements()) {
                        // address is overwritten by each candidate examined, so after a scan with
                        // no match it holds the last address looked at. With no interfaces it
                        // keeps the local host result.
                        address = addresses.nextElement();
                        if ((address instanceof Inet4Address && !address.isLoopbackAddress() && !address.isMulticastAddress())) {
                            found = true;
                        }
                    }
                }
            }
        }
        // Reached when no acceptable address was found; the IllegalStateException passes through
        // addAuthorization to its caller.
        if (   (address == null)
            || (address.isLoopbackAddress())
            || !(address instanceof Inet4Address)
        ) {
            throw new IllegalStateException("Cannot get valid IPv4 address for authorization");
        }
        return address;
    }

    /**
     * A null or empty authorization fails before any parsing, and parse errors are raised before
     * any network lookup or change to the request.
     */
    public static void addAuthorization(TokenRequest request, String authorization, InetAddress source) {
        if (authorization == null || authorization.length() == 0) {
            throw new IllegalArgumentException("Empty authorization option");
        }
        AuthOptions options = new AuthOptions();
        parseOptions(options, authorization);
        InetAddress ipAddr = resolveIPv4Address(source);
        LOG.fine("Using " + ipAddr + " as a source IP in TokenRequest");
        // The cast holds because resolveIPv4Address returns only an Inet4Address or throws.
        populateRequest(request, options, (Inet4Address) ipAddr);
    }
}
