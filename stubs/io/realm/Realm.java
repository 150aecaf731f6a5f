/*
 * Stand-in for Realm's Java API (io.realm.Realm). Realm's database is native Android code that cannot run on
 * the JVM, so this class keeps just the members that the app calls, over a small in-memory object store that
 * lives as long as the process: objects are kept per model class and found again by field values.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Context applicationContext;
    /** The store: every saved object, per model class. Guarded by the class's monitor. */
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    private boolean closed = false;

    /** Sets up the stand-in for the process, as Realm.init does: remembers the application context. */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** A new instance on the default store. Realm.init must have run first, as with Realm. */
    public static synchronized Realm getDefaultInstance() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Adds a new object whose primary key field (marked {@link io.realm.annotations.PrimaryKey}) holds the given
     * value. As in Realm, a second object with the same key is refused.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        java.lang.reflect.Field key = RealmObject.primaryKeyField(clazz);
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key.");
        }
        synchronized (Realm.class) {
            for (RealmObject o : objects(clazz)) {
                if (java.util.Objects.equals(RealmObject.read(o, key), primaryKeyValue)) {
                    throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                }
            }
            try {
                E created = clazz.getDeclaredConstructor().newInstance();
                key.set(created, primaryKeyValue);
                objects(clazz).add(created);
                return created;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
            }
        }
    }

    /**
     * Runs the transaction on a background thread, on its own instance, then reports to the caller's looper
     * thread (or directly when the caller has no looper), as Realm does.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        final Handler caller = looper != null ? new Handler(looper) : null;
        new Thread(() -> {
            Realm background = new Realm();
            Throwable failure = null;
            synchronized (Realm.class) {
                try {
                    transaction.execute(background);
                } catch (Throwable t) {
                    failure = t;
                }
            }
            background.close();
            final Throwable error = failure;
            Runnable report = () -> {
                if (error == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(error);
                }
            };
            if (caller != null) caller.post(report); else report.run();
        }, "realm-async").start();
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** A snapshot of the stored objects of one class. */
    static List<RealmObject> snapshot(Class<?> clazz) {
        synchronized (Realm.class) {
            return new ArrayList<>(objects(clazz));
        }
    }

    private static List<RealmObject> objects(Class<?> clazz) {
        return STORE.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
