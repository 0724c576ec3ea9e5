/*
 * Describes one service operation: its name, id, status and description, its request type and its
 * response types. A request may be narrowed to one named element of the request type, and
 * responses to named elements of the response type; the accessors return the narrowed forms when
 * they exist and the base types otherwise. Package-private setters fill the fields, and toString
 * renders the whole operation as an indented text block through writeTo.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Schema;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.SchemaTypeDefinition;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

public final class OperationImpl extends Operation {
    public OperationImpl(
            Name name,
            Integer operationId,
            SchemaTypeImpl requestType) {
        // Request-only form: active status, with no selection, response type, response names or
        // description.
        this(name,Schema.Status.ACTIVE,operationId,
             requestType,null,null,null,null);
    }

    public OperationImpl(
            Name name,
            Schema.Status status,
            Integer operationId,
            SchemaTypeImpl requestType,
            String requestSelection,
            SchemaTypeImpl responseBaseType,
            String[] responseNames,
            String description) {
        this.name = name;
        this.status = status;
        this.operationId = operationId;
        this.description = description;

        // Order matters: the request selection is looked up inside the request base type and the
        // response names inside the response base type, so each base type must be set first.
        setRequestBaseType(requestType);
        setRequestSelection(requestSelection);
        setResponseBaseType(responseBaseType);
        setResponseNames(responseNames);
    }

    public Name name() {
        return this.name;
    }

    @Override
    public Schema.Status status() {
        return this.status;
    }

    public Integer getOperationId() {
        return this.operationId;
    }

    public String description() {
        return this.description;
    }

    public SchemaTypeDefinition requestType() {
        // With a selection, the selected element's type is returned instead of the whole request
        // type.
        return requestSelection == null ?
                requestBaseType : requestSelection.typeDefinition();
    }

    public SchemaElementDefinition requestDefinition() {
        // Built once, by cloning the selected element or the base definition and renaming the
        // clone to the operation's name; later setter calls do not rebuild it.
        if (requestDefinitionCache == null) {
            if (requestSelection != null) {
                requestDefinitionCache = (ElementDefinition)requestSelection.clone();
            }
            else {
                requestDefinitionCache =
                        (ElementDefinition)requestBaseDefinition.clone();
            }
            requestDefinitionCache.setName(this.name);

        }
        return requestDefinitionCache;
    }

    public SchemaTypeDefinition[] responseType() {
        // null when there is no response type; otherwise the named responses' types, or a
        // one-element array holding the base type when no names were set.
        return responseBaseType == null ? null :
            responseTypes == null ? new SchemaTypeDefinition[] {
                responseBaseType } : responseTypes;
    }

    public int numResponseDefinitions() {
        return responseDefinitions == null ? 1 : responseDefinitions.length;
    }

    public SchemaElementDefinition responseDefinition(int index) {
        if (responseDefinitions == null) {
            if (index == 0) {
                return responseBaseDefinition;
            }
            else {
                throw new IndexOutOfBoundsException("Index out of the bound");
            }
        }
        // With names set, an index outside the array throws ArrayIndexOutOfBoundsException from
        // the array access.
        return responseDefinitions[index];
    }

    ElementDefinition getRequestBaseDefinition() {
        return requestBaseDefinition;
    }
    ElementDefinition getRequestSelection() { return requestSelection; }
    ElementDefinition getResponseBaseDefinition() {
        return responseBaseDefinition;
    }

    boolean hasResponseDefinitions() {
        // True only when at least one named response exists; numResponseDefinitions still reports
        // 1 when no names were set.
        return responseDefinitions != null && responseDefinitions.length > 0;
    }

    // Schema Extensions
    public boolean isDeprecated() {
        return deprecated;
    }

    public String getAlias() {
        return alias;
    }

    public int getPriority() {
        return priority;
    }

    public int getTimeout() {
        return timeout;
    }

    void setDeprecated(boolean value) {
        this.deprecated = value;
    }

    void setAlias(String value) {
        this.alias = value;
    }

    void setPriority(int value) {
        this.priority = value;
    }

    void setStatus(Schema.Status value) {
        this.status = value;
    }

    void setRequestBaseType(SchemaTypeImpl type) {
        requestBaseType = type;
        // The base definition is rebuilt on each call; an existing request selection is not looked
        // up again.
        requestBaseDefinition = new ElementDefinition(requestBaseType);
    }

    void setRequestSelection(String name) throws NotFoundException {
        // requestBaseType must already be set when name is non-null; a null name clears the
        // selection.
        requestSelection = name == null ? null :
                requestBaseType.findElementByName(Name.getName(name));
    }

    void setResponseBaseType(SchemaTypeImpl responseType) {
        responseBaseType = responseType;
        responseBaseDefinition = responseType == null ? null :
            new ElementDefinition(responseType);
    }

    /**
     * Each name is resolved in responseBaseType, which must be set first, and each type comes from
     * its resolved element; names {A, B} give two entries in that order. An empty array returns
     * early and leaves the previous arrays untouched.
     */
    void setResponseNames(String[] names) throws NotFoundException {
        if (names == null) {
            responseDefinitions = null;
            responseTypes = null;
        }
        else {
            ArrayList<SchemaElementDefinition> list =
                    new ArrayList<SchemaElementDefinition>();

            for (int i = 0, size = names.length; i< size; i++) {
                list.add(responseBaseType.findElementByName(Name.getName(names[i])));
            }

            int nResponses = list.size();
            if (nResponses <= 0) {
                return;
            }

            responseTypes = new SchemaTypeImpl[nResponses];
            responseDefinitions = new ElementDefinition[nResponses];
            for (int i = 0; i < nResponses; i++) {
                responseDefinitions[i] =
                        (ElementDefinition)list.get(i);
                responseTypes[i] = responseDefinitions[i].getTypeDef();
            }
        }
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String toString() {
        // An IOException while writing into the in-memory writer yields an empty string instead of
        // partial text.
        try {
            StringWriter writer = new StringWriter();
            IndentingWriter outWriter = new IndentingWriter(writer, 4);
            writeTo(outWriter);
            return writer.toString();
        } catch (IOException ex) {
            return "";
        }
    }

    void writeTo(IndentingWriter outWriter) throws IOException {
        // Writes nested blocks: the operation header, the request type's printout, then one
        // printout per response type, each level indented one step further, with closing lines
        // that name the block they end.
        outWriter.indent();
        outWriter.write(
                "OPERATION " +
                this.name.toString() + " = {");
        outWriter.increaseIndent();
        outWriter.indent();
        outWriter.write("Request = {");
        outWriter.increaseIndent();

        // One set serves all print calls and is cleared before each response, so every call
        // receives it empty.
        HashSet<Name> emptySet = new HashSet<Name>();

        ((SchemaTypeImpl)this.requestType()).print(outWriter,
                                                                     emptySet);
        outWriter.decreaseIndent();
        outWriter.indent();
        outWriter.write("} // End Request");
        outWriter.newLine();

        SchemaTypeDefinition[] types = this.responseType();
        // The Responses block is left out entirely when there is no response type.
        if(types != null) {
            outWriter.indent();
            outWriter.write("Responses {");
            outWriter.increaseIndent();
            for (int i = 0; i < types.length; i++) {
                emptySet.clear();
                ((SchemaTypeImpl)types[i]).print(outWriter,
                                                                  emptySet);
            }
            outWriter.decreaseIndent();
            outWriter.indent();
            outWriter.write("} //End Responses");
            outWriter.newLine();
        }
        outWriter.decreaseIndent();
        outWriter.indent();
        outWriter.write("} // End Operation: ");
        outWriter.write(this.name.toString());
        outWriter.newLine();

    }

    private Name name;
    private Integer operationId;
    private String description;
    private Schema.Status status;

    private boolean deprecated = false;
    private String alias = null;
    private int priority = 0;
    private int timeout = 0;

    private SchemaTypeImpl requestBaseType = null; // The real Request Type
    private ElementDefinition requestBaseDefinition = null;
    private ElementDefinition requestDefinitionCache = null;

    private ElementDefinition requestSelection = null; // Selected Request Type

    private SchemaTypeImpl responseBaseType = null; // The Response Type
    private ElementDefinition responseBaseDefinition = null;
    /**
     * null when no response names were set; responseBaseDefinition is then the only response.
     */
    private ElementDefinition[] responseDefinitions = null;
    private SchemaTypeImpl[] responseTypes = null;
}
