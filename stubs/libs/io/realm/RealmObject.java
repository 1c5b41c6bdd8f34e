// Stand-in for Realm's RealmObject, the base of the app's models. It has no instance fields, as Gson
// serialises the models.
package io.realm;

public abstract class RealmObject implements RealmModel {
    // Takes this object (or the one kept under its primary key) out of the store and out of the
    // kept lists and references that hold it.
    public void deleteFromRealm() {
        Realm.deleteObject(this);
    }
}
