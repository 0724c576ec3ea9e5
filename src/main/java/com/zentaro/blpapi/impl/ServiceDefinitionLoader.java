/*
 * Locates a service schema resource named from the service's name and version, reads the whole
 * resource into memory and hands it to ServiceDefinitionParser through a BerInput over the bytes.
 * A missing resource and a failed parse both end in null, and failures are logged at FINE, so the
 * return value alone does not tell the two cases apart.
 */
package com.zentaro.blpapi.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceDefinitionLoader {
    private static final Logger LOGGER =
        LoggerFactory.getLogger("blpapi.ServiceDefinitionResourceLoader");

    public static SchemaHolder loadDefinition(ServiceIdentity serviceIdentity) {
        return loadFromResource(resourceName(serviceIdentity));
    }

    public static SchemaHolder loadFromResource(String resourceName) {
        SchemaHolder schemaService = null;
        // A name without a leading slash is resolved relative to this class's package, so "X_2" is
        // looked up as com/zentaro/blpapi/impl/X_2.
        InputStream inputStream = ServiceDefinitionLoader.class.getResourceAsStream(resourceName);

        if (inputStream!= null) {
            try {
                schemaService = parse(inputStream);
            } catch(java.lang.IllegalArgumentException e) {
                LOGGER.log(Level.FINE, "Failed to parse service definition", e);

            }
        }
        return schemaService;
    }

    /**
     * Every Exception, including an IOException from readAll, is logged and turned into a null
     * result.
     */
    private static SchemaHolder parse(InputStream resourceStream) {
        InputStream is = null;
        try {
            byte [] array = readAll(resourceStream);
            
            ByteBuffer buffer = ByteBuffer.wrap(array);
            BerInput input = new BerInput(buffer);

            return ServiceDefinitionParser.loadServiceDefinition(input);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Failed to parse service definition", e);
            return null;
        }
    }
    
    /**
     * Reads in 1024-byte chunks until read returns 0 or -1. The 4 KB starting capacity only limits
     * early regrowth, and larger resources are still read in full.
     */
    private static byte [] readAll(InputStream resourceStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024); 
        
        byte [] b = new byte [1024];
        int readed = 0;
        
        while ((readed = resourceStream.read(b)) > 0) {
            baos.write(b, 0, readed);
        }
        
        resourceStream.close();
            
        return baos.toByteArray();
    }

    /**
     * For example, name "X" and version 2 give "X_2".
     */
    private static String resourceName(ServiceIdentity serviceIdentity) {
        return serviceIdentity.getName() + "_"
                + serviceIdentity.getVersion();
    }
}
