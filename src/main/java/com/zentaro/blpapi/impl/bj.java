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
public final class bj extends Service {
	/**
	 * Key for this service in the schema; every attribute read in the constructor is looked up
	 * with it.
	 */
	private final fd ar;
	private final ArrayList<aM>              hH;
	private final aM              hI;
	private final HashMap<Name, aM>	 hJ;
	private final bz[]              hK;
	private final HashMap<Integer, bz>   hL;
	private final HashMap<Name, bz>   hM;
	private final String hZ;
	private final String hN;
	private final String hO;
	private final Integer  hP;
	private String  hS;
	private final int hU;
    private final boolean hV;
    private bj hW = null;
    private aZ hX = null;
    private int cm;
    private String hY;
    private final Integer hT;
    private final cj hQ;
    private String ia;
    private String ib;
	
    public interface a{
         Event f(bj service);   
         Event g(bj parentService);
    }

    // FACTORY
    private a hR = null;
    
   
    /**
     * Copies everything from the schema once. Only the label, group id, priority, parent,
     * registration and event factory can change afterwards.
     */
    public bj(String serviceName, aS schema) {
        ar = schema.R(serviceName);
        hU = schema.j(ar);
		hN = schema.b(ar);
        hO  = schema.f(ar);
        hP    = schema.o(ar);
		hS = schema.c(ar);
		hT  = schema.d(ar);
		hZ	 = schema.e(ar);
        hV   = schema.k(ar);
        ia = schema.g(ar);
        ib = schema.h(ar);
        ic = schema.i(ar);
	       
        // Operations
        hJ = new HashMap<Name, aM>();

        // Events
        aS.a[] eventsArray = schema.n(ar);
        bz[] array = null;
        hL = new HashMap<Integer, bz>();
        HashMap tmp = null;        
        // With no event list, hK stays null and the name map is empty, so numEventDefinitions()
        // reports 0.
        if (eventsArray != null) {
            array = new bz[eventsArray.length];
            tmp = new HashMap(eventsArray.length);

            for (int i = 0; i < eventsArray.length; i++) {
                array[i] = eventsArray[i].cj();
                // ck() must return at least one id, since ids[0] is read unconditionally. Example:
                // ids {7, 12} give the definition id 7, and A(7) and A(12) both return it.
                int [] ids = eventsArray[i].ck();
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
        // An empty map instead of null lets g() look names up without a null check.
        hM = tmp != null ? tmp : new HashMap();
		
		aM[] opArray = schema.m(ar);
		ArrayList operations = null;
		aM tmpAuthOperation = null;
        if (opArray != null) {
			operations = new ArrayList(opArray.length);
			for (aM op : opArray) {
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
		
        cj log = null;

        com.zentaro.blpapi.impl.a config = schema.l(ar);
        // A per-service cj exists only when the schema supplies a config and d() is true. db()
        // reports whether it was created.
        if (config != null && config.d()) {
            log = new cj(serviceName, config);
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

    public fd C() {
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
        return z(operationIndex);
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
        return E(name);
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
        return i(name);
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
        return D(name);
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
		return g(name);
	}
     
    /**
    * Create an admin Event for this registered Service.
    */
    @Override
    public Event createAdminEvent() {
        // Registered means an event factory was set through a(a). Until then hR is null.
        if (!dc()) {
            throw new IllegalArgumentException("Attempt to create an admin Event " +
                    "for non-registered service '" + this.name() + "'");
        }

        // admin events are created for the parent service
        return hR.g(hW);
    }

    /**
     * Create a PublishEvent for this registered Service.
     */
    @Override
    public Event createPublishEvent(){
        if (!dc()) {
            throw new IllegalArgumentException("Attempt to create a PublishEvent " +
                    "for non-registered service '" + this.name() + "'");
        }

        // Publish events are built for this service itself, whereas admin events use the parent.
        return hR.f(this);
    }

    @Override
    public Event createResponseEvent(CorrelationID correlationID) {
        // Unlike admin and publish events, a response event needs no factory.
        return new bl(correlationID, this);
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
            cS indent = new cS(writer, 4);
            a(indent);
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
        cS indent = new cS(writer, 4);
        a(indent);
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
	
	public int cY() {
		return hU;
	}
	
	public boolean cZ() {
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
    az h(Name name) {
        return new az(this, i(name));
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
        return new az(this, E(name));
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
            return new az(this, hI);
        else
            throw new NotFoundException(
                "No authorization operation available on " + name());
    }

    aM z(int operationIndex) {
        // The index counts only non-authorization operations, in schema order.
        if (operationIndex >= numOperations()) {
            throw new NotFoundException("No Operation found at index = "
                    + operationIndex);
        }       

        return hH.get(operationIndex);
    }

    aM E(String operationName) {
        // Name.hasName checks for an existing Name without creating one. A string with no Name
        // cannot match any operation, so it fails without adding a Name.
        if (Name.hasName(operationName)) {
            return i(Name.getName(operationName));
        } else {
            throw new NotFoundException(operationName.toString());
        }
    }

    aM i(Name name) {

		aM op = hJ.get(name);
		
		if ( op != null)
			return op;

        throw new NotFoundException("No operation found with name = " + name);
    }

    /**
     * Compared against each operation name in the constructor to pick out the authorization
     * operation.
     */
    private static final Name ie = Name.getName("AuthorizationRequest");
	
    bz D(String eventName) {
        // Same rule as E(): an unknown string fails without creating a Name.
        if (Name.hasName(eventName)) {
            return g(Name.getName(eventName));
        } else {
            throw new NotFoundException("No Event Definition found with name = " +
                eventName);
        }
    }
	
	bz g(Name name) {
		bz definition = hM.get(name);
		if (definition == null) {
			throw new NotFoundException("No Event Definition found with name = " +
				name);
		}
		return definition;
	}
	
    bz A(int id) {
        // Returns null for an unknown id, unlike the name lookups, which throw.
        return hL.get(new Integer(id));
    }
	
    cj da() {
        return hQ;
    }
    
    public boolean db() {
        return hQ != null;
    }    

	
    void a(cS writer) throws IOException {

        writer.write("Service " + ar);
        writer.newLine();
        
        if (hH != null) {
	        writer.write("Operations = {");
	        writer.fR();
	        for (aM op : hH) {
	            op.a(writer);           
	        }
	        writer.fS();
	        writer.indent();
	        writer.write("} End Operations");
	        writer.newLine();            
        }
        
        if (hK != null) {
	        // One set is shared by all event definitions, so state recorded while printing one
	        // definition is seen by the next.
	        HashSet visitedItems = new HashSet();
	        writer.write("Events = {");
	        writer.fR();
	        for (int i = 0; i < hK.length; i++) {
	        	hK[i].a(writer, visitedItems);
	        }
	        writer.fS();
	        writer.indent();
	        writer.write("} // End Events");
	        writer.newLine();            
        }
    }

	private static final Integer id = 0;
	public Integer bU()
	{
		// When hP is id and at least one operation exists, the first operation's value is returned
		// instead of hP.
		if ( hP == id && numOperations() > 0) {
			return z(0).bU();
		}
		else
			return hP;
	}
	
	private boolean ic;

    /**
     * @return  true if the service is restricted otherwise returns false
     */
    public boolean dd()
    {
        return hV;
    }

    /**
     * Sets the factory that Services will use to create ProviderEvents
     *
     * @param eventFactory
     */
     void a(a eventFactory) {
        this.hR = eventFactory;
    }

    /**
     * @return true if the service is registered
     */
    public boolean dc() {
        // Registration is tracked only by whether the event factory has been set.
        return hR != null;
    }


    /**
     * @return the service label
     */
    public String de() {
        return hS;
    }

    /**
     * @return true if the service have label defined
     */
    public boolean df() {
        // A label counts as defined only when it is non-null and non-empty.
        return (hS != null) && (hS.length() != 0);
    }

    /**
     * @return the service tier
     */
    public Integer dg() {
        return hT;
    }

    /**
     * @return the service URI
     */
    public String dh() {
        return hZ;
    }

    /**
     * @return the parent service
     */
    bj di() {
        return hW;
    }

    /**
     * @param parentService the parent service to set
     */
    void c(bj parentService) {
        this.hW = parentService;
    }

    /**
     * @return the registration
     */
    aZ dj() {
        return hX;
    }

    /**
     * @param registration the registration to set
     */
    void a(aZ registration) {
        this.hX = registration;
    }

    /**
     * @return the groupId
     */
    public String dk() {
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
    public int dl() {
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
    public String dm() {
        return ia;
    }

    /**
     * @return the auth service URI
     */
    public String dn() {
        return ib;
    }
    
}
