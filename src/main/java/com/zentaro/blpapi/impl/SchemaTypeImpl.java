/*
 * Describes one schema type: a primitive datatype, an enumeration backed by a ConstantListImpl, or
 * a SEQUENCE or CHOICE of ElementDefinitions. setElementDefs builds the lookups: it fills
 * nameToIndex from each element's name and alternate names, idToIndex from its id and enum values,
 * and the arrays of non-nullable elements. The find methods return null on a miss, while the get
 * and indexOf methods throw NotFoundException, and two of the getElementDefinition overloads go
 * through them. Shared instances for the primitive datatypes are built statically. toString prints
 * the type tree with a guard against cycles, and isFlatType caches whether any element is complex
 * or repeated.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.ConstraintsList;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.SchemaTypeDefinition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Logger;

public final class SchemaTypeImpl extends SchemaTypeDefinition implements Cloneable{
    private Object userObject = null;
    private Name typeName;
    private String description;
    private Schema.Status status = Schema.Status.ACTIVE;
    private Schema.Datatype datatype;
    private ConstraintsListImpl constraints;
    private ConstantListImpl enumeration;
    /**
     * numElementDefs, numRequiredElements, requiredIndices and requiredElementDefs are all derived
     * in setElementDefs and only stay consistent if they are set together there.
     */
    int numElementDefs = 0;
    int numRequiredElements = 0;
    ElementDefinition[] elementDefs = new ElementDefinition[0];
    int requiredIndices[] = new int[0];
    ElementDefinition requiredElementDefs[] = new ElementDefinition[0];
    /**
     * Entries are only added and never cleared, so calling setElementDefs a second time keeps
     * mappings from the earlier array.
     */
    private HashMap<Name, Integer> nameToIndex = new HashMap<Name,Integer>();
    /**
     * Holds both element ids and enum values; a value already claimed by an element with another
     * name stays with the first.
     */
    private HashMap<Integer, Integer> idToIndex = new HashMap<Integer,Integer>();
    private HashMap<String, String> properties = new HashMap<String, String>();

    /** datatype is set in a separate step */
    public SchemaTypeImpl() {
    }

    /**
     * A datatype not listed in datatypeName gives a null name string.
     */
    public SchemaTypeImpl(Schema.Datatype datatype) {
        typeName = Name.getName(this.datatypeName(datatype));
        this.setDatatype(datatype);
    }

    /**
     * datatype is set directly to ENUMERATION, and isEnumerationType holds because enumeration is
     * non-null.
     */
    public SchemaTypeImpl(ConstantListImpl enumeration) {
        this.typeName = enumeration.name();
        this.datatype = Schema.Datatype.ENUMERATION;
        this.enumeration = enumeration;
    }

    /** Creates a complex type; only SEQUENCE or CHOICE are accepted.
     * Defaults: status = ACTIVE
     */    
    public SchemaTypeImpl(String name, Schema.Datatype datatype,
            ElementDefinition ... defs) {
        // The check runs before any field is set, so a rejected call builds no partial type.
        if (datatype != Schema.Datatype.SEQUENCE && datatype != Schema.Datatype.CHOICE) {
                throw new IllegalArgumentException(
                        "SchemaTypeDefinitionImpl constructor with SchemaElementDefinitionImpl[] defs supports only datatype of SEQUENCE or CHOICE");
        }
        this.typeName = Name.getName(name);
        this.setDatatype(datatype);
        this.setElementDefs(defs);
    }

    /** Creates a complex type.
     * Defaults: status = ACTIVE, Datatype = SEQUENCE
     */    
    public static SchemaTypeImpl createSequence(String name, ElementDefinition ... defs) {
        return new SchemaTypeImpl(name, Schema.Datatype.SEQUENCE, defs);
    }

    /** Creates a complex type.
      * Defaults: status = ACTIVE, Datatype = CHOICE
      */    
    public static SchemaTypeImpl createChoice(String name, ElementDefinition ... defs) {
        return new SchemaTypeImpl(name, Schema.Datatype.CHOICE, defs);
    }

    /** Retrieves the index of an element based on the element's Id
     * 
     * @param id the Id of the desired element
     * @return the index of the element
     */
    public int indexOfId(int id)
    {
        // A miss becomes NotFoundException naming both the id and this type.
        Integer result = findIndexById(new Integer(id));
        if (result == null)
            throw new NotFoundException("Element Definition ID: " + id
                    + " not found in: " + typeName);
        return result.intValue();
    }
    
    public Integer findIndexById(Integer id)
    {
        return idToIndex.get(id);
    }
    
    /**
     * Any exception during the lookup, such as an out-of-range index, is turned into null.
     */
    public ElementDefinition findElementById(Integer id)
    {
        try {
            Integer i = findIndexById(id);
            if (i == null) return null;
            return elementDefs[i.intValue()];
        }
        catch (Exception e) {
            return null;
        }
    }

    public ElementDefinition getElementById(int id)
    {
        ElementDefinition result = findElementById(new Integer(id));
        if (result != null) return result;
        throw new NotFoundException("Element Definition ID: " + id
                + " not found in: " + typeName);
    }

    public ElementDefinition getElementByName(Name name)
    {
        ElementDefinition result = findElementByName(name);
        if (result != null) return result;
        throw new NotFoundException("Element Definition: " + name
                + " not found in: " + typeName);
    }

    /**
     * An unknown string fails with NotFoundException before any Name is looked up.
     */
    public ElementDefinition getElementByString(String name)
    {
        if (Name.hasName(name)) 
            return getElementByName(Name.getName(name));
        throw new NotFoundException("Element Definition: " + name
                + " not found in: " + typeName);
    }

    public ElementDefinition findElementByName(Name name)
    {
        try {
            Integer i = findIndexByName(name);
            if (i == null) return null;
            return elementDefs[i.intValue()];
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public int indexOfName(Name name)
    {
        Integer result = findIndexByName(name);
        if( result != null ) return result.intValue();
        throw new NotFoundException("Element Definition: " + name
                + " not found in: " + typeName);
    }
    
    public Integer findIndexByName(Name name)
    {
        return nameToIndex.get(name);
    }
    
    /*****************************
     * EXTRA SETTERS
     ***************************/
    public void setConstraints(ConstraintsListImpl constraints) {
        this.constraints = constraints;
    }

    public void setDatatype(Schema.Datatype datatype) {
        this.datatype = datatype;
    }

     public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param elementDefs
     *            the elementDefs to set
     */
    public void setElementDefs(ElementDefinition[] elementDefs) {
        // A null array throws at length before any mapping is built. Worked example: for a (id 1,
        // nullable) and b (id 2, alternate name bb, not nullable), nameToIndex gets a→0, b→1 and
        // bb→1, idToIndex gets 1→0 and 2→1, requiredIndices becomes [1] and requiredElementDefs
        // holds b.
        this.elementDefs = elementDefs;
        this.numElementDefs = elementDefs.length;
        ArrayList<Integer> reqElemIdx = new ArrayList<Integer>();
        for (int i = 0; i < elementDefs.length; i++) {
            ElementDefinition ed = elementDefs[i];
            addNameMapping(ed.name(), i);
            // Any clash with another element's id is logged and the first mapping is kept;
            // setElementDefs ignores the returned status.
            addIdMapping(ed.getId(), i, ed.name());
            Name[] altNames = ed.getAlternateNames();
            // If alternate names are defined
            // map them as well
            if (altNames != null) {
                for (int j=0; j<altNames.length; j++) {
                    addNameMapping(altNames[j], i);
                }
            }
            // If enum values are defined, map them
            // as well
            int[] enums = elementDefs[i].getEnumValues();
            if (enums != null) {
                for (int j=0; j<enums.length; j++) {
                    // Enum values share idToIndex with ids, so an enum value equal to another
                    // element's id keeps whichever element was mapped first.
                    addIdMapping(enums[j], i, ed.name());
                }
            }
            // Non-nullable elements count as required, kept in definition order.
            if (!ed.isNullable()) {
                reqElemIdx.add(new Integer(i));
            }
        }
        numRequiredElements = reqElemIdx.size();
        requiredIndices = new int[numRequiredElements];
        requiredElementDefs = new ElementDefinition[numRequiredElements];
        for (int i=0; i<numRequiredElements; i++) {
            int idx = reqElemIdx.get(i).intValue();
            requiredIndices[i] = idx;
            requiredElementDefs[i] = elementDefs[idx];
        }
    }

    public void setName(Name name) {
        this.typeName = name;
    }

    public void setStatus(Schema.Status status) {
        this.status = status;
    }

    public void setUserData(Object userObject) {
        this.userObject = userObject;
    }
    
    

    /**************************************
     * EXTRA ACCESSORS
     **************************************/

    public Name name() {
        return typeName;
    }

    public String description() {
        return description;
    }

    public Schema.Status status() {
        return status;
    }

    /** 
     * 
     * @return true iff this object corresponds to a sequence type. 
    */
    public boolean isSequence() {
        return datatype == Schema.Datatype.SEQUENCE;
    }

    /** 
     * 
     * @return true iff this object corresponds to a choice type. 
     */
    public boolean isChoice() {
        return datatype == Schema.Datatype.CHOICE;
    }

    /** 
     * @return true if the datatype is SEQUENCE or CHOICE 
     */
    public boolean isComplexType()
    {
        return (isSequence() || isChoice());
    }
    
    /**
     * @return true if the datatype is not SEQUENCE or CHOICE 
     */
    public boolean isSimpleType()
    {
        return !isComplexType();
    }
    
    /**
     * @return true if the type is an enumeration type
     */
    public boolean isEnumerationType() {
        return this.enumeration != null;
    }
    
    public Schema.Datatype datatype() {
        return datatype;
    }
    
    public ConstantsList enumeration() {
        return enumeration;
    }
    
    public ConstraintsList constraints() {
        return constraints;
    }
    
    public Object userData() {
        return userObject;
    }
    
    /*******************************************************************
     *  EXTRA METHODS
     *******************************************************************/

    /**  
     * @param elementName
     * @return true if an element with the given name or alternate name
     * exists in this type
     */
    public boolean hasElementDefinition(Name elementName)
    {
        try {
            indexOfName(elementName);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    public SchemaElementDefinition getElementDefinition(String name) {
        return this.getElementByString(name);
    }

    public SchemaElementDefinition getElementDefinition(Name name) {
        return this.getElementByName(name);
    }

    public int numElementDefinitions() {
        return numElementDefs;
    }

    public int getNumRequiredElements() {
        return numRequiredElements;
    }

    public SchemaElementDefinition getElementDefinition(int i) {
        return elementDefs[i];
    }

    /**
     * Equality compares names only and ignores datatype, elements and status.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof SchemaTypeImpl) {
            SchemaTypeImpl this2 = (SchemaTypeImpl)o;
            if (this.name().equals(this2.name())) {
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }
    
    public ConstantListImpl constantList() {
        return enumeration;
    }
    
    /** All Primitive Types */
    
    

    public static final SchemaTypeImpl BOOL_TYPE = new SchemaTypeImpl(
            Schema.Datatype.BOOL);
    public static final SchemaTypeImpl BYTEARRAY_TYPE = new SchemaTypeImpl(
            Schema.Datatype.BYTEARRAY);
    public static final SchemaTypeImpl CHAR_TYPE = new SchemaTypeImpl(
            Schema.Datatype.CHAR);
    public static final SchemaTypeImpl DATETIME_TYPE = new SchemaTypeImpl(
            Schema.Datatype.DATETIME);
    public static final SchemaTypeImpl DATE_TYPE = new SchemaTypeImpl(
            Schema.Datatype.DATE);
    public static final SchemaTypeImpl FLOAT32_TYPE = new SchemaTypeImpl(
            Schema.Datatype.FLOAT32);
    public static final SchemaTypeImpl FLOAT64_TYPE = new SchemaTypeImpl(
            Schema.Datatype.FLOAT64);
    public static final SchemaTypeImpl INT32_TYPE = new SchemaTypeImpl(
            Schema.Datatype.INT32);
    public static final SchemaTypeImpl INT64_TYPE = new SchemaTypeImpl(
            Schema.Datatype.INT64);
    public static final SchemaTypeImpl TIME_TYPE = new SchemaTypeImpl(
            Schema.Datatype.TIME);
    public static final SchemaTypeImpl STRING_TYPE = new SchemaTypeImpl(
            Schema.Datatype.STRING);

    /**
     * getAllTypes returns this array itself, and every entry is a shared static instance, so
     * writing to the array or calling a setter on an entry affects every user.
     */
    private static final SchemaTypeImpl[] ALL_TYPES = { BOOL_TYPE,
            BYTEARRAY_TYPE, CHAR_TYPE, DATETIME_TYPE, DATE_TYPE, FLOAT32_TYPE,
            FLOAT64_TYPE, INT32_TYPE, INT64_TYPE, TIME_TYPE, STRING_TYPE, };

    static SchemaTypeImpl[] getAllTypes() {
        return ALL_TYPES;
    }
    /**
     * Static fields initialize in textual order, so logger is still null while the primitive types
     * above are built; their constructor path must not log.
     */
    private static final Logger logger = LoggerFactory.getLogger("blpapi.SchemaTypeDefinition");

    /**
     * Returns 0 when the id is new or already points to an element with the same name; otherwise
     * it logs and returns -1, keeping the old index.
     */
    private int addIdMapping(int id, int idx, Name name) {
        Integer idObj = new Integer(id);
        // Make sure the id is not already in use
        Integer existingIdx = idToIndex.get(idObj);
        if (existingIdx == null || name.equals(elementDefs[existingIdx.intValue()].name())) {
            idToIndex.put(idObj, new Integer(idx));
            return 0;
        }
        logger.warning("Element: " + typeName + " element: "
                + name + ", id: " + id + " is in use by: "
                + elementDefs[existingIdx.intValue()].name());
        return -1;
    }

    /**
     * Mapping a name again to the same index is accepted, which covers an alternate name equal to
     * the element's own name. A name held by another index is logged and keeps its first index.
     */
    private int addNameMapping(Name name, int idx) {
        Integer existingIdx = nameToIndex.get(name);
        if (existingIdx == null || existingIdx.intValue()==idx) {
            nameToIndex.put(name, new Integer(idx));
            return 0;
        }
        logger.warning("Element: " + typeName + " element: "
                + name + " appears more than once.");
        return -1;
    }

    

    private String datatypeName(Schema.Datatype datatype) {
        // cases are the values returned by Schema.Datatype.intValue()
        String result = null;
        // Any value not listed leaves result null.
        switch (datatype.intValue()) {
            case 0:
                result = "Boolean";
                break;
            case 256:
                result = "Bytearray";
                break;
            case 1:
                result = "Char";
                break;
            case 3:
                result = "Datetime";
                break;
            case 2:
                result = "Date";
                break;
            case 5:
                result = "Float32";
                break;
            case 6:
                result = "Float64";
                break;
            case 7:
                result = "Int32";
                break;
            case 8:
                result = "Int64";
                break;
            case 10:
                result = "Time";
                break;
            case 9:
                result = "String";
                break;
        }
        return result;
    }
    
    /**
     * Prints into a StringWriter with a new, empty cycle-guard set; an IOException yields an empty
     * string.
     */
    @Override
    public String toString() {
        try {
            StringWriter writer = new StringWriter();
            HashSet<Name> stack = new HashSet<Name>();
            print(new IndentingWriter(writer, 4), stack);
            return writer.toString();    
        }
        catch(java.io.IOException e) {
            return "";
        }
    }
    
   
    /**
     * stack holds the names of types already open on the current path. A type found there prints
     * only its header, so recursive types stop instead of looping. The braced block is written
     * only for complex, enumeration, constrained or property-bearing types; others print one line.
     * An IOException propagates, and any other exception writes an error marker.
     */
    void print(IndentingWriter writer, HashSet<Name> stack) throws IOException {
        try {
            writer.indent();
            writer.write("TYPE ");
            writer.write(typeName.toString());
            if (stack.contains(name())) {
                writer.newLine();
                return;
            }
            stack.add(name()); // to avoid circularity
            
            if( status != Schema.Status.ACTIVE ) {
                writer.write( "(" + status.toString() + ")" );
            }
            if( isComplexType() || isEnumerationType() || constraints != null || 
                    (properties != null && properties.size()>0 )) {
                writer.write("("+ datatype.toString() + ") {");
                writer.increaseIndent();
                if( description != null && description.length() > 0 ) {
                    writer.indent();
                    writer.write( "Description:" + description );
                    writer.newLine();
                }
                
                if( isEnumerationType() ){
                    enumeration.print(writer);
                }
                
                if( constraints != null ) {
                    constraints.writeTo(writer);
                }
                
                if( properties != null && properties.size()>0 ) {
                    writer.indent();
                    writer.write("Properties = {");
                    writer.newLine();
                    for( Map.Entry<String, String> e : properties.entrySet() ) {                    
                        writer.indent();
                        writer.write( e.getKey() + " = " + e.getValue() );                    
                    }
                    writer.indent();
                    writer.write("} // End properties");
                    writer.newLine();
                }

                if( isComplexType() ) {
                    for (int i = 0; i < numElementDefs; i++) {
                        // Each child gets its own copy of stack, so names added in one subtree do
                        // not hide a shared type from its siblings.
                        elementDefs[i].print(writer, new HashSet<Name>(stack) );
                    }                
                }
                writer.decreaseIndent();
                writer.indent();
                writer.write("} // End Type: " + typeName.toString());        
                writer.newLine();
            }
            else {                    
                writer.newLine();
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch(Exception e) {
            writer.write(" #error! ]");
            writer.newLine();
        }
    }
    
    
    /**
     * Starts true, so a type with no elements counts as flat.
     */
    private boolean simpleFlag = true;
    private boolean simpleComputed = false;
    
    /**
     * Computed once and cached; simpleComputed is never reset, so a later setElementDefs does not
     * change the answer.
     */
    public boolean isFlatType() {
        if (!simpleComputed) computeFlatness();
        return simpleFlag;
    }

    private void computeFlatness() {
        if (simpleComputed) return;
        ElementDefinition[] elemDefs = this.elementDefs;
        for (int i=0; i<elemDefs.length; ++i) {
            // One complex child type, or one element allowing more than one value, makes the type
            // non-flat, so the scan stops there.
            if (elemDefs[i].getTypeDef().isComplexType() ||
                elemDefs[i].getEffectiveMaxValues() > 1) {
                simpleFlag = false;
                break;
            }
        }
        simpleComputed = true;
    }
}
