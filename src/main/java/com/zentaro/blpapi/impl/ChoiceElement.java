/*
 * Holds and lazily creates the child elements of a composite schema element. Children are indexed
 * two ways at once: an insertion-ordered list used for positional access and encoding, and either
 * an array indexed by schema position or, for sparse definitions, a map keyed by
 * element-definition id. The empty flag marks the null state, in which the containers may be
 * absent. setEmptyState(false) allocates the containers and creates the required children, and
 * getChild, findElementById, createElement and decode call it, so reading a child of a null
 * element makes the element non-null. Copying clones every child and rebuilds both indexes.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Composite element that is singular in content(choice from a set)
 *
 *
 */
public class ChoiceElement extends ElementImpl implements Attributes2 {

    /**
     * Dense index, sized to the type's element-definition count; slot i holds the child for schema
     * position i, or null until that child is created. Used only when usesIdIndex is false.
     */
    private ElementImpl[] elements;
    /**
     * Children in the order they were created; getChildAt, numElements and encode walk this list
     * rather than schema order.
     */
    private ArrayList<ElementImpl> elementList;
    /**
     * Keyed by each child's element-definition id and used in place of the array when usesIdIndex
     * is true.
     */
    private Map<Integer, ElementImpl> elementMap; // Optional map to handle sparse elements
    /**
     * True while the element is null; numElements then reports 0 and getSubElementAt returns null
     * without touching the containers.
     */
    boolean empty;
    /**
     * Fixed from the definition's isSparse() at construction and carried over by the copy
     * constructor; it selects elementMap over elements for every lookup.
     */
    boolean usesIdIndex;
    private static final Logger logger =
    LoggerFactory.getLogger("blpapi.ElementImplComposite");


    /**
     * Creates the element for the given definition.
     *
     * @param d
     *                    the element definition
     */
    public ChoiceElement(ElementDefinition d, boolean readOnly) {

        super(readOnly, d);
        elements = null;
        elementList = null;
        empty = true;
        usesIdIndex = d.isSparse();

        // Nullable elements start null with no containers; a non-nullable one leaves the empty
        // state at once, which allocates the containers and builds its required children.
        if (!isNullable()) {
            setEmptyState(false);
        }
    }

    /**
     * Copy constructor; clones the child elements of the source.
     *
     * @param src the element to copy
     */
    public ChoiceElement(ChoiceElement src) {
        super(src.readOnly, src.definition);

        empty = src.empty;
        usesIdIndex = src.usesIdIndex;
        // A null source yields a null copy with every container left unallocated.
        if (empty) {
            return;
        }

        // Only the index that matches the source's mode is allocated; the array takes the source's
        // length instead of recomputing it from the type.
        if (usesIdIndex) {
            elementMap = new HashMap<Integer, ElementImpl>(src.elementMap.size());
        }
        else {
            elements = new ElementImpl[src.elements.length];
        }

        int listSize = src.elementList.size();
        this.elementList = new ArrayList<ElementImpl>(listSize);
        for (int i = 0; i < listSize; ++i) {
            // Each child is cloned, so the copy shares no children with the source, and the list
            // keeps the source's creation order.
            ElementImpl elt = (ElementImpl)src.elementList.get(i).clone();
            elementList.add(elt);

            if (usesIdIndex) {
                elementMap.put(elt.getDefinition().getIdObject(), elt);
            }
            else {
                int id = 0;
                try {
                    // Dense mode recovers the slot from the child's name; if the type does not
                    // know that name, the copy stops here and leaves this child and all later ones
                    // out.
                    id = getSchemaType().indexOfName(elt.name());
                } catch (NotFoundException e) {
                    logger.log(Level.FINE, "Error cloning sequence", e);
                    return;
                }
                elements[id] = elt;
            }
        }
    }

    @Override
    public boolean isChoiceType() {
        return true;
    }

    @Override
    public void setToNull() {
        // Releases every container along with setting the flag, so the next exit from the empty
        // state reallocates them and creates the required children afresh.
        empty = true;
        elements = null;
        elementList = null;
        elementMap = null;
    }

