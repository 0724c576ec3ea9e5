/*
 * Static helpers that return fixed size figures for attribute values of each kind. None of them
 * reads its value argument; the result depends only on the attribute definition's length, datatype
 * or enumeration flag, or is a constant.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Schema;

public class ElementSizes {

    public static int sizeOfBoolean(
            boolean    value,
            AttributeDefinition attribute) {
        return 1;
    }
    
    public static int sizeOfByte(
            byte       value,
            AttributeDefinition attribute) {
        return 2;
    }
 
    /**
     * Lengths 0, 2, 3 and 4 share the smaller figure 4, and any other length gives 12.
     */
    public static int sizeOfBytes(
            byte []         value,
            AttributeDefinition attribute) {
        switch (attribute.getLength()) {
        case 0: // fall through
        case 2: // fall through
        case 3: // fall through
        case 4: return 4;
        default: {
            return 12;
        }
        }
    }
    
    public static int sizeOfShort(
            short      value,
            AttributeDefinition attribute) {
        return 2;
    }
    
    public static int sizeOfInt(
    		int       value,
    		AttributeDefinition attribute) {
    	// Only enumerations depend on datatype here: INT32 gives 2 and any other datatype gives
    	// 10, so a non-enumeration int is always 2.
    	if (attribute.isEnumerationType()) {
    		if (attribute.getDatatype() == Schema.Datatype.STRING) {
    			return 10;
    		}
    		else if (attribute.getDatatype() == Schema.Datatype.INT32) {
	            return 2;
    		}
    		else {
    			return 10;
    		}    				
    	}
    	else {
    		return 2;    		
    	}
     }
    
    public static int sizeOfLong(
    		long      value,
    		AttributeDefinition attribute) {
    	return 2;
    }

    public static int sizeOfFloat(
    		float     value,
    		AttributeDefinition attribute) {
        return 9;
    }

    public static int sizeOfDouble(
    		double    value,
    		AttributeDefinition attribute) {
        return 9;
    }
    
    public static int sizeOfString(
    		String    value,
    		AttributeDefinition attribute) {
    	// Only the low three bits of the length are used; e.g. length 10 gives 10 & 7 = 2 and
    	// therefore 4.
    	int lengthCode = attribute.getLength() & 7;
    	switch (lengthCode) {
        case 3:               // fall through
        case 2: {
            return 4;
        }
        default: {
            // Any code other than 2 or 3 returns 12, and the assertion expects it to be 0 or 4.
            assert((lengthCode == 0) ||
            		(lengthCode == 4));
            return 12;
        }
        } 
    }

    public static int sizeOfComplex(
            Resettable value,
            AttributeDefinition attribute) {
    	return 16;
    }

    public static int[] sizeOfDatetime(
            Datetime         value,
            AttributeDefinition attribute) {
    	// A new two-element array is built on each call, so a caller can change it without
    	// affecting later results.
    	int[] sizes = { 26, 4 };
        return sizes;
    }    
}
