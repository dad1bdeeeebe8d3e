/*
 * End-to-end test of the receiver daemon. It starts VcReceiverThreadManager in a separate JVM
 * configured through environment variables, sends zipped updates over a socket, and polls vc_info
 * through DaoServiceTest.connect until the matching row appears. The pid file in the temporary
 * folder keeps the daemon running; deleting it and then making one more connection lets the
 * process end.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import service.DaoServiceTest;

/**
 * Starts the daemon as its README command does, in a JVM of its own, and talks to it over
 * 127.0.0.1. Needs the database of bin/db.sh, freshclam, and write access to /var/lib/clamav.
 */
public class VcReceiverThreadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The child JVM uses this JVM's java binary and class path. Its configuration comes only from
	 * the environment variables set here, and stdout and stderr both go to daemon.log.
	 */
	private Process startDaemon(int port, String argument) throws IOException {
		File home = folder.getRoot();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "main.VcReceiverThreadManager", argument);
		Map<String, String> env = builder.environment();
		env.put("SERVER_PORT", String.valueOf(port));
		env.put("PID_PATH", home.getPath());
		env.put("DEMON_START_FILE", new File("stubs/patch.sh").getAbsolutePath());
		env.put("SGA_PATCH_PATH", home + "/sga/");
		env.put("SGA_VERSION_PATH", home + "/sga/version.txt");
		env.put("CLAMAV_PATCT_PATH", "/var/lib/clamav/");
		env.put("SYNC_PROPERTIES", home + "/sync.properties");
		return builder.redirectErrorStream(true).redirectOutput(new File(home, "daemon.log")).start();
	}

	private String log() throws IOException {
		return Files.readString(new File(folder.getRoot(), "daemon.log").toPath());
	}

	/**
	 * Builds an in-memory zip with a single entry that holds the given text.
	 */
	private static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(text.getBytes());
		}
		return bytes.toByteArray();
	}

	/**
	 * Wire format: four writeUTF strings (code, a target path under the temporary folder's "in",
	 * the size as decimal text, and the name), then the raw bytes. shutdownOutput marks the end of
	 * the data, and the reply is a single int. The size is passed in separately, so a test can
	 * claim more bytes than it sends.
	 */
	private int send(int port, String code, String name, byte[] bytes, int size) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(code);
			out.writeUTF(folder.getRoot() + "/in/" + name);
			out.writeUTF(String.valueOf(size));
			out.writeUTF(name);
			out.write(bytes);
			socket.shutdownOutput();
			return new DataInputStream(socket.getInputStream()).readInt();
		}
	}

	/**
	 * Category, status and server IP of a row whose version is like the pattern; the update runs
	 * after the reply, so this asks up to the given times, 100 ms apart.
	 */
	private static List<String> row(Connection connection, String versionPattern, int tries) throws Exception {
		// The same prepared statement is re-executed on each try. With 300 tries this waits up to
		// about 30 s, and the method returns null if no row ever appears.
		PreparedStatement select = connection.prepareStatement(
				"SELECT vc_category, vcupdate_status, server_ip FROM vc_info WHERE vc_version LIKE ?");
		select.setString(1, versionPattern);
		for (int i = 0; i < tries; i++) {
			ResultSet row = select.executeQuery();
			if (row.next()) {
				return Arrays.asList(row.getString(1), row.getString(2), row.getString(3));
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void daemonTakesUpdatesUntilThePidFileIsRemoved() throws Exception {
		File home = folder.getRoot();
		new File(home, "sga").mkdir();
		Files.writeString(new File(home, "sync.properties").toPath(), "DUPLICATION_SERVER=2\n");
		// The pid file is created before the daemon starts and deleted at the end to stop it.
		File pidFile = new File(home, "receiver.pid");
		pidFile.createNewFile();
		int port;
		// Binding port 0 gets a free port from the system. The socket is closed again so the
		// daemon can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Seconds since the epoch modulo 100000000 make the versions unique for each run. For
		// example, 1700000123456 ms gives 1700000123 s, which gives a stamp of 123 and versions
		// such as "9.123".
		int stamp = (int) (System.currentTimeMillis() / 1000 % 100000000);

		try (Connection connection = DaoServiceTest.connect()) {
			// slave server: its inner interface has no address, its outer one is lo
			connection.createStatement().executeUpdate("INSERT INTO cache VALUES ('slaveInnerInterface', 'nosuch0'), "
					+ "('slaveInnerNetworkIp', '127.0.0.2'), ('slaveOuterInterface', 'lo'), ('slaveOuterNetworkIp', '127.0.0.1')");
			// Before sending, the test waits up to 300 × 100 ms for the daemon to log that it is
			// accepting connections.
			Process daemon = startDaemon(port, "go");
			try {
				for (int i = 0; i < 300 && !log().contains("Server Socket accept"); i++) {
					Thread.sleep(100);
				}
				byte[] shortZip = zip("version.txt", "Version 8." + stamp);
				// The claimed size is one byte larger than the zip that is sent, so the reply is
				// expected to be 0, and no vc_info row for version "8.stamp" should appear.
				assertEquals(0, send(port, "1", "short.zip", shortZip, shortZip.length + 1));

				byte[] sgaZip = zip("version.txt", "SGA\nVersion 9." + stamp + "\n");
				assertEquals(1, send(port, "1", "sga.zip", sgaZip, sgaZip.length));
				assertEquals(Arrays.asList("1", "Y", "127.0.0.1"), row(connection, "9." + stamp, 300));
				// A single query is enough here, because the test expects this row never to exist.
				assertEquals(null, row(connection, "8." + stamp, 1));

				// only the last part of the sent path and name counts: the file stays in the patch folder
				File keep = new File(home, "keep.txt");
				Files.writeString(keep.toPath(), "keep");
				byte[] nameZip = zip("version.txt", "Version 7." + stamp);
				// The target path resolves to folder/in/../keep.txt, which is exactly the file
				// written above. The test expects its content to still be "keep" afterwards.
				assertEquals(1, send(port, "1", "../keep.txt", nameZip, nameZip.length));
				assertEquals(Arrays.asList("1", "Y", "127.0.0.1"), row(connection, "7." + stamp, 300));
				assertEquals("keep", new String(Files.readAllBytes(keep.toPath())));

				// The cvd header is padded with spaces to 512 characters, and the stamp sits in
				// its third colon-separated field.
				String header = String.format("%-512s", "ClamAV-VDB:17 Dec 2026 10-00 +0000:" + stamp
						+ ":2000000:90:0123456789abcdef0123456789abcdef:sig:builder:1797500000");
				byte[] clamavZip = zip("daily.cvd", header);
				assertEquals(1, send(port, "2", "clamav.zip", clamavZip, clamavZip.length));
				// With LIKE, "%._%/" + stamp matches a version that has a dot, at least one more
				// character, and then a slash directly before the stamp at the end.
				assertEquals(Arrays.asList("2", "Y", "127.0.0.1"), row(connection, "%._%/" + stamp, 300));

				// The test expects the daemon to exit within 30 s after the pid file is gone and
				// one more connection has been accepted.
				pidFile.delete();
				new Socket("127.0.0.1", port).close(); // wakes the waiting accept
				assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
			} finally {
				// The finally block stops the daemon and removes the slave cache rows even if an
				// assertion failed, so later runs start without them.
				daemon.destroy();
				connection.createStatement().executeUpdate("DELETE FROM cache WHERE name LIKE 'slave%'");
			}
		}
	}

	@Test
	public void otherArgumentExitsWithOne() throws Exception {
		// Any argument other than "go", here "stop", is expected to make the daemon log "argument
		// error" and exit with status 1. The port value does not matter in that case.
		Process daemon = startDaemon(0, "stop");
		assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, daemon.exitValue());
		assertTrue(log().contains("argument error"));
	}

	@Test
	public void processStartExecuteReadsTheCommandsOutput() throws Exception {
		// ProcessStartExecute is expected to return a reader over the command's output, and its
		// first line here is "hi".
		assertEquals("hi", VcReceiverThread.ProcessStartExecute("echo hi").readLine());
	}
}
