/*
 * Looks up a single attribute value in an LDAP directory, packaged as a privileged action. run
 * performs a subtree search under the provider URL's base using GSSAPI authentication and the
 * given filter, then returns the first value of the requested attribute from the first result. The
 * cases of no result, no attributes and a missing attribute each throw NotFoundException. Runtime
 * exceptions from the search are wrapped in PrivilegedActionException, while NamingException
 * passes through unchanged.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.NotFoundException;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

class LdapLookupAction implements PrivilegedExceptionAction<String> {
	
	public LdapLookupAction(String serviceUrl, String searchFilter, String attributeName) throws NamingException {
		this.url = serviceUrl;
		this.searchFilter = searchFilter;
		// The attribute name is held in an array because SearchControls.setReturningAttributes
		// takes an array; this limits the returned attributes to just this one.
		this.attributeNames = new String[1];
		this.attributeNames[0] = attributeName;
	}

	public String run() throws Exception {
		try {
			return searchAttribute();
		} catch (RuntimeException e) {
			throw new PrivilegedActionException(e);
		}
	}

	private String searchAttribute() throws NamingException {
		NamingEnumeration results = null;

		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, this.url);
		// This is the key behind Context.SECURITY_AUTHENTICATION; the value GSSAPI selects
		// Kerberos-based SASL authentication.
		env.put("java.naming.security.authentication", "GSSAPI");

		DirContext ctx = new InitialDirContext(env);
		SearchControls controls = new SearchControls();

		controls.setReturningAttributes(attributeNames);
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// Specify the search filter to match
		String filter = searchFilter;
		// An empty name searches relative to the context named by the provider URL.
		results = ctx.search("", filter, controls);

		String returnString = "";
		// Only the first result and the first value of its attribute are used; any further results
		// or values are ignored.
		if (results.hasMoreElements()) {
			SearchResult result = (SearchResult) results.next();
			Attributes ats = result.getAttributes();
			if (ats == null) {
				throw new NotFoundException("LDAP search returned result with no matching attributes");
			}
			Attribute at = ats.get(this.attributeNames[0]);
			if (at != null) {
				returnString = at.get(0).toString();
			}
			else {
				throw new NotFoundException("Result of LDAP search doesn't contain attribute " + this.attributeNames[0]);
			}
		}
		else {
			throw new NotFoundException("LDAP search returned no results");
		}
		return returnString;
	}

	private final String url;
	private final String searchFilter;
	private final String[] attributeNames;
}
