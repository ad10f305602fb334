/*
 * A test client that opens a TCP connection, runs a reader thread that dispatches incoming
 * SocketMessages, and lets callers send messages and block until the matching acknowledgement
 * arrives. connect() must run first, because it creates the socket, the streams and the ack table,
 * starts the reader thread, then sends CONNECT and waits for its ack. The reader thread and the
 * sending threads share ackTable_, keyed by ack id: the reader puts replies in and notifies, while
 * sendSynchronousMessage waits and removes them. Observers receive each message that is read,
 * before the switch handles it.
 */
package com.melnebex.fix.socketadapter.newadvanced.test;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.text.table.TableSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Observable;

class SocketClient extends Observable implements Runnable {

	protected InputStream inputStream_;
	protected OutputStream outStream_;
	protected Socket socket_;
	protected String ip_;
	protected int port_;
	protected String name_;
	/**
	 * Maps an ack id to the reply message; it is created in connect(), so nothing can be sent
	 * before connecting.
	 */
	protected Hashtable ackTable_;
	protected Hashtable inboundSeqNumbers_;
	/**
	 * Feeds the ack ids built with the prefixes Command_, Order_ and Ack_.
	 */
	protected int ackIdCounter_;
	protected Thread socketReaderThread_;

	public SocketClient(String name, String server, int port) throws Exception {
		ip_ = server;
		port_ = port;
		System.out.println(name + ": SocketClient(" + name + ", " + ip_ + ", " + port_ + ")");
		name_ = name;
	}

	/** Process messages sent by the server */
	public void run() {

		System.out.println(name_ + ": run()");

		SocketMessage msg;
		// The loop ends once disconnect() sets socket_ to null; each caught failure below calls
		// disconnect(), so one error stops reading.
		while (socket_ != null) {
			try {
				msg = SocketMessage.readMessage(inputStream_);
				setChanged();
				notifyObservers(msg);
				switch (msg.type_) {
				case SocketMessage.PROTOCOL_MSG: {
					// Protocol message: print it and acknowledge it
					System.out.print(name_ + ": PROTOCOL_MSG: " + msg.ackId_);
					System.out.flush();

					Message m = new Message(msg.data_);
					System.out.println(" -> " + m.toString(3));

					// The ack carries the incoming ack id so the server can match it to what it
					// sent.
					SocketMessage rsp = new SocketMessage(SocketMessage.ACK, null, msg.ackId_);
					sendMessage(rsp);
				}

				break;

				// Acknowledgements: hand them to the waiting sender
				case SocketMessage.ACK:
				case SocketMessage.NACK:
				case SocketMessage.COMMAND_ACK:
				case SocketMessage.CONNECT_ACK:
				case SocketMessage.GET_MESSAGES_FROM_ACK: {
					synchronized (ackTable_) {
						// The reply is stored under its ack id for the waiting sender; notifyAll
						// wakes every waiter, and each one rechecks only its own key.
						ackTable_.put(msg.ackId_, msg);
						ackTable_.notifyAll();
					}
				}
				break;
				case SocketMessage.SESSION_EXCEPTION:
				case SocketMessage.SESSION_RESET:
				case SocketMessage.SESSION_STATUS:
					System.out.println(name_ + ": session event:" + msg);
					break;

				default:
					// The thrown exception is caught below, which disconnects the client.
					throw new Exception(name_ + ": Unknown SocketMessage type "	+ msg.type_);
				}
			} catch (SocketException se) {
				// A closed socket, for example one closed by disconnect() on another thread, ends
				// reading without printing a trace.
				disconnect();
			} catch (Exception e) {
				System.out.println(name_ + ": Read failed:" + e);
				e.printStackTrace();
				disconnect();
			}
		}

	}

	/** Connect to the server */
	public void connect() throws Exception {

		System.out.println(name_ + ": connect(" + ip_ + ", " + port_ + ")");

		if (socket_ != null) {
			throw new IOException("Socket is already connected");
		}
		socket_ = new Socket(ip_, port_);
		outStream_ = new BufferedOutputStream(socket_.getOutputStream());
		inputStream_ = new BufferedInputStream(socket_.getInputStream());

		ackTable_ = new Hashtable();

		socketReaderThread_ = new Thread(this);
		socketReaderThread_.start();

		// Make sure server is on the other side and talking to me
		SocketMessage msg = sendSynchronousMessage(new SocketMessage(SocketMessage.CONNECT, null, name_));
		if (msg == null) {
			disconnect();
			throw new Exception("Failed to receive CONNECT_ACK from server");
		}
		else
			System.out.println(name_ + ": CONNECT_ACK");
	}

