/*
 * Gives tests a Derby network server holding a chosen set of variations. The first call to holding
 * starts the server on a free loopback port, waits until it answers, and points eclipse.perf.dbloc
 * at it. Every call then empties VARIATION through DB.getConnection and inserts the given pairs.
 */
package qe.monitor;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.test.internal.performance.db.DB;

/**
 * A Derby network server on loopback, started once per test run, that eclipse.perf.dbloc points at.
 */
public class PerformanceDatabase {

	/**
	 * Set once the server answers a ping and never reset, so later calls in the same JVM only
	 * refill the table.
	 */
	private static boolean started;

	/**
	 * Replaces the variations in the database with the given ids and labels, in pairs.
	 */
	public static void holding(Object... idsAndLabels) throws Exception {
		if (!started) {
			System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
			server.start(new PrintWriter(System.out));
			// Pings up to 101 times, 100 ms apart, about ten seconds in all, then rethrows the
			// last failure.
			for (int i = 0; !started; i++) {
				try {
					server.ping();
					started = true;
				} catch (Exception e) {
					if (i == 100) throw e;
					Thread.sleep(100);
				}
			}
			System.setProperty("eclipse.perf.dbloc", "net://localhost:" + port);
		}
		try (Connection connection = DB.getConnection()) {
			connection.createStatement().executeUpdate("DELETE FROM VARIATION");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO VARIATION VALUES (?, ?)");
			// Arguments must alternate Integer id and String label, so (111, "B12", 112, "E3")
			// inserts two rows.
			for (int i = 0; i < idsAndLabels.length; i += 2) {
				insert.setInt(1, (Integer) idsAndLabels[i]);
				insert.setString(2, (String) idsAndLabels[i + 1]);
				insert.executeUpdate();
			}
		}
	}
}
