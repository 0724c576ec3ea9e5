/*
 * Builds a user identity record from a binary element payload in one of two layouts: an 8-byte
 * packed number, or a length-prefixed ASCII list of comma-separated key=value tokens. The static
 * parse method picks the layout by payload length and fills a fresh instance through the private
 * per-key parsers. It returns null rather than throwing when the payload cannot be read. A record
 * is valid once it holds a UUID or a GUID, and toString writes the same key=value form the text
 * layout uses.
 */
package com.zentaro.blpapi.impl;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Bpuid {

    private static Logger logger = LoggerFactory.getLogger("blpapi.Bpuid");
    private Integer uuid;
    private Integer guid;

    //---------------------------------------------
    // Seat type enumeration
    //---------------------------------------------
    public enum SeatType {
        INVALID_SEAT(-1),
        BPS(0),
        NONBPS(1);

        private final int value;

        SeatType(int value) {
            this.value = value;
        }

        public int toInt() {
            return this.value;
        }

        /**
         * Any number other than 0 or 1 maps to INVALID_SEAT rather than failing, so callers never
         * get null; for example 2 and 3 both give INVALID_SEAT.
         */
        public static SeatType fromInt(int value) {
            switch(value) {
                case 0:
                    return BPS;
                case 1:
                    return NONBPS;
                case -1:        // Falls through
                default:
                    return INVALID_SEAT;
            }
        }
    };
    /**
     * Stays INVALID_SEAT unless a P token or the packed layout sets it; parse replaces it with BPS
     * when the text has no P token.
     */
    private SeatType seatType = SeatType.INVALID_SEAT;
    private String userName;
    private String applicationName;
    private String serviceName;
    private String dataAddress;

    //---------------------------------------------
    // Private field parsers
    //---------------------------------------------

    private boolean parseUuid(String key) {
        // Accepts only keys of the form U=<integer>; a missing '=', an empty value or digits
        // outside the int range make it return false and leave uuid unchanged.
        String str = stripPrefix(key, "U");
        if (str == null) {
            return false;
        }

        try {
            uuid = new Integer(str);
        } catch (java.lang.NumberFormatException e) {
            logger.log(Level.FINEST,"Exception in parsing UUID " + key,e);
            return false;
        }

        return true;
    }

    private boolean parseGuid(String key) {
        String str = stripPrefix(key, "A");
        if (str == null) {
            return false;
        }

        try {
            guid = new Integer(str);
        } catch (NumberFormatException e) {
            logger.log(Level.FINEST,"Exception in parsing GUID " + key,e);
            return false;
        }

        return true;
    }

    /**
     * The number must parse as an int, but any int is accepted: P=7 sets INVALID_SEAT and still
     * returns true.
     */
    private boolean parseSeatType(String key) {
        String str = stripPrefix(key, "P");
        if (str == null) {
            return false;
        }

        try {
            seatType = SeatType.fromInt(Integer.parseInt(str));
        } catch (NumberFormatException e) {
            logger.log(Level.FINEST,"Exception in parsing SeatType " + key,e);
            return false;
        }

        return true;
    }

    /**
     * Fails on a missing NU= prefix or an empty value; the other name and address parsers below
     * follow the same rule.
     */
    private boolean parseUserName(String key) {
        userName = stripPrefix(key, "NU");
        return userName != null && !userName.equals("");
    }

    private boolean parseApplicationName(String key) {
        applicationName = stripPrefix(key, "NA");
        return applicationName != null && !applicationName.equals("");
    }

    private boolean parseServiceName(String key) {
        serviceName = stripPrefix(key, "NS");
        return serviceName != null && !serviceName.equals("");
    }

    private boolean parseDataAddress(String key) {
        dataAddress = stripPrefix(key, "DA");
        return dataAddress != null && !dataAddress.equals("");
    }

    //---------------------------------------------
    // Private helpers.
    //---------------------------------------------
    private String stripPrefix(String key, String prefix) {
        // Returns the text after prefix plus '=', or null otherwise; key NU=alice with prefix NU
        // gives alice, while NUX=1 does not match NU.
        prefix += "=";
        if (!key.startsWith(prefix)) {
            return null;
        }
        return key.substring(prefix.length());
    }

    private static Bpuid fromLongBuffer(ByteBuffer buffer) {
        Bpuid puid = new Bpuid();

        // Read big-endian, the ByteBuffer default: bits 0 to 31 hold the UUID, bits 32 to 61 the
        // GUID and bits 62 to 63 the seat type.
        long value = buffer.getLong();
        puid.uuid = (int) ((value) & ((1L << 32) - 1));
        puid.guid = (int) ((value >>> 32) & ((1L << 30) - 1));
        // The unsigned shift leaves only the top two bits, 0 to 3; 0 gives BPS, 1 NONBPS, and 2 or
        // 3 INVALID_SEAT.
        SeatType v = SeatType.fromInt((int)(value>>>62));
        puid.seatType = v;

        return puid.isValid() ? puid : null;
    }

    //---------------------------------------------
    // Public factory
    //---------------------------------------------
    public static Bpuid parse(BinaryElement buffer) {
        // The element must be non-null and of type 13; these checks run only when assertions are
        // enabled.
        assert null != buffer;
        assert 13 == buffer.type();

        byte[] data = buffer.getPayload();

        if (null == data) {
            return null;
        }

        ByteBuffer bb = ByteBuffer.wrap(data);

        // Exactly eight bytes selects the packed layout; any other length is read as the text
        // layout.
        if (data.length == 8) {
            return fromLongBuffer(bb);
        }

        // The text layout starts with a big-endian int giving the text length; the text itself
        // begins at offset 8.
        int size = bb.getInt();

        Bpuid puid = new Bpuid();

        String buf = null;
        try {
            // If size is negative or runs past the end of data, this throws and parse returns
            // null; a 20-byte payload allows size up to 12.
            buf = new String(data, 8, size, "US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            return null;
        }
        catch (IndexOutOfBoundsException e) {
            logger.log(Level.FINEST,"Exception Bpuid " + buf,e);
            return null;
        }

        // ok is not reset per token, and an unknown first letter leaves it as it was: in U=5,X=1
        // the X token is skipped, but X=1 as the first token leaves ok false and parse returns
        // null.
        boolean ok = false;
        boolean isSeatTypeMissing = true;
        StringTokenizer st = new StringTokenizer(buf, ",");
        while (st.hasMoreTokens()) {
            String key = st.nextToken();

            if (key.length() < 2) {
                continue;
            }

            switch (key.charAt(0)) {
                case 'A':
                    ok = puid.parseGuid(key);
                    break;
                case 'P':
                    ok = puid.parseSeatType(key);
                    isSeatTypeMissing = false;
                    break;
                case 'U':
                    ok = puid.parseUuid(key);
                    break;
                case 'N':
                    // Two-letter keys need a third character; a bare NU leaves ok unchanged, as an
                    // unknown second letter does.
                    if (key.length() <= 2) {
                        break;
                    }

                    switch (key.charAt(1)) {
                        case 'U':
                            ok = puid.parseUserName(key);
                            break;
                        case 'A':
                            ok = puid.parseApplicationName(key);
                            break;
                        case 'S':
                            ok = puid.parseServiceName(key);
                            break;
                        default:

                    }
                    break;
                case 'D':
                    if (key.length() <= 2) {
                        break;
                    }

                    if (key.charAt(1) == 'A') {
                        ok = puid.parseDataAddress(key);
                    }
                    break;
                default:

            }
            // Any recognised key that fails to parse rejects the whole payload, even if other keys
            // were valid.
            if (!ok) {
                return null;
            }
        }

        if (!puid.isValid()) {
            return null;
        }

        // With no P key the seat type defaults to BPS; an explicit but unknown P value stays
        // INVALID_SEAT.
        if (isSeatTypeMissing) {
            puid.seatType = SeatType.BPS;
        }

        return puid;
    }

    //---------------------------------------------
    // Accessors
    //---------------------------------------------
    public Integer getUuid(){
        return this.uuid;
    }

    public Integer getGuid(){
        return this.guid;
    }

    public int getSeatTypeValue() {
        return seatType.toInt();
    }

    public String getUserName(){
        return this.userName;
    }

    public String getApplicationName(){
        return this.applicationName;
    }

    public String serviceName(){
        return this.serviceName;
    }

    public String getDataAddress(){
        return this.dataAddress;
    }

    public boolean isValid() {
        // Only the identifiers count: a record with names but no UUID or GUID is invalid.
        return uuid != null || guid != null;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();

        if (!isValid()) {
            sb.append("Invalid");
            return sb.toString();
        }

        // The UUID leads when present, otherwise the GUID does; uuid 5, guid 7 and seat BPS give
        // U=5,A=7,P=0.
        if (uuid != null)
        {
            sb.append("U=").append(uuid);
            if (guid != null) {
                sb.append(",A=").append(guid);
            }
        }
        else {
            sb.append("A=").append(guid);
        }

        sb.append(",P=").append(seatType.toInt());

        if (userName != null)
            sb.append(",NU=").append(userName);
        if (applicationName != null)
            sb.append(",NA=").append(applicationName);
        if (serviceName != null)
            sb.append(",NS=").append(serviceName);
        if (dataAddress != null)
            sb.append(",DA=").append(dataAddress);

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Bpuid other = (Bpuid) obj;
        if ((this.uuid == null) ? (other.uuid != null) : !this.uuid.equals(other.uuid)) {
            return false;
        }
        if ((this.guid == null) ? (other.guid != null) : !this.guid.equals(other.guid)) {
            return false;
        }
        if (this.seatType != other.seatType) {
            return false;
        }
        if ((this.userName == null) ? (other.userName != null) : !this.userName.equals(other.userName)) {
            return false;
        }
        if ((this.applicationName == null) ? (other.applicationName != null) : !this.applicationName.equals(other.applicationName)) {
            return false;
        }
        if ((this.serviceName == null) ? (other.serviceName != null) : !this.serviceName.equals(other.serviceName)) {
            return false;
        }
        if ((this.dataAddress == null) ? (other.dataAddress != null) : !this.dataAddress.equals(other.dataAddress)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the seven fields that equals compares, with multiplier 23, so equal records get
        // equal hashes.
        int hash = 7;
        hash = 23 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        hash = 23 * hash + (this.guid != null ? this.guid.hashCode() : 0);
        hash = 23 * hash + (this.seatType != null ? this.seatType.hashCode() : 0);
        hash = 23 * hash + (this.userName != null ? this.userName.hashCode() : 0);
        hash = 23 * hash + (this.applicationName != null ? this.applicationName.hashCode() : 0);
        hash = 23 * hash + (this.serviceName != null ? this.serviceName.hashCode() : 0);
        hash = 23 * hash + (this.dataAddress != null ? this.dataAddress.hashCode() : 0);
        return hash;
    }

}
