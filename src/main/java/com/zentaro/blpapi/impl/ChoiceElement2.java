/*
 * Represents a choice element that holds at most one selected alternative, built on demand from
 * the schema type's element definitions through ElementFactory. Every way of picking an
 * alternative (by Name, by string, by field id or by schema selection id) goes through
 * setSelection, which replaces any earlier selection and clears the null flag; setToNull and reset
 * drop the selection. numElements reports 0 or 1, and getChildAt and getSubElementAt accept only
 * position 0. encode and decode pass the single selection to the base class's writeElement and
 * readElement, and printTo writes the name followed by a braced block holding the selection.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Constant;
import com.zentaro.blpapi.ConstantsList;
import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;

import java.io.IOException;

public class ChoiceElement2 extends ElementImpl  implements  Choice {

    /**
     * The current alternative, or null when none is chosen. Each selection method stores a newly
     * created element here, so the previous alternative's content is discarded.
     */
    private ElementImpl selection = null;
    /**
     * Nullness is tracked apart from selection. It starts true only for optional choices and is
     * cleared by setSelection, so a required choice with no alternative yet reports non-null while
     * selection is still null.
     */
    private boolean nullFlag = false;

    public ChoiceElement2(ElementDefinition elementDefinition, boolean readOnly) {
        super(readOnly, elementDefinition);
        setDefinition(elementDefinition);
        
        // A definition allowing zero occurrences makes the new element start null; with minValues
        // 1 the flag stays false.
        if (elementDefinition.minValues() == 0) {
            nullFlag = true;
        }
    }

    public ChoiceElement2(ChoiceElement2 src) {
        this(src.getDefinition(), src.readOnly);
        // Overrides the flag that the delegated constructor derived from minValues, so the copy
        // matches the source's current state rather than its initial one.
        nullFlag = src.nullFlag;

        if (src.selection == null) {
            selection = null;
        }
        else {
            // The copy gets a clone of the source's selection instead of sharing the same
            // reference.
            selection = (ElementImpl)src.selection.clone();
        }
    }

    /**
     * Storing an alternative always clears nullFlag, because every selection path passes through
     * this method.
     */
    private void setSelection(ElementImpl selection) {
        this.selection = selection;
        nullFlag = false;
    }

    @Override
    public boolean isSequenceType() {
        return true;
    }

    @Override
    public int numElements() {
        // The count depends only on nullFlag, so a required choice with nothing selected yet still
        // reports 1.
        return isNull() ? 0 : 1;
    }
    @Override
    public boolean isNull() {
        return nullFlag;
    }

    @Override
    public void setToNull() {
        selection = null;
        nullFlag = true;
    }

    @Override
    public boolean isEqualTo(Constant rhs, int index) {
        return false;
    }
    @Override
    public Constant findConstant(ConstantsList constants, int attrId) {
        throw new NotFoundException("");
    }

    @Override
    public Object getObjectAt(int attrId) {
        try {
            // Delegates to the base getElementOrThrow and turns an InvalidConversionException into
            // a null result.
            return getElementOrThrow(attrId);
        }
        catch (InvalidConversionException ex) {
            return null;
        }
    }

    @Override
    protected void printTo(IndentingWriter writer) throws IOException {
        try {
            writer.indent();
            writer.write(name().toString());
            // A null choice prints as "name = " with nothing after it. Otherwise the selection is
            // printed one indent level deeper, between braces, with the closing brace on its own
            // indented line.
            if (isNull()) {
                writer.write(" = ");
            }
            else {
                writer.write(" = {");
                writer.increaseIndent();
                selection.printTo(writer);
                writer.decreaseIndent();
                writer.indent();
                writer.write("}");
            }
            writer.newLine();
        }
        catch (java.io.IOException ex) {
            // Writer failures are rethrown to the caller. Any other exception, such as a null
            // selection on a choice not flagged null, is written into the output as an error
            // marker.
            throw ex;
        }
        catch (Exception ex) {
            writer.write(" #error! ]");
            writer.newLine();
        }
    }
    
    @Override
    public Object clone() {
        return new ChoiceElement2(this);
    }
    @Override
    public boolean equals(Object obj)
    {
        boolean res = false;
        
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof ChoiceElement2)) {
            return false;
        }
        
        ChoiceElement2 choice = (ChoiceElement2) obj;
        
        // Nullness is compared first, so a null choice never equals a non-null one.
        if (isNull() != choice.isNull()) {
            return false;
        }
        
        // Two choices with no selection are equal without comparing their definitions.
        if (selection == null && choice.selection == null) {
            return true;
        }
        else if (selection != null && choice.selection != null) {
            // The enclosing choices' datatypes must match before their selections are compared
            // with equals.
            if (datatype() != choice.datatype()) {
                return false;
            }
            res = selection.equals(choice.selection);
        }
        else {
            return false;
        }
        
        return res;
    }

    @Override
    public ElementImpl getChoiceElement() {
        if (selection == null) {
            // The method throws rather than return null when nothing is selected.
            throw new NotFoundException("No valid selection found in: " +
                    name());
        }
        return selection;
    }

    @Override
    public ElementImpl selectChoice(Name name) {
        // A new element is always created, even when this alternative is already selected, so its
        // earlier content is lost. getChild differs and returns an existing match.
        ElementDefinition elemDef = getSchemaType().getElementByName(name);
        setSelection(ElementFactory.createElement(elemDef, readOnly));
        return selection;
    }

    @Override
    public ElementImpl selectChoiceByName(String name) {
        ElementDefinition elemDef = getSchemaType().getElementByString(name);
        setSelection(ElementFactory.createElement(elemDef, readOnly));
        return selection;
    }

    @Override
    public ElementImpl getChildAt(int index) {
        if (index != 0 || isNull()) {
            throw new NotFoundException("No element found at position = " + index + " in type: " + typeDefinition().name());
        }
        return selection;
    }

    @Override
    public ElementImpl getChild(Name name) {
        // When nothing is selected, the named alternative is selected as a side effect. Once
        // something is selected, only that alternative's name is accepted, and any other name
        // throws instead of switching.
        if (selection == null) {
            ElementDefinition elemDef = getSchemaType().getElementByName(name);
            setSelection(ElementFactory.createElement(elemDef, readOnly));
            return selection;
        }

        if (selection.name().equals(name)) {
            return selection;
        }
        else {
            throw new NotFoundException(name + " not found in: " +name());
        }
    }

    @Override
    public ElementImpl getChildByName(String name) {
        // Follows the same rules as getChild, but the alternative is looked up by string.
        if (selection == null) {
            ElementDefinition elemDef = getSchemaType().getElementByString(name);
            setSelection(ElementFactory.createElement(elemDef, readOnly));
            return selection;
        }

        if (selection.name().equals(name)) {
            return selection;
        }
        else {
            throw new NotFoundException(name + " not found in: " +name());
        }
    }

    @Override
    public ElementImpl getArrayElement(int index) {
        // The current selection is reused only when its field id equals index. Otherwise the
        // alternative with that id is created and replaces it.
        if (selection != null && selection.getFieldId() == index) {
            return selection;
        } else {
            ElementDefinition elemDef = getSchemaType().findElementById(index);
            setSelection(ElementFactory.createElement(elemDef, readOnly));
            return selection;
        }
    }

    @Override
    protected ElementImpl getSubElementAt(int position) {
        if (position == 0) {
            // Position 0 returns the selection even when it is null; every other position returns
            // null.
            return selection;
        }
        return null;
    }
    
    private AttributeDefinition getElementDefinitionAt(int choiceIndex) {
        ElementDefinition elemDefinition;
        try {
            // Maps the choice index to a schema position with indexOfId and returns that
            // definition's field data. Any failure along the way, such as an unknown id, yields
            // null.
            int selectionId = getSchemaType().indexOfId(choiceIndex);
            elemDefinition = 
                (ElementDefinition)getSchemaType().getElementDefinition(selectionId);
        }
        catch (Exception ex) {
            return null;
        }
        return elemDefinition.fieldData();
    }

    public int encode(Encoder e) {
        if (selection == null || selection.isNull()) {
            // Returns -1 when there is nothing to write: either no alternative is selected or the
            // selected one is null.
            return -1;
        }
        return writeElement(selection, e);
    }

    public AttributeDefinition getElementInfo(int selectionIndex) {
        return getElementDefinitionAt(selectionIndex);
    }

    public int select(int selectionId) {
        try {
            // Returns 0 on success and -1 if the id cannot be resolved or the element cannot be
            // built. On failure the exception is thrown before setSelection, so the previous
            // selection is kept.
            int fieldId = getSchemaType().indexOfId(selectionId);
            setSelection(ElementFactory.createElement(
                    (ElementDefinition) getSchemaType().getElementDefinition(fieldId),
                    readOnly));
        }
        catch (Exception ex) {
            return -1;
        }
        return 0;
    }

    public int getSelectionId() {
        // Returns -1 when nothing is selected; otherwise returns the definition id of the chosen
        // alternative.
        if (selection == null) {
            return -1;
        }
        return selection.getDefinition().getId();
    }

    public void reset() {
        selection = null;
        // Unlike setToNull, reset sets the null flag only for nullable choices. For the others the
        // flag keeps its previous value while the selection is cleared.
        if (isNullable()) {
            nullFlag = true;
        }
    }

    public int decode(FieldVisitor visitor) {
        // The current selection, possibly null, goes to the base readElement, so the alternative
        // to fill is whichever one an earlier selection call chose.
        return readElement(selection, visitor);
    }
}
