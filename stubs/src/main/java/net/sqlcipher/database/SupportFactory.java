/*
 * Stand-in for SQLCipher's SupportFactory (net.zetetic:android-database-sqlcipher). The app compiles
 * against the real class, but the real factory opens the database through SQLCipher's native
 * library, which is built for Android devices and can't load on the JVM (Robolectric). This class
 * comes first on the test and run class path and hands on to the platform SQLite instead, so the
 * database here is not encrypted. Only the constructor the app calls is declared.
 */
package net.sqlcipher.database;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class SupportFactory implements SupportSQLiteOpenHelper.Factory {
    private final SupportSQLiteOpenHelper.Factory platform = new FrameworkSQLiteOpenHelperFactory();

    /** The passphrase is taken as the real factory takes it, and not used: nothing is encrypted. */
    public SupportFactory(byte[] passphrase) {
    }

    @NonNull
    @Override
    public SupportSQLiteOpenHelper create(@NonNull SupportSQLiteOpenHelper.Configuration configuration) {
        return platform.create(configuration);
    }
}
