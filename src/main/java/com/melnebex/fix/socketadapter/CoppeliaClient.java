package com.melnebex.fix.socketadapter;

import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.args.Args;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Test client that connects to a socket adapter at the given host/port,
 * periodically sends new order messages and logs the messages it receives.
 */
public class CoppeliaClient extends Thread {
	public final static String ARG_HOSTNAME		= "hostname";
	public final static String ARG_PORT			= "port";	
	public final static String ARG_USE_ACKS            = "use.acks";
	public final static String ARG_TARGETS         = "targets";
	public final static String ARG_INTERVAL		= "interval";
	public final static String TARGET_SEPARATOR		= ",";
	
	/**
	 * SOH ends the length header in both directions.
	 */
	public final static byte SOH = 0x01;
	
	static ILogger logger_ = LoggerManager.getLogger(CoppeliaClient.class);
	
	private InputStream inputStream_;
	private OutputStream outStream_;
	private Socket socket_;
	private String hostname_;
	private int port_;
	private boolean ack_;
	private String[] targets_;
	/**
	 * Static, so an interval set in main applies to every client in the JVM.
	 */
	static long interval_ = 10 * 1000;
	private int orderIndex_;
	private Hashtable ackTable_;
	private ITransformer transformer_;
	private Message message_;
	
	/**
	 * Constructor
	 * Creates the client for the given hostname, port # and targets.
	 * @param hostname
	 * @param port
	 * @param ack - whether or not to ack received messages. sent messages are always acked/nacked
	 * @param targets - if not null, FIX counterparties to send messages to.
	 */
	public CoppeliaClient (String hostname, int port, boolean ack, String[] targets) {
		if (logger_.isDebugEnabled()) 
			logger_.debug("<init>(" + hostname + ", " + port + ", "+ ack + ", " + (targets == null ? null : Arrays.asList(targets)) + ") called");
		
		ack_ = ack;
		hostname_ = hostname;
		port_ = port;
		targets_ = targets;
		
		transformer_ = new RawTransformer();
	}

	/**
	 * Attempts to connect to the host defined by the hostname_ and port_ fields.
	 * @throws Exception
	 */
	private synchronized void connect() throws Exception {
		if (logger_.isDebugEnabled()) logger_.debug("connect() called");
		
		socket_ = new Socket(hostname_, port_);			
		outStream_ = new BufferedOutputStream(socket_.getOutputStream());
		inputStream_ = new BufferedInputStream(socket_.getInputStream());
		ackTable_ = new Hashtable();
	}
	
	/**
	 * @return whether or not this client is connected to a host.
	 */
	public boolean isConnected() {
		// Connected only means socket_ is non-null; disconnect() nulls it so run() reconnects.
		return socket_ != null;
	}
	
