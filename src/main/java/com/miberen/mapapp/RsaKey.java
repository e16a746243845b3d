/*
 * Base for RSA keys holding a modulus and one exponent, with the private flag passed up to
 * AsymmetricKey. Only the constructor sets the fields.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * Base class for an RSA Key
 */
abstract class RsaKey extends AsymmetricKey {
    private BigInteger modulus;
    private BigInteger exponent;

    BigInteger getExponent() {
        return exponent;
    }

    BigInteger getModulus() {
        return modulus;
    }

    RsaKey(boolean isPrivate, BigInteger modulus, BigInteger exponent) {
        super(isPrivate);
        this.modulus = modulus;
        this.exponent = exponent;
    }
}
