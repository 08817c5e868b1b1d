/*
 * Describes a jDAL connection for DatabaseMetaData. What the connection and the driver know is
 * answered from them: the URL, the user, the driver's name and version, the read-only flag and
 * transaction support (commit and rollback go through jDALCmd). The server is never asked, so
 * every other method throws SQLException.
 */
package com.brimevan.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Answers a small set of DatabaseMetaData queries from one jDALConnection and from the static
 * jDALDriver.d, without any state of its own beyond that connection reference. The answers come
 * from three sources: the connection (connection object, URL, user, read-only flag), the driver
 * (name and version numbers) and a constant (transaction support). None of the answering methods
 * keeps a result, so each call reads its source again.
 */
public class jDALDatabaseMetaData implements DatabaseMetaData
{
	/**
	 * The connection this metadata describes. It is set only by the constructor and never
	 * reassigned, so every answer drawn from it reflects the connection's state at the moment of
	 * the call rather than a snapshot. Nothing here checks it for null: with a null connection,
	 * getConnection returns null and the URL, user and read-only queries throw
	 * NullPointerException.
	 */
	private jDALConnection conn;

	/**
	 * Keeps the given reference as it is; no copy is made and nothing is read from the connection
	 * here, so building this object costs nothing beyond the field store.
	 */
	public jDALDatabaseMetaData(jDALConnection connection)
	{
		conn = connection;
	}

	/**
	 * Hands back the very object passed to the constructor, typed as Connection, so a caller
	 * comparing it with the connection that produced this metadata gets the same reference.
	 */
	public Connection getConnection() throws SQLException { return conn; }
	/**
	 * Delegates on every call to the connection, so no URL is cached here; whatever
	 * jDALConnection.getURL returns, including null, passes straight through.
	 */
	public String getURL() throws SQLException { return conn.getURL(); }
	/**
	 * The user name comes from jDALConnection.getUser on each call, not from anything stored in
	 * this class.
	 */
	public String getUserName() throws SQLException { return conn.getUser(); }
	/**
	 * Read through the connection each time it is asked, so this class never holds its own copy of
	 * the flag that could drift from the connection's.
	 */
	public boolean isReadOnly() throws SQLException { return conn.isReadOnly(); }
	/**
	 * A constant that does not touch conn, so it answers true even when the connection reference
	 * is null.
	 */
	public boolean supportsTransactions() throws SQLException { return true; }
	/**
	 * Uses the class literal's fully qualified name, which is com.brimevan.jdbc.jDALDriver. Taking
	 * a class literal's name does not run the class's static initializer, so unlike the version
	 * methods this one does not read jDALDriver.d.
	 */
	public String getDriverName() throws SQLException { return jDALDriver.class.getName(); }
	/**
	 * Joins the two numbers with a dot. Because the major number is followed by the String ".",
	 * Java concatenates rather than adds: major 1 and minor 0 give "1.0", and major 2 and minor 12
	 * give "2.12", with no padding of the minor part.
	 */
	public String getDriverVersion() throws SQLException { return getDriverMajorVersion() + "." + getDriverMinorVersion(); }
	/**
	 * Unlike most methods here it declares no SQLException, matching the DatabaseMetaData
	 * signature. The value comes from jDALDriver.d on every call; getDriverVersion builds its
	 * string from this number and from the minor version below.
	 */
	public int getDriverMajorVersion() { return jDALDriver.d.getMajorVersion(); }
	/**
	 * Read from the same jDALDriver.d as the major version and, like it, declares no SQLException.
	 * getDriverVersion puts this number after the dot.
	 */
	public int getDriverMinorVersion() { return jDALDriver.d.getMinorVersion(); }

	////////////////////////////////////////////////////////////////////////
	// Not implemented
	////////////////////////////////////////////////////////////////////////