	/**
	 * Connects to the host, then reads and logs incoming messages,
	 * reconnecting whenever the connection fails.
	 */
	public void run() {
		if (logger_.isDebugEnabled()) logger_.debug("run() called");
		
		while (true) {
			if (!isConnected()) {
				try {
					connect();
					logger_.info("Client connected to: " + hostname_ + ":" + port_);
				} catch (Exception e) {
					logger_.error("Error attempting to connect.", e);
					// Failed connects are retried once a second with no limit.
					try { Thread.sleep(1000); } catch (InterruptedException ee) {}
					continue;
				}
			}
			try {
				byte[] data = null;
				byte[] byteData = new byte[100];
				byte b = -1;
				boolean soh = false;
				int index = 0;
				int messageLength = 0;
				int nack = 0;
				// Reads the header one byte at a time up to SOH. Every digit feeds messageLength,
				// and the modulo keeps only the last four digits. For example, "000000012"+SOH
				// gives 12, and non-digits are skipped.
				do {
					int bytesRead = inputStream_.read(byteData, index, 1);
					if (bytesRead == -1)
						throw new IOException("Read end of stream");
					
					b = byteData[index];
					// Digits of the header make up the data length.
					if (b >= '0' && b <= '9')
						messageLength = ((messageLength * 10) + (b - '0')) % 10000;
					
					// Past 99 bytes the index stops advancing, so longer headers keep overwriting
					// the last slot.
					if (index < byteData.length - 1)
						index++;

					soh = byteData[index-1] == SOH;
				} while (!soh);
				
				// Read nack value.
				if (byteData[4] == '=') 
					nack = Integer.parseInt(new String(byteData, 0, 4));
									
				// A zero length is rejected, which drops the connection and forces a reconnect.
				if (messageLength < 1)
					throw new IOException("data length not valid");
				
				data = new byte[messageLength];
			    
				int read = 0;
				// read may return fewer bytes than asked, so this loops until the whole body has
				// arrived.
				while (read < messageLength) {
					int bytesRead = inputStream_.read(data, read, messageLength-read);
					if (bytesRead == -1)
						throw new IOException("Read end of stream while attempting to read data array");
					read += bytesRead;
				}
					
				if (nack > 0) {
					logger_.info("Nack:" + new String(data)); 
				}
				else {
					logger_.info("Received:" + new String(data)); 
				}

			} catch (Exception e) {
				logger_.error("Error processing messages. " + e);
				// Any error drops the socket; the next loop pass reconnects.
				disconnect();
			}
		}
	}
	
	/**
	 * Disconnects from the host.
	 */
	private synchronized void disconnect() {
		if (logger_.isDebugEnabled()) logger_.debug("disconnect() called");
		
		try {
			socket_.close();
		} catch (Exception e) {
			logger_.warn("Error closing socket.", e);
		}
		socket_ = null;
	}

	/**
	 * Builds a new order (MsgType D) message with these fields set:
	 * 
	 * 38=1000		// order quantity
	 * 44=12.34	// price
	 * 40=2
	 * 54=1
	 * 55=CAM
	 * @param targetName the target (56) to set, or null to leave it unchanged
	 * @return Message
	 */
	public Message getMessage(String targetName) {
		if (logger_.isDebugEnabled()) logger_.debug("getMessage(" + targetName +") called");
		
		// Built once and reused. Each call overwrites 56 and 11 on the same instance, so an
		// earlier returned message changes too. A null target leaves the previous 56 in place.
		if (message_ == null) {
			Message message = new Message("D");
			message.setField("38", 1000);
			message.setField("44", 12.34);
			message.setField("40", "2"); // 2=limit
			message.setField("54", "1"); // 1=buy
			message.setField("55", "CAM");
			message_ = message;
		}
		
		// If a target is provided, set the field to the target string
		if (targetName != null) 
			message_.setField("56", targetName);
		
		// orderIndex_ advances only after a successful send in sendMessage, so a failed send
		// reuses this id.
		message_.setField("11", "Order:" + orderIndex_);
		
		return message_;
	}

	/**
	 * Builds the order message for the given target and writes it
	 * to the socket, preceded by a length header terminated by SOH
	 * and followed by a newline.
	 */
	public synchronized void sendMessage(String targetName) throws Exception {
		if (logger_.isDebugEnabled()) logger_.debug("sendMessage(" + targetName + ") called");
		// connect and disconnect hold the same lock, so the streams are those of a live socket
		if (!isConnected()) throw new IOException("Not connected to " + hostname_ + ":" + port_);
		
		Message message = getMessage(targetName);
		byte[] raw = (byte[])transformer_.toObject(message);

		// The header is nine zero-padded ASCII digits of raw.length+1, where the +1 counts the
		// trailing newline, then SOH. A 95-byte body gives "000000096"+SOH. Only the low nine
		// digits fit.
		byte[] byteData = new byte[10];
		
		int len1 = raw.length + 1;
		int index = byteData.length-2;
		while (index>=0) {
			int i = len1 % 10;
			len1 /= 10;
			byteData[index--] = (byte)('0' + i);
		}
		
		byteData[byteData.length-1] = SOH;
		
		outStream_.write(byteData);
		outStream_.write(raw);
		byte nl = 10;
		outStream_.write(nl);
		outStream_.flush();
		
		logger_.info("Sent message:" + new String(byteData) + new String(raw));
		orderIndex_ ++;
	}
	
