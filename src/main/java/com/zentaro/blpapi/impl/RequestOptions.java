/*
 * Holds per-request options: a group id cut to at most 64 characters and a service priority that
 * starts at Integer.MAX_VALUE; a nested helper returns random UUID strings.
 */
package com.zentaro.blpapi.impl;

import java.util.UUID;

public final class RequestOptions {

    private String groupId = null;
    private int servicePriority = Integer.MAX_VALUE;

    public String getGroupId() {
        return groupId;
    }

    public int getServicePriority() {
        return servicePriority;
    }

    public void setGroupId(String gId) {
        if (gId != null) {
            if (gId.length() <= 64) {
                this.groupId = gId;
            } else {
                this.groupId = gId.substring(0, 64);
            }
        } else {
            this.groupId = null;
        }
    }

    /**
     * A negative value is ignored and the previous priority stays; zero is accepted.
     */
    public void setServicePriority(int servicePriority) {
        if (servicePriority < 0) {
            return;
        }
        this.servicePriority = servicePriority;
    }

    /**
     * Utility class to generate a unique UUID. 
     */
    final static class UuidGenerator {

        /**
         * @return {@link String} containing a UUID. 
         */
        public static String randomUuid() {
            return UUID.randomUUID().toString();
        }
    }

}
