/*
 * Reports sign-in failures with a category from SignInError and a message.
 */
package com.miberen.mapapp;

public interface SignInListener {

    enum SignInError {
        NONE,
        NO_NETWORK,
        NOT_SIGNED_IN,
        COMMUNICATION_ERROR,
        OTHER
    }

    void onError(SignInError errorType, String msg);
}
