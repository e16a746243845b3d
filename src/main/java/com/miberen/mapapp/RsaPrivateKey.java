/*
 * RSA private key that puts the private exponent in the base class and keeps the two primes, their
 * reduced exponents and the inverse of q mod p, which RsaEngine uses for the two-prime path.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * An RSA private key with the factors for the Chinese Remainder Theorem.
 */
class RsaPrivateKey extends RsaKey {
    private BigInteger publicExponent;
    private BigInteger p;
    private BigInteger q;
    private BigInteger dp;
    private BigInteger dq;
    /**
     * Must satisfy q·qInv ≡ 1 (mod p), or RsaEngine's recombination yields a wrong result.
     */
    private BigInteger qInv;


    BigInteger getDp() {
        return dp;
    }

    BigInteger getDq() {
        return dq;
    }

    BigInteger getP() {
        return p;
    }

    BigInteger getQ() {
        return q;
    }

    BigInteger getQInv() {
        return qInv;
    }


    RsaPrivateKey(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
                  BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        // The private exponent becomes the base exponent, so getExponent returns d, not the public
        // exponent.
        super(true, modulus, privateExponent);
        this.publicExponent = publicExponent;
        this.p = p;
        this.q = q;
        this.dp = dP;
        this.dq = dQ;
        this.qInv = qInv;
    }
}
