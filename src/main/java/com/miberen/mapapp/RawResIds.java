/*
 * Exposes the raw trust_certificate resource id as a Java constant.
 */
package com.miberen.mapapp;

/** Resource ids under the names the code gives them (written by build/resgen.py). */
public final class RawResIds {
    public static final int trustCertificate = R.raw.trust_certificate;
}
