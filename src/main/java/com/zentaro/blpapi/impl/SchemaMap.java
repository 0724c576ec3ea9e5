/*
 * Exposes the topic list stored for a request id in a snapshot map view.
 */
package com.zentaro.blpapi.impl;

import java.util.Collections;
import java.util.List;

public class SchemaMap {
    private SnapshotCache.MapView<Long, List<Tick>> topicsById;
    
    SchemaMap(SnapshotCache.MapView<Long, List<Tick>> topicsById) {
        this.topicsById = topicsById;
    }
    
    /**
     * Reads the current map on every call. A missing id gives an empty list, and every result is
     * read-only.
     */
    public List<Tick> getTopics(Long requestId) {
        List<Tick> res = topicsById.getMap().get(requestId);
        if (res == null) {
            res = Collections.<Tick>emptyList();
        }
        return Collections.<Tick>unmodifiableList(res);
    }
}