	/**
	 * Sends a message to each target, or a single message
	 * without a target if no targets were given.
	 * @throws Exception
	 */
	public void sendMessages() throws Exception {
		if (logger_.isDebugEnabled()) logger_.debug("sendMessages() called");
		
		if (targets_ == null) {
			sendMessage(null);
		} else {
			for (int i = 0; i < targets_.length; i++) {
				sendMessage(targets_[i]);
			}
		}
	}
	
	/**
	 * Starts a thread that calls sendMessages() repeatedly,
	 * waiting interval_ milliseconds before each call.
	 */
	public void sendContinuousMessages() {
		if (logger_.isDebugEnabled()) logger_.debug("sendContinuousMessages() called");

		new Thread() {
			public void run() {
				while (true) {
					try {
						// Sleeps before each round, so the first send happens one interval after
						// start. Errors are logged and the loop keeps going.
						Thread.sleep(interval_);
					} catch (InterruptedException e) {}
					try {
						sendMessages();
					} catch (Exception e) {
						logger_.error("Error sending message.", e);
					}
				}
			}
		}.start();
	}

	
	/**
	 * The usage string for this class.
	 * 
	 * @return a String which details the usage for this class.
	 */
	public static String getUsage() {
		String lf = System.getProperty("line.separator");
		StringBuffer usage = new StringBuffer();
		usage.append("usage: " + CoppeliaClient.class.getName() + lf);
		usage.append("-" + ARG_HOSTNAME + "<host name>" + lf);
		usage.append("-" + ARG_PORT + "<port>" + lf);
		usage.append("-" + ARG_TARGETS + "<comma-delimited list of FIX counterparty names>" + lf);
		usage.append("-" + ARG_USE_ACKS + " (optional- whether or not to ack received messages. Sent messages are always acked/nacked)");
		usage.append("-" + ARG_INTERVAL + " (optional- Interval in millseconds between. sent messages. Defaults to 10000 (10 seconds)");
		return usage.toString();
	}
	
	/**
	 * Entry point.
	 * @param argv the command line arguments.
	 */
	public static void main(String[] argv) {
		Args arg = new Args(argv);
		
		try {			
			String hostname = arg.getArg(ARG_HOSTNAME);
			String portStr = arg.getArg(ARG_PORT);
			boolean ack = arg.hasArg(ARG_USE_ACKS);

			String intervalStr = arg.getArg(ARG_INTERVAL);
			if (intervalStr != null) {
				// Set before the client is built, because interval_ is static and read by every
				// sender thread.
				interval_ = Long.parseLong(intervalStr);
			}
			
			String[] targets = null;
			if (arg.hasArg(ARG_TARGETS)) {
				String targetString = arg.getArg(ARG_TARGETS);
				// StringTokenizer skips empty tokens, so "A,,B" gives two targets.
				StringTokenizer st = new StringTokenizer(targetString, TARGET_SEPARATOR);
				int count = st.countTokens();
				targets = new String[count];
				for (int i=0; i<count; i++) {
					targets[i] = st.nextToken();
					logger_.info("found target: " + targets[i]);
				}
			}
			
			// A missing or non-numeric port throws here and falls into the catch, which logs the
			// usage text.
			int port = Integer.parseInt(portStr);
		
			CoppeliaClient sa = new CoppeliaClient(hostname, port, ack, targets);
			// The reader thread and the sender thread run independently on the same connection
			// fields.
			sa.start();
			sa.sendContinuousMessages();
		} catch (Exception e) {
			logger_.error("Error starting socket adapter client.",e);
			logger_.info(getUsage());
		}
	}
}
