/*
 * Listens on a configured TCP port for one client at a time and passes framed SocketMessages
 * between that client and the registered FIX sources. A reader thread started by
 * setComponentActive(true) accepts the client and reads frames. Each SEND_MESSAGE frame is turned
 * into a Message by the configured transformer, fired to the sources and answered with an ACK or
 * NACK. In the other direction, onMessageFromFix writes RECV_MESSAGE frames and, when ackTimeout_
 * is positive, blocks on a BooleanLock kept in ackHashtable_ until the reader thread sees the
 * matching SEND_ACK. openComponent must succeed before activation, since it sets the port,
 * transformer and ack table that run() and the callbacks use.
 */
package com.melnebex.fix.socketadapter;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.Session;
import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.manager.ISessionManager;
import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.ConnectionStatusMessage;
import com.melnebex.fix.processor.IFIXSource;
import com.melnebex.fix.processor.IMessageProcessorEventTransformer;
import com.melnebex.fix.processor.ISharedFixSource;
import com.melnebex.fix.processor.SharedFixSourceHelper;
import com.melnebex.util.component.ComponentHelper;
import com.melnebex.util.jar.JarUtility;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;
import com.melnebex.util.thread.BooleanLock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public class SharedSocketAdapter extends ComponentHelper implements Runnable, ISharedFixSource
{
	/**
	 * Attribute keys read by openComponent through getAttribute; LISTEN_PORT and MULTI_SESSION are
	 * also checked by SharedSocketAdapterFactory.
	 */
	public static final String LISTEN_PORT = "port";
	
	public static final String ACK_TIMEOUT = "ackTimeout";
	
	public static final String COPPELIA_COMPATIBILITY = "coppeliaCompatibility";
	
	public static final String MULTI_SESSION = "multiSession";
	
	public static final String MSG_ID_IN_ACK = "alwaysUseMsgId";
	
	/**
	 * The ACK carries the message's field 34 value only when the addDataToAckMsg attribute is
	 * exactly this text.
	 */
	private static final String ADD_SEQNUM_TO_ACK_MSG_VALUE = "seqnum";
	
	private static final String ADD_DATA_TO_ACK_MSG = "addDataToAckMsg";

	public static final String LARGE_MESSAGES = "largeMessages";
	
	public static final String FULL_MSG_ACKS = "fullMessageAcks";
	
	public static final String KEEP_ALIVE = "keepAlive";
	
	/**
	 * Replaced in openComponent by a logger whose name ends in "_" plus the port, so each
	 * listening port logs separately.
	 */
	private ILogger logger_ = LoggerManager.getLogger(SharedSocketAdapter.class);
	
	private int port_;
	
	/**
	 * Null whenever no client is connected; run() treats null as the cue to listen again, and
	 * isSocketConnected reports it.
	 */
	private Socket socket_;

	/**
	 * Set by acceptSocket and nulled by closeSocket; writers copy outStream_ into a local first,
	 * so a concurrent close cannot null it halfway through a write.
	 */
	private BufferedInputStream inStream_;

	private BufferedOutputStream outStream_;
	
	private ITransformer transformer_;

	private IMessageProcessorEventTransformer mpeTransformer_;
	
	private ServerSocket server_;
	
	private long ackTimeout_;
	
	/**
	 * Maps an ack key to the lock a sender waits on. The key is "sender/target:seq" when
	 * msgIdAcked is set, otherwise the outgoing payload as a String. Hashtable methods are
	 * synchronized, so the reader thread and sending threads can share it.
	 */
	private Hashtable ackHashtable_;
	
	private boolean msgIdAcked = false;
	
	/**
	 * Holds all registrations; in shared mode it also decides which sources receive an inbound
	 * message.
	 */
	private ISharedFixSource sharedFixSourceHelper_;
	
	private boolean addSeqnumToAck_ = false;
	
	private boolean useLargeMessages = false;
	
	private boolean keepAlive_ = false;
	
	private boolean shared_;

	private boolean coppeliaCompatibility_ = false;
	
	/**
	 * True when the JVM property "opt1" exists with any value; outgoing messages then use
	 * msg.getBytes() instead of the transformer.
	 */
	private static boolean optimized1Mode = System.getProperty("opt1") != null;
	
	static
	{
		// Runs once when the class is loaded, before any instance is built.
		JarUtility.checkVerbose(SharedSocketAdapter.class, "Problem with Socket adapter distribution");
	}
	
	public SharedSocketAdapter()
	{
		if (logger_.isDebugEnabled()) logger_.debug("<init>() called");
		
		sharedFixSourceHelper_ = new SharedFixSourceHelper();
		
		// With no listener set, notifySocketConnectionStatusChange does nothing.
		socketConnectionStatusListener_ = null;
	}
	
	/**
	 * Fire a message from the 'outer' world. This particular method passes the raw message through. If other
	 * transformations need to take place, they must occur in the caller.
	 * 
	 * @param msg
	 * @throws Exception
	 */
	public void fireMessage(Message msg) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("fireMessage("+msg+") called");

		// In non-shared mode exactly one source must be registered; with zero or several the
		// message is dropped with only a warning, so run() still sends the client an ACK.
		if (shared_)
		{
			sharedFixSourceHelper_.fireMessage(msg);
		}
		else
		{
			// try and fire message to only the registered FED.
			IFIXSource[] feds = getRegisteredSources();
			int fedSize = feds == null ? 0 : feds.length;
			
			if (fedSize == 1)
				feds[0].fireMessage(msg);
			else
				logger_.warn("Only one source should be registered with this socket adapter. Otherwise, you must use 'shared' mode. # sources found: "+fedSize);
		}
	}
	
	/**
	 * Registration always goes to the helper, whatever the shared flag, so getRegisteredSources
	 * sees it in both modes.
	 */
	public void register(IConnectionPoint cp, IFIXSource source)
	{
		if (logger_.isDebugEnabled()) logger_.debug("register("+cp+", "+source+") called");

		sharedFixSourceHelper_.register(cp, source);
	}
	
	public void unregister(IFIXSource source)
	{
		if (logger_.isDebugEnabled()) logger_.debug("unregister("+source+") called");

		sharedFixSourceHelper_.unregister(source);
	}
	
	public IFIXSource[] getRegisteredSources()
	{
		if (logger_.isDebugEnabled()) logger_.debug("getRegisteredSources() called");
		
		return sharedFixSourceHelper_.getRegisteredSources();
	}
	
	public boolean openComponent() throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("openComponent() called");
		
		// A second open does nothing and does not re-read attributes.
		if (isComponentOpen()) return true;
		
		String longMsgs = (String)getAttribute(LARGE_MESSAGES);
		try
		{
			// Boolean.valueOf(String) does not throw: null or any text other than "true" (any
			// case) gives false, so a missing attribute means false.
			useLargeMessages = Boolean.valueOf(longMsgs);
		}
		catch (Exception e)
		{
			if (logger_.isDebugEnabled()) logger_.error("Error processing largeMessages attribute. Default value "+useLargeMessages+" will be used");
		}
		
		String msgIdInAck = (String)getAttribute(MSG_ID_IN_ACK);
		try
		{
			msgIdAcked = Boolean.valueOf(msgIdInAck);
		}
		catch (Exception e)
		{
			if (logger_.isDebugEnabled()) logger_.error("Error processing alwaysUseMsgId attribute. Default value "+msgIdAcked+" will be used");
		}

		// Calling equals on the constant makes a missing attribute yield false.
		addSeqnumToAck_ = ADD_SEQNUM_TO_ACK_MSG_VALUE.equals((String)getAttribute(ADD_DATA_TO_ACK_MSG));
		
		String multiSession = (String)getAttribute(MULTI_SESSION);
		 
		// multiSession is required; any value other than "true" selects non-shared mode.
		if (multiSession == null)
		{
			String err = "Failed to find attribute in configuration. attribute: "+MULTI_SESSION;
			if (logger_.isDebugEnabled()) logger_.error(err);
			throw new Exception(err);
		}
		 
		try
		{
			shared_ = Boolean.valueOf(multiSession);
		}
		catch (Exception e)
		{
			 String err = "Expected a boolean for this attribute. attribute: "+MULTI_SESSION+" found value: '"+multiSession+"'";
			 if (logger_.isDebugEnabled()) logger_.error(err, e);
			 throw new Exception(err);
		}

		String listenPortStr = (String)getAttribute(LISTEN_PORT);
		if (listenPortStr == null) 
		{
			String err = "Failed to find attribute in configuration. attribute: "+LISTEN_PORT;
			if (logger_.isDebugEnabled()) logger_.error(err);
			throw new Exception(err);
		}

		try
		{
			// For example "9876" gives 9876, while "abc" throws NumberFormatException, which is
			// rethrown as a configuration error.
			port_ = Integer.parseInt(listenPortStr);
			logger_ = LoggerManager.getLogger(SocketAdapter.class.getName()+"_"+port_);
		}
		catch (Exception e)
		{
			String err = "Expected an integer for this attribute. attribute: "+LISTEN_PORT+" found value: '"+listenPortStr+"'";
			if (logger_.isDebugEnabled()) logger_.error(err, e);
			throw new Exception(err);
		}

		String ackTimeoutStr = (String)getAttribute(ACK_TIMEOUT);
		if (ackTimeoutStr == null) 
		{
			String err = "Failed to find attribute in configuration. attribute: "+ACK_TIMEOUT;
			if (logger_.isDebugEnabled()) logger_.error(err);
			throw new Exception(err);
		}

		try
		{
			// Milliseconds to wait for a client ack; zero or a negative value makes
			// onMessageFromFix return without waiting.
			ackTimeout_ = Long.parseLong(ackTimeoutStr);
		}
		catch (Exception e)
		{
			String err = "Expected a long for this attribute. attribute: "+ACK_TIMEOUT+" found value: '"+ackTimeoutStr+"'";
			if (logger_.isDebugEnabled()) logger_.error(err, e);
			throw new Exception(err);
		}

		String coppeliaCompatibility = (String)getAttribute(COPPELIA_COMPATIBILITY);
		
		try
		{
			// Optional; when absent the plain buffered streams are used.
			if ( null != coppeliaCompatibility )
				coppeliaCompatibility_ = new Boolean( coppeliaCompatibility );
		}
		catch( Exception e )
		{
			String err = "Expected a boolean for coppeliaCompatibility.  Found value: '"+coppeliaCompatibility+"'";
			if (logger_.isDebugEnabled()) logger_.error(err, e);
			throw new Exception(err);
		}
		
		String keepAlive = (String)getAttribute(KEEP_ALIVE);
		// keepAlive is optional; its absence is only logged and leaves keep-alive off.
		if (keepAlive == null) 
		{
			String err = "Attribute KEEP_ALIVE is not defined in configuration.";
			if (logger_.isDebugEnabled()) logger_.info(err);
		}
		else
		{
			try
			{
				keepAlive_ = Boolean.valueOf(keepAlive);
			}
			catch (Exception e)
			{
				 String err = "Expected a boolean for this attribute. attribute: "+KEEP_ALIVE+" found value: '"+multiSession+"'";
				 if (logger_.isDebugEnabled()) logger_.error(err, e);
				 throw new Exception(err);
			}
		}
		
		String transformer = (String)getAttribute("transformer");
		if (transformer == null) 
		{
			String err = "Failed to find attribute in configuration. attribute: transformer";
			if (logger_.isDebugEnabled()) logger_.error(err);
			throw new Exception(err);
		}
		
		try
		{
			// The transformer is built through its no-arg constructor and given every attribute.
			// If it also implements IMessageProcessorEventTransformer, status, exception, reset
			// and to-FIX events reach the client; otherwise those callbacks do nothing.
			transformer_ = (ITransformer)Class.forName(transformer).newInstance();
			transformer_.setAttributes(getAttributes());
			if (transformer_ instanceof IMessageProcessorEventTransformer) mpeTransformer_ = (IMessageProcessorEventTransformer)transformer_; 
		}
		catch (Exception e)
		{
			String err = "Failed to load transformer. transformer class: "+transformer;
			if (logger_.isDebugEnabled()) logger_.error(err, e);
			throw new Exception(err);
		}
		
		// Built only after every required attribute has parsed; closeSocket and the reader thread
		// both use it.
		ackHashtable_ = new Hashtable();
		
		return super.openComponent();
	}
	
	public boolean closeComponent() throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("closeComponent() called");
		
		// The socket is not touched here; it is closed only when the component is set inactive.
		if (!isComponentOpen()) return true;
		
		return super.closeComponent();
	}
	
	public boolean setComponentActive(boolean active) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("setActive("+active+") called");
		
		// if we are already in the requested state, then it is a no op
		if (active == isComponentActive()) return active;
		
		// The base class records the new state before the thread starts, so run()'s
		// isComponentActive() loop sees it.
		boolean previouslyActive = super.setComponentActive(active);
		
		if (active)
		{
			// Each activation starts a new reader thread, which ends once the component is
			// inactive.
			new Thread(this).start();
		}
		else
		{
			// Closing the server and client sockets unblocks a pending accept or read on the
			// reader thread, which then leaves its loop.
			closeSocket();
		}
		
		return previouslyActive;
	}
	
	/**
	 * Blocks until a client connects, then stores its buffered streams in the fields (Coppelia
	 * variants when coppeliaCompatibility_ is set). On IOException, for instance when closeSocket
	 * closes server_ during accept, it tears everything down and returns null.
	 */
	private Socket acceptSocket(ServerSocket server)
	{
		if (logger_.isDebugEnabled()) logger_.debug("acceptSocket("+server+")");
		Socket sock = null;
		
		try
		{
			sock = server.accept();
			
			if( coppeliaCompatibility_ )
			{
				inStream_ = new CoppeliaBufferedInputStream( sock.getInputStream() );
				outStream_ = new CoppeliaBufferedOutputStream( sock.getOutputStream() );
			}
			else
			{
				inStream_ = new BufferedInputStream( sock.getInputStream() );
				outStream_ = new BufferedOutputStream( sock.getOutputStream() );
			}
			
			logger_.info("SocketAdapter accepted connection: "+sock);
		}
		catch (IOException e)
		{
			logger_.warn("Socket accept failed on for socket listening on port: "+server.getLocalPort(), e);
			closeSocket();
			sock = null;
		}
		
		return sock;
	}
	
	/**
	 * Streams are nulled first so callbacks fail at once with "No application available". Every
	 * waiting sender is then released; because socket_ is already null, onMessageFromFix reports a
	 * closed socket rather than a received ack.
	 */
	private void closeSocket()
	{
		if (logger_.isDebugEnabled()) logger_.debug("closeSocket() called");
		
		inStream_ = null;
		outStream_ = null;
		
		try
		{
			if (server_ != null) server_.close();
			if (socket_ != null) socket_.close();
		}
		catch (Exception e)
		{
			logger_.warn("Failed to close socket. "+e, e);
		}

		server_ = null;
		socket_ = null;
		notifySocketConnectionStatusChange( isSocketConnected() );
		
		// Keys are copied to an array first, so puts from sending threads do not disturb the loop.
		Object[] keys = ackHashtable_.keySet().toArray();
		for (int i=0; i<keys.length; i++)
		{
			BooleanLock lock = (BooleanLock)ackHashtable_.get(keys[i]);
			if (lock != null) lock.set(true);
		}
		
		ackHashtable_.clear();
		
	}
	
	/**
	 * Each pass either connects a client, when socket_ is null, or reads and handles one frame.
	 * Any failure while reading closes the connection, so the next pass listens again.
	 */
	public void run()
	{
		if (logger_.isDebugEnabled()) logger_.debug("run() called");
		while (isComponentActive())
		{
			if (socket_ == null)
			{
				try
				{
					// The previous server socket is closed before a new one binds the same port.
					if(server_!=null)
						server_.close();
					server_ = new ServerSocket(port_);
					logger_.info("Listening for a client connection on port: "+port_);
					socket_ = acceptSocket(server_);
					notifySocketConnectionStatusChange( socket_ != null );
					// Keep-alive follows the keepAlive attribute; the next line disables Nagle so
					// small frames such as ACKs are sent at once.
					socket_.setKeepAlive(keepAlive_);
					// Disable Nagle Algorithm
					socket_.setTcpNoDelay(true);
					
					// send the connection status if an event transformer is defined.
					if (mpeTransformer_ != null)
					{
						// A newly connected client gets each source's current logon state, false
						// when the source has no session manager or session.
						IFIXSource[] srcs = getRegisteredSources();
						
						// There should normally be only one source, but all of them are handled.
						for (int i=0; i< srcs.length; i++)
						{
							ISessionManager sesMgr = srcs[i].getSessionManager();
							Session ses = sesMgr == null ? null : sesMgr.getSession();
							boolean isConnected = ses == null ? false : ses.isLoggedOn();
							MessageEvent event = new MessageEvent(sesMgr, new ConnectionStatusMessage(isConnected));
							SocketMessage sockMsg = new SocketMessage(SocketMessage.RECV_CONNECTION_STATUS, mpeTransformer_.toConnectionStatusMessage(event, isConnected));
							sockMsg.writeMessage(outStream_, useLargeMessages);
						}
					}
					
					// Going back to the loop head rechecks isComponentActive before the first
					// read.
					continue;
				}
				catch (Exception e)
				{
					// The loop keeps retrying after this, pausing one second each time, for as
					// long as the component stays active.
					String m = "Failed to open listening port: "+port_+". Server exiting.";
					logger_.error(m, e);
					// wait before the next try, so a busy port is not retried in a tight loop
					try { Thread.sleep(1000); } catch (InterruptedException ie) {}
					continue;
				}
			}
			
			try
			{
				// first, attempt a 'read' on the input stream for a message
				SocketMessage msg = SocketMessage.readMessage(inStream_, useLargeMessages);
				// Holds the ACK payload in the SEND_MESSAGE case and the ack key in the SEND_ACK
				// case.
				String s = null; 
				
				switch (msg.type_)
				{
					// The client gets exactly one reply per frame, carrying the frame's id so it
					// can match it: an ACK on success, or a NACK holding whatever exception the
					// transform or fire threw.
					case SocketMessage.SEND_MESSAGE:
						try
						{
							Message m = transformer_.toMessage(msg.data_);
							fireMessage(m);
							
							if (addSeqnumToAck_)
							{
								// Tag 34 is the FIX MsgSeqNum field, so the ACK payload is the
								// message's sequence number as text.
								s = m.getStringFieldValue(34);
								msg = new SocketMessage(SocketMessage.RECV_ACK, s.getBytes(), msg.id_);
							}
							else
							{
								msg = new SocketMessage(SocketMessage.RECV_ACK, null, msg.id_);
							}
						}
						catch (MessageException me)
						{
							msg = new SocketMessage(SocketMessage.RECV_NACK, me, msg.id_);
						}
						catch (Exception e)
						{
							msg = new SocketMessage(SocketMessage.RECV_NACK, e, msg.id_);
						}
						msg.writeMessage(outStream_, useLargeMessages);
						break;
						
					// The client acknowledges a RECV_MESSAGE; setting the lock wakes the thread
					// waiting in onMessageFromFix. Unknown keys, such as acks with no waiting
					// sender, are only logged.
					case SocketMessage.SEND_ACK:
						{
						BooleanLock lock = null;
						if(msgIdAcked)
						{
							lock = (BooleanLock)ackHashtable_.get(msg.id_);
							if (lock != null)
							{
								lock.set(true);
								ackHashtable_.remove(msg.id_);
							}
							else
							{
								logger_.warn("Received unexpected SEND_ACK for '"+msg.id_+"'. Make sure ack_timeout > 0 and that "+MSG_ID_IN_ACK+" is properly set");
							}
						}
						else
						{
							s = new String(msg.data_);
							lock = (BooleanLock)ackHashtable_.get(s);
							
							if (lock != null)
							{
								ackHashtable_.remove(s);
								lock.set(true);
							}
							else
							{
								logger_.warn("Received unexpected SEND_ACK for '"+s+"'. Make sure ack_timeout > 0 and that "+MSG_ID_IN_ACK+" is properly set");
							}
						}
						}
						break;
					
					// An unknown type drops the connection; the catch below closes it again and
					// the loop goes back to listening.
					default:
						closeSocket();
						throw new Exception("Unknown SocketMessage type. type: "+msg.type_);
				}
			}
			catch (Exception e)
			{
				// If the adapter is being set to inactive then we would expect an exception when
				// stream is being read.
				if( this.isComponentActive() )
				{
					logger_.warn("SocketAdapter read failed.", e);
				}
				else
				{
					logger_.info("SocketAdapter read failed as expected as shared adapter is inactive.");
				}
				// Any exception while reading or handling a frame drops the client, so the next
				// pass accepts a new one.
				closeSocket();
			}
		}
		if (logger_.isDebugEnabled()) logger_.debug("run() - exiting");
	}
	
	/**
	 * Runs on the caller's thread, which blocks for up to ackTimeout_ ms when acks are enabled.
	 * With no client connected it throws immediately.
	 */
	public void onMessageFromFix(MessageEvent event, Message msg) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("onMessageFromFix("+event+", "+msg.toString()+") called");
		
		BufferedOutputStream out = outStream_; // the reader thread may clear the field
		if (out == null) throw new Exception("SocketAdapter: No application available to process message.");
		
		SocketMessage sockMsg;
		try
		{
			// An IllegalArgumentException from the transformer is rethrown as a MessageException
			// that carries the message.
			byte[] bytes = optimized1Mode ? msg.getBytes() : (byte[])transformer_.toObject(msg);
			sockMsg = new SocketMessage(SocketMessage.RECV_MESSAGE, bytes);
		}
		catch(IllegalArgumentException iae)
		{
			throw new MessageException(0,"Transformation error.", msg, iae);
		}
		
		BooleanLock lock = null;
				
		// The lock is stored before the frame is written, so an ack arriving at once still finds
		// it.
		if (ackTimeout_ > 0)
		{
			lock = new BooleanLock(false);
			if(msgIdAcked)
			{
				// For example sender "A", target "B" and sequence 7 give "A/B:7"; the client must
				// return this id in its SEND_ACK.
				sockMsg.id_ = msg.getSenderParty()+"/"+msg.getTargetParty()+":"+msg.getMessageSeq();
				ackHashtable_.put(sockMsg.id_,lock);
			}
			else
			{
				// The client must echo the exact payload as ack data; an identical payload still
				// awaiting its ack is replaced by this entry.
				ackHashtable_.put(new String(sockMsg.data_), lock);
			}
		}
		
		sockMsg.writeMessage(out, useLargeMessages);
		
		if (lock != null)
		{
			// waitFor returns false on timeout, which drops the connection. A true result with
			// socket_ null means closeSocket released the lock rather than a real ack.
			boolean result = lock.waitFor(true, ackTimeout_);
			if (!result)
			{
				closeSocket();
				throw new Exception("Failed to receive ack for message within "+ackTimeout_+" ms. Closed connection.");
			}
			else if (socket_ == null)
			{
				throw new Exception("SocketAdapter socket closed while waiting for ack.");
			}
		}
	}
	
	/**
	 * Forwards only when the transformer supports events, and it does not wait for an ack.
	 */
	public void onConnectionStatus(MessageEvent event, boolean isConnected) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("onConnectionStatus("+event+", "+isConnected+") called");
		
		if (mpeTransformer_ != null)
		{
			BufferedOutputStream out = outStream_;
			if (out == null) throw new Exception("SocketAdapter: No application available to process message.");
			
			SocketMessage sockMsg = new SocketMessage(SocketMessage.RECV_CONNECTION_STATUS, mpeTransformer_.toConnectionStatusMessage(event, isConnected));
			
			sockMsg.writeMessage(out, useLargeMessages);
		}
	}
	
	/**
	 * Sends the exception to the client as a RECV_EXCEPTION frame, under the same conditions as
	 * onConnectionStatus.
	 */
	public void onException(MessageEvent event, Exception e) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("onException("+event+", "+e+") called");
		
		if (mpeTransformer_ != null)
		{
			BufferedOutputStream out = outStream_;
			if (out == null) throw new Exception("SocketAdapter: No application available to process message.");
			
			SocketMessage sockMsg = new SocketMessage(SocketMessage.RECV_EXCEPTION, mpeTransformer_.toExceptionMessage(event, e));
			
			sockMsg.writeMessage(out, useLargeMessages);
		}
	}

	/**
	 * Sends the reset event to the client as a RECV_RESET_MSG frame, under the same conditions as
	 * onConnectionStatus.
	 */
	public void onReset(MessageEvent event) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("onReset("+event+") called");
		
		if (mpeTransformer_ != null)
		{
			BufferedOutputStream out = outStream_;
			if (out == null) throw new Exception("SocketAdapter: No application available to process message");
			
			SocketMessage sockMsg = new SocketMessage(SocketMessage.RECV_RESET_MSG, mpeTransformer_.toResetMessage(event));
			
			sockMsg.writeMessage(out, useLargeMessages);
		}
	}

	/**
	 * Sends the client a copy of an outgoing FIX message as RECV_ACK_MSG, built the same way as in
	 * onMessageFromFix but without waiting for an ack.
	 */
	public void onMessageToFix(MessageEvent event, Message msg) throws Exception
	{
		if (logger_.isDebugEnabled()) logger_.debug("onMessageToFix("+event+", "+msg.toString()+") called");

		if (mpeTransformer_ != null)
		{
			BufferedOutputStream out = outStream_;
			if (out == null) throw new Exception("SocketAdapter: No application available to process message.");

			SocketMessage sockMsg;
			try
			{
				byte[] bytes = optimized1Mode ? msg.getBytes() : (byte[])transformer_.toObject(msg);
				sockMsg = new SocketMessage(SocketMessage.RECV_ACK_MSG, bytes);
			}
			catch(IllegalArgumentException iae)
			{
				throw new MessageException(0,"Transformation error.", msg, iae);
			}
			
			sockMsg.writeMessage(out, useLargeMessages);
		}
	}

	/**
	 * Returns false if no client socket is currently connected.
	 */
	public boolean isSocketConnected()
	{
		return socket_ != null;
	}

	/**
	 * Holds a single listener; adding one replaces any earlier listener.
	 */
	private ISocketConnectionStatusChangeListener socketConnectionStatusListener_;
	
	public void addSocketConnectionStatusChangeListener( ISocketConnectionStatusChangeListener listener )
	{
		socketConnectionStatusListener_ = listener;
	}

	public void removeSocketConnectionStatusChangeListener()
	{
		socketConnectionStatusListener_ = null;
	}
	
	/**
	 * Runs on the calling thread, either the reader thread after accept or whichever thread calls
	 * closeSocket.
	 */
	private void notifySocketConnectionStatusChange( boolean isConnected )
	{
		if( null != socketConnectionStatusListener_ )
			socketConnectionStatusListener_.onSocketConnectionStatus( isConnected );
	}
}
