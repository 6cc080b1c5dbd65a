/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (net.zetetic:android-database-sqlcipher).
 * That library is an AAR whose native code loads on no host, so this stand-in hands on to
 * android.database.sqlite, which Robolectric runs for real. The database is not encrypted.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
