/*
 * Tracks client sockets by connection ID, marks one of them as the current client, and closes
 * sockets on request. A connection is added as Waiting and switches to Running when it is made
 * current. It is removed when closed. One lock object guards all of this state, and a current ID
 * of -1 means no client is current.
 */
package tellevia.server;

import tellevia.util.LogWriter;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Hold connection information between server and client. 
 */
public class ConnectionInfoHolder {

	/**
	 * Guards clientConnectionMap and currentClientConnectionID; every public method holds it while
	 * touching them.
	 */
	private Object lock = new Object();
	
	public enum ConnectionStatus {
		Waiting, Running
	}
	public class ConnectionInfo implements Comparable<ConnectionInfo>{
	    private long connectionID;
	    private Socket socket;
	    private Date connectedDate;
	    private ConnectionStatus status;

	    public ConnectionInfo(Socket socket, long connectionID, Date connectedDate) {
	        this.connectionID = connectionID;
	        this.socket = socket;
	        this.connectedDate = connectedDate;
	        this.status = ConnectionStatus.Waiting;
	    }
	    public long getConnectionID(){
	    	return this.connectionID;
	    }
	    
	    public Socket getSocket() {
	        return socket;
	    }
	    public Date getConnectedDate() {
	        return connectedDate;
	    }
	    public ConnectionStatus getStatus() {
	        return status;
	    }
	    private void updateStatus(ConnectionStatus status) {
	        this.status = status;
	    }

	    //socketは比較の対象としない。
		@Override
		public int compareTo(ConnectionInfo c) {
			// Orders by connection ID only, so a TreeSet of these iterates ascending by ID, e.g. 3
			// before 7.
			return (int)(this.connectionID - c.connectionID);
		}    
	}
	//クライアントから接続が切られた場合もsuccessはtrueとする
	public class DisconnectResult {
		/**
		 * success is false only when the ID was not registered; done is true only when a socket
		 * was actually closed.
		 */
		private boolean success;
		private boolean done; 
		public DisconnectResult(boolean success, boolean done) {
			this.success = success;
			this.done = done;
		}
		public boolean getSuccess() {
			return success;
		}
		public boolean getDone() {
			return done;
		}
	}
	
	/**
	 * closeSocket resets this to -1 when the current connection is closed.
	 */
	private long currentClientConnectionID = -1L;
	private Map<Long, ConnectionInfo> clientConnectionMap = new TreeMap<Long, ConnectionInfo>();

	public void addClientSocket(Socket s, long connectionID, Date date) {
		synchronized (lock) {
			clientConnectionMap.put(connectionID, new ConnectionInfo(s,connectionID, date));
		}
	}

	private ConnectionInfo getClientInfo(long connectionID) {
		return clientConnectionMap.get(connectionID);
	}
	
	public Set<ConnectionInfo> getClientSocketSet() {
		synchronized (lock) {
			// A new set copied under the lock, so callers can iterate it while connections come
			// and go.
			return new TreeSet<ConnectionInfo>(clientConnectionMap.values());
		}
	}

	public void setCurrentClientSocket(long connectionID) {
		synchronized (lock) {
			ConnectionInfo c = getClientInfo(connectionID);
			this.currentClientConnectionID = connectionID;
			// Requires addClientSocket for this ID first; otherwise c is null and this throws
			// NullPointerException after the ID is already set.
			c.updateStatus(ConnectionStatus.Running);
		}
	}

	public Socket getCurrentClientSocket() {
		synchronized (lock) {
			ConnectionInfo c = getClientInfo(currentClientConnectionID);
			// With no current client, there is no socket.
			return c == null ? null : c.getSocket();
		}
	}

	/**
	 * Disconnect client data socket which is currently being connected.
	 * 
	 * @throws IOException
	 */
	public DisconnectResult forceDisconnectClient() throws IOException {
		synchronized(lock) {
			if (currentClientConnectionID != -1L) {
				LogWriter.qwrite("INFO", "forced closing client Socket: ", getClientInfo(currentClientConnectionID).getSocket());
				return closeSocket(currentClientConnectionID);
			} else {
				// With no current client, this counts as success with nothing done.
				return new DisconnectResult(true, false);
			}
		}
	}
	public DisconnectResult closeSocket(long connectionID) throws IOException {
		synchronized (lock) {
			ConnectionInfo c = getClientInfo(connectionID);
			if (c != null) {
				Socket s = c.getSocket();
				try{
					if (connectionID == currentClientConnectionID) {
						currentClientConnectionID = -1L;
					}
					s.close();
					return new DisconnectResult(true, true);
				}finally{
					// This runs in finally, so the entry is removed even if close throws
					// IOException.
					clientConnectionMap.remove(connectionID);
				}
			}else {
				return new DisconnectResult(false, false);
			}
		}
	}
}
