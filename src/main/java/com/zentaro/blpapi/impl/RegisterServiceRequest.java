/*
 * Holds the four fields of a service registration (service name, service code, group, priority) as
 * attributes 0 to 3, described by definitions. decode sets one field per attribute id, encode
 * visits all four in id order, and reset restores the empty-string and zero defaults set at
 * construction. Cloning is refused.
 */
package com.zentaro.blpapi.impl;

/**
 * RegisterServiceRequest
 */
public class RegisterServiceRequest implements Attributes2 {

    private String serviceName;
    private int serviceCode;
    private String group;
    private int priority;

    public RegisterServiceRequest() {
        init();
    }

    public void reset() {
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Ids outside 0 to 3 yield null.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
        switch (attributeId) {
        case 0: return definitions[0];
        case 1: return definitions[1];
        case 2: return definitions[2];
        case 3: return definitions[3];
        default: return null;
        }
    }

    public int decode(FieldVisitor decoder, int attributeid) {
        switch (attributeid) {
        case 0: serviceName = decoder.visit(serviceName, definitions[0]); break;
        case 1: serviceCode = decoder.visit(serviceCode, definitions[1]); break;
        case 2: group = decoder.visit(group, definitions[2]); break;
        case 3: priority = decoder.visit(priority, definitions[3]); break;
        // Unlike getAttributeInfo, an unknown id throws here instead of returning null.
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
        }
        return 0;
    }


    public int encode(Encoder encoder) {
        encoder.visit(serviceName, definitions[0]);
        encoder.visit(serviceCode, definitions[1]);
        encoder.visit(group, definitions[2]);
        encoder.visit(priority, definitions[3]);
        return 0;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }


    /**
     * @param serviceId the serviceId to set
     */
    public void setServiceCode(int serviceId) {
        this.serviceCode = serviceId;
    }


    /**
     * @param group the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }


    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }


    private void init() {
        this.serviceName = new String();
        this.group = new String();
        this.serviceCode = 0;
        this.priority = 0;
    }

    /**
     * Indexed by attribute id; each entry's first argument equals its array position, and
     * getAttributeInfo, decode and encode all read it by that position.
     */
    public static final AttributeDefinition[] definitions = {
        new AttributeDefinition(0, 4, "serviceName"),
        new AttributeDefinition(1, 1, "ServiceCode"),
        new AttributeDefinition(2, 4, "group"),
        new AttributeDefinition(3, 1, "priority")
    };
}
