package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;

import java.util.HashMap;

/**
 * The types of one downloaded schema, by name. The primitive types are known from the start, so
 * element types naming them resolve too.
 */
public class SchemaDefinitions {

    private final HashMap<Name, SchemaTypeImpl> types = new HashMap<Name, SchemaTypeImpl>();

    public SchemaDefinitions() {
        for (SchemaTypeImpl type : SchemaTypeImpl.getAllTypes()) {
            types.put(type.name(), type);
        }
    }

    public void addType(SchemaTypeImpl type) {
        // Keyed by name, so a type whose name is already present replaces the earlier one,
        // primitive or not.
        types.put(type.name(), type);
    }

    /**
     * Returns null for a name that was never added.
     */
    public SchemaTypeImpl getType(Name name) {
        return types.get(name);
    }

    /**
     * Points every element of every complex type at the type its type name refers to. A name that
     * is not known throws IllegalStateException.
     */
    public void resolveAllTypes() {
        // HashMap order is unspecified, so which unknown name is reported first is not fixed.
        for (SchemaTypeImpl type : types.values()) {
            for (int i = 0; i < type.numElementDefinitions(); i++) {
                ElementDefinition element = (ElementDefinition) type.getElementDefinition(i);
                // Elements already linked are skipped, so running this again keeps earlier links.
                if (element.getTypeDef() != null) {
                    continue;
                }
                SchemaTypeImpl elementType = types.get(element.getAliasName());
                // Elements linked before the throw stay linked, so a failure leaves the set partly
                // resolved.
                if (elementType == null) {
                    throw new IllegalStateException("Element: " + element.name()
                            + " of type: " + type.name() + " has unknown type: "
                            + element.getAliasName());
                }
                element.setTypeDef(elementType);
            }
        }
    }
}
