package com.zentaro.blpapi.impl;

import com.zentaro.blpapi.CorrelationID;
import com.zentaro.blpapi.Event;
import com.zentaro.blpapi.Name;
import com.zentaro.blpapi.NotFoundException;
import com.zentaro.blpapi.Operation;
import com.zentaro.blpapi.Request;
import com.zentaro.blpapi.SchemaElementDefinition;
import com.zentaro.blpapi.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
* <p>The <code>Service</code> implementation contains a description of a service and the
* operations that this service exposes. The service has a name, and you can query it
* for its operations, its event definitions and the definition of the
* 'AuthorizationRequest' operation.</p>         
*/
public final class RequestMessage extends Service {
	/**
	 * Key for this service in the schema; every attribute read in the constructor is looked up
	 * with it.
	 */
	private final ServiceLookupRequest lookupRequest;
	/**
	 * Never empty: the constructor stores null when no operation besides AuthorizationRequest
	 * exists.
	 */
	private final ArrayList<OperationImpl>              operations;
	private final OperationImpl              authorizationOperation;
	private final HashMap<Name, OperationImpl>	 operationsByName;
	/**
	 * Kept in schema order; getEventDefinition(int) indexes into it.
	 */
	private final ElementDefinition[]              eventDefinitions;
	/**
	 * One definition can sit under several ids, so this map may hold more keys than
	 * eventDefinitions has entries.
	 */
	private final HashMap<Integer, ElementDefinition>   eventDefinitionsById;
	private final HashMap<Name, ElementDefinition>   eventDefinitionsByName;
	private final String resolutionServiceName;
	private final String authorizationServiceName;
	private final String version;
	private final Integer  serviceId;
	private String  serviceLabel;
	private final int serviceIndex;
    private final boolean restricted;
    /**
     * Stays null until setAdminService; createAdminEvent passes it to the factory as it is.
     */
    private RequestMessage adminService = null;
    private RequestContext requestContext = null;
    /**
     * priority starts at 0 and groupId at null until their setters are called.
     */
    private int priority;
    private String groupId;
    private final Integer serviceTier;
    private final AsyncLogger messageLogger;
    private String authUri;
    private String authServiceUri;
	
    /**
     * createEvent receives this service; createFlaggedEvent receives the admin service.
     */
    public interface EventFactory {
         Event createEvent(RequestMessage service);   
         Event createFlaggedEvent(RequestMessage parentService);
    }

