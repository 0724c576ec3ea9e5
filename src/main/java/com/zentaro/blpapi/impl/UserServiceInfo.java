/*
 * Holds five fields, four strings and an Integer update time, read one attribute at a time through
 * a FieldVisitor and written in ID order through an Encoder. Attribute IDs 0 to 4 index
 * ATTRIBUTE_DEFS and choose the field in getAttributeInfo, decode and encode alike. init sets
 * every field to null, both on construction and on reset. Only the user and app names have
 * setters.
 */
package com.zentaro.blpapi.impl;

public class UserServiceInfo implements Attributes2 {
	private String canonicalName;
	private String userName;
	private String appName;
	private String serviceName;
	/**
	 * An Integer rather than an int, so it stays null until decode sets it.
	 */
	private Integer updateTime;

	public static final AttributeDefinition ATTRIBUTE_DEFS[] = {
	    new AttributeDefinition(0, 4, "CanonicalName"),
	    new AttributeDefinition(1, 4, "UserName"),
	    new AttributeDefinition(2, 4, "AppName"),
	    new AttributeDefinition(3, 4, "ServiceName"),
	    new AttributeDefinition(4, 1, "UpdateTime", false),
	};

	/**
	 * Returns null for any ID outside 0 to 4.
	 */
	public AttributeDefinition getAttributeInfo(int attributeid) {
		switch (attributeid) {
		case 0: return ATTRIBUTE_DEFS[0];
		case 1: return ATTRIBUTE_DEFS[1];
		case 2: return ATTRIBUTE_DEFS[2];
		case 3: return ATTRIBUTE_DEFS[3];
		case 4: return ATTRIBUTE_DEFS[4];
		}
		return null;
	}

	public UserServiceInfo() {
		init();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public void reset() {
		init();
	}

	/**
	 * Each call replaces only the chosen field with the visitor's result. Unknown IDs throw
	 * IllegalArgumentException, whereas getAttributeInfo returns null for them.
	 */
	public int decode(FieldVisitor visitor, int attributeid) {
		switch (attributeid) {
		case 0: canonicalName = visitor.visit(canonicalName, ATTRIBUTE_DEFS[0]); break;
		case 1: userName = visitor.visit(userName, ATTRIBUTE_DEFS[1]); break;
		case 2: appName = visitor.visit(appName, ATTRIBUTE_DEFS[2]); break;
		case 3: serviceName = visitor.visit(serviceName, ATTRIBUTE_DEFS[3]); break;
		case 4: updateTime = visitor.visit(updateTime, ATTRIBUTE_DEFS[4]); break;
		default:
		throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
		}
		return 0;
	}

	/**
	 * Fields never set are passed to the encoder as null, in attribute order 0 to 4.
	 */
	public int encode(Encoder encoder) {
		encoder.visit(canonicalName, ATTRIBUTE_DEFS[0]);
		encoder.visit(userName, ATTRIBUTE_DEFS[1]);
		encoder.visit(appName, ATTRIBUTE_DEFS[2]);
		encoder.visit(serviceName, ATTRIBUTE_DEFS[3]);
		encoder.visit(updateTime, ATTRIBUTE_DEFS[4]);
		return 0;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	private final void init() {
		canonicalName = null;
		userName = null;
		appName = null;
		serviceName = null;
		updateTime = null;
	}

}
