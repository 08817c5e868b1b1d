/*
 * Implements the JDBC Statement contract over a jDALConnection by keeping the current result set,
 * the last update count and statement options as fields. The execute path runs compile, run and
 * release, then loadResult decides whether a result set or an update count is now current. Each of
 * those four steps throws "not implemented" in this class. executeQuery, executeUpdate,
 * executeBatch and the getMoreResults variants are all built on that one execute path and the
 * result state it leaves behind. Option setters only store values on this object.
 */
package com.brimevan.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;

public class PBStatement implements Statement {

  protected jDALConnection conn = null;
  protected ResultSet result = null;
  /**
   * -1 means there is no update count; closeResult restores this, and executeBatch and
   * getMoreResults(CLOSE_ALL_RESULTS) use it to stop.
   */
  protected int updateCount = -1;
  /**
   * Built up by addBatch and run as one SQL string by executeBatch.
   */
  protected String batchSQL = "";
  protected int maxFieldSize = 0;
  protected int maxRows = 0;
  /**
   * -1 until setFetchSize is called.
   */
  protected int rowsPerPage = -1;
  protected int timeout = 0;
  protected int type = ResultSet.TYPE_FORWARD_ONLY;
  protected int concurrency = ResultSet.CONCUR_READ_ONLY;
  protected int direction = 0;
  public boolean EscapeProcessing = true;
  protected String cursorName;
  
  public PBStatement() {};
  public PBStatement(jDALConnection c, int t, int concur) throws SQLException { conn = c; type = t; concurrency = concur;}

  public void cancel() throws SQLException {
    throw new SQLException("PBStatement.cancel(): Method not implemented", "", 1);
  }

  /**
   * Closes any result set the statement still owns and clears the update count, so old state
   * cannot be read as the answer to the next execute or getMoreResults.
   */
  public void closeResult() throws SQLException{
    if (result != null) result.close();
    result = null;
    updateCount = -1;
  }

  /**
   * Drops the reference without closing it, so a later closeResult leaves the result set open.
   */
  public void takeResult() {
    result = null;
  }

  public void clearWarnings() throws SQLException {
    
  } 

  public void close() throws SQLException {
    closeResult();
  }

  public boolean execute(String sql) throws SQLException {
    // Runs before the previous result is closed; in this class cancel always throws.
    cancel();
    closeResult();
    try {
      compile(sql);
      run();
    } catch (SQLException e) {
      // release also runs on failure so the step after compile is paired even when compile or run
      // throws; the original exception is rethrown.
      release();
      throw e;
    }
    release();
    return loadResult(); 
  }

  protected void compile(String sql) throws SQLException {
    throw new SQLException("PBStatement.compile(): Method not implemented", "", 1);
  }

  protected void run() throws SQLException {
    throw new SQLException("PBStatement.run(): Method not implemented", "", 1);
  }

  protected void release() throws SQLException {
    throw new SQLException("PBStatement.release(): Method not implemented", "", 1);
  }
  
  protected boolean loadResult() throws SQLException {
    throw new SQLException("PBStatement.loadResult(): Method not implemented", "", 1);
  }

  // Maps a java.sql.Types code to a jDAL data type code; unknown types give 0.
  public short sqlToBrimeVanType(int sqlType) {
    // Unlisted codes keep 0. Some codes share a value: NUMERIC and DECIMAL both give 10, and REAL
    // and DOUBLE both give 5.
    int result = 0;
    switch (sqlType){
      case Types.BIT :
        result = jDALSession.A_BOOLEAN;
        break;
      case Types.TINYINT :
        result = jDALSession.A_TINYINT;
        break;
      case Types.BIGINT :
        result = jDALSession.A_BIGINT;
        break;
      case Types.LONGVARBINARY :
        result = jDALSession.A_LONGBIN;
        break;
      case Types.VARBINARY :
        result = jDALSession.A_VARBIN;
        break;
      case Types.BINARY :
        result = jDALSession.A_BIN;
        break;
      case Types.LONGVARCHAR :
        result = jDALSession.A_LONGCHAR;
        break;
      case Types.CHAR :
        result = jDALSession.A_CHAR;
        break;
      case Types.NUMERIC :
        result = jDALSession.A_DECIMAL;
        break;
      case Types.DECIMAL :
        result = jDALSession.A_DECIMAL;
        break;
      case Types.INTEGER :
        result = jDALSession.A_INTEGER;
        break;
      case Types.SMALLINT :
        result = jDALSession.A_SMINT;
        break;
      case Types.FLOAT :
        result = jDALSession.A_SMFLOAT;
        break;
      case Types.REAL :
        result = jDALSession.A_FLOAT;
        break;
      case Types.DOUBLE :
        result = jDALSession.A_FLOAT;
        break;
      case Types.VARCHAR :
        result = jDALSession.A_VARCHAR;
        break;
      case Types.DATE :
        result = jDALSession.A_DATE;
        break;
      case Types.TIME :
        result = jDALSession.A_TIME;
        break;
      case Types.TIMESTAMP :
        result = jDALSession.A_TIMESTAMP;
        break;
    }
    return (short)result;
  }
  
  public ResultSet executeQuery(String sql) throws SQLException {
    // Returns the field directly, so the statement still owns the result set and a later execute
    // or close will close it; the boolean from execute is ignored.
    execute(sql);
    return result;
  }

