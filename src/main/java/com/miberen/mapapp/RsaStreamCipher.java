/*
 * Lazily built singleton that decrypts a stream block by block with a private key assembled from
 * constants. getInstance builds the key and the cipher on first use. process then reads 16-byte
 * blocks, runs each through RsaCipher and writes the result. Output blocks can be shorter than 16
 * bytes because leading zeros are dropped. Both streams are closed whether or not processing
 * succeeds.
 */
package com.miberen.mapapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * A helper class to decrypt data with a fixed RSA key.
 */
class RsaStreamCipher {

    private static RsaStreamCipher instance = null;

    private RsaCipher rsaEngine;

    /**
     * @return the one and only instance of the RsaStreamCipher class.
     */
    static RsaStreamCipher getInstance() {
        if (instance == null) {
            final RsaPrivateKey privKey = createPrivateKey();
            instance = new RsaStreamCipher(privKey);
        }
        return instance;
    }

    private static RsaPrivateKey createPrivateKey() {
        // The constants must form one consistent key: p·q equals the modulus, and dP, dQ and qInv
        // follow from d, p and q.
        final BigInteger modulus = new BigInteger("259477867430274581337978454488626938751");
        final BigInteger exponent = new BigInteger("9223372036854775807");
        final BigInteger d = new BigInteger("134384964845711125507090188211431860479");
        final BigInteger p = new BigInteger("17589019049494638143");
        final BigInteger q = new BigInteger("14752264847750552257");
        final BigInteger dP = new BigInteger("171511380979028979");
        final BigInteger dQ = new BigInteger("9797499245056507327");
        final BigInteger qInv = new BigInteger("10406242890144093010");

        return new RsaPrivateKey(modulus, exponent, d, p, q, dP, dQ, qInv);
    }

    /**
     * Processes the given input stream in blocks of 16 bytes and writes the decrypted data to the given output stream.
     * Both streams are closed afterwards.
     *
     * @param in  the input.
     * @param out the output.
     */
    void process(InputStream in, OutputStream out) throws IOException {
        try {
            final int byteSize = 16;

            byte[] out16 = new byte[byteSize];
            // Every pass processes the whole 16-byte buffer, whatever count read returned, so the
            // input is expected to arrive as whole 16-byte blocks.
            while (in.read(out16) != -1) {
                final byte[] processed = rsaEngine.process(out16, 0, byteSize);
                out.write(processed);
            }
            out.flush();
        } finally {
            // Because process closes both streams, callers must not use either stream after it
            // returns.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * C'tor
     *
     * @param key     the private key to initialise the RSA cipher with
     */
    RsaStreamCipher(RsaPrivateKey key) {
        try {
            rsaEngine = new RsaCipher();
            // false selects decryption. Any exception is printed and not rethrown, so construction
            // always completes.
            rsaEngine.init(false, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
