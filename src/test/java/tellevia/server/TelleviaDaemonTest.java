/*
 * Starts one TelleviaDaemon on a free port for the whole class and talks to it over real sockets:
 * each exchange writes a request, shuts down output and reads until the daemon closes. Tests steer
 * the daemon through system properties, which it reads anew for each connection, and clearSettings
 * removes them after every test so they don't leak. PostgreSQL and MySQL databases must be
 * reachable, and type names carry nanoTime so rows from earlier runs don't match.
 */
package tellevia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends requests to a daemon on a socket; the daemon uses the real databases.
 */
public class TelleviaDaemonTest {
	/**
	 * Request wrapper declaring the soap, wfs and gml prefixes; %s takes the operation element.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\"><soap:Body>%s</soap:Body></soap:Envelope>";
	private static int port;

	@BeforeClass
	public static void startDaemon() throws IOException {
		port = serve(new TelleviaDaemon());
	}

	@After
	public void clearSettings() {
		for (String key : Arrays.asList("backend", "run_mode", "gzip.receive", "gzip.send", "iolog_dir", "debug",
				"transformation.1", "transformation.2")) {
			System.clearProperty("tellevia." + key);
		}
	}

	private static int serve(final TelleviaDaemon daemon) throws IOException {
		// Port 0 lets the system pick a free port, which is read back after binding.
		final ServerSocket serverSocket = new ServerSocket(0);
		new Thread() {
			@Override
			public void run() {
				try {
					daemon.serve(serverSocket);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		return serverSocket.getLocalPort();
	}

	private static byte[] exchange(int port, byte[] request) throws IOException {
		try (Socket s = new Socket("localhost", port)) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(request);
			// Half-closing marks the end of the request while the answer can still be read; the 20
			// second timeout stops a read that hangs.
			s.shutdownOutput();
			return s.getInputStream().readAllBytes();
		}
	}

	private static String send(String body) throws IOException {
		return new String(exchange(port, String.format(ENVELOPE, body).getBytes()));
	}

	private static String insert(String type, String srsName, String... positions) {
		StringBuilder s = new StringBuilder("<wfs:Transaction><wfs:Insert>");
		for (String pos : positions) {
			s.append("<" + type + ">" + point(srsName, pos) + "</" + type + ">");
		}
		return s.append("</wfs:Insert></wfs:Transaction>").toString();
	}

	private static String point(String srsName, String pos) {
		return "<gml:Point srsName=\"" + srsName + "\"><gml:pos>" + pos + "</gml:pos></gml:Point>";
	}

	private static String query(String type, String srsName) {
		return "<wfs:GetFeature><wfs:Query typeName=\"" + type + "\"" + (srsName == null ? "" : " srsName=\"" + srsName + "\"")
				+ "/></wfs:GetFeature>";
	}

	private static void assertFault(String answer, String message) {
		// (?s) lets .* cross line breaks, and the message must sit inside a single faultstring
		// with no tag in between.
		assertTrue(answer, answer.matches("(?s).*<soap:Fault>.*<faultstring>[^<]*" + message + "[^<]*</faultstring>.*"));
	}

	@Test
	public void insertAndGetFeatureOnBothBackends() throws IOException {
		String type = null;
		for (String backend : Arrays.asList("postgis", "mysql")) {
			System.setProperty("tellevia.backend", backend);
			// A fresh type per backend, so only this iteration's rows can match.
			type = "road" + System.nanoTime();
			assertTrue(send(insert(type, "EPSG:4326", "139.76 35.68", "135.5 34.69")).contains("<wfs:totalInserted>2<"));
			String answer = send(query(type, null));
			assertTrue(answer, answer.contains(point("EPSG:4326", "139.76 35.68")) && answer.contains(point("EPSG:4326", "135.5 34.69")));
		}
		System.setProperty("tellevia.backend", "postgis");
		// type is the one inserted through MySQL, so finding nothing on PostgreSQL shows the two
		// backends keep separate rows.
		assertFalse(send(query(type, null)).contains("featureMember"));
	}

	@Test
	public void readOnlyStorageRefusesInsertAndAnswersGetFeature() throws IOException {
		// The read-only run mode must make the insert fail with a read-only message, while
		// GetFeature still answers an empty collection.
		System.setProperty("tellevia.run_mode", "read-only");
		String type = "road" + System.nanoTime();
		assertFault(send(insert(type, "A", "1 2")), "read-only");
		String answer = send(query(type, null));
		assertTrue(answer, answer.contains("<wfs:FeatureCollection") && !answer.contains("featureMember"));
	}

	@Test
	public void badRequestsAnswerFaultsAndTheDaemonGoesOn() throws Exception {
		// Each malformed request trips one check in process, readPoint or getFeature, and every
		// one must come back as a fault naming it.
		assertFault(new String(exchange(port, "hello".getBytes())), "not XML");
		assertFault(new String(exchange(port, "<a/>".getBytes())), "no WFS request");
		assertFault(send("<wfs:DescribeFeatureType/>"), "unsupported operation");
		assertFault(send(insert("road", "A", "1 2").replace("<gml:pos>1 2</gml:pos>", "")), "no gml:Point with gml:pos");
		assertFault(send(insert("road", "A", "1 x")), "bad coordinates");
		assertFault(send("<wfs:GetFeature><wfs:Query/></wfs:GetFeature>"), "typeName");
		try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost/test", "root", "")) {
			String others = "select count(*) from pg_stat_activity where datname = 'test' and pid <> pg_backend_pid()";
			long count;
			// Polls up to 50 times, 100 ms apart (about 5 s), until no other session is open on
			// database test, so every faulted request must have released its database session.
			for (int i = 0; (count = getLong(db.createStatement().executeQuery(others))) > 0 && i < 50; i++) {
				Thread.sleep(100);
			}
			assertEquals(0, count);
		}
		System.setProperty("tellevia.backend", "none");
		// An unknown backend must make the daemon drop the connection with no bytes, and once the
		// setting is cleared the next request must still be served.
		assertEquals(0, exchange(port, "hello".getBytes()).length);
		System.clearProperty("tellevia.backend");
		assertTrue(send(query("road", null)).contains("<wfs:FeatureCollection"));
	}

	private static long getLong(ResultSet rs) throws Exception {
		rs.next();
		return rs.getLong(1);
	}

	@Test
	public void gzippedRequestAndAnswer() throws IOException {
		System.setProperty("tellevia.gzip.receive", "true");
		System.setProperty("tellevia.gzip.send", "true");
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(request)) {
			gzip.write(String.format(ENVELOPE, query("road", null)).getBytes());
		}
		// Both directions are gzip: the request is compressed before sending and the answer is
		// inflated before the check.
		byte[] answer = new GZIPInputStream(new ByteArrayInputStream(exchange(port, request.toByteArray()))).readAllBytes();
		assertTrue(new String(answer).contains("<wfs:FeatureCollection"));
	}

	@Test
	public void ioLogFilesAndDebugDumpHoldRequestAndAnswer() throws IOException {
		File dir = Files.createTempDirectory("iolog").toFile();
		System.setProperty("tellevia.iolog_dir", dir.getPath());
		System.setProperty("tellevia.debug", "true");
		PrintStream stdout = System.out;
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		// stdout is swapped to capture the debug dump and restored in finally, so a failing send
		// doesn't leave it redirected.
		System.setOut(new PrintStream(dump, true));
		String answer;
		try {
			answer = send(query("road", null));
		} finally {
			System.setOut(stdout);
		}
		String request = String.format(ENVELOPE, query("road", null));
		String[] logs = dir.list();
		Arrays.sort(logs);
		// Sorting puts log-N-from-client before log-N-to-client, since f precedes t.
		assertTrue(logs[0].matches("log-\\d+-from-client") && logs[1].equals(logs[0].replace("from", "to")));
		assertEquals(request, new String(Files.readAllBytes(new File(dir, logs[0]).toPath())));
		assertEquals(answer, new String(Files.readAllBytes(new File(dir, logs[1]).toPath())));
		assertEquals(request + answer, dump.toString());
	}

	@Test
	public void getFeatureTransformsThroughConfiguredPath() throws IOException {
		// A to B uses 1 2 3 4 5 6 and B to C adds 10 and 20. The point (1, 2) goes to (8, 20) in B
		// and (18, 40) in C, and (0, 0) goes to (3, 6) and then (13, 26).
		System.setProperty("tellevia.transformation.1", "affine a-to-b A B 1 2 3 4 5 6");
		System.setProperty("tellevia.transformation.2", "affine b-to-c B C 1 0 10 0 1 20");
		String type = "road" + System.nanoTime();
		send(insert(type, "A", "1 2", "0 0"));
		String answer = send(query(type, "C"));
		assertTrue(answer, answer.contains(point("C", "18.0 40.0")) && answer.contains(point("C", "13.0 26.0")));
		assertTrue(send(query(type, "B")).contains(point("B", "8.0 20.0")));
		assertTrue(send(query(type, "A")).contains(point("A", "1.0 2.0")));
		// Z has no configured route, which must end in a fault.
		assertFault(send(query(type, "Z")), "no route to transform");
	}

	private static String command(int port, String command) throws IOException {
		return new String(exchange(port, (command + "\n").getBytes()));
	}

	private static void awaitAnswer(int port, String command, String regex) throws InterruptedException {
		String answer = null;
		// Retries up to 100 times, 100 ms apart (about 10 s), and treats a refused connection as
		// not ready yet.
		for (int i = 0; i < 100; i++) {
			try {
				if ((answer = command(port, command)).matches(regex)) {
					return;
				}
			} catch (IOException e) {
				answer = e.toString();
			}
			Thread.sleep(100);
		}
		fail(answer);
	}

	@Test
	public void monitorListsAndDisconnectsTheRunningClient() throws Exception {
		// A separate daemon and monitor, so connection IDs start at 1 and the listing holds only
		// this test's clients.
		TelleviaDaemon daemon = new TelleviaDaemon();
		int port = serve(daemon);
		ServerSocket monitorSocket = new ServerSocket(0);
		daemon.startMonitor(monitorSocket);
		int monitorPort = monitorSocket.getLocalPort();
		try (Socket first = new Socket("localhost", port)) {
			awaitAnswer(monitorPort, "list", "1 .* Running\n");
			try (Socket second = new Socket("localhost", port)) {
				// Expects the first client Running and the second Waiting.
				awaitAnswer(monitorPort, "list", "1 .* Running\n2 .* Waiting\n");
				assertEquals("success true done true\n", command(monitorPort, "disconnect"));
				// Disconnect must close the first client's socket, seen as end of stream, and let
				// the second client go on to a normal answer.
				assertEquals(-1, first.getInputStream().read());
				second.getOutputStream().write(String.format(ENVELOPE, query("road", null)).getBytes());
				second.shutdownOutput();
				assertTrue(new String(second.getInputStream().readAllBytes()).contains("<wfs:FeatureCollection"));
			}
		}
		awaitAnswer(monitorPort, "list", "");
		// With no client left, disconnect still reports success but nothing done.
		assertEquals("success true done false\n", command(monitorPort, "disconnect"));
		assertNull(daemon.getConnectionInfoHolder().getCurrentClientSocket());
	}

	@Test
	public void stopEndsTheDaemonProcess() throws Exception {
		int[] ports = new int[2];
		for (int i = 0; i < 2; i++) {
			// Binding port 0 and closing again reserves nothing, but it yields two likely free
			// ports for the child JVM.
			try (ServerSocket s = new ServerSocket(0)) {
				ports[i] = s.getLocalPort();
			}
		}
		Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dtellevia.port=" + ports[0], "-Dtellevia.monitor_port=" + ports[1], TelleviaDaemon.class.getName())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Waits until the child's monitor answers; an empty list means it is up and has no
		// clients.
		awaitAnswer(ports[1], "list", "");
		command(ports[1], "stop");
		// The child must exit with status 0 within 30 s of the stop command.
		assertTrue(daemon.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, daemon.exitValue());
	}
}
