// Stand-in for Realm's Case: whether RealmQuery.contains minds letter case.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
