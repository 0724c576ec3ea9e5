/*
 * Picks the ElementImpl subclass for an element definition: arrays are tested first, then
 * enumeration types, then the datatype.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Schema;

public final class ElementFactory {
    private ElementFactory() {
    }

    /**
     * Being an array wins over datatype, so an array of sequences becomes an ArrayElement.
     * SEQUENCE maps to ChoiceElement and CHOICE to ChoiceElement2, and any datatype not listed
     * falls back to EnumerationElement.
     */
    public static ElementImpl createElement(
            ElementDefinition definition,
            boolean isReference) {
        Schema.Datatype type = definition.getTypeDef().datatype();

        if (definition.isArray()) {
            return new ArrayElement(definition, isReference);
        }
        else if (definition.getTypeDef().isEnumerationType()) {
            return new EnumerationElement(definition, isReference);
        }

        if (type == Schema.Datatype.CHOICE) {
            return new ChoiceElement2(definition, isReference);
        }
        else if (type == Schema.Datatype.SEQUENCE) {
            return new ChoiceElement(definition, isReference);
        }
        else if (type == Schema.Datatype.BOOL || type == Schema.Datatype.CHAR
                || type == Schema.Datatype.INT32
                || type == Schema.Datatype.FLOAT32) {
            return new ScalarValue(definition, isReference);
        }
        else if (type == Schema.Datatype.FLOAT64 || type == Schema.Datatype.INT64) {
            return new NumericValue(definition, isReference);
        }
        else {
            return new EnumerationElement(definition, isReference);
        }
    }
}
