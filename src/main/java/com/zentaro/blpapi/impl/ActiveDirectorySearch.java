/*
 * Looks up one LDAP attribute of the user logged in through Kerberos. get obtains a Subject from
 * KerberosLogin, optionally driven by a CallbackHandler class named in a system property. It takes
 * the search filter and LDAP URL from system properties or derives them from the principal and
 * realm. It then runs LdapLookupAction as that Subject. Login, naming and privileged-action
 * failures are logged and turn into a null result.
 */
package com.zentaro.blpapi.impl;

import java.security.PrivilegedActionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

public class ActiveDirectorySearch {
    private static final Logger logger = LoggerFactory.getLogger("blpapi.ActiveDirectoryQuery");
    
    /**
     * Returns null when the property is unset or empty. Otherwise it instantiates the named class
     * through its no-argument constructor and requires it to implement CallbackHandler.
     */
    static CallbackHandler createLoginCallbackHandler() {
        String className = System.getProperty("com.zentaro.blpapi.auth.loginCallbackHandler");
        if (className != null && className.length() != 0) {
            // Built up front so that each reflective failure below can attach its own cause to the
            // same message.
            IllegalArgumentException error = new IllegalArgumentException("loginCallbackHandler specifies an invalid class");
            Object result = null;

            try {
                result = Class.forName(className).newInstance();
            } catch (InstantiationException cause) {
                error.initCause(cause);
                throw error;
            } catch (IllegalAccessException cause) {
                error.initCause(cause);
                throw error;
            } catch (ClassNotFoundException cause) {
                error.initCause(cause);
                throw error;
            }

            if (result instanceof CallbackHandler) {
                return (CallbackHandler)result;
            } else {
                throw new IllegalArgumentException("class specified in loginCallbackHandler property must implement CallbackHandler");
            }
        } else {
            return null;
        }
    }

    static String buildLdapUrl(String realm) {
        String[] domainNames = realm.split("\\.");
        String ldapServer = System.getProperty("com.zentaro.blpapi.auth.ldapServer");
        StringBuilder property;
        if (ldapServer != null && ldapServer.length() != 0) {
            property = new StringBuilder("ldap://" + ldapServer + "/");
        } else {
            property = new StringBuilder("ldap:///");
        }

        for(int i = 0; i < domainNames.length; ++i) {
            if (i != 0) {
                property.append(',');
            }

            property.append("DC=").append(domainNames[i]);
        }

        return property.toString();
    }

    public static String get(String attrId) {
        CallbackHandler userCallback = createLoginCallbackHandler();
        KerberosLogin userLogin = new KerberosLogin(userCallback);

        try {
            Subject clientUser = userLogin.getSubject();
            String ldapSearchFilter = System.getProperty("com.zentaro.blpapi.auth.ldapSearchFilter");
            if (ldapSearchFilter == null || ldapSearchFilter.length() == 0) {
                String principal = KerberosLogin.getPrincipalName(clientUser);
                ldapSearchFilter = "(&(objectClass=user)(userPrincipalName=" + principal + "))";
            }

            String ldapUrl = System.getProperty("com.zentaro.blpapi.auth.ldapUrl");
            if (ldapUrl == null || ldapUrl.length() == 0) {
                ldapUrl = buildLdapUrl(KerberosLogin.getRealm(clientUser));
            }

            logger.log(Level.INFO, "URL = " + ldapUrl + ", search filter = " + ldapSearchFilter);
            // doAs runs the lookup with the Subject's credentials and returns the action's result
            // directly.
            return Subject.doAs(clientUser, new LdapLookupAction(ldapUrl, ldapSearchFilter, attrId));
        } catch (LoginException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
        } catch (PrivilegedActionException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
        } catch (NamingException e) {
            logger.log(Level.WARNING, "LDAPSearch failed: ", e);
        }

        // Reached only after one of the three caught failures; an IllegalArgumentException from
        // createLoginCallbackHandler still propagates to the caller.
        return null;
    }
}
