// Stand-in for Realm's RealmModel: the marker of the classes the in-memory store of Realm.java keeps.
package io.realm;

public interface RealmModel {
}