	/** Disconnect from the server */
	public synchronized void disconnect() {
		if (socket_ != null) {
			System.out.println(name_ + ": disconnect()");
			try {
				socket_.close();
				// Closing the socket makes the blocked read in run() fail, so join gives the
				// reader thread up to one second to exit.
				socketReaderThread_.join(1000);
			} catch (Exception e) {
				System.out.println("Exception closing:" + e);
				e.printStackTrace();
			}
			socket_ = null;
		}
	}

	public TableSet sendCommand(String cmd) {

		System.out.println(name_ + ": sendCommand(" + cmd + ")");
		// With the counter at 3, the id is "Command_3" and the counter then becomes 4.
		String ackId = "Command_" + ackIdCounter_;
		SocketMessage rsp = null;
		ackIdCounter_++;
		try {
			rsp = sendSynchronousMessage(new SocketMessage(SocketMessage.COMMAND, cmd.getBytes(), ackId));
		}
		catch (Exception e) {
			System.out.println(name_ + ">Exception:" + e);
		}
		if (rsp == null) {
			System.out.println(name_ + ": No reply to " + ackId);
			return null;
		}
		// The reply body is text that TableSet decodes; a missing reply returns null above.
		return TableSet.decode(new String(rsp.data_));
	}

	public SocketMessage sendMessageObjects(String from, String to) {

		SocketMessage rsp = null;
		try {
			// Builds a fixed sample order message of type D, filled with numbered FIX tags.
			Message fixMessage = new Message("D");

			// Target
			fixMessage.setField("56", to);
			// Sender
			fixMessage.setField("49", from);

			// Side: sell
			fixMessage.setField("54", "2");

			// Symbol
			fixMessage.setField("55", "IBM");
			// Quantity
			fixMessage.setField("38", "1000");
			// Order type: market
			fixMessage.setField("40", "1");
			// ClOrdID
			fixMessage.setField("11", "Order1");
			// HandlInst
			fixMessage.setField("21", "1");

			RawTransformer transformer = new RawTransformer();
			// The raw byte form of the message is turned into a String for the PROTOCOL_MSG body.
			String s = new String((byte[]) transformer.toObject(fixMessage));

			// The post-increment uses the current counter value and then advances it.
			String ackId = "Order_" + ackIdCounter_++;
			// Send the request message.
			rsp = sendSynchronousMessage(new SocketMessage(SocketMessage.PROTOCOL_MSG, s, ackId));

			// Any ack type other than ACK is reported as a problem, with the reply data printed.
			if (rsp == null) {
				System.out.println(name_ + ": No reply to " + ackId);
			}
			else if (rsp.type_ != SocketMessage.ACK) {
				System.out.println(name_ + ": Problem with " + rsp.ackId_ + ": " + new String(rsp.data_));
			}
		} catch (Exception e) {
			System.out.println(name_ + ">Exception:" + e);
			e.printStackTrace();
		}
		return rsp;
	}

	public SocketMessage sendSynchronousMessage(SocketMessage message) throws Exception {

		// Only messages with no ack id receive a generated one, so callers can supply their own.
		if (message.ackId_ == null) {
			message.ackId_ = "Ack_" + ackIdCounter_;
			ackIdCounter_++;
		}

		sendMessage(message);

		SocketMessage result = null;

		// Wait for ack.
		long end = System.currentTimeMillis() + (1000 * 100);
		synchronized (ackTable_) {
			while (!ackTable_.containsKey(message.ackId_) && end > System.currentTimeMillis()) {
				ackTable_.wait(1000);
			}
			// Removing the entry keeps answered replies from piling up in the table.
			result = (SocketMessage) ackTable_.remove(message.ackId_);
		}
		return result;
	}

	/** Send a message to the server */
	public synchronized void sendMessage(SocketMessage msg) throws Exception {
		// Locking the stream serialises writes, so two messages are never interleaved on the
		// socket.
		synchronized (outStream_) {
			msg.writeMessage(outStream_);
		}

	}

	public static void main(String[] args) {

		try {
			if (args.length < 3) {
				System.out.println("Usage: SocketClient <name> <ip> <port>");
				System.exit(1);
			}
			int port = Integer.parseInt(args[2]);
			SocketClient sc = new SocketClient(args[0], args[1], port);
			sc.connect();

			// Keeps the main thread alive while the reader thread prints what the server sends.
			for (;;) {
				Thread.sleep(10000);
			}
		} catch (Exception e) {
			System.out.println("Exception:" + e);
			e.printStackTrace();
		}
	}

}
