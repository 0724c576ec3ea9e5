/*
 * Static helpers for unsigned integer values held in Java's signed types. Some check a range and
 * narrow the value while keeping its bit pattern, others mask it back to a wider type, and the
 * rest encode a string as UTF-8 or write an int big-endian.
 */
package com.zentaro.blpapi.impl;

import java.math.BigInteger;

public class ByteCodec {
    
      private final static BigInteger ZERO = BigInteger.valueOf(0);
      
      /**
       * Accepts 0..65535; 65535 comes back as the short -1, with the same 16 bits.
       */
      public static short toUnsignedShort(int i) throws NumberFormatException
      {
          if(i > 0xFFFF || i < 0)
              throw new NumberFormatException();
          return (short) i;
      }
      
      /**
       * Accepts 0..4294967295; 4294967295L comes back as the int -1.
       */
      public static int toUnsignedInt(long l) throws NumberFormatException
      {
          if(l > 0xFFFFFFFFL || l < 0)
              throw new NumberFormatException();
          return (int) l;
      }
      
      /**
       * Masking undoes sign extension: (byte) -1 gives 255 here, and (short) -1 gives 65535 below.
       */
      public static short unsignedByteToShort(byte b) {
          return (short) (0xff & b); 
      }
      
      public static int unsignedShortToInt(short b) {
          return 0xffff &  b;
      }
      
      public static long unsignedIntToLong(int b) {
          return 0xffffffffL &  b;
      }
      
      public static BigInteger unsignedLongToBigInteger(long b) {
          return BigInteger.valueOf(b).and(Uint64Constants.MAX_UINT64);
      }
      
      /**
       * Unlike the to* methods, these checks throw IllegalArgumentException and return the value
       * unchanged.
       */
      public static short checkUnsignedByte(short b) throws IllegalArgumentException { 
          if (!(b < 256 && b >= 0)) throw new IllegalArgumentException();
          return b;
      }
      
      public static int checkUnsignedShort(int b) throws IllegalArgumentException { 
          if (!(b < (1<<16) && b >= 0)) throw new IllegalArgumentException();
          return b;
      }
      
      public static long checkUnsignedInt(long b) throws IllegalArgumentException {
          if (!(b < (1L<<32) && b >= 0))  {
              throw new IllegalArgumentException();
          }
          return b;
      }

      /**
       * The string's UTF-8 bytes.
       */
      public static byte[] toBytes(String s) {
          return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
      }

      /**
       * Writes the value big-endian into dest[offset..offset+3].
       */
      public static void writeInt(int value, byte[] dest, int offset) {
          // For example, 0x01020304 stores 01, 02, 03, 04 starting at offset; dest needs room for
          // offset+4 bytes, or an ArrayIndexOutOfBoundsException is thrown.
          dest[offset] = (byte) (value >>> 24);
          dest[offset + 1] = (byte) (value >>> 16);
          dest[offset + 2] = (byte) (value >>> 8);
          dest[offset + 3] = (byte) value;
      }
}
