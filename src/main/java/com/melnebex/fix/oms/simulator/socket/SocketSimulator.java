package com.melnebex.fix.oms.simulator.socket;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.oms.simulator.SimulatorAdapter;
import com.melnebex.fix.oms.simulator.SimulatorEvent;
import com.melnebex.fix.socketadapter.SocketMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

/**
 * Connects out as a socket client. It sends each message as a type '0' SocketMessage and turns
 * received type '1' and '6' frames into simulator events.
 */
public class SocketSimulator extends SimulatorAdapter implements Runnable {

	//*** Configuration properties names ***
	public static final String HOST_NAME = "host.name";
	public static final String PORT      = "port";

	//*** Fields ***
	private volatile boolean runFlag_;
	private Thread thread_;
	private String hostName_;
	private int port_;
	private BufferedOutputStream out_;
	private BufferedInputStream in_;
	private int id_;
	private Socket socket_;
	private RawTransformer transformer_ = new RawTransformer();
	
	/*
	 * @see SimulatorInterface (non-Javadoc)
	 */
	public void configure(Properties props) throws Exception {
		hostName_ = props.getProperty(HOST_NAME);
		if (hostName_ == null || hostName_.length() == 0) {
			throw new Exception("Configuration error: " 
					   + HOST_NAME + " must not be null or empty");
		}
		try {
			// A missing port makes parseInt throw too, so an absent value is reported as "must be
			// an integer".
			port_ = Integer.parseInt(props.getProperty(PORT));
		} catch (Exception e) {
			throw new Exception("Configuration error: " + PORT + " must be an integer");
		}
	}
	
	/*
	 * @see SimulatorInterface (non-Javadoc)
	 */
	public synchronized void sendMessage(Message message) throws Exception {
		// Synchronized so the id_ sequence and writes to out_ cannot interleave between callers.
		if (runFlag_) {
			if (out_ == null) throw new Exception("Adapter not connected.");
			byte[] data = (byte[])transformer_.toObject(message);
			SocketMessage sm = new SocketMessage(SocketMessage.SEND_MESSAGE, data , String.valueOf(id_));
			sm.writeMessage(out_);
			// The id advances only after a successful write, so ids run 0, 1, 2... per simulator.
			id_++;
		}
		else {
			throw new Exception("Adapter not started.");
		}
	}
	/*
	 * @see SimulatorInterface (non-Javadoc)
	 */
	
	public void start() {
		runFlag_ = true;
		thread_ = new Thread(this);
		thread_.start();
	}
	
	/*
	 * @see SimulatorInterface (non-Javadoc)
	 */
	public void stop() {
		// Only clears the flag. The reader thread sees it between messages, not while blocked in a
		// read.
		runFlag_ = false;
	}
	/**
	 * Attempts to connect to the specified host and port.
	 * If there is a problem, waits one half second before 
	 * trying again, until the adapter is stopped.
	 */
	private void connect() {
		boolean connected = false;
		while (connected == false && runFlag_) {
			try {
				socket_ = new Socket(hostName_, port_);
				out_ = new BufferedOutputStream(socket_.getOutputStream());
				in_ = new BufferedInputStream(socket_.getInputStream());
				connected = true;
			} catch (IOException ioe) {
				try {
					// Retries every half second with no limit, and an interrupt does not end the
					// wait.
					Thread.sleep(500);
				} catch (InterruptedException ie) {}
			}
		}
	}
	/**
	 * While this adapter is running, reads messages
	 * from the receiving socket.
	 * @throws Exception if the socket is closed
	 */
	private void handleMessages() throws Exception {
		while (runFlag_) {
			SocketMessage socketMessage = SocketMessage.readMessage(in_);
			
			switch(socketMessage.type_) {
				case SocketMessage.RECV_MESSAGE:
					Message message = transformer_.toMessage(socketMessage.data_);
					notifyObservers(new SimulatorEvent(2, message));
					break;
				case SocketMessage.RECV_CONNECTION_STATUS:
					String ackType = new String(socketMessage.data_);
					// Any status text other than exactly "Connected" is reported as a disconnect.
					if (ackType.equals("Connected")) {
						notifyObservers(new SimulatorEvent(0));
					}
					else {
						notifyObservers(new SimulatorEvent(1));
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Creates a new Socket, tries to connect, then
	 * loops until the socket is closed.  
	 */
	public void run() {
		while (runFlag_) {
			connect();
			try {
				handleMessages();
			} catch (Exception e) {
				// Any read failure reports a disconnect and closes everything. The outer loop then
				// reconnects while runFlag_ is still set.
				e.printStackTrace();
				notifyObservers(new SimulatorEvent(1));
				try {out_.close();} catch (Exception ee) {}
				try {in_.close();} catch (Exception ee) {}
				try {socket_.close();} catch (Exception ee) {}
			}
		}
		// stopped: closing the socket closes its streams too
		try {socket_.close();} catch (Exception ee) {}
	}
}
