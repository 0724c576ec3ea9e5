/*
 * Builds, once at class load, the schema used to read service definitions themselves. A
 * ServiceDefinition sequence holds name, version, repeated services, one schema and an optional
 * deprecated flag, and the schema part describes simple, sequence, choice and enumeration types.
 * Each create method numbers its elements from 0 in declaration order using a local counter, so an
 * element's id equals its position. Some helpers, such as createPropertySchema and
 * createConstantSchema, are called from several places, and each call builds a new SchemaTypeImpl
 * instead of sharing one. getSchemaType pulls the nested schema definition out of the built type
 * on first use.
 */
package com.zentaro.blpapi.impl;

public class ServiceDefinitionSchemas {
	/**
	 * Assigned in the static block below, so it is set before any caller can read it.
	 */
	private static ElementDefinition serviceDefinitionType = null;
	static {
		// The top-level element gets id 0 and wraps the sequence built by
		// createServiceDefinitionSchema.
		serviceDefinitionType = ElementDefinition.complexElement(
				"ServiceDefinition",
				0,
				createServiceDefinitionSchema());
	}

	public static ElementDefinition getServiceDefinitionType() {
		return serviceDefinitionType;
	}

	private static ElementDefinition schemaType = null;

	public static ElementDefinition getSchemaType() {
		// Computed on first call without locking. It is only a lookup into the already built type,
		// so concurrent first calls just repeat that lookup.
		if (schemaType == null) {
			schemaType = serviceDefinitionType.getTypeDef().getElementByString("schema");
		}
		return schemaType;
	}

