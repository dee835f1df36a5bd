// Stand-in for Cloud Firestore's Query (in-memory replacement): equality and range filters,
// orderBy (documents without the field drop out, ties go by document id), limit, get and listen.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    /** Each filter is {field, comparison sign (0 equal, 1 greater, -1 less), value}. */
    private final List<Object[]> filters;
    /** Each order is {field, Direction}. */
    private final List<Object[]> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, 0, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, 1, value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, -1, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orders);
        o.add(new Object[] {field, direction});
        return new Query(firestore, path, filters, o, limit);
    }

    public Query limit(long limit) {
        // Any value is taken here: zero gives an empty result and a negative one means no limit,
        // whereas Firestore rejects a limit that is not positive.
        return new Query(firestore, path, filters, orders, limit);
    }

    public Task<QuerySnapshot> get() {
        // The query runs before this returns, so the task is already complete, unlike Firestore's
        // get(), which completes later.
        return Tasks.forResult(firestore.query(this));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(() -> firestore.query(this), listener);
    }

    private Query where(String field, int sign, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[] {field, sign, CustomClassMapper.serialize(value)});
        return new Query(firestore, path, f, orders, limit);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            Object value = data.get(f[0]);
            if (!data.containsKey(f[0]) || typeOrder(value) != typeOrder(f[2])
                    || Integer.signum(compareValues(value, f[2])) != (Integer) f[1]) return false;
        }
        return true;
    }

    /** Sorts the matched documents in query order and applies the limit. */
    List<QueryDocumentSnapshot> order(List<QueryDocumentSnapshot> docs) {
        List<Object[]> o = new ArrayList<>(orders);
        for (Object[] f : filters) if (o.isEmpty() && (Integer) f[1] != 0) o.add(new Object[] {f[0], Direction.ASCENDING});
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) {
            boolean hasFields = true;
            for (Object[] order : o) hasFields &= d.data.containsKey(order[0]);
            if (hasFields) result.add(d);
        }
        boolean lastDescending = !o.isEmpty() && o.get(o.size() - 1)[1] == Direction.DESCENDING;
        Collections.sort(result, (a, b) -> {
            for (Object[] order : o) {
                int c = compareValues(a.data.get(order[0]), b.data.get(order[0]));
                if (c != 0) return order[1] == Direction.DESCENDING ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return lastDescending ? -c : c;
        });
        return limit >= 0 && result.size() > limit ? new ArrayList<>(result.subList(0, (int) limit)) : result;
    }

    /** Firestore's order of value types: null, booleans, numbers, timestamps, strings, lists, maps. */
    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Timestamp) return 3;
        if (v instanceof String) return 4;
        return v instanceof List ? 5 : 6;
    }

    private static int compareValues(Object a, Object b) {
        int t = Integer.compare(typeOrder(a), typeOrder(b));
        if (t != 0 || a == null) return t;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Lists and maps that differ are ordered by their toString() text here, whereas Firestore
        // compares lists element by element and maps by their sorted keys and values.
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }
}
