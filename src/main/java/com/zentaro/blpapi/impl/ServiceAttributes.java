/*
 * A record of three attributes, service code, group and priority, which encoders and decoders
 * reach by attribute ids 0, 1 and 2. Each id is also the index of its definition in
 * ATTRIBUTE_INFO. A fresh or reset record holds zero, an empty string and zero.
 */
package com.zentaro.blpapi.impl;

public class ServiceAttributes implements Attributes2 {
    private int serviceCode;
    private String group;
    private int priority;

    public static final AttributeDefinition[] ATTRIBUTE_INFO = {
        new AttributeDefinition(0x0, 0x1, "ServiceCode"),
        new AttributeDefinition(0x1, 0x4, "group"),
        new AttributeDefinition(0x2, 0x1, "priority")
    };

    public ServiceAttributes() {
        init();
    }

    public void reset() {
        init();
    }

    private void init() {
        serviceCode = 0x0;
        group = new String();
        priority = 0x0;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public AttributeDefinition getAttributeInfo(int id) {
        switch(id) {
            case 0x0:
                return ATTRIBUTE_INFO[0];
            case 0x1:
                return ATTRIBUTE_INFO[1];
            case 0x2:
                return ATTRIBUTE_INFO[2];
        }

        return null;
    }

    /**
     * Visits group, priority and then service code, not in id order. decode handles one id per
     * call, so it does not depend on this order.
     */
    public int encode(com.zentaro.blpapi.impl.Encoder encoder) {
        encoder.visit(group, ATTRIBUTE_INFO[1]);
        encoder.visit(priority, ATTRIBUTE_INFO[2]);
        encoder.visit(serviceCode, ATTRIBUTE_INFO[0]);
        return 0x0;
    }

    /**
     * Stores whatever the visitor returns in the matching field. An unknown id throws
     * IllegalArgumentException, whereas getAttributeInfo returns null for one.
     */
    public int decode(com.zentaro.blpapi.impl.FieldVisitor decoder, int attrId) {
        switch(attrId) {
            case 0x0:
                serviceCode = decoder.visit(serviceCode, ATTRIBUTE_INFO[0]);
                break;
            case 0x1:
                group = decoder.visit(group, ATTRIBUTE_INFO[1]);
                break;
            case 0x2:
                priority = decoder.visit(priority, ATTRIBUTE_INFO[2]);
                break;
            default:
                throw new IllegalArgumentException("Invalid attributeid: " + attrId);
        }

        return 0x0;
    }

}
