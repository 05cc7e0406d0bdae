package tellevia.server;

import tellevia.auth.AuthenticationInfo;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.MySQLDatabaseConnectionFactory;
import tellevia.sql.PostgreSQLDatabaseConnectionFactory;
import tellevia.storage_manager.DBMSStorageManager;
import tellevia.storage_manager.StorageException;
import tellevia.util.EncodingConversionOutputStream;
import tellevia.util.FatalException;
import tellevia.util.Itk;
import tellevia.util.LogWriter;
import tellevia.util.PropertyReader;
import tellevia.util.TeeInputStream;
import tellevia.util.TeeOutputStream;
import tellevia.wfs.SOAPFaultDocumentBuilder;
import tellevia.wfs.SOAPWFSProcessor;
import tellevia.xml.util.XMLFormatConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Server side handler of each tellevia client previously connected. It holds
 * input/output stream data which will be taken from each client connection at
 * runtime.
 */
public class ConnectionHandler implements Runnable {

	/**
	 * Static, so it is shared by every handler. Only one connection in the JVM is processed at a
	 * time, and the others wait in run().
	 */
	private static Object lock = new Object();
	
	private TelleviaDaemon daemon;
	
	private InputStream in;
	private OutputStream out;
	private List<OutputStream> outputStreamList = new ArrayList<OutputStream>();
	private AuthenticationInfo authInfo;
	private Socket socket;

	// DB 接続・ストレージ
	private DBMSStorageManager storage;

	private String debugTag;
	private boolean debug = false;
	private boolean ioLog = false;
	private File ioLogDirectory = null;
	private boolean compressReceiveStreamByGzip = false;
	private boolean compressSendStreamByGzip = false;
	private long connectionID = -1L;
	
	private volatile boolean isShuttingDown = false;
	
	private String databaseName = null;
	private String user = null;
	private String passwd = null;
	
