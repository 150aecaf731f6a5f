/*
 * Stand-in for Realm's io.realm.RealmQuery: conditions on named fields, joined by AND, over the objects of
 * one model class in the Realm stand-in's store. Just the conditions the app calls.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    /** Objects whose date field is set and later than the given date. */
    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(fieldName, v -> v != null && ((Date) v).after(value));
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        for (RealmObject o : Realm.snapshot(clazz)) {
            boolean all = true;
            for (Predicate<Object> c : conditions) {
                if (!c.test(o)) { all = false; break; }
            }
            if (all) found.add(clazz.cast(o));
        }
        return new RealmResults<>(realm, found);
    }

    /** The first object that meets the conditions, or null. */
    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        realm.checkOpen();
        final Field f = RealmObject.field(clazz, fieldName);
        conditions.add(o -> test.test(RealmObject.read(o, f)));
        return this;
    }
}
