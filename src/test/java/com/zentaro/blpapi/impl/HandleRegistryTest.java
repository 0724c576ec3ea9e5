/*
 * Builds a tick on a service whose schema has logging enabled, registers it with one handle and
 * unregisters it. It then reregisters from that stale tick to a new one with a new handle, and
 * only the new registration must count as active. The log file left in the configured log
 * directory is deleted at the end.
 */
package com.zentaro.blpapi.impl;

import static org.junit.Assert.assertEquals;

import com.zentaro.blpapi.CorrelationID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HandleRegistryTest {

    @Test
    public void reregisterFromAKeyNoLongerRegisteredCountsOnlyTheNewKey() {
        SchemaHolder schema = new SchemaHolder();
        schema.setSession(null);
        ServiceLookupRequest key = new ServiceLookupRequest("//test/logged");
        schema.setPaused(key, false);
        LogConfig config = new LogConfig();
        config.configure("Logging.Enabled", "true");
        schema.setSubscriptionHandler(key, config);
        RequestMessage service = new RequestMessage("//test/logged", schema);
        Tick old = new Tick(new CorrelationID(1), "IBM", service);
        Tick renewed = new Tick(new CorrelationID(2), "IBM", service);

        HandleRegistry registry = new HandleRegistry();
        registry.register(old, new ArrayList<Long>(Arrays.asList(7L)));
        registry.unregister(old);
        registry.reregister(old, renewed, new ArrayList<Long>(Arrays.asList(8L)));
        assertEquals(1, registry.getActiveCount());
        new File(config.getLogDirectory(), "__test_logged.log").delete();
    }
}
