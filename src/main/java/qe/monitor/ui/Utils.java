package qe.monitor.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.test.internal.performance.db.DB;

public class Utils {

	/**
	 * Deletes the variation with the given id from the performance database.
	 */
	public static void deleteVariation(int variationId) throws SQLException {
		try (Connection connection = DB.getConnection();
				PreparedStatement statement = connection.prepareStatement("DELETE FROM VARIATION WHERE ID = ?")) {
			statement.setInt(1, variationId);
			statement.executeUpdate();
		}
	}
}