	public <T> T unwrap(Class<T> p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.unwrap(): Method not implemented", "", 1); }
	public boolean allProceduresAreCallable() throws SQLException { throw new SQLException("jDALDatabaseMetaData.allProceduresAreCallable(): Method not implemented", "", 1); }
	public boolean allTablesAreSelectable() throws SQLException { throw new SQLException("jDALDatabaseMetaData.allTablesAreSelectable(): Method not implemented", "", 1); }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLException("jDALDatabaseMetaData.autoCommitFailureClosesAllResultSets(): Method not implemented", "", 1); }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new SQLException("jDALDatabaseMetaData.dataDefinitionCausesTransactionCommit(): Method not implemented", "", 1); }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.dataDefinitionIgnoredInTransactions(): Method not implemented", "", 1); }
	public boolean deletesAreDetected(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.deletesAreDetected(): Method not implemented", "", 1); }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new SQLException("jDALDatabaseMetaData.doesMaxRowSizeIncludeBlobs(): Method not implemented", "", 1); }
	public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLException("jDALDatabaseMetaData.generatedKeyAlwaysReturned(): Method not implemented", "", 1); }
	public boolean insertsAreDetected(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.insertsAreDetected(): Method not implemented", "", 1); }
	public boolean isCatalogAtStart() throws SQLException { throw new SQLException("jDALDatabaseMetaData.isCatalogAtStart(): Method not implemented", "", 1); }
	public boolean locatorsUpdateCopy() throws SQLException { throw new SQLException("jDALDatabaseMetaData.locatorsUpdateCopy(): Method not implemented", "", 1); }
	public boolean nullPlusNonNullIsNull() throws SQLException { throw new SQLException("jDALDatabaseMetaData.nullPlusNonNullIsNull(): Method not implemented", "", 1); }
	public boolean nullsAreSortedAtEnd() throws SQLException { throw new SQLException("jDALDatabaseMetaData.nullsAreSortedAtEnd(): Method not implemented", "", 1); }
	public boolean nullsAreSortedAtStart() throws SQLException { throw new SQLException("jDALDatabaseMetaData.nullsAreSortedAtStart(): Method not implemented", "", 1); }
	public boolean nullsAreSortedHigh() throws SQLException { throw new SQLException("jDALDatabaseMetaData.nullsAreSortedHigh(): Method not implemented", "", 1); }
	public boolean nullsAreSortedLow() throws SQLException { throw new SQLException("jDALDatabaseMetaData.nullsAreSortedLow(): Method not implemented", "", 1); }
	public boolean othersDeletesAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.othersDeletesAreVisible(): Method not implemented", "", 1); }
	public boolean othersInsertsAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.othersInsertsAreVisible(): Method not implemented", "", 1); }
	public boolean othersUpdatesAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.othersUpdatesAreVisible(): Method not implemented", "", 1); }
	public boolean ownDeletesAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.ownDeletesAreVisible(): Method not implemented", "", 1); }
	public boolean ownInsertsAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.ownInsertsAreVisible(): Method not implemented", "", 1); }
	public boolean ownUpdatesAreVisible(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.ownUpdatesAreVisible(): Method not implemented", "", 1); }
	public boolean storesLowerCaseIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesLowerCaseIdentifiers(): Method not implemented", "", 1); }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesLowerCaseQuotedIdentifiers(): Method not implemented", "", 1); }
	public boolean storesMixedCaseIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesMixedCaseIdentifiers(): Method not implemented", "", 1); }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesMixedCaseQuotedIdentifiers(): Method not implemented", "", 1); }
	public boolean storesUpperCaseIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesUpperCaseIdentifiers(): Method not implemented", "", 1); }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.storesUpperCaseQuotedIdentifiers(): Method not implemented", "", 1); }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsANSI92EntryLevelSQL(): Method not implemented", "", 1); }
	public boolean supportsANSI92FullSQL() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsANSI92FullSQL(): Method not implemented", "", 1); }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsANSI92IntermediateSQL(): Method not implemented", "", 1); }
	public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsAlterTableWithAddColumn(): Method not implemented", "", 1); }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsAlterTableWithDropColumn(): Method not implemented", "", 1); }
	public boolean supportsBatchUpdates() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsBatchUpdates(): Method not implemented", "", 1); }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCatalogsInDataManipulation(): Method not implemented", "", 1); }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCatalogsInIndexDefinitions(): Method not implemented", "", 1); }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCatalogsInPrivilegeDefinitions(): Method not implemented", "", 1); }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCatalogsInProcedureCalls(): Method not implemented", "", 1); }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCatalogsInTableDefinitions(): Method not implemented", "", 1); }
	public boolean supportsColumnAliasing() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsColumnAliasing(): Method not implemented", "", 1); }
	public boolean supportsConvert() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsConvert(): Method not implemented", "", 1); }
	public boolean supportsConvert(int p1, int p2) throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsConvert(): Method not implemented", "", 1); }
	public boolean supportsCoreSQLGrammar() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCoreSQLGrammar(): Method not implemented", "", 1); }
	public boolean supportsCorrelatedSubqueries() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsCorrelatedSubqueries(): Method not implemented", "", 1); }
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsDataDefinitionAndDataManipulationTransactions(): Method not implemented", "", 1); }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsDataManipulationTransactionsOnly(): Method not implemented", "", 1); }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsDifferentTableCorrelationNames(): Method not implemented", "", 1); }
	public boolean supportsExpressionsInOrderBy() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsExpressionsInOrderBy(): Method not implemented", "", 1); }
	public boolean supportsExtendedSQLGrammar() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsExtendedSQLGrammar(): Method not implemented", "", 1); }
	public boolean supportsFullOuterJoins() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsFullOuterJoins(): Method not implemented", "", 1); }
	public boolean supportsGetGeneratedKeys() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsGetGeneratedKeys(): Method not implemented", "", 1); }
	public boolean supportsGroupBy() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsGroupBy(): Method not implemented", "", 1); }
	public boolean supportsGroupByBeyondSelect() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsGroupByBeyondSelect(): Method not implemented", "", 1); }
	public boolean supportsGroupByUnrelated() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsGroupByUnrelated(): Method not implemented", "", 1); }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsIntegrityEnhancementFacility(): Method not implemented", "", 1); }
	public boolean supportsLikeEscapeClause() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsLikeEscapeClause(): Method not implemented", "", 1); }
	public boolean supportsLimitedOuterJoins() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsLimitedOuterJoins(): Method not implemented", "", 1); }
	public boolean supportsMinimumSQLGrammar() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMinimumSQLGrammar(): Method not implemented", "", 1); }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMixedCaseIdentifiers(): Method not implemented", "", 1); }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMixedCaseQuotedIdentifiers(): Method not implemented", "", 1); }
	public boolean supportsMultipleOpenResults() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMultipleOpenResults(): Method not implemented", "", 1); }
	public boolean supportsMultipleResultSets() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMultipleResultSets(): Method not implemented", "", 1); }
	public boolean supportsMultipleTransactions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsMultipleTransactions(): Method not implemented", "", 1); }
	public boolean supportsNamedParameters() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsNamedParameters(): Method not implemented", "", 1); }
	public boolean supportsNonNullableColumns() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsNonNullableColumns(): Method not implemented", "", 1); }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOpenCursorsAcrossCommit(): Method not implemented", "", 1); }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOpenCursorsAcrossRollback(): Method not implemented", "", 1); }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOpenStatementsAcrossCommit(): Method not implemented", "", 1); }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOpenStatementsAcrossRollback(): Method not implemented", "", 1); }
	public boolean supportsOrderByUnrelated() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOrderByUnrelated(): Method not implemented", "", 1); }
	public boolean supportsOuterJoins() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsOuterJoins(): Method not implemented", "", 1); }
	public boolean supportsPositionedDelete() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsPositionedDelete(): Method not implemented", "", 1); }
	public boolean supportsPositionedUpdate() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsPositionedUpdate(): Method not implemented", "", 1); }
	public boolean supportsResultSetConcurrency(int p1, int p2) throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsResultSetConcurrency(): Method not implemented", "", 1); }
	public boolean supportsResultSetHoldability(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsResultSetHoldability(): Method not implemented", "", 1); }
	public boolean supportsResultSetType(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsResultSetType(): Method not implemented", "", 1); }
	public boolean supportsSavepoints() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSavepoints(): Method not implemented", "", 1); }
	public boolean supportsSchemasInDataManipulation() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSchemasInDataManipulation(): Method not implemented", "", 1); }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSchemasInIndexDefinitions(): Method not implemented", "", 1); }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSchemasInPrivilegeDefinitions(): Method not implemented", "", 1); }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSchemasInProcedureCalls(): Method not implemented", "", 1); }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSchemasInTableDefinitions(): Method not implemented", "", 1); }
	public boolean supportsSelectForUpdate() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSelectForUpdate(): Method not implemented", "", 1); }
	public boolean supportsStatementPooling() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsStatementPooling(): Method not implemented", "", 1); }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsStoredFunctionsUsingCallSyntax(): Method not implemented", "", 1); }
	public boolean supportsStoredProcedures() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsStoredProcedures(): Method not implemented", "", 1); }
	public boolean supportsSubqueriesInComparisons() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSubqueriesInComparisons(): Method not implemented", "", 1); }
	public boolean supportsSubqueriesInExists() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSubqueriesInExists(): Method not implemented", "", 1); }
	public boolean supportsSubqueriesInIns() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSubqueriesInIns(): Method not implemented", "", 1); }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsSubqueriesInQuantifieds(): Method not implemented", "", 1); }
	public boolean supportsTableCorrelationNames() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsTableCorrelationNames(): Method not implemented", "", 1); }
	public boolean supportsTransactionIsolationLevel(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsTransactionIsolationLevel(): Method not implemented", "", 1); }
	public boolean supportsUnion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsUnion(): Method not implemented", "", 1); }
	public boolean supportsUnionAll() throws SQLException { throw new SQLException("jDALDatabaseMetaData.supportsUnionAll(): Method not implemented", "", 1); }
	public boolean updatesAreDetected(int p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.updatesAreDetected(): Method not implemented", "", 1); }
	public boolean usesLocalFilePerTable() throws SQLException { throw new SQLException("jDALDatabaseMetaData.usesLocalFilePerTable(): Method not implemented", "", 1); }
	public boolean usesLocalFiles() throws SQLException { throw new SQLException("jDALDatabaseMetaData.usesLocalFiles(): Method not implemented", "", 1); }
	public boolean isWrapperFor(Class<?> p1) throws SQLException { throw new SQLException("jDALDatabaseMetaData.isWrapperFor(): Method not implemented", "", 1); }
	public int getDatabaseMajorVersion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getDatabaseMajorVersion(): Method not implemented", "", 1); }
	public int getDatabaseMinorVersion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getDatabaseMinorVersion(): Method not implemented", "", 1); }
	public int getDefaultTransactionIsolation() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getDefaultTransactionIsolation(): Method not implemented", "", 1); }
	public int getJDBCMajorVersion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getJDBCMajorVersion(): Method not implemented", "", 1); }
	public int getJDBCMinorVersion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getJDBCMinorVersion(): Method not implemented", "", 1); }
	public int getMaxBinaryLiteralLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxBinaryLiteralLength(): Method not implemented", "", 1); }
	public int getMaxCatalogNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxCatalogNameLength(): Method not implemented", "", 1); }
	public int getMaxCharLiteralLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxCharLiteralLength(): Method not implemented", "", 1); }
	public int getMaxColumnNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnNameLength(): Method not implemented", "", 1); }
	public int getMaxColumnsInGroupBy() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnsInGroupBy(): Method not implemented", "", 1); }
	public int getMaxColumnsInIndex() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnsInIndex(): Method not implemented", "", 1); }
	public int getMaxColumnsInOrderBy() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnsInOrderBy(): Method not implemented", "", 1); }
	public int getMaxColumnsInSelect() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnsInSelect(): Method not implemented", "", 1); }
	public int getMaxColumnsInTable() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxColumnsInTable(): Method not implemented", "", 1); }
	public int getMaxConnections() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxConnections(): Method not implemented", "", 1); }
	public int getMaxCursorNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxCursorNameLength(): Method not implemented", "", 1); }
	public int getMaxIndexLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxIndexLength(): Method not implemented", "", 1); }
	public int getMaxProcedureNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxProcedureNameLength(): Method not implemented", "", 1); }
	public int getMaxRowSize() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxRowSize(): Method not implemented", "", 1); }
	public int getMaxSchemaNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxSchemaNameLength(): Method not implemented", "", 1); }
	public int getMaxStatementLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxStatementLength(): Method not implemented", "", 1); }
	public int getMaxStatements() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxStatements(): Method not implemented", "", 1); }
	public int getMaxTableNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxTableNameLength(): Method not implemented", "", 1); }
	public int getMaxTablesInSelect() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxTablesInSelect(): Method not implemented", "", 1); }
	public int getMaxUserNameLength() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getMaxUserNameLength(): Method not implemented", "", 1); }
	public int getResultSetHoldability() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getResultSetHoldability(): Method not implemented", "", 1); }
	public int getSQLStateType() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSQLStateType(): Method not implemented", "", 1); }
	public String getCatalogSeparator() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getCatalogSeparator(): Method not implemented", "", 1); }
	public String getCatalogTerm() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getCatalogTerm(): Method not implemented", "", 1); }
	public String getDatabaseProductName() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getDatabaseProductName(): Method not implemented", "", 1); }
	public String getDatabaseProductVersion() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getDatabaseProductVersion(): Method not implemented", "", 1); }
	public String getExtraNameCharacters() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getExtraNameCharacters(): Method not implemented", "", 1); }
	public String getIdentifierQuoteString() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getIdentifierQuoteString(): Method not implemented", "", 1); }
	public String getNumericFunctions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getNumericFunctions(): Method not implemented", "", 1); }
	public String getProcedureTerm() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getProcedureTerm(): Method not implemented", "", 1); }
	public String getSQLKeywords() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSQLKeywords(): Method not implemented", "", 1); }
	public String getSchemaTerm() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSchemaTerm(): Method not implemented", "", 1); }
	public String getSearchStringEscape() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSearchStringEscape(): Method not implemented", "", 1); }
	public String getStringFunctions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getStringFunctions(): Method not implemented", "", 1); }
	public String getSystemFunctions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSystemFunctions(): Method not implemented", "", 1); }
	public String getTimeDateFunctions() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getTimeDateFunctions(): Method not implemented", "", 1); }
	public ResultSet getAttributes(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getAttributes(): Method not implemented", "", 1); }
	public ResultSet getBestRowIdentifier(String p1, String p2, String p3, int p4, boolean p5) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getBestRowIdentifier(): Method not implemented", "", 1); }
	public ResultSet getCatalogs() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getCatalogs(): Method not implemented", "", 1); }
	public ResultSet getClientInfoProperties() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getClientInfoProperties(): Method not implemented", "", 1); }
	public ResultSet getColumnPrivileges(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getColumnPrivileges(): Method not implemented", "", 1); }
	public ResultSet getColumns(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getColumns(): Method not implemented", "", 1); }
	public ResultSet getCrossReference(String p1, String p2, String p3, String p4, String p5, String p6) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getCrossReference(): Method not implemented", "", 1); }
	public ResultSet getExportedKeys(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getExportedKeys(): Method not implemented", "", 1); }
	public ResultSet getFunctionColumns(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getFunctionColumns(): Method not implemented", "", 1); }
	public ResultSet getFunctions(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getFunctions(): Method not implemented", "", 1); }
	public ResultSet getImportedKeys(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getImportedKeys(): Method not implemented", "", 1); }
	public ResultSet getIndexInfo(String p1, String p2, String p3, boolean p4, boolean p5) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getIndexInfo(): Method not implemented", "", 1); }
	public ResultSet getPrimaryKeys(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getPrimaryKeys(): Method not implemented", "", 1); }
	public ResultSet getProcedureColumns(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getProcedureColumns(): Method not implemented", "", 1); }
	public ResultSet getProcedures(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getProcedures(): Method not implemented", "", 1); }
	public ResultSet getPseudoColumns(String p1, String p2, String p3, String p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getPseudoColumns(): Method not implemented", "", 1); }
	public ResultSet getSchemas() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSchemas(): Method not implemented", "", 1); }
	public ResultSet getSchemas(String p1, String p2) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSchemas(): Method not implemented", "", 1); }
	public ResultSet getSuperTables(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSuperTables(): Method not implemented", "", 1); }
	public ResultSet getSuperTypes(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getSuperTypes(): Method not implemented", "", 1); }
	public ResultSet getTablePrivileges(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getTablePrivileges(): Method not implemented", "", 1); }
	public ResultSet getTableTypes() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getTableTypes(): Method not implemented", "", 1); }
	public ResultSet getTables(String p1, String p2, String p3, String[] p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getTables(): Method not implemented", "", 1); }
	public ResultSet getTypeInfo() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getTypeInfo(): Method not implemented", "", 1); }
	public ResultSet getUDTs(String p1, String p2, String p3, int[] p4) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getUDTs(): Method not implemented", "", 1); }
	public ResultSet getVersionColumns(String p1, String p2, String p3) throws SQLException { throw new SQLException("jDALDatabaseMetaData.getVersionColumns(): Method not implemented", "", 1); }
	public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLException("jDALDatabaseMetaData.getRowIdLifetime(): Method not implemented", "", 1); }
}
