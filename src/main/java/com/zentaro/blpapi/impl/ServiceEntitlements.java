/*
 * Holds one service's entitlement record: a name, an optional update time, an optional no-update
 * code and six integer lists, exposed to field visitors by attribute ids 0 to 8. Scalar fields are
 * decoded by taking the visitor's return value. Each list is handed to the visitor as it is, so
 * the lists stay the objects init created. encode visits all nine fields in table order. reset
 * clears the scalars to null and replaces every list with a new empty one.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

/**
 * Schema node holding a service's consume and publish id lists.
 */
public class ServiceEntitlements implements Attributes2 {
    private String serviceName;
    private Integer updateTime;
    /**
     * Package-private, unlike the other fields, so classes in this package can read or set it
     * directly.
     */
    Integer noUpdateRequiredCode;
    private ArrayList<Integer> consumeEids;
    private ArrayList<Integer> publishEids;
    private ArrayList<Integer> consumeApps;
    private ArrayList<Integer> publishApps;
    private ArrayList<Integer> consumeServices;
    private ArrayList<Integer> publishServices;

    /**
     * Each definition's index equals its attribute id. getAttributeInfo, encode and decode all
     * rely on this to pick the right entry.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 4, "ServiceName"),
        new AttributeDefinition(1, 1, "UpdateTime", true),
        new AttributeDefinition(2, 1, "NoUpdateRequired"),
        new AttributeDefinition(3, 0, "ConsumeEids", false,
            Integer.valueOf(0), Schema.Datatype.INT32),
        new AttributeDefinition(4, 0, "PublishEids", false,
            Integer.valueOf(0), Schema.Datatype.INT32),
        new AttributeDefinition(5, 0, "ConsumeApps", false,
            Integer.valueOf(0), Schema.Datatype.INT32),
        new AttributeDefinition(6, 0, "PublishApps", false,
            Integer.valueOf(0), Schema.Datatype.INT32),
        new AttributeDefinition(7, 0, "ConsumeServices", false,
            Integer.valueOf(0), Schema.Datatype.INT32),
        new AttributeDefinition(8, 0, "PublishServices", false,
            Integer.valueOf(0), Schema.Datatype.INT32)
    };

    public AttributeDefinition getAttributeInfo(int attrId) {
        switch (attrId) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        case 1: return ATTRIBUTE_DEFINITIONS[1];
        case 2: return ATTRIBUTE_DEFINITIONS[2];
        case 3: return ATTRIBUTE_DEFINITIONS[3];
        case 4: return ATTRIBUTE_DEFINITIONS[4];
        case 5: return ATTRIBUTE_DEFINITIONS[5];
        case 6: return ATTRIBUTE_DEFINITIONS[6];
        case 7: return ATTRIBUTE_DEFINITIONS[7];
        case 8: return ATTRIBUTE_DEFINITIONS[8];
        default: return null;
        }
    }

    public ServiceEntitlements() {
        super();
        init();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    @Override
    public void reset() {
        init();
    }

    @Override
    public int encode(Encoder attrWr) {
        attrWr.visit(serviceName, ATTRIBUTE_DEFINITIONS[0]);
        // The scalars are null until decoded or set, and encode passes them as null in that case.
        attrWr.visit(updateTime, ATTRIBUTE_DEFINITIONS[1]);
        attrWr.visit(noUpdateRequiredCode, ATTRIBUTE_DEFINITIONS[2]);
        
        attrWr.visit(consumeEids, ATTRIBUTE_DEFINITIONS[3]);
        attrWr.visit(publishEids, ATTRIBUTE_DEFINITIONS[4]);
        attrWr.visit(consumeApps, ATTRIBUTE_DEFINITIONS[5]);
        attrWr.visit(publishApps, ATTRIBUTE_DEFINITIONS[6]);
        attrWr.visit(consumeServices, ATTRIBUTE_DEFINITIONS[7]);
        attrWr.visit(publishServices, ATTRIBUTE_DEFINITIONS[8]);


        return 0;
    }

    @Override
    public int decode(FieldVisitor attrRd, int attrId) {
        switch (attrId) {
        case 0:
            serviceName = attrRd.visit(serviceName, ATTRIBUTE_DEFINITIONS[0]);
            break;
        case 1:
             updateTime = attrRd.visit(updateTime, ATTRIBUTE_DEFINITIONS[1]);
             break;
        case 2:
            noUpdateRequiredCode = attrRd.visit(noUpdateRequiredCode, ATTRIBUTE_DEFINITIONS[2]);
            break;
        case 3:
            // Nothing is assigned back, so list contents arrive only by the visitor adding to the
            // list init created. A getter called before decode returns that same list.
            attrRd.visit(consumeEids, ATTRIBUTE_DEFINITIONS[3]);
            break;
        case 4:
            attrRd.visit(publishEids, ATTRIBUTE_DEFINITIONS[4]);
            break;
        case 5:
            attrRd.visit(consumeApps, ATTRIBUTE_DEFINITIONS[5]);
            break;
        case 6:
            attrRd.visit(publishApps, ATTRIBUTE_DEFINITIONS[6]);
            break;
        case 7:
            attrRd.visit(consumeServices, ATTRIBUTE_DEFINITIONS[7]);
            break;
        case 8:
            attrRd.visit(publishServices, ATTRIBUTE_DEFINITIONS[8]);
            break;
        default:
            // Any id outside 0 to 8 throws, while getAttributeInfo returns null for it.
            throw new IllegalArgumentException("Invalid attributeid: " 
                    + attrId);
        }

        return 0;
    }

    /**
     * The getters return the live lists, so changes a caller makes to them appear in the next
     * encode.
     */
    public ArrayList<Integer> getConsumeEids() {
        return consumeEids;
    }

    public ArrayList<Integer> getPublishEids() {
        return publishEids;
    }

    public ArrayList<Integer> getConsumeServices() {
        return consumeServices;
    }

    public ArrayList<Integer> getPublishServices() {
        return publishServices;
    }

    /**
     * Runs from the constructor and from reset. After reset, lists returned by earlier getter
     * calls are no longer this object's lists.
     */
    private final void init() {
        serviceName = null;
        updateTime = null;
        noUpdateRequiredCode = null;
        consumeEids = new ArrayList<>();
        publishEids = new ArrayList<>();
        consumeApps = new ArrayList<>();
        publishApps = new ArrayList<>();
        consumeServices = new ArrayList<>();
        publishServices = new ArrayList<>();
    }
}
