/*
 * Closeable prepared-statement contract that binds blob, double, long, null or string values to
 * numbered parameters.
 */
package db;

import java.io.Closeable;

public interface SupportStatement extends Closeable {
   /**
    * Unlike the other binders, this one takes the value before the index.
    */
   void bindBlob(byte[] value, int index);

   void bindDouble(int index, double value);

   void bindLong(int index, long value);

   void bindNull(int index);

   void bindString(int index, String value);
}
