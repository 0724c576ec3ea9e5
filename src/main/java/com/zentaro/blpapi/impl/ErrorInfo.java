/*
 * Holds one decoded error record, a numeric code and four strings, and exposes them to field
 * visitors by attribute id. decode is called once per attribute id and stores the visitor's return
 * value in the matching field. encode passes all five fields to the encoder. reset restores the
 * defaults set by init. Cloning always throws.
 */
package com.zentaro.blpapi.impl;

public class ErrorInfo implements Attributes2 {
    private String source;
    private int code;
    private String category;
    private String message;
    private String subcategory;
    
    /**
     * Each array index equals the attribute id: code is 0, and the four strings are 1 to 4,
     * matching the ids decode switches on.
     */
    public final static AttributeDefinition[] ATTRIBUTE_DEFINITIONS = {
        new AttributeDefinition(0, 1, "code", false),
        new AttributeDefinition(1, 4, "source", false),
        new AttributeDefinition(2, 4, "category", false),
        new AttributeDefinition(3, 4, "message", false),
        new AttributeDefinition(4, 4, "subcategory", false)
    };
    
    @Override
    public AttributeDefinition getAttributeInfo(int attrId) {
        switch (attrId) {
        case 0: return ATTRIBUTE_DEFINITIONS[0];
        case 1: return ATTRIBUTE_DEFINITIONS[1];
        case 2: return ATTRIBUTE_DEFINITIONS[2];
        case 3: return ATTRIBUTE_DEFINITIONS[3];
        case 4: return ATTRIBUTE_DEFINITIONS[4];
        default:
            return null;
        }
    }

    public ErrorInfo() {
        init();
    }

    private void init()
    {
        // Every string starts empty except subcategory, which starts null. A record that never
        // decoded id 4 therefore returns null from getSubcategory.
        source = "";
        code = 0;
        category = "";
        message = "";
        subcategory = null;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    @Override
    public final void reset() {
        init();
    }

    @Override
    public final int decode(FieldVisitor attrReader, int tagId) {
        switch (tagId) {
            case 0:
                code = attrReader.visit(code, ATTRIBUTE_DEFINITIONS[0]);
                break;
            case 1:
                source = attrReader.visit(source,
                    ATTRIBUTE_DEFINITIONS[1]);
                break;
            case 2:
                category = attrReader.visit(category,
                    ATTRIBUTE_DEFINITIONS[2]);
                break;
            case 3:
                message = attrReader.visit(message,
                    ATTRIBUTE_DEFINITIONS[3]);
                break;
            case 4:
                subcategory = attrReader.visit(subcategory,
                    ATTRIBUTE_DEFINITIONS[4]);
                break;
            default:
                // An id outside 0 to 4 throws here, whereas getAttributeInfo returns null for the
                // same id.
                throw new IllegalArgumentException("Invalid attributeid: "
                    + tagId);
        }
        return 0;
    }

    @Override
    public int encode(Encoder attrWriter) {
        // Source is visited before code, so the encoder receives the fields in attribute-id order
        // 1, 0, 2, 3, 4 rather than in table order.
        attrWriter.visit(source, ATTRIBUTE_DEFINITIONS[1]);
        attrWriter.visit(code, ATTRIBUTE_DEFINITIONS[0]);
        attrWriter.visit(category, ATTRIBUTE_DEFINITIONS[2]);
        attrWriter.visit(message, ATTRIBUTE_DEFINITIONS[3]);
        attrWriter.visit(subcategory,
                ATTRIBUTE_DEFINITIONS[4]);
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
}
