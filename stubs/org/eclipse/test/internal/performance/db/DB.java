/*
 * Stand-in for DB of Eclipse's performance test framework, which Maven Central does not serve.
 * It keeps the variations in Apache Derby, at the location that the system property
 * eclipse.perf.dbloc names in the form net://HOST:PORT: a Derby network server at that host and
 * port, database perfDB. The database and its table of variations are created when missing.
 */
package org.eclipse.test.internal.performance.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DB {

	static {
		// Loading the driver registers it; DriverManager does not look for it in a web app's jars.
		new org.apache.derby.client.ClientAutoloadedDriver();
	}

	public static Connection getConnection() throws SQLException {
		String location = System.getProperty("eclipse.perf.dbloc");
		Connection connection = DriverManager.getConnection(location.replaceFirst("^net://", "jdbc:derby://") + "/perfDB;create=true");
		try (ResultSet tables = connection.getMetaData().getTables(null, null, "VARIATION", null);
				Statement statement = connection.createStatement()) {
			if (!tables.next()) {
				statement.executeUpdate("CREATE TABLE VARIATION (ID INT PRIMARY KEY, LABEL VARCHAR(256) NOT NULL)");
			}
		}
		return connection;
	}

	/**
	 * Returns the labels of the variations that start with the prefix.
	 */
	public static List queryVariations(String prefix) {
		List labels = new ArrayList();
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT LABEL FROM VARIATION WHERE LABEL LIKE ? ESCAPE '!'")) {
			statement.setString(1, prefix.replaceAll("[!%_]", "!$0") + "%");
			try (ResultSet result = statement.executeQuery()) {
				while (result.next()) {
					labels.add(result.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return labels;
	}
}
