// Stand-in for Realm Java's io.realm.RealmConfiguration: names one in-memory store (see Realm).
package io.realm;

/**
 * Before Realm.init, Builder takes an empty directory; Realm throws instead.
 */
public class RealmConfiguration {
    final String key;

    private RealmConfiguration(String key) {
        this.key = key;
    }

    public static class Builder {
        private final String directory = Realm.directory;
        private String name = Realm.DEFAULT_NAME;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory + "/" + name);
        }
    }
}
