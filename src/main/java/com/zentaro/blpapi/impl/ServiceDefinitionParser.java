/*
 * Turns a BER-encoded service definition into a SchemaHolder. The input is decoded into a
 * choice-element tree. The type definitions under its schema child are read and resolved first.
 * Then each service's operations and events are read against those types and stored under a
 * ServiceLookupRequest built from the service name. loadTypeDefinitions runs the same decode for a
 * stand-alone type schema. Type readers turn any exception into an IllegalStateException that
 * carries only the message, while service readers report bad input by returning null or a non-zero
 * code.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.InvalidConversionException;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Schema.Datatype;
import com.zentaro.blpapi.Schema.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServiceDefinitionParser {
    private static final Logger LOGGER = LoggerFactory
            .getLogger("blpapi.ServiceDefinitionParser");

    /**
     * Child names looked up in the decoded definition tree; all lookups below go through these
     * interned Name values.
     */
    private final static Name SCHEMA = Name.getName("schema");
    private final static Name SERVICE = Name.getName("service");
    private final static Name AUTHORIZATION_SERVICE = Name.getName("authorizationService");
    private final static Name DEFAULT_SERVICE_ID = Name.getName("defaultServiceId");
    private final static Name RECAP_EVENT_ID = Name.getName("recapEventId");
    private final static Name PUBLISHER_SUPPORTS_RECAP = Name.getName("publisherSupportsRecap");
    private final static Name RESOLUTION_SERVICE = Name.getName("resolutionService");
    private final static Name SUBSCRIBER_RESOLUTION_SERVICE_ID = Name.getName("SubscriberResolutionServiceId");
    private final static Name CONTRIBUTION_PRICING_SOURCE = Name.getName("contributionPricingSource");
    private final static Name PUBLISHER_TYPE = Name.getName("publisherType");
    private final static Name OPERATION = Name.getName("operation");
    private final static Name EVENT = Name.getName("event");
    private final static Name EVENT_TYPE = Name.getName("eventType");
    private final static Name EVENT_ID = Name.getName("eventId");
    private final static Name REQUEST = Name.getName("request");
    private final static Name RESPONSE = Name.getName("response");
    private final static Name REQUEST_SELECTION = Name.getName("requestSelection");
    private final static Name RESPONSE_SELECTION = Name.getName("responseSelection");
    private final static Name IS_AUTHORIZATION_REQUEST = Name.getName("isAuthorizationRequest");
    private final static Name PIVOT_ELEMENT_NAME = Name.getName("pivotElementName");
    private final static Name MAX_PIVOT_ELEMENTS_PER_REQUEST = Name.getName("maxPivotElementsPerRequest");
    private final static Name TIMEOUT = Name.getName("timeout");

    private final static Name SERVICE_ID = Name.getName("serviceId");
    private final static Name NAME = Name.getName("name");
    private final static Name VERSION = Name.getName("version");
    private final static Name DESCRIPTION = Name.getName("description");
    private final static Name TYPE = Name.getName("type");
    private final static Name STATUS = Name.getName("status");
    private final static Name VALUE = Name.getName("value");

    private final static Name SIMPLE_TYPE = Name.getName("simpleType");
    private final static Name SEQUENCE_TYPE = Name.getName("sequenceType");
    private final static Name CHOICE_TYPE = Name.getName("choiceType");
    private final static Name ENUMERATION_TYPE = Name.getName("enumerationType");

    private final static Name CONSTRAINT = Name.getName("constraint");
    private final static Name PROPERTY = Name.getName("property");
    private final static Name CONSTANT = Name.getName("constant");
    private final static Name ID = Name.getName("id");
    private final static Name MIN_OCCURS = Name.getName("minOccurs");
    private final static Name MAX_OCCURS = Name.getName("maxOccurs");
    private final static Name ALTERNATE_ID = Name.getName("alternateId");
    private final static Name ALTERNATE_NAME = Name.getName("alternateName");
    private final static Name NILLABLE = Name.getName("nillable");
    private final static Name ENUMERATOR = Name.getName("enumerator");
    private final static Name ELEMENT = Name.getName("element");

    /**
     * A decode IOException is logged at INFO and gives null; exceptions from reading the decoded
     * tree propagate to the caller.
     */
    public static SchemaHolder loadServiceDefinition(BerInput reader)
                    throws IllegalStateException,
                    NotFoundException,
                    InvalidConversionException,
                    IndexOutOfBoundsException,
                    NotFoundException {
        // The cast relies on the factory building a ChoiceElement for the service-definition type.
        ChoiceElement root = (ChoiceElement)ElementFactory.createElement(ServiceDefinitionSchemas.getServiceDefinitionType(), true);

        try {
            SchemaEncodeHelper.encode(reader, root);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Failed to parse datadictionary", e);
            return null;
        }

        return readServiceDefinition(root);
    }

    /**
     * Also usable on an already decoded tree. Returns null as soon as any service fails, so
     * earlier services read successfully are discarded along with it.
     */
    public static SchemaHolder readServiceDefinition(ElementImpl element)
                    throws IllegalStateException,
                    NotFoundException,
                    InvalidConversionException,
                    IndexOutOfBoundsException {

        // The guard skips building the whole tree's string unless FINEST logging is on.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.log(Level.FINEST, element.toString());
        }
        
        SchemaHolder schema = new SchemaHolder();

        // The types must be stored before the service loop, because readService fetches them back
        // through getSession to resolve request, response and event types.
        schema.setSession(readTypeDefinitions(element.getChild(SCHEMA)));

        ElementImpl services = element.getChild(SERVICE);
        // A missing or null-valued service child counts as zero services, which still yields a
        // holder containing only the types.
        if (services != null && !services.isNull() ) {
            for (int i = 0, size = services.numValues(); i < size; ++i) {
                if (0 != readService(schema, (ElementImpl)services.getValueAsElement(i))) {
                    return null;
                }
            }
        }

        return schema;
    }

    /**
     * Returns 0 on success, -1 when an operation has no service id, and -2 when the service has
     * neither operations nor events. Operations and events are registered before the -2 check, but
     * the caller then drops the whole holder.
     */
    private static int readService(SchemaHolder schema, ElementImpl element)
            throws IndexOutOfBoundsException,
            InvalidConversionException,
            NotFoundException {

        SchemaDefinitions defs = schema.getSession();
        // The name child is assumed present; it is read without a null check.
        String valueAsString = element.getChild(NAME).getValueAsString();
        ServiceLookupRequest serviceName = new ServiceLookupRequest(
                valueAsString);

        Integer serviceIdInUse = null;

        ElementImpl defaultServiceId = element.getChild(DEFAULT_SERVICE_ID);
        if (!defaultServiceId.isNull()) {
            // The 64-bit value is narrowed to int, keeping only the low 32 bits; for example
            // 4294967297 becomes 1.
            serviceIdInUse = new Integer((int)defaultServiceId.getValueAsInt64());
        }

        OperationImpl[] ops;
        ElementImpl operations = element.getChild(OPERATION);
        ops = new OperationImpl[operations.numValues()];
        for (int i = 0; i < ops.length; i++) {
            ops[i] = readOperation(defs,
                                   (ElementImpl)operations.getValueAsElement(i),
                                   serviceIdInUse);
            // A null operation stops the service at once, leaving the remaining operations unread.
            if (ops[i] == null) {
                return -1;
            }
        }
        // Operations and events are stored only when non-empty, so a service with events alone has
        // no operations entry.
        if (ops.length > 0) {
            schema.setSubscriptionFields(serviceName, ops);
        }

        SchemaHolder.ResolvedElement[] resolved;
        ElementImpl events = element.getChild(EVENT);
        resolved = new SchemaHolder.ResolvedElement[events.numValues()];
        for (int i = 0; i < resolved.length; i++) {
            // readEvent may also record a topic prefix or suffix on the holder as a side effect.
            resolved[i] = readEvent(defs, (ElementImpl)events.getValueAsElement(i),
                                    serviceName, schema);
        }
        if (resolved.length > 0) {
            schema.setResolvedElements(serviceName, resolved);
        }

        if (ops.length <= 0 && resolved.length <= 0) {
            LOGGER.warning("No events and operations specified for: " + serviceName);
            return -2;
        }

        ElementImpl authorizationService = element.getChild(AUTHORIZATION_SERVICE);
        // The optional children below are each applied only when not null; every setter is keyed
        // by the same service name.
        if (!authorizationService.isNull())
            schema.setServiceName(serviceName, authorizationService.getValueAsString());

        ElementImpl version = element.getChild(VERSION);
        if (!version.isNull()) {
            schema.setTopic(serviceName, version.getValueAsString());
        }

        ElementImpl resolutionService = element.getChild(RESOLUTION_SERVICE);
        if (!resolutionService.isNull())
            schema.setServiceUri(serviceName, resolutionService.getValueAsString());
        
        ElementImpl subscriberResolutionServiceId = element.getChild(SUBSCRIBER_RESOLUTION_SERVICE_ID);
        if (!subscriberResolutionServiceId.isNull()) 
            schema.setSubscriptionId(serviceName, subscriberResolutionServiceId.getValueAsInt32());
        
        ElementImpl contributionPricingSource = element.getChild(CONTRIBUTION_PRICING_SOURCE);
        if (!contributionPricingSource.isNull())
            schema.setErrorMessage(serviceName, contributionPricingSource.getValueAsString());

        // The default service id is stored only when one was given; operations with their own
        // serviceId do not affect it.
        if (serviceIdInUse != null) {
            schema.setPriority(serviceName, serviceIdInUse);
        }

        ElementImpl recapEventId = element.getChild(RECAP_EVENT_ID);
        if (!recapEventId.isNull()) 
            schema.setStreamId(serviceName, recapEventId.getValueAsInt32());
        
        ElementImpl publisherSupportsRecap = element.getChild(PUBLISHER_SUPPORTS_RECAP);
        if (!publisherSupportsRecap.isNull()) 
            schema.setPaused(serviceName, publisherSupportsRecap.getValueAsBool());

        ElementImpl publisherType = element.getChild(PUBLISHER_TYPE);
        if (!publisherType.isNull()) {
            // The flag is true only for the exact, case-sensitive string "contribution"; any other
            // value stores false.
            schema.setFlagged(serviceName, publisherType.getValueAsString().equals("contribution"));
        }

        // Each name/value pair is passed to configure in array order, and the resulting config is
        // registered even when there are no properties.
        LogConfig cfg = new LogConfig();
        ElementImpl properties = element.getChild(PROPERTY);
        for (int i = 0, end = properties.numValues(); i < end; i++) {
            ElementImpl prop = properties.getElementOrThrow(i);
            cfg.configure(prop.getChild(NAME).getValueAsString(),
                          prop.getChild(VALUE).getValueAsString());
        }
        schema.setSubscriptionHandler(serviceName, cfg);

        return 0;
    }

    private static SchemaHolder.ResolvedElement readEvent(SchemaDefinitions defs,
            ElementImpl element, ServiceLookupRequest serviceName,
            SchemaHolder schema) throws IndexOutOfBoundsException,
            InvalidConversionException, NotFoundException {
        // The event type is looked up by name in the already resolved definitions.
        SchemaTypeImpl eventType = defs.getType(Name.getName(element.getElementAsString(EVENT_TYPE)));
        ElementImpl eventIds = element.getChild(EVENT_ID);
        int[] ids = new int[eventIds.numValues()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = eventIds.getValueAsInt32(i);
            // An id of 9999 or 10000 stores the event's name as the service's topic prefix or
            // suffix; an event listing both sets both.
            if (ids[i] == 9999) {
                schema.setTopicPrefix(serviceName,
                                      element.getElementAsString(NAME));
            }
            else if (ids[i] == 10000) {
                schema.setTopicSuffix(serviceName,
                                      element.getElementAsString(NAME));
            }
        }

        // The definition wraps the event type, and the event's own name replaces the name it would
        // otherwise carry.
        ElementDefinition elementDefinition = new ElementDefinition(eventType);
        elementDefinition.setName(Name.getName(element.getChild(NAME).getValueAsString()));

        ElementImpl status = element.getChild(STATUS);
        if( !status.isNull() ) {
            elementDefinition.setStatus(Status.valueOf(status.getValueAsInt32()));
        }

        ElementImpl description = element.getChild(DESCRIPTION);
        if( !description.isNull() ) {
            elementDefinition.setDescription(description.getValueAsString());
        }

        // Here the property child is checked with hasElement first, unlike readService, which
        // reads it directly.
        if (element.hasElement(PROPERTY)) {
            ElementImpl properties = element.getChild(PROPERTY);

            for (int i = 0, size = properties.numValues(); i < size; ++i) {
                ElementImpl prop = properties.getElementOrThrow(i);
                elementDefinition.setProperty(Name.getName(prop.getChild(NAME).getValueAsString()),
                                              prop.getChild(VALUE).getValueAsString());
            }
        }

        // The ids keep the order in which the definition lists them.
        return new SchemaHolder.ResolvedElement(elementDefinition, ids);
    }

    /**
     * A serviceId on the operation overrides the service default; with neither, a warning is
     * logged and null is returned.
     */
    private static OperationImpl readOperation(SchemaDefinitions defs,
            ElementImpl element, Integer defaultServiceId)
            throws IndexOutOfBoundsException, InvalidConversionException,
            NotFoundException {
        String valueAsString = element.getChild(NAME).getValueAsString();

        Integer serviceId = null;

        ElementImpl thisServiceId = element.getChild(SERVICE_ID);
        if (!thisServiceId.isNull()) 
            serviceId = new Integer((int)thisServiceId.getValueAsInt32());
        
        if (serviceId == null)
            serviceId = defaultServiceId;

        if (serviceId == null) {
            LOGGER.warning("Bad svc schema: No service id provided for operation - "
                    + valueAsString);
            return null;
        }

        // The request type name is mandatory and is resolved against the definitions; the response
        // type below is optional.
        SchemaTypeImpl s = defs.getType(Name.getName(element.getChild(REQUEST).getValueAsString()));
        OperationImpl operation = new OperationImpl(Name.getName(valueAsString),
                serviceId, s);

        ElementImpl status = element.getChild(STATUS);
        // Status and description are checked for a null reference as well as a null value.
        if (status != null && !status.isNull())
            operation.setStatus(Status.valueOf(status.getValueAsInt32()));

        ElementImpl description = element.getChild(DESCRIPTION);
        if (description != null && !description.isNull())
            operation.setDescription(description.getValueAsString());
        
        ElementImpl response = element.getChild(RESPONSE);
        if (!response.isNull()) 
            operation.setResponseBaseType(defs.getType(Name.getName(response.getValueAsString())));

        ElementImpl requestSelection = element.getChild(REQUEST_SELECTION);
        if (!requestSelection.isNull())
            operation.setRequestSelection(requestSelection.getValueAsString());
        
        ElementImpl responseSelection = element.getChild(RESPONSE_SELECTION);
        // The response selection values are copied in order; an empty array leaves the response
        // names unset.
        int size = responseSelection.numValues();
        if (size > 0) {
            String[] names  = new String[size];
            for (int i = 0; i < names.length; i++)
                names[i] = responseSelection.getValueAsString(i);
            operation.setResponseNames(names);
        }
        
        ElementImpl isAuthorizationRequest = element.getChild(IS_AUTHORIZATION_REQUEST);
        // The setters below keep their own names, whatever the schema field they are filled from.
        if (!isAuthorizationRequest.isNull()) 
            operation.setDeprecated(isAuthorizationRequest.getValueAsBool());
        
        ElementImpl pivotElementName = element.getChild(PIVOT_ELEMENT_NAME);
        if (!pivotElementName.isNull())
            operation.setAlias(pivotElementName.getValueAsString());
        
        ElementImpl maxPivotElements = element.getChild(MAX_PIVOT_ELEMENTS_PER_REQUEST);
        if (!maxPivotElements.isNull())
            operation.setPriority(maxPivotElements.getValueAsInt32());
        
        ElementImpl timeout = element.getChild(TIMEOUT);
        if (!timeout.isNull()) {
            operation.setTimeout(timeout.getValueAsInt32());
        }

        return operation;
    }

    /**
     * Decodes a stand-alone type schema; as in loadServiceDefinition, a decode IOException is
     * logged and gives null.
     */
    public static SchemaDefinitions loadTypeDefinitions(BerInput reader)
            throws IllegalStateException, NotFoundException {

        ChoiceElement root = (ChoiceElement) ElementFactory.createElement(
                ServiceDefinitionSchemas.getSchemaType(), true);

        try {
            SchemaEncodeHelper.encode(reader, root);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "Failed to parse datadictionary", e);
            return null;
        }

        return readTypeDefinitions(root);
    }

    /**
     * Types are added in the order simple, sequence, choice, enumeration, and resolveAllTypes runs
     * only once all of them are in. Any Exception is logged at WARNING and rethrown as
     * IllegalStateException with only its message, so the cause chain is lost.
     */
    private static SchemaDefinitions readTypeDefinitions(ElementImpl element)
            throws IllegalStateException {
        SchemaDefinitions defs = new SchemaDefinitions();
        try {
            ArrayElement simpleTypes = (ArrayElement)element.getChild(SIMPLE_TYPE);
            // The assert is checked only when assertions are enabled; a child that is not an array
            // already fails at the cast.
            assert simpleTypes.isArray();
            for (int i = 0, size = simpleTypes.numValues(); i < size; ++i) {
                defs.addType(readSimpleType((ChoiceElement)simpleTypes.getElementOrThrow(i)));
            }

            ArrayElement sequenceTypes = (ArrayElement)element.getChild(SEQUENCE_TYPE);
            assert sequenceTypes.isArray();
            for (int i = 0, size = sequenceTypes.numValues(); i < size; ++i) {
                defs.addType(readSequenceType((ChoiceElement)sequenceTypes.getElementOrThrow(i)));
            }

            ArrayElement choiceTypes = (ArrayElement)element.getChild(CHOICE_TYPE);
            assert choiceTypes.isArray();
            for (int i = 0, size = choiceTypes.numValues(); i < size; ++i) {
                defs.addType(readChoiceType((ChoiceElement)choiceTypes.getElementOrThrow(i)));
            }

            ArrayElement enumerationTypes = (ArrayElement)element.getChild(ENUMERATION_TYPE);
            assert enumerationTypes.isArray();
            for (int i = 0, size = enumerationTypes.numValues(); i < size; ++i) {
                defs.addType(readEnumerationType((ChoiceElement)enumerationTypes.getElementOrThrow(i)));
            }

            defs.resolveAllTypes();
        }
        catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to refresh types", e);
            throw new IllegalStateException(e.getMessage());
        }
        return defs;
    }

    /**
     * Name, description and type are required. Status, constraints and properties are optional,
     * and the datatype comes from the integer code through Datatype.valueOf.
     */
    private static SchemaTypeImpl readSimpleType(ChoiceElement element)
            throws IllegalStateException {
        try {
            SchemaTypeImpl schemaType = new SchemaTypeImpl();
            schemaType.setName(Name.getName(element.getChild(NAME).getValueAsString()));
            schemaType.setDescription(element.getChild(DESCRIPTION).getValueAsString());
            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull() ) {
                    schemaType.setStatus(Status.valueOf(status.getValueAsInt32()));
                }
            }
            catch (IndexOutOfBoundsException e) {
                // Status is left unset
            }
            schemaType.setDatatype(Datatype.valueOf(element.getChild(TYPE).getValueAsInt32()));

            ElementImpl constraint = element.getChild(CONSTRAINT);
            if( !constraint.isNull() ) {
                schemaType.setConstraints(readConstraintList((ChoiceElement)constraint));
            }

            ElementImpl properties = element.getChild(PROPERTY);
            for (int i = 0, size = properties.numValues(); i < size; ++i) {
                ElementImpl prop = properties.getElementOrThrow(i);
                schemaType.setProperty(prop.getChild(NAME).getValueAsString(),
                                       prop.getChild(VALUE).getValueAsString());
            }

            return schemaType;

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Reads one constant. The value child is a choice, and its first child supplies both the
     * object and the datatype, so the datatype follows whichever alternative was set.
     */
    private static SchemaConstant readEnumerator(ElementImpl element)
            throws IllegalStateException {
        try {
            SchemaConstant constant = new SchemaConstant();
            constant.setName(Name.getName(element.getChild(NAME).getValueAsString()));
            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull()) {
                    constant.setStatus(Status.valueOf(status.getValueAsInt32()));
                }
            }
            catch (IndexOutOfBoundsException ex) {
                // Status is left unset
            }
            constant.setDescription(element.getChild(DESCRIPTION).getValueAsString());
            ElementImpl value = element.getChild(VALUE).getChildAt(0);
            constant.setValue(value.getObject());
            constant.setDatatype(value.datatype());
            return constant;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Builds one constant per array value, in order; an empty array gives an empty result.
     */
    private static SchemaConstant[] readEnumerators(ElementImpl element)
            throws IllegalStateException {
        SchemaConstant[] enumerators =
            new SchemaConstant[element.numValues()];
        try {
            for (int i = 0, end = element.numValues(); i < end; i++) {
                enumerators[i] =
                    readEnumerator(element.getElementOrThrow(i));
            }
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
        return enumerators;
    }

    /**
     * Mirrors readEnumerationType, but takes the constants from the constant child and returns the
     * list itself, not a wrapping type.
     */
    private static ConstantListImpl readConstantDefinition(ChoiceElement element)
            throws IllegalStateException {
        ConstantListImpl constant = new ConstantListImpl();
        try {
            constant.setName(Name.getName(element.getChild(NAME).getValueAsString()));
            constant.setDatatype(Datatype.valueOf(element.getChild(TYPE).getValueAsInt32()));

            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull()) {
                    constant.setStatus(Status.valueOf(status.getValueAsInt32()));
                }
            }
            catch (IndexOutOfBoundsException ex) {
                // Status is left unset
            }
            constant.setDescription(element.getChild(DESCRIPTION).getValueAsString());

            constant.setConstants(readEnumerators(element.getChild(CONSTANT)));

            return constant;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Pairs the constraint's type name with the constant list decoded from its value child.
     */
    private static ConstraintImpl readNamedConstraint(ChoiceElement element)
            throws IllegalStateException {
        try {
            return new ConstraintImpl(
                Name.getName(element.getChild(TYPE).getValueAsString()),
                readConstantDefinition((ChoiceElement)element.getChild(VALUE))
            );
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static ConstraintsListImpl readConstraintList(ChoiceElement element)
            throws IllegalStateException {
        try {
            // The first child of the constraint choice is read as the array of named constraints.
            ElementImpl list = element.getChildAt(0);
            ConstraintImpl[] constraints = new ConstraintImpl[list.numValues()];
            for (int i = 0; i < constraints.length; i++) {
                constraints[i] =
                    readNamedConstraint((ChoiceElement)list.getElementOrThrow(i));
            }
            return new ConstraintsListImpl(constraints);
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Null means 1, "unbounded" in any letter case means -1, and any other string is parsed as a
     * decimal. For example "0" gives 0, "UNBOUNDED" gives -1, and "abc" throws
     * NumberFormatException, which the caller's catch turns into IllegalStateException.
     */
    private static int parseOccurs(String occurs) {
        if (occurs == null)
            return 1;

        if (occurs.compareToIgnoreCase("unbounded") == 0)
            return -1;

        return Integer.parseInt(occurs);
    }

    /**
     * location is the element's index within its parent's element array, so the third element with
     * no id gets ID 2.
     */
    private static ElementDefinition readElementDefinition(ChoiceElement element,
                                                      int location)
            throws IllegalStateException {
        try {
            ElementDefinition elementDefinition =
                new ElementDefinition();
            elementDefinition.setName(
                Name.getName(element.getChild(NAME).getValueAsString())
            );

            ElementImpl id = element.getChild(ID);
            // Optional - get it from position if not specified
            if(id.isNull()) {
                elementDefinition.setID(location);
            }
            else {
                elementDefinition.setID(id.getValueAsInt32());
            }

            elementDefinition.setDescription(
                element.getChild(DESCRIPTION).getValueAsString()
            );
            // The element's type name is stored as a string through setAliasName.
            elementDefinition.setAliasName(
                element.getChild(TYPE).getValueAsString()
            );

            // Minimum and maximum occurrence counts are set only when given.
            ElementImpl minOccurs = element.getChild(MIN_OCCURS);
            if(!minOccurs.isNull()) {
                elementDefinition.setMinValues(
                    parseOccurs(minOccurs.getValueAsString())
                );
            }

            ElementImpl maxOccurs = element.getChild(MAX_OCCURS);
            if(!maxOccurs.isNull()) {
                elementDefinition.setMaxValues(
                    parseOccurs(maxOccurs.getValueAsString())
                );
            }

            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull())
                    elementDefinition.setStatus(Status.valueOf(status.getValueAsInt32()));
            }
            catch (IndexOutOfBoundsException e) {
                // Status is left unset
            }

            ElementImpl alternateId = element.getChild(ALTERNATE_ID);
            if( !alternateId.isNull() ) {
                // The alternate ids are copied, in order, into an int array for setEnumValues.
                ArrayList<Integer> ids = new ArrayList<Integer>();
                for (int i = 0, size = alternateId.numValues(); i < size; ++i) {
                    ids.add(new Integer(alternateId.getValueAsInt32(i)));
                }
                int[] enumValues = new int[ids.size()];
                for (int i = 0; i < enumValues.length; i++) {
                    enumValues[i] = ((Integer)ids.get(i)).intValue();
                }
                elementDefinition.setEnumValues(enumValues);
            }

            ElementImpl alternateName = element.getChild(ALTERNATE_NAME);
            if( !alternateName.isNull() ) {
                ArrayList<Name> names = new ArrayList<Name>();
                for (int i = 0, size = alternateName.numValues(); i < size; ++i) {
                    names.add(Name.getName(alternateName.getValueAsString(i)));
                }

                elementDefinition.setAlternateNames(names.toArray(new Name[names.size()]));
            }

            // Optional element
            if (element.hasElement(NILLABLE)) {
                ElementImpl nillable = element.getChild(NILLABLE);
                if(!nillable.isNull()) {
                    // The nillable value is stored through setFlagged.
                    elementDefinition.setFlagged(nillable.getValueAsBool());
                }
            }
            return elementDefinition;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }

    }

    /**
     * Each element's array index is passed on as its fallback ID.
     */
    private static ElementDefinition[] readElementDefinitions(ArrayElement arrayElement)
            throws InvalidConversionException,
            IndexOutOfBoundsException,
            NotFoundException,
            IllegalStateException {

        assert arrayElement.isArray();
        ElementDefinition[] elements = new ElementDefinition[arrayElement.numValues()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = readElementDefinition((ChoiceElement)arrayElement.getElementOrThrow(i), i);
        }
        return elements;
    }

    /**
     * Sequence and choice types differ only in the datatype that readComplexType assigns.
     */
    private static SchemaTypeImpl readSequenceType(ChoiceElement element)
            throws IllegalStateException {
        return readComplexType(element, false);
    }

    private static SchemaTypeImpl readChoiceType(ChoiceElement element)
            throws IllegalStateException {
        return readComplexType(element, true);
    }

    /**
     * The enumeration's constants come from the enumerator child, and the list is wrapped in a
     * SchemaTypeImpl so that it can be added alongside the other types.
     */
    private static SchemaTypeImpl readEnumerationType(ChoiceElement element)
            throws IllegalStateException {
        try {
            ConstantListImpl constant = new ConstantListImpl();
            constant.setName(Name.getName(element.getChild(NAME).getValueAsString()));
            constant.setDatatype(Datatype.valueOf(element.getChild(TYPE).getValueAsInt32()));

            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull()) {
                    constant.setStatus(Status.valueOf(status.getValueAsInt32()));
                }
            }
            catch (IndexOutOfBoundsException ex) {
                // Status is left unset
            }
            constant.setDescription(element.getChild(DESCRIPTION).getValueAsString());
            constant.setConstants(readEnumerators(element.getChild(ENUMERATOR)));

            return new SchemaTypeImpl(constant);
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Fills the datatype, name, description, status, constraints and properties, then reads the
     * child element definitions last from the element array.
     */
    private static SchemaTypeImpl readComplexType(ChoiceElement element, boolean isChoice)
            throws IllegalStateException {
        try {
            SchemaTypeImpl complexType =
                new SchemaTypeImpl();
            if (isChoice) {
                complexType.setDatatype(Datatype.CHOICE);
            }
            else {
                complexType.setDatatype(Datatype.SEQUENCE);
            }

            complexType.setName(
                Name.getName(element.getChild(NAME).getValueAsString())
            );
            complexType.setDescription(
                element.getChild(DESCRIPTION).getValueAsString()
            );

            ElementImpl status = element.getChild(STATUS);
            try {
                if (!status.isNull()) {
                    complexType.setStatus(Status.valueOf(status.getValueAsInt32()));
                }
            }
            catch (IndexOutOfBoundsException ex) {
                // Status is left unset
            }

            ElementImpl constraint = element.getChild(CONSTRAINT);
            if( !constraint.isNull() ) {
                complexType.setConstraints(readConstraintList((ChoiceElement)constraint));
            }
            ElementImpl properties = element.getChild(PROPERTY);
            for (int i = 0, size = properties.numValues(); i < size; ++i) {
                ElementImpl prop = properties.getElementOrThrow(i);
                complexType.setProperty(prop.getChild(NAME).getValueAsString(),
                                        prop.getChild(VALUE).getValueAsString());
            }

            complexType
                    .setElementDefs(readElementDefinitions((ArrayElement)element.getChild(ELEMENT)));

            return complexType;
        }
        catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

}
