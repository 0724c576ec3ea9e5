/*
 * Declares one visit overload per kind of value an attributes object can write, each paired with
 * that attribute's definition. Java picks the overload from the argument's static type: an int
 * field reaches visit(int), while a boxed Integer, which can be null, reaches visit(Integer).
 * DiscoveryOptions, ServiceCodeAttributes2 and PermissionRequestChoice ignore the int result.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;

import java.util.ArrayList;

public interface Encoder {
	int visit(Boolean data, AttributeDefinition def);
	int visit(Byte data, AttributeDefinition def);
	int visit(Integer data, AttributeDefinition def);
	int visit(Long data, AttributeDefinition def);			
	int visit(Float data, AttributeDefinition def);
	int visit(Double data, AttributeDefinition def);
	int visit(boolean data, AttributeDefinition def);
	int visit(byte[] data, AttributeDefinition def);
    int visit(int data, AttributeDefinition def);
    int visit(long data, AttributeDefinition def);
    int visit(float data, AttributeDefinition def);
    int visit(double data, AttributeDefinition def);
	int visit(String data, AttributeDefinition def);
	int visit(Resettable data, AttributeDefinition def);
	int visit(ArrayList<?> data, AttributeDefinition def);
	int visit(Datetime datetime, AttributeDefinition def);
}
