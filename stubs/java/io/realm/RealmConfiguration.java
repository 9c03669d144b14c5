// Stand-in for Realm Java (io.realm): not served for a plain JVM build; a small file-backed object store.
package io.realm;

import android.content.Context;

import java.io.File;

/** Where the store lives (`<files dir>/default.realm`), its schema version and migration. */
public class RealmConfiguration {

    private final String path;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        path = new File(builder.directory, "default.realm").getAbsolutePath();
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public String getPath() {
        return path;
    }

    public static class Builder {

        private final File directory;
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
            Context context = Realm.getApplicationContext();
            if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            directory = context.getFilesDir();
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) throw new IllegalArgumentException("A non-null migration must be provided");
            this.migration = migration;
            return this;
        }

        /** Accepted; the stand-in does not police which thread queries. */
        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        /** Accepted; the stand-in does not police which thread writes. */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