	private static SchemaTypeImpl createServiceDefinitionSchema() {
		// Java evaluates arguments left to right, so the counter assigns name 0, version 1,
		// service 2, schema 3 and deprecated 4.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"ServiceDefinition",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.stringElement("version", i++),
				ElementDefinition.complexElement("service", i++, createServiceSchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("schema", i++, createSchemaSchema()),
				ElementDefinition.booleanElement("deprecated", i++, ElementDefinition.Occurrence.Optional));
	}
	private static SchemaTypeImpl createServiceSchema() {
		// Defines the Service sequence, whose ids run from 0 for name to 18 for
		// SubscriberResolutionServiceId. Only name, publisherSupportsRecap and
		// authoritativeSourceSupportsRecap use the overload with no occurrence argument; every
		// other element is Optional or OptionalArray. defaultServiceId is the only int64 element.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"Service",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.stringElement("version", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("authorizationService", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("operation", i++, createOperationSchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("event", i++, createEventSchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("property", i++, createPropertySchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.int64Element("defaultServiceId", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("resolutionService", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.booleanElement("initialValueSupported", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("subscriptionDataCachingScheme", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("recapEventId", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("wildCardSubscriptionSupport", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("serviceVisibility", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("publisherType", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("contributionPricingSource", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.booleanElement("publisherSupportsRecap", i++),
				ElementDefinition.booleanElement("authoritativeSourceSupportsRecap", i++),
				ElementDefinition.int32Element("SubscriberResolutionServiceId", i++, ElementDefinition.Occurrence.Optional));
	}

	private static SchemaTypeImpl createEventSchema() {
		// eventId and property are OptionalArray, so one event can list several ids and
		// properties. name and eventType take no occurrence argument.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"Event",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("eventType", i++),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("eventId", i++, ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("property", i++, createPropertySchema()
        , ElementDefinition.Occurrence.OptionalArray));
	}

	private static SchemaTypeImpl createOperationSchema() {
		// Defines twelve elements with ids 0 to 11. Only name and request take no occurrence
		// argument, and responseSelection is the only repeatable element, unlike the single
		// requestSelection.
		int i = 0;
		return SchemaTypeImpl.createSequence("Operation",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("serviceId", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("request", i++),
				ElementDefinition.stringElement("requestSelection", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("response", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("responseSelection", i++, ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.booleanElement("isAuthorizationRequest", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("pivotElementName", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("maxPivotElementsPerRequest", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("timeout", i++, ElementDefinition.Occurrence.Optional));
	}

	private static SchemaTypeImpl createSchemaSchema() {
		// All six elements are Optional or OptionalArray. sequenceType and choiceType come from
		// the same builder and differ only in the type name passed to it.
		int i = 0;
		return SchemaTypeImpl.createSequence("Schema",
				ElementDefinition.stringElement("name", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("version", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("simpleType", i++, createSimpleTypeSchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("sequenceType", i++, createSequenceOrChoiceSchema(false), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("choiceType", i++, createSequenceOrChoiceSchema(true), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("enumerationType", i++, createEnumerationTypeSchema(), ElementDefinition.Occurrence.OptionalArray));
	}

	private static SchemaTypeImpl createEnumerationTypeSchema() {
		// enumerator is RequiredArray, unlike the other lists here, and reuses the Constant
		// sequence, so each enumerator carries a name, status, description and a ConstantValue
		// choice.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"EnumerationType",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("type", i++),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("enumerator", i++, createConstantSchema(), ElementDefinition.Occurrence.RequiredArray));
	}

	private static SchemaTypeImpl createSimpleTypeSchema() {
		// Here constraint is a single Optional ConstraintsList, which in turn holds the repeated
		// Constraint entries.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"SimpleType",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("type", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("property", i++, createPropertySchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("constraint", i++, createConstraintsListSchema(), ElementDefinition.Occurrence.Optional));
	}

	private static SchemaTypeImpl createConstraintsListSchema() {
		// A wrapper with one OptionalArray element at id 0.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"ConstraintsList",
				ElementDefinition.complexElement("constraint", i++, createConstraintSchema(), ElementDefinition.Occurrence.OptionalArray));
	}

	private static SchemaTypeImpl createConstraintSchema() {
		// Each constraint pairs a type string with a ConstantsList value.
		int i = 0;
		return SchemaTypeImpl.createSequence("Constraint",
				ElementDefinition.stringElement("type", i++),
				ElementDefinition.complexElement("value", i++, createConstantsListSchema()));
	}

	private static SchemaTypeImpl createConstantsListSchema() {
		// Has the same five field names as EnumerationType, but constant is OptionalArray rather
		// than RequiredArray.
		int i = 0;
		return SchemaTypeImpl.createSequence(
				"ConstantsList",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("type", i++),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("constant", i++, createConstantSchema(), ElementDefinition.Occurrence.OptionalArray));
	}

	private static SchemaTypeImpl createConstantSchema() {
		// The value is the ConstantValue choice, so a constant holds one typed alternative.
		int i = 0;
		return SchemaTypeImpl.createSequence("Constant",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("value", i++, createConstantValueSchema()));
	}

	/**
	 * This is built with createChoice, not createSequence, so a constant value holds one of these
	 * alternatives. Boolean carries no occurrence argument, unlike the other alternatives.
	 */
	private static SchemaTypeImpl createConstantValueSchema() {
		// Ids run in the listed order, from Boolean at 0 to Time at 9.
		int i = 0;
		return SchemaTypeImpl.createChoice("ConstantValue",
				ElementDefinition.booleanElement("Boolean", i++),
				ElementDefinition.charElement("Char", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.dateElement("Date", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.datetimeElement("Datetime", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.float32Element("Float32", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.float64Element("Float64", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("Int32", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int64Element("Int64", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("String", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.timeElement("Time", i++, ElementDefinition.Occurrence.Optional));
	}
	
	private static SchemaTypeImpl createSequenceOrChoiceSchema(boolean isChoice) {
		// Both kinds are built with createSequence; isChoice changes only the type name, not the
		// structure. Each call builds its own nested property, element and constraint schemas.
		int i = 0;
		return SchemaTypeImpl.createSequence(isChoice ? "ChoiceType" : "SequenceType",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.complexElement("property", i++, createPropertySchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("element", i++, createElementSchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("constraint", i++, createConstraintsListSchema(), ElementDefinition.Occurrence.Optional));
	}

	private static SchemaTypeImpl createElementSchema() {
		// Defines twelve elements with ids 0 to 11. minOccurs and maxOccurs are strings rather
		// than integers, while alternateId and alternateName may repeat.
		int i = 0;
		return SchemaTypeImpl.createSequence("Element",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.int32Element("id", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("type", i++),
				ElementDefinition.stringElement("minOccurs", i++,  ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("maxOccurs", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("status", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.stringElement("description", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.int32Element("alternateId", i++, ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.stringElement("alternateName", i++, ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.complexElement("property", i++, createPropertySchema(), ElementDefinition.Occurrence.OptionalArray),
				ElementDefinition.booleanElement("deprecated", i++, ElementDefinition.Occurrence.Optional),
				ElementDefinition.booleanElement("nillable", i++, ElementDefinition.Occurrence.Optional));
	}
	
	private static SchemaTypeImpl createPropertySchema() {
		// A name and value pair of strings with ids 0 and 1.
		int i = 0;
		return SchemaTypeImpl.createSequence("Property",
				ElementDefinition.stringElement("name", i++),
				ElementDefinition.stringElement("value", i++));
	}
}
