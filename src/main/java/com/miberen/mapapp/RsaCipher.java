/*
 * Transforms a single RSA block. init creates the engine on first use and hands it the key.
 * process converts bytes to a number, applies the key and converts back. init must come before
 * process, or process throws IllegalStateException. A later init reuses the same engine and only
 * replaces its key.
 */
package com.miberen.mapapp;

import java.math.BigInteger;

/**
 * A wrapper around the RSA engine that transforms single blocks.
 */
class RsaCipher {

    private RsaEngine engine;

    /**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for encryption, if false for decryption.
     * @param key           the key to be used.
     */
    void init(boolean forEncryption, RsaPrivateKey key) {
        if (engine == null) {
            engine = new RsaEngine();
        }
        engine.init(forEncryption, key);
    }


    /**
     * do the RSA conversion
     *
     * @param in    the buffer containing the data to be transformed.
     * @param inOff offset into the in array the data starts at.
     * @param len   the number of bytes to be copied out of the in array.
     * @return byte[] containing the output.
     * @throws IllegalStateException if the cipher is not initialised.
     */
    byte[] process(byte[] in, int inOff, int len) {
        if (engine == null) {
            throw new IllegalStateException("RSA engine not initialised");
        }

        // Throws IllegalArgumentException for input that is too long or whose value is not below
        // the modulus.
        BigInteger input = engine.convertInput(in, inOff, len);
        BigInteger result = engine.processBlock(input);
        // Leading zero bytes are dropped, so the output may be shorter than the input range.
        return engine.convertOutput(result);
    }
}
