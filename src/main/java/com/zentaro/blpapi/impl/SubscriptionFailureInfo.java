/*
 * Holds the details of a subscription failure and moves them to and from the encoded form through
 * the Attributes2 callbacks. Attribute ids 0 to 6 index the definitions array, and decode, encode
 * and getAttributeInfo share that mapping. The constructor and reset both run init, which gives
 * every field its default, so an instance can be reused between decodes. decode fills one
 * attribute per call, while encode writes all seven in id order.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

import java.util.ArrayList;

public class SubscriptionFailureInfo implements Attributes2 {
    private ErrorCode result;
    private String resultText;
    private String sourceId;
    private Integer resultCode;
    private String category;
    private ArrayList<ExceptionInfo> exceptions;
    private String subcategory;
    
    // Definitions
    public static final AttributeDefinition []definitions = {
        new AttributeDefinition(0, 1, "result", false),
        new AttributeDefinition(1, 4, "resultText", false),
        new AttributeDefinition(2, 4, "sourceId", false),
        new AttributeDefinition(3, 1, "resultCode", false),
        new AttributeDefinition(4, 4, "category", false),
        new AttributeDefinition(5, 0, "exceptions", 
                false, new ExceptionInfo(), Schema.Datatype.SEQUENCE),
        new AttributeDefinition(6, 4, "subcategory", false)
    };
    
    /**
     * Returns null for any id outside 0 to 6 instead of throwing, unlike decode.
     */
    public AttributeDefinition getAttributeInfo(int attrid) {
        switch (attrid) {
        case 0:
            return definitions[0];
        case 1:
            return definitions[1];
        case 2:
            return definitions[2];
        case 3:
            return definitions[3];
        case 4:
            return definitions[4];
        case 5:
            return definitions[5];
        case 6:
            return definitions[6];
        }
        return null;
    }
    
    public SubscriptionFailureInfo() {
        init();
    }

    /**
     * Copying is refused, so callers must build a new instance and fill it.
     */
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public final void reset() {
        init();
    }

    /**
     * Called once per attribute id. An id outside 0 to 6 throws IllegalArgumentException, and
     * every accepted id returns 0.
     */
    public final int decode(FieldVisitor fieldVisitor, int attrid) {
        switch (attrid) {
            case 0: {
                // The visitor is given 0 as the incoming value. Its int result is mapped through
                // ErrorCode.fromInt, so result stays an ErrorCode.
                result = ErrorCode.fromInt( fieldVisitor.visit(0, definitions[0]) );
                break;
            }
            case 1: {
                resultText = fieldVisitor.visit(resultText, definitions[1]);
                break;
            }
            case 2: {
                sourceId = fieldVisitor.visit(sourceId, definitions[2]);
                break;
            }
            case 3: {
                resultCode = fieldVisitor.visit(resultCode, definitions[3]);
                break;
            }
            case 4: {
                category = fieldVisitor.visit(category, definitions[4]);
                break;
            }
            case 5: {
                // The visitor's return value is discarded because the exceptions list is filled in
                // place. This relies on the list that init creates.
                fieldVisitor.visit(exceptions, definitions[5]);
                break;
            }
            case 6: {
                subcategory = fieldVisitor.visit(subcategory, definitions[6]);
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid attributeid: " + String.valueOf(attrid));
            }
        }
        
        return 0;
    }

    public final void setResult(ErrorCode value) {
        result = value;
    }

    public final void setResultText(String value) {
        resultText = value;
    }

    public final void setSourceId(String value) {
        sourceId = value;
    }

    public final void setCategory(String value) {
        category = value;
    }

    public final void setSubcategory(String value) {
        subcategory = value;
    }

    /**
     * Writes all seven attributes in id order, sending result as its int form via toInt. Null
     * values for resultCode, category or subcategory are passed to the encoder as they are.
     */
    public int encode(Encoder encoder) {
        encoder.visit(result.toInt(), definitions[0]);
        encoder.visit(resultText, definitions[1]);
        encoder.visit(sourceId, definitions[2]);
        encoder.visit(resultCode, definitions[3]);
        encoder.visit(category, definitions[4]);
        encoder.visit(exceptions, definitions[5]);
        encoder.visit(subcategory, definitions[6]);
        return 0;
    }

    public final ErrorCode getResult() {
        return result;
    }

    public final String getResultText() {
        return resultText;
    }

    public final String getSourceId() {
        return sourceId;
    }

    public final Integer getResultCode() {
        return resultCode;
    }
    
    public final String getCategory() {
        return category;
    }
    
    /**
     * Returns the field's own list, so a caller's changes affect what encode and equals see.
     */
    public final ArrayList<ExceptionInfo> getExceptions() {
        return exceptions;
    }
    
    public final String getSubcategory() {
        return subcategory;
    }
    
    public final boolean equals(Object other) {
        if (!(other instanceof SubscriptionFailureInfo)) {
            return false;
        }
        
        SubscriptionFailureInfo rhs = (SubscriptionFailureInfo)other;
        // category, resultCode and subcategory are compared null-safely because init leaves them
        // null. result, exceptions, resultText and sourceId are dereferenced directly because init
        // gives them non-null values.
        return result.equals(rhs.result) &&
            (category == null ? rhs.category == null
                              : category.equals(rhs.category)) &&
            exceptions.equals(rhs.exceptions) &&
            (resultCode == null ? rhs.resultCode == null
                                : resultCode.equals(rhs.resultCode)) &&
            resultText.equals(rhs.resultText) &&
            sourceId.equals(rhs.sourceId) &&
            (subcategory == null ? rhs.subcategory == null
                                 : subcategory.equals(rhs.subcategory));
    }

    /**
     * resultText and sourceId start as empty strings, exceptions as an empty list, and result as
     * UNKNOWN_ERROR. The three optional fields start null.
     */
    private void init() {
        result = ErrorCode.UNKNOWN_ERROR;
        resultText = "";
        sourceId = "";
        resultCode = null;
        category = null;
        exceptions = new ArrayList<ExceptionInfo>();
        subcategory = null;
    }
}
