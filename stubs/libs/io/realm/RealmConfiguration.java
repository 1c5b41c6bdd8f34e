// Stand-in for Realm's RealmConfiguration: the in-memory store of Realm.java has no schema or file,
// so the settings are only taken.
package io.realm;

public class RealmConfiguration {
    public static class Builder {
        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
