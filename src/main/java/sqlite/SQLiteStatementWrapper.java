/*
 * Adapts an Android SQLiteStatement to the SupportStatement contract. The statement goes to the
 * program superclass and is also kept in its own field, so update and delete statements can run.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SupportStatement;

/**
 * Wrapper around Android's SQLiteStatement that implements SupportStatement.
 */
public final class SQLiteStatementWrapper extends SQLiteProgramWrapper implements SupportStatement {
   public final SQLiteStatement statement;

   public SQLiteStatementWrapper(SQLiteStatement statement) {
      super(statement);
      this.statement = statement;
   }

   public final int executeUpdateDelete() {
      // Returns the number of rows the statement changed.
      return this.statement.executeUpdateDelete();
   }
}