    /**
     * Entering the empty state only sets the flag, and only for nullable elements; any existing
     * containers and children are kept. Leaving it does nothing unless the element was empty;
     * otherwise it allocates missing containers and then creates the required children.
     */
    private void setEmptyState(boolean shouldBeEmpty) {

        if (shouldBeEmpty) {
            if (!empty && isNullable()) {
                empty = true;
            }
            return;
        }

        /* Wants to leave the empty state */
        if (empty) {
            empty = false;
            if (usesIdIndex) {
                if (elementMap == null) {
                    elementMap = new HashMap<Integer, ElementImpl>();
                }
            }
            else if (elements == null) {
                // One slot per element definition of the type, so a schema position indexes the
                // array directly.
                elements = new ElementImpl[definition.typeDef.numElementDefinitions()];
            }
            if (elementList == null) {
                elementList = new ArrayList<ElementImpl>();
            }
            // Must run after the containers above exist, because createChildren writes into them.
            createChildren();
        }
    }

    @Override
    public int numElements() {
        // Counts created children, not the type's definitions; a fresh non-nullable element with
        // two required children reports 2.
        return empty ? 0 : elementList.size();
    }

    @Override
    public boolean isNull() {
        return empty;
    }

    /**
     * A composite never matches a constant and has none to look up; findConstant always throws
     * NotFoundException.
     */
    @Override
    public boolean isEqualTo(Constant v, int index) {
        return false;
    }

    @Override
    public Constant findConstant(ConstantsList constantList, int index) {
        throw new NotFoundException("");
    }

    @Override
    protected void printTo(IndentingWriter writer)  throws IOException {
        try {
            writer.indent();
            writer.write(name().toString());

            // A null element prints as its name followed by " = " and a line break, with no
            // braces.
            if (isNull()) {
                writer.write(" = ");
                writer.newLine();
                return;
            }

            writer.write(" = {");
            writer.increaseIndent();

            // Children print in schema definition order, not creation order. The sparse form walks
            // elementDefs and looks up each id in the map; the dense form walks the array. Both
            // skip children that were never created.
            if (usesIdIndex) {
                if (elementMap != null) {
                    SchemaTypeImpl sti = getSchemaType();
                    ElementDefinition[] elementDefinitions = sti.elementDefs;
                    for (int idx=0;idx<elementDefinitions.length;++idx) {
                        ElementImpl e = elementMap.get(elementDefinitions[idx].getIdObject());
                        if (e!=null) {
                            e.printTo(writer);
                        }
                    }
                }
            }
            else if (null != elements) {
                for (int i = 0; i < elements.length; i++) {
                    if (elements[i] != null) {
                        elements[i].printTo(writer);
                    }
                }
            }
            writer.decreaseIndent();
            writer.indent();
            writer.write("}");
            writer.newLine();

        }
        catch (IOException ioe) {
            // I/O failures propagate. Any other exception writes " #error! ]" after whatever was
            // already written, and the closing brace and the indent reset are skipped.
            throw ioe;
        }
        catch (Exception ex) {
            // Write the error and continue processing ...
            writer.write(" #error! ]");
            writer.newLine();
        }
    }
    
    @Override
    public Object clone() {
        // Deep copy through the copy constructor, so the children are cloned too.
        return new ChoiceElement(this);
    }

    @Override
    public boolean equals(Object right) {
        if (right == null) {
            return false;
        }
        if (!(right instanceof ChoiceElement)) {
            return false;
        }

        ChoiceElement r = (ChoiceElement)right;
        // Two null elements are equal. Otherwise children are compared per id in sparse mode or
        // per schema position in dense mode, so the order in which children were created does not
        // matter.
        if (this.isNull() != r.isNull()) {
            return false;
        }
        if (this.isNull()) {
            return true;
        }

        if (usesIdIndex) {
            // Equal sizes, plus a match for every key of this map, mean the two key sets are
            // identical.
            if (elementMap.size() != r.elementMap.size()) {
                return false;
            }
            for (Map.Entry<Integer, ElementImpl> e : elementMap.entrySet()) {
               if (!e.getValue().equals(r.elementMap.get(e.getKey()))) {
                   return false;
               }
            }
        }
        else {
           if (this.elements.length != r.elements.length) {
              return false;
           }

           for (int i = 0; i < elements.length; i++) {
              if (elements[i] == null) {
                  if (r.elements[i] != null) {
                      return false;
                  }
              }
              else if (!elements[i].equals(r.elements[i])) {
                 return false;
              }
           }
        }
        return true;
    }

