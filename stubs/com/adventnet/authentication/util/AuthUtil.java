/* Stand-in for the host server framework, which cannot be had here: only the members this library calls. */
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }
}
