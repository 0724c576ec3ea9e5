/*
 * Wraps a decoded ElementImpl as a Message. Every element query, print and toString call is
 * forwarded to that root element. The event itself holds only routing metadata: one or more
 * correlation IDs, a topic, the originating request service, an optional sequence number and an
 * integer fragment code. The constructors set the correlation fields directly and share setup for
 * the element, topic and service. Package code may later set the sequence number, and any caller
 * may set the fragment code, which fragmentType translates into the Message.Fragment enum.
 */
package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Datetime;
import com.zentaro.blpapi.Element;
import com.zentaro.blpapi.Message;
import com.zentaro.blpapi.Message.Fragment;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

public final class EventImpl extends Message {
	private ElementImpl element;
	private CorrelationID correlationId;
	private String topic;
	/**
	 * Null until setSequenceNumber is first called, so getSequenceNumber returns null before then.
	 */
	private Long sequenceNumber;
	private RequestMessage service;
	/**
	 * Raw fragment code as given to setFragmentType; the default zero reads as Fragment.NONE.
	 */
	private int fragmentType;
	/**
	 * Set to 1 for a single ID or to the list size; it is read only to build the out-of-range
	 * message in correlationIDAt.
	 */
	private int correlatorCount;
	/**
	 * Null for single-ID events; numCorrelationIds and correlationIDAt test it to tell the two
	 * forms apart.
	 */
	private List<CorrelationID> correlationIds;

	/**
	 * Single-correlator form; a null topic becomes the empty string in setup.
	 */
	public EventImpl(ElementImpl element,	CorrelationID correlationId,
						String topic, RequestMessage service) {
		this.correlationId = correlationId;
		this.correlationIds = null;
		this.correlatorCount = 1;
		setup(element, topic, service);
	}

	/**
	 * No topic and no service: topicName returns the empty string, and service and getServiceImpl
	 * return null.
	 */
	public EventImpl(ElementImpl element, CorrelationID correlationId) {
		this.correlationId = correlationId;
		this.correlationIds = null;
		this.correlatorCount = 1;
		setup(element, "", null);
	}

	public EventImpl(ElementImpl element,
					List<CorrelationID> correlationIds,
						String topic,
						RequestMessage service) {
		// The list's first ID doubles as the primary ID, so correlationID() and position 0 agree
		// with the list; an empty list makes get(0) throw IndexOutOfBoundsException.
		this.correlationId = correlationIds.get(0);
		this.correlationIds = correlationIds;
		this.correlatorCount = correlationIds.size();
		setup(element, topic, service);
	}

	@Override
	public CorrelationID correlationID() {
		return correlationId;
	}
	
	@Override
	public CorrelationID correlationID(int position) {
		return correlationIDAt(position);
	}

	@Override
	public CorrelationID correlationIDAt(int position) {
		// Position 0 always answers from the primary field, so it works for both forms, while
		// other positions need the list. With three IDs, position 2 returns list element 2 and
		// position 3 throws. A single-ID event throws for any nonzero position and reports 1
		// correlator. A negative position also ends in IndexOutOfBoundsException, raised by the
		// list itself when one is present.
		CorrelationID result;
		if(position == 0) {
			result = this.correlationId;
		} else if (this.correlationIds != null
						&& position < this.correlationIds.size()) {
			
			result = this.correlationIds.get(position);
		} else {
			throw new IndexOutOfBoundsException(
					"Invalid position: " + position + " num correlators: " + this.correlatorCount);	
		}
		return result;
	}

	@Override
	public int numCorrelationIds() {
		// Counts the list when present, otherwise the one primary ID, even if that ID is null.
		return this.correlationIds != null ? this.correlationIds.size() : 1;
	}

	@Override
	public int numElements() {
		return element.numElements();
	}