    @Override
    public ElementImpl getChildAt(int index) {
        // Positions follow creation order; an empty element and an out-of-range index both end in
        // NotFoundException, which reports the current count.
        if (!empty) {
           try {
                return elementList.get(index);
           }
           catch (IndexOutOfBoundsException ioe) {
                // Invalid index
           }
        }
        throw new NotFoundException("Element at position: " + index + " not found. Num elements = " + numElements());
    }

    @Override
    public ElementImpl getChild(Name name) {

        // Leaves the empty state so that the child can be created
        setEmptyState(false);


        // The empty state is left before the name is checked, so even a lookup of an unknown name
        // makes a nullable element non-null and creates its required children. indexOfName throws
        // NotFoundException for a name the type does not define.
        int index = getSchemaType().indexOfName(name);

        if (!usesIdIndex) {
            // Any exception in this block, such as a position past the end of the array, is
            // swallowed and reported as the NotFoundException below.
            try {
                if (elements[index] == null) {
                    createElement(index);
                }
                assert (elements[index] != null);
                return elements[index];
            }
            catch (Exception e) {
            }
        }
        else {
            // Sparse children are keyed by definition id, so the schema position is translated
            // through elementDefs before the map lookup.
            Integer id = getSchemaType().elementDefs[index].getIdObject();
            ElementImpl ret = elementMap.get(id);
            if (ret != null) {
                return ret;
            }
            ret = createElement(index);
            if (ret != null) {
                return ret;
            }
        }

        throw new NotFoundException("Element: " + name + " not found in: "
                + typeDefinition().name());
    }

    @Override
    public ElementImpl getChildByName(String name) {
        
        // A string unknown to Name is rejected before getChild runs, so it leaves the element's
        // empty state unchanged.
        if (Name.hasName(name)) {
            return getChild(Name.getName(name));
        }
        throw new NotFoundException("Element: " + name + " not found in: "
                + typeDefinition().name());
    }

    @Override
    public ElementImpl getArrayElement(int id) {

        // findElementById returns null for an id the type does not define; here that case becomes
        // NotFoundException.
        ElementImpl elt = findElementById(id);
        if (elt != null) {
            return elt;
        }

        throw new NotFoundException("No element found with id: " + id + "in: "
                + typeDefinition().name());
    }

    /**
     * Looks up or creates the child whose definition has the given id, and returns null when the
     * type has no such id. Like getChild, it leaves the empty state first, even when the id turns
     * out to be unknown.
     */
    public ElementImpl findElementById(int id) {

        // Leaves the empty state so that the element can be created
        setEmptyState(false);


        Integer mapId = new Integer(id);

        if (usesIdIndex) {
            Object elt = elementMap.get(mapId);
            if (elt != null) {
                return (ElementImpl)elt;
            }
            // On a map miss, the id is mapped back to a schema position so that createElement can
            // find the definition.
            Integer index = getSchemaType().findIndexById(mapId);
            if (index == null) {
                return null;
            }

            return createElement(index);
        }

        // Dense mode always needs the schema position to address the array slot.
        Integer index = getSchemaType().findIndexById(mapId);
        if (index == null) {
            return null;
        }

        int actIndex = index.intValue();
        if (elements[actIndex] == null) {
            createElement(actIndex);
        }

        return elements[actIndex];
    }

    /**
     * @param index
     *                    the index of the sub element
     * @return a reference to the sub elmement or null if it is not set
     */
    @Override
    protected ElementImpl getSubElementAt(int index) {

        // Unlike getChild, this never creates a child or leaves the empty state.
        if (empty) {
            return null;
        }

        try {
            if (usesIdIndex) {
                // Sparse mode translates the position to its definition's id before reading the
                // map; an out-of-range position yields null.
                ElementDefinition ed = (ElementDefinition)getSchemaType().getElementDefinition(index);
                return elementMap.get(ed.getIdObject());
            }
            return elements[index];
        }
        catch (IndexOutOfBoundsException ioe) {

        }
        return null;

    }

    /**
     * Maps the id to its schema position and returns that element definition's fieldData; an
     * unknown id or any other failure yields null.
     */
    public AttributeDefinition getAttributeInfo(int attributeId) {
        ElementDefinition ei = null;

        try {
            int iElement = getSchemaType().indexOfId(attributeId);
            ei = (ElementDefinition)getSchemaType().getElementDefinition(iElement);
        } catch (Exception e) {
            return null;
        }

        return ei.fieldData();
    }

