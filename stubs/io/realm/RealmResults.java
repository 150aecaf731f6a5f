/*
 * Stand-in for Realm's io.realm.RealmResults: the objects a query found. As with Realm, it can only be read
 * while the Realm instance that made it is open.
 */
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) {
        realm.checkOpen();
        return items.get(index);
    }

    @Override
    public int size() {
        realm.checkOpen();
        return items.size();
    }
}