	@Override
	public Element asElement() {
		return element;
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String topicName() {
		return topic;
	}

	@Override
	public Service service() {
		return service;
	}

	@Override
	public Name messageType() {
		// The message type is not stored; it is the name of the root element's definition.
		return element.elementDefinition().name();
	}

	RequestMessage getServiceImpl() {
		return service;
	}

	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * On the first call the value is re-boxed with new Long, giving the event its own instance;
	 * later calls store the given reference. A null argument on the first call throws
	 * NullPointerException during unboxing, while on later calls it resets the field to null.
	 */
	void setSequenceNumber(Long sequenceNumber) {
		if(this.sequenceNumber == null) {
			this.sequenceNumber = new Long(sequenceNumber);
		} else
			this.sequenceNumber = sequenceNumber;
	}

	public void setFragmentType(int fragmentType) {
		this.fragmentType = fragmentType;
	}

	@Override
	public Fragment fragmentType() {
		// Codes 0 to 3 map to NONE, START, INTERMEDIATE and END in order; any other value, such as
		// 7 or -1, also yields NONE.
		switch(this.fragmentType) {
		case 0:
			return Fragment.NONE;
		case 1:
			return Fragment.START;
		case 2:
			return Fragment.INTERMEDIATE;
		case 3:
			return Fragment.END;
		default:
			return Message.Fragment.NONE;
		}
	}

	@Override
	public boolean hasElement(Name name) {
		return element.hasElement(name);
	}

	@Override
	public boolean hasElement(Name name, boolean excludeNullElements) {
		return element.hasElement(name, excludeNullElements);
	}

	@Override
	public boolean hasElement(String nameString) {
		return element.hasElement(nameString);
	}

	@Override
	public boolean hasElement(String nameString, boolean excludeNullElements) {
		return element.hasElement(nameString, excludeNullElements);
	}

	@Override
	public Element getElement(Name name) {
		return element.getElement(name);
	}

	@Override
	public Element getElement(String nameString) {
		return element.getElement(nameString);
	}

	@Override
	public boolean getElementAsBool(Name name) {
		return element.getElementAsBool(name);
	}

	@Override
	public boolean getElementAsBool(String nameString) {
		return element.getElementAsBool(nameString);
	}

	@Override
	public byte[] getElementAsBytes(Name name) {
		return element.getElementAsBytes(name);
	}

	@Override
	public byte[] getElementAsBytes(String nameString) {
		return element.getElementAsBytes(nameString);
	}

	@Override
	public char getElementAsChar(Name name) {
		return element.getElementAsChar(name);
	}

	@Override
	public char getElementAsChar(String nameString) {
		return element.getElementAsChar(nameString);
	}

	@Override
	public int getElementAsInt32(Name name) {
		return element.getElementAsInt32(name);
	}

	@Override
	public int getElementAsInt32(String nameString) {
		return element.getElementAsInt32(nameString);
	}

	@Override
	public long getElementAsInt64(Name name) {
		return element.getElementAsInt64(name);	}

	@Override
	public long getElementAsInt64(String nameString) {
		return element.getElementAsInt64(nameString);	}

	@Override
	public double getElementAsFloat64(Name name) {
		return element.getElementAsFloat64(name);
	}

	@Override
	public double getElementAsFloat64(String nameString) {
		return element.getElementAsFloat64(nameString);	}

	@Override
	public float getElementAsFloat32(Name name) {
		return element.getElementAsFloat32(name);
	}

	@Override
	public float getElementAsFloat32(String nameString) {
		return element.getElementAsFloat32(nameString);
	}

	@Override
	public String getElementAsString(Name name) {
		return element.getElementAsString(name);
	}

	@Override
	public String getElementAsString(String nameString) {
		return element.getElementAsString(nameString);
	}

	@Override
	public Datetime getElementAsDatetime(Name name) {
		return element.getElementAsDatetime(name);
	}

	@Override
	public Datetime getElementAsDatetime(String nameString) {
		return element.getElementAsDatetime(nameString);
	}

	@Override
	public Datetime getElementAsDate(Name name) {
		return element.getElementAsDate(name);
	}

	@Override
	public Datetime getElementAsDate(String nameString) {
		return element.getElementAsDate(nameString);
	}

	@Override
	public Datetime getElementAsTime(Name name) {
		return element.getElementAsTime(name);
	}

	@Override
	public Datetime getElementAsTime(String nameString) {
		return element.getElementAsTime(nameString);
	}

	@Override
	public String toString() {
		return element.toString();
	}

	@Override
	public void print(OutputStream stream) throws IOException {
		element.print(stream);
	}

	@Override
	public void print(Writer writer) throws IOException {
		element.print(writer);
	}

	/**
	 * Returns the same object as asElement, but typed as ElementImpl for callers that need the
	 * implementation type.
	 */
	public ElementImpl getRootElement() {
		return element;
	}

	@Override
	public Name getElementAsName(Name name) {
		return element.getElementAsName(name);
	}

	@Override
	public Name getElementAsName(String nameString) {
		return element.getElementAsName(nameString);
	}

	private void setup(ElementImpl element, String topic, RequestMessage service) {
		this.element = element;
		this.topic = topic;
		this.service = service;
		// Normalizes a null topic so topicName never returns null; the service may stay null.
		if(this.topic==null) this.topic = "";
	}
}
