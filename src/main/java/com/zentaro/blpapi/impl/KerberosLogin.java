/*
 * Obtains a Kerberos-authenticated Subject through the JDK's Krb5LoginModule and reads the name or
 * realm of a Subject's first Kerberos principal. The constructor locates and instantiates the
 * module and fixes its options once. getSubject then runs initialize, login and commit on a fresh
 * Subject. Without a callback handler the module is told to use the ticket cache and not to
 * prompt.
 */
package com.zentaro.blpapi.impl;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

class KerberosLogin {
    private CallbackHandler callbackHandler;
    private LoginModule loginModule;
    private Map<String, String> options = new HashMap<String, String>();

    public KerberosLogin() {
        this(null);
    }

    public KerberosLogin(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;

        // The login module class is loaded by reflection rather than
        // referenced statically
        IllegalStateException noKrb5Login =
            new IllegalStateException("Krb5Login not supported");
        Class krb5LoginModuleClass = null;
        try {
            krb5LoginModuleClass = Class.forName(
                "com.sun.security.auth.module.Krb5LoginModule");
        }
        catch (ClassNotFoundException e) {
            noKrb5Login.initCause(e);
            throw noKrb5Login;
        }

        try {
            // newInstance needs an accessible no-argument constructor; a ClassCastException here
            // means the loaded class is not a LoginModule.
            loginModule = (LoginModule)krb5LoginModuleClass.newInstance();
        }
        catch (InstantiationException e) {
            noKrb5Login.initCause(e);
            throw noKrb5Login;
        }
        catch (IllegalAccessException e) {
            noKrb5Login.initCause(e);
            throw noKrb5Login;
        }
        catch (ClassCastException e) {
            noKrb5Login.initCause(e);
            throw noKrb5Login;
        }

        options.put("useTicketCache", "true");
        // doNotPrompt is "true" exactly when no handler was given, so the no-argument constructor
        // yields doNotPrompt=true.
        options.put("doNotPrompt", Boolean.valueOf(this.callbackHandler == null).toString());
    }

    /**
     * Each call reinitializes the same module on a new Subject; commit must follow a successful
     * login, and any failure propagates as LoginException.
     */
    public Subject getSubject() throws LoginException {
        Subject subject = new Subject();
        loginModule.initialize(subject, callbackHandler, new HashMap<String, Object>(), options);
        loginModule.login();
        loginModule.commit();
        return subject;
    }

    /**
     * Returns the first KerberosPrincipal in the set's iteration order, or null when the Subject
     * holds none.
     */
    static KerberosPrincipal getKerberosPrincipal(Subject subject) {
        for (Principal principal: subject.getPrincipals()) {
            if (principal instanceof KerberosPrincipal) {
                return (KerberosPrincipal)principal;
            }
        }
        return null;
    }

    /**
     * Null when the Subject has no Kerberos principal; the same holds for getRealm.
     */
    public static String getPrincipalName(Subject subject) {
        KerberosPrincipal principal = getKerberosPrincipal(subject);
        if (principal == null) {
            return null;
        }
        return principal.getName();
    }

    public static String getRealm(Subject subject) {
        KerberosPrincipal principal = getKerberosPrincipal(subject);
        if (principal == null) {
            return null;
        }
        return principal.getRealm();
    }
}
