package com.zentaro.blpapi.impl;

import java.io.IOException;

/**
 * Payload of a service status message (type 956 with status option -2189): an int count, then
 * that many pairs of int service id and int status code (1 means the service is up).
 */
public final class ServiceStatusMessage {

    private ServiceStatusMessage() {
    }

    /**
     * Walks the entries of one payload. next() must be called before the first entry is read.
     */
    public static final class Reader {
        private final BerInput input;
        private final int count;
        private int index;
        private int serviceId;
        private int statusCode;

        public Reader(BerInput input) throws IOException {
            this.input = input;
            // Construction consumes the count from input before any entry is read.
            this.count = input.readInt();
            this.index = 0;
        }

        /**
         * @return false once all entries have been read
         */
        public boolean next() throws IOException {
            // A count of zero or less yields no entries.
            if (index >= count) {
                return false;
            }
            // In each pair the service id comes before the status code.
            serviceId = input.readInt();
            statusCode = input.readInt();
            ++index;
            return true;
        }

        /**
         * Both getters give the last pair read; before the first next() they are 0.
         */
        public int getServiceId() {
            return serviceId;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
