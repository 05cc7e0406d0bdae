/*
 * Keeps features as rows of type name, srsName, x and y in one table, reached through a
 * DatabaseConnection. connect must come first, because setReadOnly, store and getFeatures all use
 * its JDBC connection. The read-only flag is kept both here and on the JDBC connection.
 */
package tellevia.storage_manager;

import tellevia.geometry.DrmPoint;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores features in the table "feature" of a backend DBMS and reads them back.
 */
public class DBMSStorageManager {
	private DatabaseConnection backendDB;
	private boolean readOnly = false;

	public DBMSStorageManager(DatabaseConnection backendDB) {
		this.backendDB = backendDB;
	}

	public void connect(String databaseName, String user, String passwd) throws DatabaseConnectionException {
		backendDB.connect(databaseName, user, passwd);
	}

	/**
	 * @param readOnly refuse storing features if true
	 */
	public void setReadOnly(boolean readOnly) throws StorageException {
		this.readOnly = readOnly;
		try {
			backendDB.getConnection().setReadOnly(readOnly);
		} catch (SQLException e) {
			throw new StorageException(e);
		}
	}

	public void close() throws DatabaseConnectionException {
		backendDB.close();
	}

	/**
	 * Stores one feature of the given type.
	 */
	public void store(String typeName, DrmPoint point) throws StorageException {
		if (readOnly) {
			// Checked before any statement is prepared, so a refused insert never reaches the
			// DBMS.
			throw new StorageException("storage is read-only");
		}
		try (PreparedStatement st = backendDB.getConnection().prepareStatement(
				"INSERT INTO feature (type_name, srs_name, x, y) VALUES (?, ?, ?, ?)")) {
			st.setString(1, typeName);
			st.setString(2, point.getSrsName());
			st.setDouble(3, point.getX());
			st.setDouble(4, point.getY());
			st.executeUpdate();
		} catch (SQLException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * @return the points of every stored feature of the given type
	 */
	public List<DrmPoint> getFeatures(String typeName) throws StorageException {
		List<DrmPoint> points = new ArrayList<DrmPoint>();
		try (PreparedStatement st = backendDB.getConnection().prepareStatement(
				"SELECT srs_name, x, y FROM feature WHERE type_name = ?")) {
			st.setString(1, typeName);
			// The ResultSet is closed together with the statement at the end of the try.
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				// Rows come in whatever order the DBMS returns, since the query has no ORDER BY;
				// no matching rows gives an empty list.
				points.add(new DrmPoint(rs.getString(1), rs.getDouble(2), rs.getDouble(3)));
			}
		} catch (SQLException e) {
			throw new StorageException(e);
		}
		return points;
	}
}
