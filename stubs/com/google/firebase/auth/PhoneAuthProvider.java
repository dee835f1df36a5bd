// Stand-in for Firebase Auth's PhoneAuthProvider (not served): "sends" a fresh 6-digit code by writing
// it to the log, then reports onCodeSent. getLastSentCode() lets tests read that code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final Map<String, String[]> sent = new HashMap<>();  // verification id -> number, code
    private static String lastSentCode;

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        String verificationId = UUID.randomUUID().toString();
        synchronized (sent) {
            sent.put(verificationId, new String[] {options.phoneNumber, code});
            lastSentCode = code;
        }
        Log.i("PhoneAuthProvider", "SMS to " + options.phoneNumber + ": verification code " + code);
        new Handler(Looper.getMainLooper()).post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without verificationId and smsCode");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Test hook: the code most recently "sent" by verifyPhoneNumber. */
    public static String getLastSentCode() {
        synchronized (sent) { return lastSentCode; }
    }

    // The verified number, or null when the code does not match the one sent for that id.
    static String phoneFor(PhoneAuthCredential credential) {
        synchronized (sent) {
            String[] entry = sent.get(credential.verificationId);
            return entry != null && entry[1].equals(credential.getSmsCode()) ? entry[0] : null;
        }
    }
}
