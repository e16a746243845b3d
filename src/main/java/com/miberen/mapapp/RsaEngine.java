/*
 * Core arithmetic of the RSA transform. It reads a byte range as a non-negative BigInteger below
 * the key's modulus and raises it to the key's exponent modulo the modulus. For a private key with
 * prime factors it uses the Chinese Remainder Theorem instead. It then writes the result back as
 * unsigned big-endian bytes. The key stored by init is shared by every step, so init must run
 * before any other call.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * This does your basic RSA algorithm
 */
class RsaEngine {

    private RsaKey key;

    BigInteger convertInput(byte[] data, int inOff, int inLen) {

        if (inLen > getInputBlockSize() + 1) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }

        byte[] block;
        // The bytes are copied only when a sub-range is requested; otherwise the caller's array is
        // read directly.
        if ((inOff != 0) || (inLen != data.length)) {
            block = new byte[inLen];
            System.arraycopy(data, inOff, block, 0, inLen);
        } else {
            block = data;
        }

        // Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80 or
        // above is not taken as negative.
        BigInteger input = new BigInteger(1, block);
        // A value at or above the modulus cannot be recovered after reduction mod n, so it is
        // rejected.
        if (input.compareTo(key.getModulus()) >= 0) {
            throw new IllegalArgumentException("input too large for RSA cipher.");
        }

        return input;
    }

    byte[] convertOutput(BigInteger result) {
        // toByteArray adds a leading zero byte when the top bit is set, to keep the sign positive;
        // for example, 200 gives {0, -56}. A result of zero gives {0}, which the check below turns
        // into an empty array.
        byte[] output = result.toByteArray();

        if (output[0] == 0) // have ended up with an extra zero byte, copy down.
        {
            byte[] tmp = new byte[output.length - 1];
            System.arraycopy(output, 1, tmp, 0, tmp.length);
            return tmp;
        }

        return output;
    }

    int getInputBlockSize() {
        int bitSize = key.getModulus().bitLength();

        // Rounds the bit length up to whole bytes; for example, a 2048-bit modulus gives (2048 +
        // 7) / 8 = 256.
        return (bitSize + 7) / 8;
    }

    void init(boolean forEncryption, RsaPrivateKey param) {
        this.key = param;
    }

    BigInteger processBlock(BigInteger input) {
        // Only private keys take the two-prime path; any other RsaKey uses one exponentiation with
        // its own exponent.
        if (key instanceof RsaPrivateKey) {
            RsaPrivateKey k = (RsaPrivateKey) key;

            /*
             * we have the extra factors, use the Chinese Remainder Theorem
             */
            BigInteger p = k.getP();
            BigInteger q = k.getQ();
            BigInteger dP = k.getDp();
            BigInteger dQ = k.getDq();
            BigInteger qInv = k.getQInv();

            // Each half works modulo one prime with a reduced exponent, which replaces one large
            // exponentiation mod n with two smaller ones.
            BigInteger mP = (input.remainder(p)).modPow(dP, p);
            BigInteger mQ = (input.remainder(q)).modPow(dQ, q);

            // Recombines the halves: h = qInv·(mP − mQ) mod p, then m = mQ + h·q. mod returns a
            // non-negative h even when mP < mQ.
            return (mP.subtract(mQ)).multiply(qInv).mod(p).multiply(q).add(mQ);
        } else {
            return input.modPow(key.getExponent(), key.getModulus());
        }
    }
}