    // FACTORY
    private EventFactory eventFactory = null;
    
   
    /**
     * Copies everything from the schema once. Only the label, group id, priority, parent,
     * registration and event factory can change afterwards.
     */
    public RequestMessage(String serviceName, SchemaHolder schema) {
        // Must be assigned first: every schema read below is keyed by it.
        lookupRequest = schema.lookupKey(serviceName);
        serviceIndex = schema.getStreamId(lookupRequest);
		authorizationServiceName = schema.getServiceName(lookupRequest);
        version  = schema.getTopic(lookupRequest);
        serviceId    = schema.getPriority(lookupRequest);
		serviceLabel = schema.getErrorMessage(lookupRequest);
		serviceTier  = schema.getSubscriptionId(lookupRequest);
		resolutionServiceName	 = schema.getServiceUri(lookupRequest);
        restricted   = schema.getFlagged(lookupRequest);
        authUri = schema.getTopicPrefix(lookupRequest);
        authServiceUri = schema.getTopicSuffix(lookupRequest);
        recapSupported = schema.getPaused(lookupRequest);
	       
        // Operations
        operationsByName = new HashMap<Name, OperationImpl>();

        // Events
        SchemaHolder.ResolvedElement[] eventsArray = schema.getResolvedElements(lookupRequest);
        ElementDefinition[] array = null;
        eventDefinitionsById = new HashMap<Integer, ElementDefinition>();
        HashMap tmp = null;        
        // With no event list, eventDefinitions stays null and the name map is empty, so numEventDefinitions()
        // reports 0.
        if (eventsArray != null) {
            // Same length and order as eventsArray, so index i here is schema position i.
            array = new ElementDefinition[eventsArray.length];
            tmp = new HashMap(eventsArray.length);

            for (int i = 0; i < eventsArray.length; i++) {
                array[i] = eventsArray[i].getElement();
                // getIds() must return at least one id, since ids[0] is read unconditionally. Example:
                // ids {7, 12} give the definition id 7, and findEventDefinitionById(7) and findEventDefinitionById(12) both return it.
                int [] ids = eventsArray[i].getIds();
                // the first id becomes the definition's own id
                array[i].setID(ids[0]);
                for (int j = 0; j < ids.length; j++) {
                    // If two definitions share an id, the one registered later wins in eventDefinitionsById.
                    eventDefinitionsById.put(new Integer(ids[j]), array[i]);
                }

                // A definition without a name can be reached by index or id, but never by name.
                if (array[i].name() != null) {
                    // With duplicate names the later definition wins here, yet both stay in
                    // eventDefinitions and count in numEventDefinitions().
                    tmp.put(array[i].name(), array[i]);
                }
            }
        }
        // A zero-length eventsArray gives a zero-length array, not null, so print still writes an
        // empty Events block.
        eventDefinitions = array;
        // An empty map instead of null lets findEventDefinition() look names up without a null check.
        eventDefinitionsByName = tmp != null ? tmp : new HashMap();
		
		OperationImpl[] opArray = schema.getSubscriptionFields(lookupRequest);
		ArrayList operations = null;
		OperationImpl tmpAuthOperation = null;
        if (opArray != null) {
			// An empty opArray gives an empty list here, which is turned into null below.
			operations = new ArrayList(opArray.length);
			for (OperationImpl op : opArray) {
				// Checked only when assertions are enabled; otherwise a null op throws
				// NullPointerException at op.name().
				assert(op != null);
				// The operation named "AuthorizationRequest" is held only in authorizationOperation. It is left out of
				// operations and operationsByName, so it is not counted, indexed or found by name.
				if (op.name().equals(AUTHORIZATION_REQUEST))
					tmpAuthOperation = op;
				else {
					operations.add(op);
					// With duplicate operation names the later one wins here, but both stay in the
					// list.
					operationsByName.put(op.name(), op);
				}
			}
        }
		// Null rather than an empty list, even when only the authorization operation exists.
		// Readers of operations check for null.
		this.operations = (operations != null && operations.size() > 0) ? operations : null;
        // Null when no operation is named AuthorizationRequest; if several are, the last one is
        // kept.
        this.authorizationOperation = tmpAuthOperation;
		
        AsyncLogger log = null;

        LogConfig config = schema.getSubscriptionHandler(lookupRequest);
        // A per-service AsyncLogger exists only when the schema supplies a config and isEnabled() is true. hasMessageLogger()
        // reports whether it was created.
        if (config != null && config.isEnabled()) {
            log = new AsyncLogger(serviceName, config);
        }
        // Assigned once; null unless the schema config is present and enabled.
        messageLogger = log;
    }

    /**
    * Return the name of the service, such as “//blp/refdata”
    *
    * @return a String with the name of the service
    */
    @Override
    public String    name() {
        // The name comes from lookupRequest, not from the serviceName string passed to the
        // constructor.
        return lookupRequest.toString();
    }

    public ServiceLookupRequest getLookupRequest() {
        return lookupRequest;
    }

    /**
    * Return the number of Operations available on this
    * Service.
    *
    * @return the number of Operations available on the Service
    */
    @Override
    public int       numOperations() {		
        return operations != null ? operations.size() : 0;
    }

    /**
    * Get the Operation at position in the set of Operations on
    * this Service. If position >= numOperations() then
    * the position is said to be out of range.
    *
    * @param operationIndex  index of the Operation to get information for
    * @return the Operation at the specified opIndex.
    * @throws NotFoundException if operationIndex >= numOperations().
    */
    @Override
    public Operation getOperation(int operationIndex) {
        return findOperationByIndex(operationIndex);
    }

    /**
    * Get the Operation with the specified name on this
    * Service. If no Operation named name exists then
    * a NotFoundException is thrown.
    *
    * @param name the name of the Operation to get
    * @return   the Operation with the specified name on this Service
    * @throws NotFoundException if no Operation named name exists on this Service
    */
    @Override
    public Operation getOperation(String name) {
        return findOperation(name);
    }

