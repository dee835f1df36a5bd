// Stand-in for Cloud Functions' FirebaseFunctionsException (not served): a failed call's code and details.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    private final String code;

    FirebaseFunctionsException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() { return code; }

    public Object getDetails() { return null; }
}
