// Stand-in for Firebase Auth's FacebookAuthProvider (not served): a credential from a Facebook token.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    static class Credential extends AuthCredential {
        final String token;

        Credential(String token) { this.token = token; }
    }

    public static AuthCredential getCredential(String accessToken) { return new Credential(accessToken); }
}