    /**
     * A nullable element drops its children and becomes empty. Otherwise, all children are
     * dropped and the required ones are recreated.
     */
    public void reset() {

        if (isNullable()) {
            setToNull();
        }
        else {

            // A non-nullable element left the empty state in its constructor, so its containers
            // are allocated here. Clearing both the list and the index keeps them consistent
            // before the required children are rebuilt.
            if (elementList.size() > 0) {
                /* Reset all elements */
                elementList.clear();
                if (usesIdIndex) {
                    elementMap.clear();
                }
                else {
                    Arrays.fill(elements, null);
                }
            }
            createChildren();
        }
    }

    /**
     * Creates one child per required definition: requiredElementDefs[i] describes the i-th
     * required child and requiredIndices[i] gives its schema position. For example, a dense
     * three-element type whose required positions are 0 and 2 ends with elements = [c0, null, c2]
     * and elementList = [c0, c2]. A failure is logged at WARNING and stops the loop, keeping the
     * children already made.
     */
    private void createChildren() {
        SchemaTypeImpl sti = getSchemaType();
        try {
            int numRequiredChildren = sti.getNumRequiredElements();
            for (int i = 0; i < numRequiredChildren; ++i) {
                ElementImpl e = ElementFactory.createElement(
                        sti.requiredElementDefs[i], readOnly);
                if (usesIdIndex) {
                    Integer id = ((ElementDefinition) sti.getElementDefinition(sti.requiredIndices[i])).getIdObject();
                    elementMap.put(id, e);
                }
                else {
                    elements[sti.requiredIndices[i]] = e;
                }
                elementList.add(e);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to create attributes for: "
                    + name(), e);
        }
    }

    /**
     * Creates and returns the element located at the specified index.
     *
     * @param index
     *                    the index of the elment in the type
     * @return the element or null if it can't be created
     */
    public ElementImpl createElement(int index) {

        try {
            // Returns at once when the element is already non-empty, and otherwise makes sure the
            // containers exist before they are written. Any exception, including an index outside
            // elementDefs, makes the method return null.
            setEmptyState(false);
            ElementDefinition ed = definition.typeDef.elementDefs[index];
            ElementImpl e = ElementFactory.createElement(ed, readOnly);

            // The new child is added without checking for an existing one; getChild,
            // findElementById and decode call this only after finding the slot unfilled.
            if (usesIdIndex) {
                elementList.add(e);
                elementMap.put(ed.getIdObject(), e);
            }
            else {
                elements[index] = e;
                elementList.add(e);
            }

            return e;

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Encodes the non-null child elements.
     *
     * @param encoder
     * @return error code
     */
    public int encode(Encoder encoder) {

        // Walks children in creation order and skips the null ones, so a null element writes
        // nothing. Returns 0 whenever it completes.
        if (!empty) {
            int numVals = elementList.size();
            for (int i = 0; i < numVals; ++i) {
                ElementImpl e = elementList.get(i);
                if (!e.isNull()) {
                    writeElement(e, encoder);
                }
            }
        }

        return 0;
    }

    /**
     * Routes one incoming field to the child whose definition has attributeid, creating that child
     * on first use. It returns readElement's result, -1 for an id the type does not define, or -2
     * in dense mode when the position exceeds the array length.
     */
    public int decode(FieldVisitor decoder, int attributeid) {

        ElementImpl e = null;
        if (usesIdIndex) {
            // A null map means the containers were never allocated or were released by setToNull;
            // leaving the empty state rebuilds them before the lookup.
            if (elementMap == null) {
                setEmptyState(false);
            }
            Integer mapId = new Integer(attributeid);
            e = elementMap.get(mapId);
            if (e == null) {
                Integer index = getSchemaType().findIndexById(mapId);
                if (index != null) {
                    e = createElement(index);
                }
            }
            if (e != null) {
                return readElement(e, decoder);
            }
            return -1;
        }

        /* Validate the Id */
        if (elements == null) {
            setEmptyState(false);
        }

        Integer index = getSchemaType().findIndexById(new Integer(attributeid));
        if (index != null) {
            int actIndex = index.intValue();

            if (actIndex > elements.length) {
                return -2;
            }

            if (elements[actIndex] == null) {
                createElement(actIndex);
            }

            return readElement(elements[actIndex], decoder);
        }

        return -1;
    }
}
