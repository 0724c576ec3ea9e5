/*
 * Thin wrapper that forwards each group ID and priority get or set straight to a RequestOptions it
 * creates and owns.
 */
package com.zentaro.blpapi;

import com.zentaro.blpapi.impl.RequestOptions;

public final class ServiceRegistrationOptions {
    public static class ServiceRegistrationPriority {
        public static final int PRIORITY_LOW = 0;
        /**
         * Integer division gives 2147483647 / 2 = 1073741823, which the comment shows in hex as
         * 0x3fffffff.
         */
        public static final int PRIORITY_MEDIUM = Integer.MAX_VALUE / 2; /* 0x3fffffff */
        public static final int PRIORITY_HIGH = Integer.MAX_VALUE;
    }

    private RequestOptions requestOptions;
    
    public ServiceRegistrationOptions() {
        requestOptions = new RequestOptions();
    }

    public String getGroupId() {
        return requestOptions.getGroupId();
    }

    public int getServicePriority() {
        return requestOptions.getServicePriority();
    }

    public void setGroupId(String groupId) {
        requestOptions.setGroupId(groupId);
    }

    public void setServicePriority(int priority) {
        requestOptions.setServicePriority(priority);
    }

    /**
     * Package-private access to the wrapped options for use inside this package.
     */
    RequestOptions  getImpl() {
        return requestOptions;
    }
}
