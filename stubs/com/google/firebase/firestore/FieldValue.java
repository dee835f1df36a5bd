// Stand-in for Cloud Firestore's FieldValue sentinels (in-memory replacement): serverTimestamp,
// increment and arrayUnion, resolved by the store when a write is applied.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(null, null);

    private final Number increment;
    private final List<Object> union;

    private FieldValue(Number increment, List<Object> union) {
        this.increment = increment;
        this.union = union;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    public static FieldValue increment(long l) {
        return new FieldValue(l, null);
    }

    @SuppressWarnings("unchecked")
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(null, (List<Object>) CustomClassMapper.serialize(Arrays.asList(elements)));
    }

    /** The value this sentinel writes over {@code old}. */
    Object apply(Object old, Timestamp now) {
        // The local commit time is stored at once, whereas Firestore's own snapshots of a pending
        // write show null here until the server sets the time.
        if (this == SERVER_TIMESTAMP) return now;
        if (increment != null) {
            if (!(old instanceof Long || old instanceof Double)) return increment;
            if (old instanceof Long) return (Long) old + increment.longValue();
            return ((Number) old).doubleValue() + increment.doubleValue();
        }
        List<Object> result = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
        for (Object e : union) if (!result.contains(e)) result.add(e);
        return result;
    }
}
