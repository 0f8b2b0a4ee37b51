// Stand-in for Realm Java's io.realm.RealmObject: base of stored models. An object is managed when it is the
// store's own row (returned by a query or by copyToRealmOrUpdate); other objects are plain, unmanaged values.
package io.realm;

public abstract class RealmObject {
    Realm.Store realmStore;
    boolean realmDeleted;

    public RealmObject() {
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("This object is not managed by Realm.");
        }
        realmStore.remove(this);
    }

    public final boolean isValid() {
        return !realmDeleted;
    }
}
