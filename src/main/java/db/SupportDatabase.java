/*
 * Closeable database handle that can switch write-ahead logging and exposes its underlying
 * wrapper.
 */
package db;

import java.io.Closeable;

import sqlite.SQLiteDatabaseWrapper;

public interface SupportDatabase extends Closeable {
   void setWriteAheadLoggingEnabled(boolean enabled);

   SQLiteDatabaseWrapper getDatabase();
}
