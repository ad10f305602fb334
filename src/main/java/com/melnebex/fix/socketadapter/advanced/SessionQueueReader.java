package com.melnebex.fix.socketadapter.advanced;

import com.melnebex.fix.message.Message;
import com.melnebex.util.cluster.persistence.MappedListOnDistributedPersistedArray;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.thread.ManagedThreadHelper;

import java.util.Map;

/**
 * Handles the reading, in order, of messages from the "node" queue
 * persistence storage. The class works in conjuction with the
 * SocketAdapter to manage the reading and writing of fix messages
 * over a TCP/IP socket
 */
public class SessionQueueReader extends ManagedThreadHelper {
	protected SocketAdapter adapter_;
	protected MappedListOnDistributedPersistedArray inboundMessageQueue;
	protected int nextSeqNumber_;
	private ILogger logger_;
	private String sessionId_;

	/**
	 * Default constructor.
	 * 
	 * @param adapter Parent SocketAdapter calling class
	 * @param sessionId Session to which the messages are associated with
	 * @param inboundMessageQueue Persisted storage of all FIX messages
	 * to be sent associated with this "session"
	 * @param nextSeqNumber The next sequence number to be expected
	 * on the "inboundMessageQueue"
	 */
	public SessionQueueReader(
		SocketAdapter adapter, 
		String sessionId, 
		MappedListOnDistributedPersistedArray inboundMessageQueue,
		int nextSeqNumber) {
		
		super("SesssionReader_" + sessionId);
		sessionId_ = sessionId;
		logger_ = LoggerManager.getLogger(SessionQueueReader.class.getName() + "_" + sessionId);
		logger_.debug("SessionReader(" + adapter + ", " + sessionId + ", " + nextSeqNumber);

		adapter_ = adapter;
		this.inboundMessageQueue = inboundMessageQueue;
		nextSeqNumber_ = nextSeqNumber;
	}

	/**
	 * Represents an individual "loop" within the ManagedThreadHelper. Each
	 * call waits up to 100 ms for the message with the next expected sequence
	 * number and forwards it to the adapter if one arrives.
	 */
	public void process(int timeoutMillis) throws Exception {
		try {
			int nextSeq;
			synchronized (this) {
				nextSeq = nextSeqNumber_;
			}
			Map.Entry entry =
				inboundMessageQueue.getEntryFrom(
					new Integer(nextSeq),
					100L);

			if (entry == null) {
				return;
			}

			Message origMsg = (Message) entry.getValue();
			synchronized (this) {
				// a reset made since the read wins; the send waits for its ack outside the
				// lock, as only the socket's thread, which may be resetting, reads that ack
				if (nextSeqNumber_ != nextSeq) {
					return;
				}
				nextSeqNumber_ = origMsg.getMessageSeq() + 1;
			}
			adapter_.sendProtocolMsg(origMsg);
		} catch (Exception e) {
			// NOTE: Typically, a NPE occurrence in this method would indicate that
			//  the socket is no longer connected (see teardown algorithms
			//  of the adapter).
			if (alive_) {
				logger_.error("Exception:" + e, e);
				adapter_.setComponentActive(false);
			}
		}
	}

	/**
	 * Returns the associated session id to this reader
	 * 
	 * @return the current session id
	 */
	public String sessionId() {
		return sessionId_;
	}

	/**
	 * Resets the FIX message reader to a particular 
	 * sequence number.
	 */
	public void reset(int nextSeqNumber) {
		wakeThread();
		synchronized (this) {
			nextSeqNumber_ = nextSeqNumber;
		}
	}

	/**
	 * Resets the FIX message reader to sequence number zero.
	 */
	public void reset() {
		reset(0);
	}
}
