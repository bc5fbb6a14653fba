/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher). The app compiles
 * against the real class; its loadLibs loads SQLCipher's native library, which is built for Android
 * devices and throws UnsatisfiedLinkError on the JVM (Robolectric). This class comes first on the
 * test and run class path. The stand-in SupportFactory uses the platform SQLite, so there is nothing
 * to load. Only the member the app calls is declared.
 */
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public static synchronized void loadLibs(Context context) {
    }
}