    /**
    * Return the Operation with the specified name on this
    * Service. If no Operation named name exists then
    * a NotFoundException is thrown.
    *
    * @param name name of the Operation to find
    * @return the Operation with the specified name on this Service
    * @throws NotFoundException if no Operation named name exists on this Service
    */
    @Override
    public Operation getOperation(Name name) {
        return findOperationByName(name);
    }

    /**
    * Return the number of Event definitions that are defined in
    * this Service.
    *
    * @return the number of Event definitions that are defined in
    *      this Service.
    */
    @Override
    public int numEventDefinitions() {
        return eventDefinitions == null ? 0 : eventDefinitions.length;
    }

    /**
    * Get the event with the index.
    *
    * @param i the index of the event to get
    * @return  the event.
    * @throws NotFoundException Thrown if i >=
    *              numEventDefinitions()
    */
    @Override
    public SchemaElementDefinition getEventDefinition(int i) {
        if (i >= numEventDefinitions()) {
            throw new NotFoundException("No Event Definition found at index = "
                    + i);
        }

        return eventDefinitions[i];
    }

    /**
    * Get the event definition of the event with the specified
    * name. If no event named name exists then a
    * NotFoundException is thrown.
    *
    * @param name the name of the event definition to get
    * @return  the event definition  with the specified name.
    * @throws NotFoundException if name is not found
    */
    @Override
    public SchemaElementDefinition getEventDefinition(String name) {
        // Goes through Name.hasName, so an unknown string does not create a Name.
        return getDefinition(name);
    }

    /**
     * Return the SchemaElementDefinition of the Element that represents 
  * the specified event. If no Event named name exists then a
      * NotFoundException is thrown.
      *
      * @param name the name of the event definition to get
      * @return  the event definition  with the specified name.
      * @throws NotFoundException if name is not found
      */
	@Override
	public SchemaElementDefinition getEventDefinition(Name name) {
		return findEventDefinition(name);
	}
     
    /**
    * Create an admin Event for this registered Service.
    */
    @Override
    public Event createAdminEvent() {
        // Registered means an event factory was set through setEventFactory. Until then eventFactory is null.
        if (!isRegistered()) {
            throw new IllegalArgumentException("Attempt to create an admin Event " +
                    "for non-registered service '" + this.name() + "'");
        }

        // admin events are created for the parent service
        return eventFactory.createFlaggedEvent(adminService);
    }

    /**
     * Create a PublishEvent for this registered Service.
     */
    @Override
    public Event createPublishEvent(){
        if (!isRegistered()) {
            throw new IllegalArgumentException("Attempt to create a PublishEvent " +
                    "for non-registered service '" + this.name() + "'");
        }

        // Publish events are built for this service itself, whereas admin events use the parent.
        return eventFactory.createEvent(this);
    }

    @Override
    public Event createResponseEvent(CorrelationID correlationID) {
        // Unlike admin and publish events, a response event needs no factory.
        return new ResponseEvent(correlationID, this);
    }   
   

    /**
    * Return a String representation of the entire
    * Service
    *
    * @return a String representation of the entire
    * Service
    */
    @Override
    public String toString() {
        // Any IOException while rendering yields an empty string rather than propagating.
        try {
            StringWriter writer = new StringWriter();
            IndentingWriter indent = new IndentingWriter(writer, 4);
            print(indent);
            return writer.toString();
        } catch (IOException e) {
            return "";
        }
    }

    /**
    * Print the entire
    * Service to the OutputStream. This is equivalent to calling
    * print(new OutputStreamWriter(os))
    *
    * @param os the Outputstream to print to
    * @throws IOException if the output stream cannot be written to
    */
    @Override
	public void print(OutputStream os) throws IOException {
        // Uses the platform default charset. The stream is not closed.
        OutputStreamWriter outs = new OutputStreamWriter(os);
        // print(Writer) flushes, so the bytes reach os before return even though outs is never
        // closed.
        print(outs);
    }