  public int executeUpdate(String sql) throws SQLException {
    // The read-only check happens before anything is executed.
    if(conn.readOnly){throw new SQLException("Statement is readonly", "", 0);}
    execute(sql);
    int result = getUpdateCount();
    // Statements that leave no update count report 0 here rather than -1.
    return result == -1 ? 0 : result;
  }

  public int getMaxFieldSize() throws SQLException {
    return maxFieldSize;
  }

  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  /**
   * Closes the current result before loading the next one, so a result set taken earlier with
   * executeQuery is closed too.
   */
  public boolean getMoreResults() throws SQLException {
    closeResult();
    return loadResult();
  }

  public int getQueryTimeout() throws SQLException {
    return timeout;
  }

  public ResultSet getResultSet() throws SQLException {
    // Hands ownership to the caller by clearing the field, so a second call throws and closeResult
    // will not close the returned set.
    ResultSet result = this.result;
    this.result = null;
    if(result == null) throw new SQLException("No result set available", "", 0);
    return result;
  }

  public int getUpdateCount() throws SQLException {
    return updateCount;
  }

  public final SQLWarning getWarnings() throws SQLException {
    return null;
  }

  public void setCursorName(String cursor)
  throws SQLException {
    this.cursorName = cursor;
  }
                                                                                                                                
  public void setEscapeProcessing(boolean enable) throws SQLException {
    this.EscapeProcessing = enable;
  }

  public void setMaxFieldSize(int max) throws SQLException {
    this.maxFieldSize = max;
  }

  public void setMaxRows(int max) throws SQLException {
    this.maxRows = max;
  }

  public void setQueryTimeout(int seconds) throws SQLException {
    this.timeout = seconds;
  }
  public void setFetchDirection( int direction ) throws SQLException {
    this.direction = direction;
  }
                                                                                                                                
  public int getFetchDirection() throws SQLException {
    return direction;
  }

  public void setFetchSize( int rows ) throws SQLException {
    this.rowsPerPage = rows;
  }
                                                                                                                                
  public int getFetchSize() throws SQLException {
    return rowsPerPage;
  }

  public int getResultSetConcurrency() throws SQLException {
    return concurrency;
  }

  public int getResultSetType() throws SQLException {
    return type;
  }

  public void addBatch(String sql) throws SQLException {
    // Each statement is added with a leading space; after addBatch("A") and addBatch("B") the text
    // is " A B".
    batchSQL = batchSQL + " " + sql;
  }

  public void clearBatch() throws SQLException {
     batchSQL = "";
  }

  /**
   * Runs the whole batch as one execute and collects one update count per result. For example,
   * counts 3 and then 0, followed by -1, give [3, 0]. Any result that is a row set aborts with an
   * exception.
   */
  public int[] executeBatch() throws SQLException {
    int result[] = new int[0];
    int count;
    boolean isResultSet = execute(batchSQL);
    while (true) {
      if(isResultSet) throw new SQLException("Result not a rowset", "", 0);
      count = getUpdateCount();
      if (count == -1) return result;
      int[] previous = result;
      // The array grows by one element for each count and the old contents are copied over.
      result = new int[previous.length + 1];
      System.arraycopy(previous, 0, result, 0, previous.length);
      result[previous.length] = count;
      isResultSet = getMoreResults();
    }
  }

  public Connection getConnection() throws SQLException {
    return conn;
  }

  public boolean getMoreResults(int current) throws SQLException {
    switch(current){
      case CLOSE_CURRENT_RESULT:
        return getMoreResults();
      case KEEP_CURRENT_RESULT:
        // Loads the next result without calling closeResult, so the current result set is not
        // closed by this call.
        return loadResult();
      case CLOSE_ALL_RESULTS:
        while(getMoreResults() || getUpdateCount() != -1);
        return false;
      default:
        throw new SQLException("PBStatement.getMoreResults(): Option not implemented", "", 1);
    }
  }

  public ResultSet getGeneratedKeys() throws SQLException {
    // Keys are offered only when exactly one row was updated.
    if(updateCount != 1) return null;
    if(result == null){return new NativeResultSet(conn, this, "", null, 0, type, concurrency);}
    return result;
  }

  /**
   * The key and column arguments of these overloads are ignored.
   */
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }

  public int executeUpdate(String sql, int columnIndexes[]) throws SQLException { return executeUpdate(sql); }

  public int executeUpdate(String sql, String columnNames[]) throws SQLException { return executeUpdate(sql); }

  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException{ return execute(sql); } 

  public boolean execute(String sql, int columnIndexes[]) throws SQLException{ return execute(sql); } 

  public boolean execute(String sql, String columnNames[]) throws SQLException{ return execute(sql); } 

  public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }

  // JDBC 4.0 and 4.1 methods, not supported
  public boolean isClosed() throws SQLException { throw new SQLException("PBStatement.isClosed(): Method not implemented", "", 1); }
  public void setPoolable(boolean poolable) throws SQLException { throw new SQLException("PBStatement.setPoolable(): Method not implemented", "", 1); }
  public boolean isPoolable() throws SQLException { throw new SQLException("PBStatement.isPoolable(): Method not implemented", "", 1); }
  public void closeOnCompletion() throws SQLException { throw new SQLException("PBStatement.closeOnCompletion(): Method not implemented", "", 1); }
  public boolean isCloseOnCompletion() throws SQLException { throw new SQLException("PBStatement.isCloseOnCompletion(): Method not implemented", "", 1); }
  public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLException("PBStatement.isWrapperFor(): Method not implemented", "", 1); }
  public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLException("PBStatement.unwrap(): Method not implemented", "", 1); }
}
