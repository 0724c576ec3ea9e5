/*
 * Holds the largest unsigned 64-bit value, 2^64 - 1, as a BigInteger.
 */
package com.zentaro.blpapi.impl;

import java.math.BigInteger;

public class Uint64Constants
{
	public static final BigInteger MAX_UINT64 = new BigInteger("FFFFFFFFFFFFFFFF", 16);
}
