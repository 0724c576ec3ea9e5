/*
 * A process-wide registry of service schemas, keyed by exact service identity, that also keeps for
 * each service name the identity with the highest registered version. Every method synchronizes on
 * the single instance, so lookups never see a registration half done.
 */
package com.zentaro.blpapi.impl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServiceDefinitionManager {
    private static final Logger logger = LoggerFactory.getLogger("blpapi.ServiceDefinitionManager");

    private static final ServiceDefinitionManager INSTANCE = new ServiceDefinitionManager();
    /**
     * Maps each identity to its schema; registering the same identity again replaces the stored
     * schema.
     */
    private HashMap<ServiceIdentity, SchemaHolder> serviceByDefinition;
    /**
     * Maps each service name to the identity with the greatest version registered so far.
     */
    private HashMap<String, ServiceIdentity> bestDefinitionByName;

    private ServiceDefinitionManager() {
        serviceByDefinition = new HashMap<ServiceIdentity, SchemaHolder>();
        bestDefinitionByName = new HashMap<String, ServiceIdentity>();
    }

    public static ServiceDefinitionManager getInstance() {
        return INSTANCE;
    }

    public SchemaHolder getService(ServiceIdentity serviceDef) {
        synchronized (this) {
            return serviceByDefinition.get(serviceDef);
        }
    }

    public SchemaHolder findServiceByName(String serviceName) {
        synchronized(this) {
            ServiceIdentity servIdent =
                bestDefinitionByName.get(serviceName);
            // The name lookup goes through the best identity, so it returns the schema of the
            // newest registered version.
            if (servIdent != null) {
                return serviceByDefinition.get(servIdent);
            }
            return null;
        }

    }

    public void registerService(ServiceIdentity serviceDef, SchemaHolder service) {
        synchronized (this) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(serviceDef.toString());
            }
            serviceByDefinition.put(serviceDef, service);
            
            ServiceIdentity currentBest = bestDefinitionByName.get(
                    serviceDef.getServiceName());
            // Because the test is >=, a re-registration with an equal version becomes the best. A
            // lower version is stored above but does not replace the best; registering v2 and then
            // v1 leaves v2 as best.
            if (currentBest == null || serviceDef.compareVersion(currentBest) >= 0) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("new best service def version " +
                            currentBest + " -> " + serviceDef);
                }
                bestDefinitionByName.put(serviceDef.getServiceName(),
                        serviceDef);
            }
        }
    }
}
