/*
 * Sends driver commands to the server over the connection's single shared jDALSession and turns
 * the replies into return values or exceptions. Each command locks the connection, opens the
 * session, sends "jdal_command" and then its named items, calls exec, and reads reply field items.
 * The session is closed in finally whether the command succeeds or fails. A reply item of type -2
 * carries a jDALError, and handleException maps every other failure onto SQLException. Query and
 * result commands fill data and meta pages through processItems.
 */
package com.brimevan.jdbc;

import java.io.EOFException;
import java.io.IOException;
import java.sql.SQLException;

class jDALCmd {
  jDALConnection conn;

  /**
   * Sent as "jdal_version" in the login command.
   */
  private static final int jDALIssueNo = 3;

  /**
   * Command codes sent as the "jdal_command" item.
   */
  private static final int LoginCmd = 1;
  private static final int CloseCursorCmd = 3;
  private static final int ExecuteQueryCmd = 4;
  private static final int GetResultCmd = 5;
  private static final int ExecuteUpdateCmd = 7;
  private static final int CommitCmd = 8;
  private static final int GetInfoCmd = 9;

  /**
   * Always throws. RuntimeException and SQLException are rethrown unchanged. EOFException is
   * tested before its supertype IOException, so end of stream gets vendor code 3 and other I/O
   * errors get 4. Anything else is wrapped in jDALException. The original stack trace is copied
   * onto the new exception, and the class name stands in when there is no message.
   */
  public static void handleException(Exception ex) throws SQLException{
    String msg = ex.getMessage();
    if(msg == null) msg = ex.getClass().getName();
    
    if(ex instanceof RuntimeException) throw (RuntimeException)ex;

    SQLException newEx;
    if(ex instanceof EOFException) newEx = new SQLException(msg, "", 3);
    else if(ex instanceof IOException) newEx = new SQLException(msg, "", 4);
    else if(ex instanceof SQLException) throw (SQLException) ex;
    else newEx = new jDALException(msg);
    newEx.setStackTrace(ex.getStackTrace());
    throw(newEx);
  }

  public jDALCmd(jDALConnection connection) throws SQLException {
    conn = connection;
    // Locking the connection keeps two commands from interleaving their items on the shared
    // session.
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open();
        // The session is already open at this check, so the finally block still closes it.
        if((conn.jdalPassword != null) && (conn.jdalPassword.length() > 0) && ((conn.serverUser == null) || (conn.serverUser.length() == 0))){
          throw new SQLException("jDALCmd.jDALCmd(jDALConnection): Password specified, but no user name!", "", jDALException.ERROR_PASSWORD_WITHOUT_USERNAME);
        }
        session.sendIntegerItem("jdal_command", LoginCmd);
        session.sendIntegerItem("jdal_version", jDALIssueNo);
        session.sendIntegerItem("jdal_items_per_page", conn.itemsPerPage);
        session.sendStringItem("jdal_auto_close_cursor", Boolean.valueOf(conn.autoCloseCursor).toString());
        session.sendStringItem("jdal_use_unicode", Boolean.valueOf(conn.useUnicode).toString());
        session.sendStringItem("jdal_password", conn.jdalPassword);
        session.sendStringItem("jdal_connection_alias", conn.connectionAlias);
        session.sendStringItem("jdal_server_user", conn.serverUser);
        session.sendStringItem("jdal_server_password", conn.serverPassword);
        session.sendStringItem("jdal_connect_options", conn.connectOptions);
        session.sendStringItem("jdal_database_name", conn.databaseName);
        session.exec();
        jDALFieldItem fi = jDALFieldItem.newjDALFieldItem(session);
        // item type -2: error
        if (fi.objtype == jDALFieldItem.J_ERRORDATA)
          throw new jDALException((jDALError) fi.free());
        fi.free();
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
  }

  /**
   * commit true sends "jdal_abort" 0; false sends 1.
   */
  public void commitCmd(boolean commit) throws SQLException {
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open();
        session.sendIntegerItem("jdal_command", CommitCmd);
        session.sendIntegerItem("jdal_abort", commit ? 0 : 1);
        session.exec();
        jDALFieldItem fi = jDALFieldItem.newjDALFieldItem(session);
        if (fi.objtype == jDALFieldItem.J_ERRORDATA)
          throw new jDALException((jDALError) fi.free());
        fi.free();
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
  }

  public void closeCursorCmd(String cursor) throws SQLException {
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open();
        session.sendIntegerItem("jdal_command", CloseCursorCmd);
        session.sendStringItem("jdal_cursor", cursor);
        session.exec();
        jDALFieldItem fi = jDALFieldItem.newjDALFieldItem(session);
        if (fi.objtype == jDALFieldItem.J_ERRORDATA)
          throw new jDALException((jDALError) fi.free());
        fi.free();
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
  }

