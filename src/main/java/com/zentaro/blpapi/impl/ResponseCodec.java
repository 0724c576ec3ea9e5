/*
 * Reads a response laid out as a summary of three ints followed by records, each record being a
 * header of four ints. ResponseReader reads the summary as soon as it is built. Each next() call
 * then reads one header and exposes its type and flags. The summary's count limits how many
 * headers are read: with a count of 2, next() returns true twice and then false, without touching
 * the input again.
 */
package com.zentaro.blpapi.impl;

public class ResponseCodec {

    public static final class ResponseSummary {
        
        private int    address;
        private int    version;
        private int    count;
        
        public ResponseSummary() {
            reset();
        }

        public void read(BerInput input)
            throws java.io.IOException
        {
            // Fields are read in declaration order; the stream must hold them in this order.
            this.address = input.readInt();
            this.version = input.readInt();
            this.count = input.readInt();
        }

        public void reset() {
            address = 0x7F000001;
            version = 1;
            // These defaults hold only until read overwrites all three fields.
            count = 0;
        }
        
        public int getCount()
        {
            return count;
        }
    }
    
    public static class ResponseHeader {

        private int type;
        private int flags;
        private int    hostAddress;
        private int    protocolVersion;
        
        public ResponseHeader() {
            reset();
        }

        public void read(BerInput input)
            throws java.io.IOException
        {
            this.type = input.readInt();
            this.flags = input.readInt();
            this.hostAddress = input.readInt();
            this.protocolVersion = input.readInt();
        }

        public void reset() {
            this.type = 0;
            this.flags = 0;
            this.hostAddress = 0x7F000001;
            this.protocolVersion = 1;
        }
                
        public int getType() {
            return type;
        }

        public int getFlags() {
            return flags;
        }
    }
    
    public static class ResponseReader {
        
        private BerInput input;
        
        private ResponseSummary summary;
        private ResponseHeader  header;
        
        /**
         * Number of headers read successfully so far; next() compares it with the summary count.
         */
        private int recordIndex;
        
        public ResponseReader(BerInput input)
            throws java.io.IOException
        {
            this.summary = new ResponseSummary();
            this.header = new ResponseHeader();
        
            this.input = input;
            this.recordIndex = 0;
            
            // An IOException here escapes the constructor, so no reader is created for input whose
            // summary cannot be read.
            this.summary.read(this.input);
        }
        
        public boolean next() {
            if(this.recordIndex >= this.summary.getCount()) {
                return false;
            }
            
            try {
                // Clears the previous record's values before the next read.
                this.header.reset();
                this.header.read(this.input);
                // Advanced only after a full read; a failed read leaves the index unchanged and
                // next() returns false.
                ++this.recordIndex;
                return true;
            }
            catch(java.io.IOException e) {
            }
            
            return false;
        }
        
        /**
         * Reflects the header from the latest next() call; before the first call it returns the
         * reset default of 0.
         */
        public int getType() {
            return this.header.getType();
        }
        
        public int getFlags() {
            return this.header.getFlags();
        }
    }
}
