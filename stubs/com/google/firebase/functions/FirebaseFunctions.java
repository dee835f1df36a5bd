// Stand-in for Cloud Functions for Firebase (not served): the app's three callables, answered here.
// getServerTimestamp gives the current time; getSchoolApiUrl points a school of the Firestore
// replacement's "schools" (by its "id" field) at the school API replacement (standin.StandInServer)
// and answers 404 for any other; getGooglePurchaseVerification always refuses.
package com.google.firebase.functions;

import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import standin.StandInServer;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() { return INSTANCE; }

    public HttpsCallableReference getHttpsCallable(String name) { return new HttpsCallableReference(name); }

    static Object answer(String name, Object data) throws FirebaseFunctionsException {
        HashMap<String, Object> result = new HashMap<>();
        switch (name) {
            case "getServerTimestamp":
                result.put("serverTimestamp", System.currentTimeMillis());
                return result;
            case "getSchoolApiUrl":
                Object schoolId = data instanceof Map ? ((Map<?, ?>) data).get("schoolId") : null;
                if (schoolId == null || FirebaseFirestore.getInstance().collection("schools")
                        .whereEqualTo("id", schoolId).get().getResult().isEmpty()) {
                    result.put("code", 404);
                    result.put("message", "School not found");
                    return result;
                }
                result.put("code", 200);
                result.put("authorization", StandInServer.schoolApiAuth());
                result.put("severUrl", StandInServer.schoolApiUrl());
                return result;
            case "getGooglePurchaseVerification":
                result.put("code", 403);
                result.put("message", "Purchase not verified");
                return result;
            default:
                throw new FirebaseFunctionsException("NOT_FOUND", "No callable named " + name);
        }
    }
}