  /**
   * Adds items to the page until an item with a negative type or a null item arrives, and returns
   * that item so the caller can act on it.
   */
  private jDALFieldItem getNextPage(jDALSession session, jDALPage page) throws IOException, SQLException {
    jDALFieldItem fi;
    while(true){
      fi = jDALFieldItem.newjDALFieldItem(session);
      if(fi == null) return fi;
      if(fi.objtype < 0) return fi;
      page.addItem(fi);
    }
  }

  /**
   * Routes page parts to the right target and returns the first item type that is neither an error
   * nor a page part. For example, the sequence -4, two rows, -5, one meta item, then type 3 puts
   * two rows in page, one item in the meta data and returns 3.
   */
  private int processItems(jDALSession session, jDALPage page, jDALMetaResult metaResult) throws IOException, SQLException {
    int itemtype;
    jDALFieldItem fi = jDALFieldItem.newjDALFieldItem(session);
    while(true){
      switch(fi.objtype){
        case jDALFieldItem.J_ERRORDATA: // error
          throw new jDALException((jDALError) fi.free());
        case jDALFieldItem.J_BEGINCOLS: // page part for the meta result
          fi.free();
          fi = getNextPage(session, metaResult.getData());
          break;
        case jDALFieldItem.J_BEGINDATA: // data page part
          fi.free();
          fi = getNextPage(session, page);
          break;
        default: 
          itemtype = fi.objtype;
          fi.free();
          return itemtype;
      }
    }
  }

  public int executeQueryCmd(String cursorName, int maxRows, int options, boolean autoCommit, String preparedQuery, jDALNamedValues initialInParameters, jDALPage resultPage, jDALMetaResult metaResult) throws SQLException {
    int itemtype = 0;
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        // Unlike the other commands, the session is opened with the initial input parameters.
        session.open(initialInParameters);
        session.sendIntegerItem("jdal_command", ExecuteQueryCmd);
        session.sendStringItem("jdal_cursor", cursorName);
        session.sendIntegerItem("jdal_maxrows", maxRows);
        session.sendIntegerItem("jdal_flags", options);
        session.sendIntegerItem("jdal_autocommit", autoCommit ? 1 : 0);
        session.sendStringItem("jdal_sql", preparedQuery);
        session.exec();
        itemtype = processItems(session, resultPage, metaResult);
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
    return itemtype;
  }

  public void getInfoCmd(String cursorName, jDALMetaResult metaResult) throws SQLException {
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open();
        session.sendIntegerItem("jdal_command", GetInfoCmd);
        session.sendStringItem("jdal_cursor", cursorName);
        session.exec();
        // Passes no data page, so only meta result items are collected.
        processItems(session, null, metaResult);
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
  }

  public int getResultCmd(String cursorName, jDALPage page, jDALMetaResult metaResult) throws SQLException {
    int itemtype = 0;
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open();
        session.sendIntegerItem("jdal_command", GetResultCmd);
        session.sendStringItem("jdal_cursor", cursorName);
        session.exec();
        itemtype = processItems(session, page, metaResult);
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
    return itemtype;
  }

  public int executeUpdateCmd(boolean autoCommit, String preparedStatement, jDALNamedValues initialInParameters) throws SQLException {
    int updateCount = 0;
    synchronized(conn){
      jDALSession session = conn.session;
      try {
        session.open(initialInParameters);
        session.sendIntegerItem("jdal_command", ExecuteUpdateCmd);
        session.sendIntegerItem("jdal_autocommit", autoCommit ? 1 : 0);
        session.sendStringItem("jdal_sql", preparedStatement);
        session.exec();
        // After a -4 marker, the next item holds the count at index 0. If that item is itself a
        // marker, the loop handles it again instead of reading a count. For example, -4 followed
        // by an item holding 5 returns 5.
        jDALFieldItem fi = jDALFieldItem.newjDALFieldItem(session);
        while(true){
          switch (fi.objtype) {
          case jDALFieldItem.J_BEGINDATA: // data page part
            fi = jDALFieldItem.newjDALFieldItem(session);
            if(fi.objtype < 0) continue; 
            updateCount = fi.toInteger(0);
            return updateCount;
          case jDALFieldItem.J_ERRORDATA: // error
            // Takes the error from fi.object directly rather than through free().
            throw new jDALException((jDALError)fi.object);
          default: 
            // Any other reply means no count was sent, so 0 is returned.
            return updateCount;
          }
        }
      } catch(Exception ex){
        handleException(ex);
      } finally {
        session.close();
      }
    }
    return updateCount;
  }
  /**
   * Does not talk to the server; the cursor name comes from conn.nextCursor().
   */
  public String openCursorCmd() throws SQLException {
    return conn.nextCursor();
  }
}