    /**
    * Print the entire Service to the Writer.
    *
    * @param writer the Writer to print to
    * @throws IOException if the writer cannot be written to
    */
    @Override
	public void print(Writer writer) throws IOException {
        IndentingWriter indent = new IndentingWriter(writer, 4);
        print(indent);
        // Flushes before returning; the writer is left open.
        indent.flush();
    }

    /**
    * Return the name of the authorization service.
    *
    * @return the name of the authorization service.
    */
    @Override
    public String authorizationServiceName() {
       return authorizationServiceName;
    }
	
	public int getServiceIndex() {
		return serviceIndex;
	}
	
	public boolean supportsRecap() {
		return recapSupported;
	}

    /**
    * Create a Request for the Operation with name on this
    * Service. If there is no Operation named name
    * then a NotFoundException is thrown.
    *
    * @param name the name of the Operation to find
    * @return a Request for the Operation with name.
    * @throws NotFoundException if the Service does not have operation named name
    */
    RequestImpl createNamedRequest(Name name) {
        // Same lookup as createRequest(String) without the Name.hasName step; AuthorizationRequest
        // is not found here either.
        return new RequestImpl(this, findOperationByName(name));
    }

    /**
    * Create a Request for the Operation with name on this
    * Service. If there is no Operation named name
    * then a NotFoundException is thrown.
    *
    * @param name the name of the Operation to find
    * @return a Request for the Operation with name.
    * @throws NotFoundException if the Service does not have operation named name
    */
    @Override
    public Request createRequest(String name) {
        return new RequestImpl(this, findOperation(name));
    }

    /**
     * Return a Request object that can be used to authorize a user.
     * 
     * @return  A Request used to perform authorization
     * @throws NotFoundException if this Service does not define an
     *                          operation for obtaining authorization.
     */
    @Override
    public Request createAuthorizationRequest() {
        // This is the only way to reach the authorization operation.
        // getOperation("AuthorizationRequest") throws because operationsByName never holds it.
        if (authorizationOperation != null)
            return new RequestImpl(this, authorizationOperation);
        else
            throw new NotFoundException(
                "No authorization operation available on " + name());
    }

    OperationImpl findOperationByIndex(int operationIndex) {
        // The index counts only non-authorization operations, in schema order.
        if (operationIndex >= numOperations()) {
            throw new NotFoundException("No Operation found at index = "
                    + operationIndex);
        }       

        return operations.get(operationIndex);
    }

    OperationImpl findOperation(String operationName) {
        // Name.hasName checks for an existing Name without creating one. A string with no Name
        // cannot match any operation, so it fails without adding a Name.
        if (Name.hasName(operationName)) {
            return findOperationByName(Name.getName(operationName));
        } else {
            // The message is the bare operation name, unlike the "No operation found" message from
            // findOperationByName.
            throw new NotFoundException(operationName.toString());
        }
    }

    OperationImpl findOperationByName(Name name) {

		OperationImpl op = operationsByName.get(name);
		
		if ( op != null)
			return op;

        throw new NotFoundException("No operation found with name = " + name);
    }

    /**
     * Compared against each operation name in the constructor to pick out the authorization
     * operation.
     */
    private static final Name AUTHORIZATION_REQUEST = Name.getName("AuthorizationRequest");
	
    ElementDefinition getDefinition(String eventName) {
        // Same rule as findOperation(): an unknown string fails without creating a Name.
        if (Name.hasName(eventName)) {
            return findEventDefinition(Name.getName(eventName));
        } else {
            throw new NotFoundException("No Event Definition found with name = " +
                eventName);
        }
    }
	
	ElementDefinition findEventDefinition(Name name) {
		// Never null: the constructor always sets this map.
		ElementDefinition definition = eventDefinitionsByName.get(name);
		if (definition == null) {
			throw new NotFoundException("No Event Definition found with name = " +
				name);
		}
		return definition;
	}
	
    ElementDefinition findEventDefinitionById(int id) {
        // Returns null for an unknown id, unlike the name lookups, which throw.
        return eventDefinitionsById.get(new Integer(id));
    }
	
    AsyncLogger getMessageLogger() {
        // Null when hasMessageLogger() is false.
        return messageLogger;
    }
    
