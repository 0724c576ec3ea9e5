/*
 * Holds an error report as an Attributes2 record for the generic visitor-based codec: a numeric
 * code plus message, category, subcategory and source text. Each AT_ constant is also the index of
 * its definition in ATTRIBUTE_DEFS. decode sets one field per attribute id, encode writes all five
 * in id order, and reset restores the constructor's defaults.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfoBody implements Attributes2 {

    private String source;
    private int    code;
    private String category;
    private String message;
    private String subcategory;

    private static final int AT_CODE        = 0;
    private static final int AT_MESSAGE     = 1;
    private static final int AT_CATEGORY    = 2;
    private static final int AT_SUBCATEGORY = 3;
    private static final int AT_SOURCE      = 4;
       
    /**
     * The entries are in AT_ order, so ATTRIBUTE_DEFS[AT_x] is the definition for attribute x;
     * source comes last here even though its field is declared first.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFS = {
            new AttributeDefinition(AT_CODE,
                    1, "code", false),
            new AttributeDefinition(AT_MESSAGE,
                    4, "message", false),
            new AttributeDefinition(AT_CATEGORY,
                    4, "category", false),            
            new AttributeDefinition(AT_SUBCATEGORY,
                    4, "subcategory", false),            
            new AttributeDefinition(AT_SOURCE,
                    4, "source", false),            
    };
    
    
    public ErrorInfoBody() {
        init();
    }
    
    /**
     * Text fields start empty except subcategory, which starts null, so encode passes null for it
     * unless decode supplied a value.
     */
    private void init() {
    	source      = "";
        code        = 0;
        category    = "";
        message     = "";
        subcategory = null;
    }

    public final int decode(FieldVisitor visitor, int id) {
        int result = 0;

        switch (id) {
        case AT_CODE:
            code = visitor.visit(code,
                    ATTRIBUTE_DEFS[AT_CODE]);
            break;
        case AT_MESSAGE:
            message = visitor.visit(message,
                    ATTRIBUTE_DEFS[AT_MESSAGE]);
            break;
        case AT_CATEGORY:
            category = visitor.visit(category, ATTRIBUTE_DEFS[AT_CATEGORY]);
            break;
        case AT_SUBCATEGORY:
            subcategory = visitor.visit(subcategory,
                    ATTRIBUTE_DEFS[AT_SUBCATEGORY]);
            break;
        case AT_SOURCE:
            source = visitor.visit(source, ATTRIBUTE_DEFS[AT_SOURCE]);
            break;
        // Unknown ids throw here but only yield null from getAttributeInfo.
        default:
            throw new IllegalArgumentException("Invalid attributeid: " + id);
        }
        return result;
    }

    /**
     * The write order is code, message, category, subcategory, source, which follows the ids and
     * not the field declaration order.
     */
    public int encode(Encoder coder) {

        coder.visit(code, ATTRIBUTE_DEFS[AT_CODE]);
        coder.visit(message, ATTRIBUTE_DEFS[AT_MESSAGE]);
        coder.visit(category, ATTRIBUTE_DEFS[AT_CATEGORY]);
        coder.visit(subcategory, ATTRIBUTE_DEFS[AT_SUBCATEGORY]);
        coder.visit(source, ATTRIBUTE_DEFS[AT_SOURCE]);

        return 0;
    }

	/**
	 * The cases are listed out of id order, but each still maps an id to the entry at the same
	 * index.
	 */
	public AttributeDefinition getAttributeInfo(int attributeId) {
        AttributeDefinition ad;
        switch (attributeId) {
        case AT_SOURCE:
            ad = ATTRIBUTE_DEFS[AT_SOURCE];
            break;
        case AT_CODE:
            ad = ATTRIBUTE_DEFS[AT_CODE];
            break;
        case AT_CATEGORY:
            ad = ATTRIBUTE_DEFS[AT_CATEGORY];
            break;
        case AT_MESSAGE:
            ad = ATTRIBUTE_DEFS[AT_MESSAGE];
            break;
        case AT_SUBCATEGORY:
            ad = ATTRIBUTE_DEFS[AT_SUBCATEGORY];
            break;
        default:
            ad = null;
            break;
        }
        return ad;
	}

    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {

        init();
    }

}
