/*
 * Holds a five-field failure record (source, code, category, message, subcategory). A FieldVisitor
 * fills it one attribute at a time, and an Encoder writes all of it out. Attribute IDs 0 to 4
 * index ATTRIBUTE_DEFS, and the same index picks the field in getAttributeInfo, decode and encode,
 * so the array order and the switch cases must change together. init sets the defaults for both
 * construction and reset.
 */
package com.zentaro.blpapi.impl;

public class FailureDetail implements Attributes2  {

	public static final AttributeDefinition ATTRIBUTE_DEFS[] = {
	    new AttributeDefinition(0, 4, "source",false),
	    new AttributeDefinition(1, 1, "code",false),
	    new AttributeDefinition(2, 4, "category",false),
	    new AttributeDefinition(3, 4, "message",false),
	    new AttributeDefinition(4, 4, "subcategory",false),
	};
	
    /**
     * Returns null for any ID outside 0 to 4 rather than throwing, unlike decode.
     */
    public AttributeDefinition getAttributeInfo(int attrId) {
    	switch (attrId) {
		case 0: return ATTRIBUTE_DEFS[0];
		case 1: return ATTRIBUTE_DEFS[1];
		case 2: return ATTRIBUTE_DEFS[2];
		case 3: return ATTRIBUTE_DEFS[3];
		case 4: return ATTRIBUTE_DEFS[4];
    	}
    	return null;
    }
    
    private String source;
    private int code;
    private String category;
    private String message;
    private String subcategory;

    public FailureDetail() {
     init();	
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
	throw new CloneNotSupportedException();
    }

    public final void reset() {
	init();
    }

    /**
     * Each call replaces only the field chosen by attributeid, with whatever the visitor returns
     * when given the current value. Any other ID throws IllegalArgumentException, and the result
     * is always 0.
     */
    public final int decode(FieldVisitor visitor, int attributeid) {
	switch (attributeid) {
	case 0:
	    source = visitor.visit(source, ATTRIBUTE_DEFS[0]);
	    break;
	case 1:
	    code = visitor.visit(code, ATTRIBUTE_DEFS[1]);
	    break;
	case 2:
	    category = visitor.visit(category, ATTRIBUTE_DEFS[2]);
	    break;
	case 3:
	    message = visitor.visit(message, ATTRIBUTE_DEFS[3]);
	    break;
	case 4:
	    subcategory = visitor.visit(subcategory, ATTRIBUTE_DEFS[4]);
	    break;

	default:
	    throw new IllegalArgumentException("Invalid attributeid: " + attributeid);
	}
	return 0;
    }

    public int encode(Encoder encoder) {
	// Fields are written in attribute-ID order 0 to 4 on every call, whatever decode has set.
	encoder.visit(source, ATTRIBUTE_DEFS[0]);
	encoder.visit(code, ATTRIBUTE_DEFS[1]);
	encoder.visit(category, ATTRIBUTE_DEFS[2]);
	encoder.visit(message, ATTRIBUTE_DEFS[3]);
	encoder.visit(subcategory, ATTRIBUTE_DEFS[4]);
	return 0;
    }

    public final String getSource() {
	return source;
    }

    public final int getCode() {
	return code;
    }

    public final String getCategory() {
	return category;
    }

    public final String getMessage() {
	return message;
    }

    public final String getSubcategory() {
	return subcategory;
    }

    /**
     * The strings start empty except subcategory, which starts null, so encode may hand the
     * encoder a null subcategory.
     */
    private void init() {
	source = "";
	code = 0;
	category = "";
	message = "";
	subcategory = null; 
    }
}