	/**
	 * Constructor.
	 * 
	 * @param socket
	 *            established socket
	 * @param in
	 *            stream by which data will be received
	 * @param out
	 *            stream by which data will be sent
	 * @param authInfo
	 *            authentication data which is extracted from received data
	 * @param databaseName database name
	 * @param user DBMS account
	 * @param passwd DBMS account password
	 * @param compressReceiveStreamByGzip received stream will be un-compressed by GZIP
	 * @param compressSendStreamByGzip sending data will be compressed by GZIP
	 * @param debugTag text that will be printed in log (used for debug)
	 * @param debug printing processed data to stdout if true (used for debug)
	 * 
	 * @throws DatabaseConnectionException throws on DB connection error
	 * @throws IOException throws on I/O error
	 */
	public ConnectionHandler(TelleviaDaemon daemon, Socket socket, InputStream in, OutputStream out,
			AuthenticationInfo authInfo, String databaseName, String user, String passwd,
			boolean compressReceiveStreamByGzip, boolean compressSendStreamByGzip, String debugTag, boolean debug, boolean ioLog, File ioLogDirectory,
			long connectionID) throws DatabaseConnectionException, IOException {
		this.daemon = daemon;
		this.socket = socket;
		this.in = in;
		this.out = out;
		// The raw stream is first in the list, so closeAllOutputStream, which walks the list
		// backward, handles it last.
		this.outputStreamList.add(this.out);
		this.authInfo = authInfo;
		this.debugTag = debugTag;
		this.debug = debug;
		this.ioLog = ioLog;
		this.ioLogDirectory = ioLogDirectory;
		this.connectionID = connectionID;
		this.compressReceiveStreamByGzip = compressReceiveStreamByGzip;
		this.compressSendStreamByGzip = compressSendStreamByGzip;
		isShuttingDown = false;
		this.databaseName = databaseName;
		this.user = user;
		this.passwd = passwd;
	}

	
	/**
	 * Starts socket processing.
	 */
	public void run() {        

		// The socket is registered before waiting on the lock, so a queued connection is listed
		// with Waiting status.
		if(daemon != null) {
			daemon.getConnectionInfoHolder().addClientSocket(socket, connectionID, new Date());
		}
		
		// JVM 終了時にストリームを閉じる
		Thread shutdownHook = new Thread() {
			@Override
			public void run() {
				isShuttingDown = true;
				try {
					closeAllOutputStream();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		
		// 接続は一つずつ処理する
		synchronized (lock) {
			if (daemon!= null) {
				// This must come after addClientSocket, because setCurrentClientSocket
				// dereferences the registered entry.
				daemon.getConnectionInfoHolder().setCurrentClientSocket(connectionID);
			}
			try {
				logOpenSocket();
				runImplement();
			} catch (DatabaseConnectionException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				logCloseSocket();
				try {
					Runtime.getRuntime().removeShutdownHook(shutdownHook);
				} catch (IllegalStateException e) {
					// The JVM is shutting down, and the hook is running.
				}
			}
		}
	}

	protected void logOpenSocket() { LogWriter.qwrite("INFO", "[" + Itk.getCurrentTimeStr() + "] ", "Open  :", this.debugTag); }
	protected void logCloseSocket() { LogWriter.qwrite("INFO", "[" + Itk.getCurrentTimeStr() + "] ", "Close :", this.debugTag); }
	
	public void runImplement() throws DatabaseConnectionException, IOException {
		// バックエンド DBMS に応じて DatabaseConnection オブジェクトを生成する
		DatabaseConnection backendDB = null;
		try {
			if (ImplementationSwitches.instance().isPostGISBackend()) {
				backendDB = new PostgreSQLDatabaseConnectionFactory().create();
			} else if (ImplementationSwitches.instance().isMySQLBackend()) {
				backendDB = new MySQLDatabaseConnectionFactory(
						ImplementationSwitches.instance().getMySQLHost(), 
						ImplementationSwitches.instance().getMySQLPort()).create();
			} else {
				throw new DatabaseConnectionException("Unknown backend DBMS");
			}

			storage = new DBMSStorageManager(backendDB);
			storage.connect(databaseName, user, passwd);
		
			// Only the exact value "read-only" makes storage read-only; the default "normal" and any
			// other value do not.
			boolean isReadOnly = PropertyReader.getProperty("tellevia.run_mode", "normal").equals("read-only");
		
			try {
				storage.setReadOnly(isReadOnly);
			} catch (StorageException e) {
				throw new DatabaseConnectionException(e);
			}
		
			// Wrapping order matters. Output goes through buffer, encoding conversion, gzip, debug tee
			// and log tee, so the tees see uncompressed data. Input is buffered, then decompressed,
			// then teed.
			in  = new BufferedInputStream(in);
			out = new BufferedOutputStream(out);
			outputStreamList.add(out);
			out = get_ostream(out);

			if (compressSendStreamByGzip) {
				out = new GZIPOutputStream(out);
				// Registering the gzip layer lets closeAllOutputStream call finish on it.
				outputStreamList.add(out);
			}
			if (compressReceiveStreamByGzip) {
				in = new GZIPInputStream(in);
			}
			
			// I/O ストリームをダンプ.
			if (debug) {
				in = new TeeInputStream(in, System.out, false);
				out = new TeeOutputStream(out, System.out, false);
				outputStreamList.add(out);
			}

			// I/O ストリームをファイルに記録.
			if (ioLog) {
				// For example, connection ID 7 gives "log-7-from-client" and "log-7-to-client" in
				// ioLogDirectory.
				String fileNameBase = "log-"+connectionID;
				OutputStream inputLogFile = new FileOutputStream(new File(ioLogDirectory, fileNameBase + "-from-client"));
				OutputStream outputLogFile = new FileOutputStream(new File(ioLogDirectory, fileNameBase + "-to-client"));
				in = new TeeInputStream(in, inputLogFile, true);
				out = new TeeOutputStream(out, outputLogFile, true);
				outputStreamList.add(out);
			}

			SOAPWFSProcessor processor = new SOAPWFSProcessor();
			processor.setDebugTag(debugTag);
			processor.process(in, out, authInfo, storage);

			storage.close();

			// Closing happens here on success and again in the finally block below.
			closeAllOutputStream();			
			in.close(); 
			return;
		} catch (SocketException e) {
			// Streams closed by the shutdown hook raise this exception, which is expected and not
			// printed.
			if (!isShuttingDown) { // stop monitor によって意図的に停止された場合を除外
				e.printStackTrace();
			}			
		} catch (IOException e) {
			// エラーを SOAP Fault としてクライアントに返す.
			try {
				// The fault is written through the current outermost stream, after any output
				// already sent for the request.
				XMLFormatConverter.print((new SOAPFaultDocumentBuilder(e)).newDocument(), out);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
			} catch (TransformerException e1) {
				e1.printStackTrace();
			}
		} catch (DatabaseConnectionException e) {
			e.printStackTrace();
		} catch (FatalException e) {
			e.printStackTrace();
		} finally {
			// This runs on every exit, including the unchecked exception from get_ostream. It
			// closes the storage and all streams, and unregisters the connection.
			try {
				if (storage != null) {
					storage.close();
				}
			} catch (DatabaseConnectionException e) {
				e.printStackTrace();
			}

			try {
				closeAllOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if(daemon != null) {
					daemon.getConnectionInfoHolder().closeSocket(connectionID);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	}

	/**
	 * Two passes. All layers are flushed and gzip is finished from the outermost inward before
	 * anything closes, so the gzip trailer reaches the socket before an inner stream closes.
	 */
	private void closeAllOutputStream() throws IOException{
		for (int i = outputStreamList.size() - 1; i >= 0; i--) {
			OutputStream ostr = this.outputStreamList.get(i);
			ostr.flush();	// explicit flush to notify to client
			if (ostr instanceof GZIPOutputStream) {
				// Finish the GZIP stream explicitly before closing.
				((GZIPOutputStream)ostr).finish();
			}
		}
		for (int i = outputStreamList.size() - 1; i >= 0; i--) {
			OutputStream ostr = this.outputStreamList.get(i);
			ostr.close();
		}
	}
	
	/**
	 * Static, so the non-UTF-8 warning is logged once per JVM, not once per connection.
	 */
	private static Boolean cEncodingWarned = false;
	private OutputStream get_ostream(OutputStream raw) {
		OutputStream enc = null;
		// get system default encoding, and if it is not UTF-8, convert the representation
		String encoding = System.getProperty("file.encoding");
		
		// The comparison ignores case, so "UTF-8", "utf8" and similar pass the raw stream through
		// unchanged.
		if (encoding.equalsIgnoreCase("utf-8") ||
			encoding.equalsIgnoreCase("utf8")) {
			enc = raw;
		} else {
			if (! cEncodingWarned) {
				LogWriter.qwrite("WARN", "I/O encoding is not UTF-8. Applies trivial encoding conversion.");
				cEncodingWarned = true;
			}
			try {
				enc = new EncodingConversionOutputStream(raw, "utf-8");
				// The wrapper is added to the list so that it is flushed and closed with the other
				// layers.
				this.outputStreamList.add(enc);
			} catch (UnsupportedEncodingException uee) {
				LogWriter.qwrite("FATAL", "Encoding name error. Message: ", uee.getMessage());
				// This becomes an unchecked exception that none of the catches in runImplement
				// handle. Only its finally block runs.
				throw new RuntimeException();
			}
		}
		return enc;
	}
}
