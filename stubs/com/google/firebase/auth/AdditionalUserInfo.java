// Stand-in for Firebase Auth's AdditionalUserInfo (not served): new when the uid first signs in in
// this process.
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean isNewUser;

    AdditionalUserInfo(boolean isNewUser) { this.isNewUser = isNewUser; }

    public boolean isNewUser() { return isNewUser; }
}