    public boolean hasMessageLogger() {
        return messageLogger != null;
    }    

	
    void print(IndentingWriter writer) throws IOException {

        writer.write("Service " + lookupRequest);
        writer.newLine();
        
        // Either section is left out when its array or list is null; a service with neither prints
        // only the header line.
        if (operations != null) {
	        writer.write("Operations = {");
	        writer.increaseIndent();
	        for (OperationImpl op : operations) {
	            op.writeTo(writer);           
	        }
	        writer.decreaseIndent();
	        writer.indent();
	        writer.write("} End Operations");
	        writer.newLine();            
        }
        
        if (eventDefinitions != null) {
	        // One set is shared by all event definitions, so state recorded while printing one
	        // definition is seen by the next.
	        HashSet visitedItems = new HashSet();
	        writer.write("Events = {");
	        writer.increaseIndent();
	        for (int i = 0; i < eventDefinitions.length; i++) {
	        	eventDefinitions[i].print(writer, visitedItems);
	        }
	        writer.decreaseIndent();
	        writer.indent();
	        writer.write("} // End Events");
	        writer.newLine();            
        }
    }

	private static final Integer id = 0;
	public Integer getServiceId()
	{
		// When serviceId is id and at least one operation exists, the first operation's value is returned
		// instead of serviceId.
		if ( serviceId == id && numOperations() > 0) {
			// The numOperations() > 0 test guards this call: with no operations,
			// findOperationByIndex(0) would throw NotFoundException.
			return findOperationByIndex(0).getOperationId();
		}
		else
			return serviceId;
	}
	
	/**
	 * Set only in the constructor, from the schema; no other code in this class assigns it.
	 */
	private boolean recapSupported;

    /**
     * @return  true if the service is restricted otherwise returns false
     */
    public boolean isRestricted()
    {
        return restricted;
    }

    /**
     * Sets the factory that Services will use to create ProviderEvents
     *
     * @param eventFactory
     */
     void setEventFactory(EventFactory eventFactory) {
        // Passing null makes isRegistered() false again, and createAdminEvent and
        // createPublishEvent throw again.
        this.eventFactory = eventFactory;
    }

    /**
     * @return true if the service is registered
     */
    public boolean isRegistered() {
        // Registration is tracked only by whether the event factory has been set.
        return eventFactory != null;
    }


    /**
     * @return the service label
     */
    public String getServiceLabel() {
        // May be null or empty; hasServiceLabel() tells the two apart from a usable label.
        return serviceLabel;
    }

    /**
     * @return true if the service have label defined
     */
    public boolean hasServiceLabel() {
        // A label counts as defined only when it is non-null and non-empty.
        return (serviceLabel != null) && (serviceLabel.length() != 0);
    }

    /**
     * @return the service tier
     */
    public Integer getServiceTier() {
        // Boxed, so it may be null if the schema gives none.
        return serviceTier;
    }

    /**
     * @return the service URI
     */
    public String getResolutionServiceName() {
        return resolutionServiceName;
    }

    /**
     * @return true if the service names a resolution service
     */
    public boolean hasResolutionService() {
        // Unlike hasServiceLabel(), an empty name still counts as present.
        return resolutionServiceName != null;
    }

    /**
     * @return the parent service
     */
    RequestMessage getAdminService() {
        return adminService;
    }

    /**
     * @param parentService the parent service to set
     */
    void setAdminService(RequestMessage parentService) {
        // createAdminEvent passes this service to EventFactory.createFlaggedEvent; until it is
        // set, null is passed.
        this.adminService = parentService;
    }

    /**
     * @return the registration
     */
    RequestContext getRequestContext() {
        return requestContext;
    }

    /**
     * @param registration the registration to set
     */
    void setRequestContext(RequestContext registration) {
        // Independent of isRegistered(), which looks only at the event factory; setting a
        // registration does not make the service registered.
        this.requestContext = registration;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @return the auth URI
     */
    public String getAuthUri() {
        return authUri;
    }

    /**
     * @return the auth service URI
     */
    public String getAuthServiceUri() {
        return authServiceUri;
    }
    
}
