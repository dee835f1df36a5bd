// Stand-in for Firebase Auth's FirebaseAuth (not served): one in-process account store. Sign-in with a
// phone or Facebook credential makes a user whose uid is derived from the number or the token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Set<String> knownUids = new HashSet<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public synchronized FirebaseUser getCurrentUser() { return currentUser; }

    public synchronized String getUid() { return currentUser == null ? null : currentUser.getUid(); }

    public synchronized void signOut() { currentUser = null; }

    /** Test hook: signs out and forgets every account but [uids], so their next sign-in is not new. */
    public synchronized void resetForTests(String... uids) {
        signOut();
        knownUids.clear();
        knownUids.addAll(Arrays.asList(uids));
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        if (credential instanceof PhoneAuthCredential) {
            String phone = PhoneAuthProvider.phoneFor((PhoneAuthCredential) credential);
            if (phone == null) {
                return Tasks.forException(new FirebaseException("The sms verification code used to create the phone auth credential is invalid. Please resend the verification code sms and be sure use the verification code provided by the user."));
            }
            user = new FirebaseUser("phone-" + phone.replaceAll("\\D", ""), phone);
        } else {
            user = new FirebaseUser("fb-" + ((FacebookAuthProvider.Credential) credential).token, null);
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user, knownUids.add(user.getUid())));
    }
}
