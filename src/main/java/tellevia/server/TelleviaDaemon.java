/*
 * Runs two accept loops. serve gives each client socket its own ConnectionHandler thread and a
 * numbered ID, while the monitor thread answers one text command per connection from the shared
 * ConnectionInfoHolder. main must start the monitor first, because serve only ends by throwing.
 * Settings come from PropertyReader at each accept, so a change applies to the next client.
 */
package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.sql.DatabaseConnectionException;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server. It hands each client connection to a new ConnectionHandler thread, and runs the
 * stop monitor, which lists the connections, disconnects the running client and stops the
 * server.
 */
public class TelleviaDaemon {
	private ConnectionInfoHolder connectionInfoHolder = new ConnectionInfoHolder();

	public ConnectionInfoHolder getConnectionInfoHolder() {
		return connectionInfoHolder;
	}

	/**
	 * Starts the stop monitor on tellevia.monitor_port of the loopback address, then serves
	 * clients on tellevia.port.
	 */
	public static void main(String[] args) throws IOException {
		TelleviaDaemon daemon = new TelleviaDaemon();
		// The monitor listens only on the loopback address with a backlog of 50, on port 8801 by
		// default; clients use port 8800 on all addresses.
		daemon.startMonitor(new ServerSocket(Integer.parseInt(PropertyReader.getProperty("tellevia.monitor_port", "8801")),
				50, InetAddress.getLoopbackAddress()));
		daemon.serve(new ServerSocket(Integer.parseInt(PropertyReader.getProperty("tellevia.port", "8800"))));
	}

	private static boolean isOn(String key) {
		return Boolean.parseBoolean(PropertyReader.getProperty(key, "false"));
	}

	/**
	 * Accepts clients forever, with connection IDs counting up from 1. The settings are read for
	 * each connection.
	 */
	public void serve(ServerSocket serverSocket) throws IOException {
		LogWriter.qwrite("INFO", "serving on port ", serverSocket.getLocalPort());
		for (long connectionID = 1; ; connectionID++) {
			Socket socket = serverSocket.accept();
			// Read before the handler is built, so an unset directory gives both a false I/O log
			// flag and a null File.
			String ioLogDirectory = PropertyReader.getProperty("tellevia.iolog_dir", null);
			try {
				new Thread(new ConnectionHandler(this, socket, socket.getInputStream(), socket.getOutputStream(),
						new AuthenticationInfo(), PropertyReader.getProperty("tellevia.database", "test"),
						PropertyReader.getProperty("tellevia.user", "root"), PropertyReader.getProperty("tellevia.password", ""),
						isOn("tellevia.gzip.receive"), isOn("tellevia.gzip.send"), "connection " + connectionID,
						isOn("tellevia.debug"), ioLogDirectory != null, ioLogDirectory == null ? null : new File(ioLogDirectory),
						connectionID)).start();
			} catch (DatabaseConnectionException | IOException e) {
				// If the handler or the socket streams can't be made, the client is dropped
				// without an answer and the loop takes the next one.
				e.printStackTrace();
				socket.close();
			}
		}
	}

	/**
	 * Starts the stop monitor thread, which answers one command line per connection.
	 */
	public void startMonitor(final ServerSocket monitorSocket) {
		new Thread() {
			@Override
			public void run() {
				while (!monitorSocket.isClosed()) {
					try (Socket s = monitorSocket.accept()) {
						// readLine gives null when the client closes without a newline, which ends
						// in the unknown-command answer; autoflush pushes each answer out before
						// the socket closes.
						command(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine(),
								new PrintStream(s.getOutputStream(), true));
					} catch (IOException e) {
						// An accept failure after the socket is closed is printed once, and then
						// the loop condition ends the thread.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void command(String command, PrintStream answer) throws IOException {
		if ("list".equals(command)) {
			for (ConnectionInfoHolder.ConnectionInfo c : connectionInfoHolder.getClientSocketSet()) {
				// One line per connection: ID, connection date and status, separated by spaces;
				// with no connections the answer is empty.
				answer.println(c.getConnectionID() + " " + c.getConnectedDate() + " " + c.getStatus());
			}
		} else if ("disconnect".equals(command)) {
			ConnectionInfoHolder.DisconnectResult result = connectionInfoHolder.forceDisconnectClient();
			answer.println("success " + result.getSuccess() + " done " + result.getDone());
		} else if ("stop".equals(command)) {
			answer.println("stopping");
			LogWriter.qwrite("INFO", "stopped by the monitor");
			// The autoflush stream has already sent the answer when the process exits with status
			// 0.
			System.exit(0);
		} else {
			answer.println("error: unknown command " + command);
		}
	}
}
