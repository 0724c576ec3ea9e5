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
	private final ServiceLookupRequest ar;
	private final ArrayList<OperationImpl>              hH;
	private final OperationImpl              hI;
	private final HashMap<Name, OperationImpl>	 hJ;
	private final ElementDefinition[]              hK;
	private final HashMap<Integer, ElementDefinition>   hL;
	private final HashMap<Name, ElementDefinition>   hM;
	private final String hZ;
	private final String hN;
	private final String hO;
	private final Integer  hP;
	private String  hS;
	private final int hU;
    private final boolean hV;
    private RequestMessage hW = null;
    private RequestContext hX = null;
    private int cm;
    private String hY;
    private final Integer hT;
    private final AsyncLogger hQ;
    private String ia;
    private String ib;
	
    public interface EventFactory {
         Event createEvent(RequestMessage service);   
         Event createFlaggedEvent(RequestMessage parentService);
    }

    // FACTORY
    private EventFactory hR = null;
    
   
    /**
     * Copies everything from the schema once. Only the label, group id, priority, parent,
     * registration and event factory can change afterwards.
     */
    public RequestMessage(String serviceName, SchemaHolder schema) {
        ar = schema.lookupKey(serviceName);
        hU = schema.getStreamId(ar);
		hN = schema.getServiceName(ar);
        hO  = schema.getTopic(ar);
        hP    = schema.getPriority(ar);
		hS = schema.getErrorMessage(ar);
		hT  = schema.getSubscriptionId(ar);
		hZ	 = schema.getServiceUri(ar);
        hV   = schema.getFlagged(ar);
        ia = schema.getTopicPrefix(ar);
        ib = schema.getTopicSuffix(ar);
        ic = schema.getPaused(ar);
	       
        // Operations
        hJ = new HashMap<Name, OperationImpl>();

        // Events
        SchemaHolder.ResolvedElement[] eventsArray = schema.getResolvedElements(ar);
        ElementDefinition[] array = null;
        hL = new HashMap<Integer, ElementDefinition>();
        HashMap tmp = null;        
        // With no event list, hK stays null and the name map is empty, so numEventDefinitions()
        // reports 0.
        if (eventsArray != null) {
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
                    // If two definitions share an id, the one registered later wins in hL.
                    hL.put(new Integer(ids[j]), array[i]);
                }

                // A definition without a name can be reached by index or id, but never by name.
                if (array[i].name() != null) {
                    tmp.put(array[i].name(), array[i]);
                }
            }
        }
        hK = array;
        // An empty map instead of null lets findEventDefinition() look names up without a null check.
        hM = tmp != null ? tmp : new HashMap();
		
		OperationImpl[] opArray = schema.getSubscriptionFields(ar);
		ArrayList operations = null;
		OperationImpl tmpAuthOperation = null;
        if (opArray != null) {
			operations = new ArrayList(opArray.length);
			for (OperationImpl op : opArray) {
				assert(op != null);
				// The operation named "AuthorizationRequest" is held only in hI. It is left out of
				// hH and hJ, so it is not counted, indexed or found by name.
				if (op.name().equals(ie))
					tmpAuthOperation = op;
				else {
					operations.add(op);
					// With duplicate operation names the later one wins here, but both stay in the
					// list.
					hJ.put(op.name(), op);
				}
			}
        }
		// Null rather than an empty list, even when only the authorization operation exists.
		// Readers of hH check for null.
		this.hH = (operations != null && operations.size() > 0) ? operations : null;
        this.hI = tmpAuthOperation;
		
        AsyncLogger log = null;

        LogConfig config = schema.getSubscriptionHandler(ar);
        // A per-service AsyncLogger exists only when the schema supplies a config and isEnabled() is true. hasAuthorizer()
        // reports whether it was created.
        if (config != null && config.isEnabled()) {
            log = new AsyncLogger(serviceName, config);
        }
        hQ = log;
    }

    /**
    * Return the name of the service, such as “//blp/refdata”
    *
    * @return a String with the name of the service
    */
    @Override
    public String    name() {
        return ar.toString();
    }

    public ServiceLookupRequest getLookupRequest() {
        return ar;
    }

    /**
    * Return the number of Operations available on this
    * Service.
    *
    * @return the number of Operations available on the Service
    */
    @Override
    public int       numOperations() {		
        return hH != null ? hH.size() : 0;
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
        return hK == null ? 0 : hK.length;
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

        return hK[i];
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
        // Registered means an event factory was set through setEventFactory. Until then hR is null.
        if (!isRegistered()) {
            throw new IllegalArgumentException("Attempt to create an admin Event " +
                    "for non-registered service '" + this.name() + "'");
        }

        // admin events are created for the parent service
        return hR.createFlaggedEvent(hW);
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
        return hR.createEvent(this);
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
       return hN;
    }
	
	public int getServiceIndex() {
		return hU;
	}
	
	public boolean supportsRecap() {
		return ic;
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
        // getOperation("AuthorizationRequest") throws because hJ never holds it.
        if (hI != null)
            return new RequestImpl(this, hI);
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

        return hH.get(operationIndex);
    }

    OperationImpl findOperation(String operationName) {
        // Name.hasName checks for an existing Name without creating one. A string with no Name
        // cannot match any operation, so it fails without adding a Name.
        if (Name.hasName(operationName)) {
            return findOperationByName(Name.getName(operationName));
        } else {
            throw new NotFoundException(operationName.toString());
        }
    }

    OperationImpl findOperationByName(Name name) {

		OperationImpl op = hJ.get(name);
		
		if ( op != null)
			return op;

        throw new NotFoundException("No operation found with name = " + name);
    }

    /**
     * Compared against each operation name in the constructor to pick out the authorization
     * operation.
     */
    private static final Name ie = Name.getName("AuthorizationRequest");
	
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
		ElementDefinition definition = hM.get(name);
		if (definition == null) {
			throw new NotFoundException("No Event Definition found with name = " +
				name);
		}
		return definition;
	}
	
    ElementDefinition findEventDefinitionById(int id) {
        // Returns null for an unknown id, unlike the name lookups, which throw.
        return hL.get(new Integer(id));
    }
	
    AsyncLogger getAuthorizer() {
        return hQ;
    }
    
    public boolean hasAuthorizer() {
        return hQ != null;
    }    

	
    void print(IndentingWriter writer) throws IOException {

        writer.write("Service " + ar);
        writer.newLine();
        
        if (hH != null) {
	        writer.write("Operations = {");
	        writer.increaseIndent();
	        for (OperationImpl op : hH) {
	            op.writeTo(writer);           
	        }
	        writer.decreaseIndent();
	        writer.indent();
	        writer.write("} End Operations");
	        writer.newLine();            
        }
        
        if (hK != null) {
	        // One set is shared by all event definitions, so state recorded while printing one
	        // definition is seen by the next.
	        HashSet visitedItems = new HashSet();
	        writer.write("Events = {");
	        writer.increaseIndent();
	        for (int i = 0; i < hK.length; i++) {
	        	hK[i].print(writer, visitedItems);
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
		// When hP is id and at least one operation exists, the first operation's value is returned
		// instead of hP.
		if ( hP == id && numOperations() > 0) {
			return findOperationByIndex(0).getOperationId();
		}
		else
			return hP;
	}
	
	private boolean ic;

    /**
     * @return  true if the service is restricted otherwise returns false
     */
    public boolean isRestricted()
    {
        return hV;
    }

    /**
     * Sets the factory that Services will use to create ProviderEvents
     *
     * @param eventFactory
     */
     void setEventFactory(EventFactory eventFactory) {
        this.hR = eventFactory;
    }

    /**
     * @return true if the service is registered
     */
    public boolean isRegistered() {
        // Registration is tracked only by whether the event factory has been set.
        return hR != null;
    }


    /**
     * @return the service label
     */
    public String getServiceLabel() {
        return hS;
    }

    /**
     * @return true if the service have label defined
     */
    public boolean hasServiceLabel() {
        // A label counts as defined only when it is non-null and non-empty.
        return (hS != null) && (hS.length() != 0);
    }

    /**
     * @return the service tier
     */
    public Integer getServiceTier() {
        return hT;
    }

    /**
     * @return the service URI
     */
    public String getResolutionServiceName() {
        return hZ;
    }

    /**
     * @return true if the service names a resolution service
     */
    public boolean hasResolutionService() {
        return hZ != null;
    }

    /**
     * @return the parent service
     */
    RequestMessage getAdminService() {
        return hW;
    }

    /**
     * @param parentService the parent service to set
     */
    void setAdminService(RequestMessage parentService) {
        this.hW = parentService;
    }

    /**
     * @return the registration
     */
    RequestContext getRequestContext() {
        return hX;
    }

    /**
     * @param registration the registration to set
     */
    void setRequestContext(RequestContext registration) {
        this.hX = registration;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return hY;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.hY = groupId;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return cm;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority) {
        this.cm = priority;
    }

    /**
     * @return the auth URI
     */
    public String getAuthUri() {
        return ia;
    }

    /**
     * @return the auth service URI
     */
    public String getAuthServiceUri() {
        return ib;
    }
    
}
