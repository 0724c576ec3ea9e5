/*
 * Turns a lookup string into a buffer made of three parts. First comes an 8-byte prefix, then the
 * string's bytes padded with zeros to a multiple of four, then the 16-byte MD5 of those bytes
 * followed by the constructor's key. Each call rewrites the shared prefix and the digest state.
 */
package com.zentaro.blpapi.impl;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class Md5Signer implements ByteLookup {
    private byte[] key;
    private byte[] prefix;
    private MessageDigest md5;

    public Md5Signer(byte[] key) {
        this.key = key;
        prefix = new byte[8];
        prefix[0] = 1;
        prefix[1] = prefix[2] = prefix[3] = 0;

        try {
            md5 = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex) {
            // null means fail
        }
    }

    /**
     * Returns an empty array when MD5 is unavailable or the string yields no bytes.
     */
    public byte[] lookupBytes(String key) {
        if (md5 == null) {
            return new byte[0];
        }

        byte[] keyBytes = ByteCodec.toBytes(key);
        if (keyBytes == null) {
            return new byte[0];
        }

        int keyLen = keyBytes.length;
        int keyLenAligned;
        if (keyLen % 4 == 0) {
            keyLenAligned = keyLen;
        }
        else {
            // Example: 5 key bytes pad to 8, so the buffer is 8 + 8 + 16 = 32 bytes and the prefix
            // length is 24.
            keyLenAligned = 4 * ((keyLen / 4) + 1);
        }

        // buf = prefix + key + alignment bytes + md5 hash
        byte[] buf = new byte[prefix.length + keyLenAligned + 16];
        for (int i = keyLen; i < keyLenAligned; ++i) {
            buf[prefix.length + i] = 0;
        }

        // set payload length (aligned key + hash) in prefix
        ByteCodec.writeInt(keyLenAligned + 16, prefix, 4);

        System.arraycopy(prefix,   0, buf, 0,             prefix.length);
        System.arraycopy(keyBytes, 0, buf, prefix.length, keyLen);

        // write the MD5 hash directly into buf, after the key + alignment
        md5.update(keyBytes);
        md5.update(this.key);
        try {
            // digest also resets the MessageDigest, so the next call hashes from a clean state.
            md5.digest(buf, prefix.length + keyLenAligned, 16);
        }
        catch (DigestException ex) {
            // never thrown
        }

        return buf;
    }
}
