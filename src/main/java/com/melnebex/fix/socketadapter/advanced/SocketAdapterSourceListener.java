/*
 * Links one FIX session to the socket adapter server shared by its port. openComponent builds the
 * session id, gets the server from the factory, registers this listener and takes the session's
 * persisted queue, so it must run before any event handler. Session events become SocketMessages
 * sent to every connected adapter. Outbound FIX messages are either sent straight out or stored by
 * sequence number first.
 */
package com.melnebex.fix.socketadapter.advanced;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.FIXSourceListenerBase;
import com.melnebex.util.cluster.persistence.MappedListOnDistributedPersistedArray;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;

public class SocketAdapterSourceListener
    extends FIXSourceListenerBase {

  private ILogger logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class);

  protected SocketAdapterServer server_;
  protected String sessionId_;
  private boolean rejectIfNotConnected = false;

  private static final String REJECT_IF_NOT_CONNECTED = "rejectIfNotConnected";

  protected MappedListOnDistributedPersistedArray inboundMessageQueue_;

  public boolean openComponent() throws Exception {
    IConnectionPoint connpt = getSessionManager().getConnectionPoint();
    // For external party A and our party B the id is "A/B", the same form getSessions reports;
    // getSessionQueue turns it into "A_B" for the store name.
    sessionId_ = connpt.getExternalParty().toString() + "/" + connpt.getOurParty();
    logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class.getName() + "_" + sessionId_);
    logger_.debug("openComponent");

    server_ = SocketAdapterServerFactory.getInstance().getServer(this.getAttributes());
    server_.register(connpt, this);

    // Boolean.valueOf yields false for a missing attribute, so queueing is the default; any case
    // of "true" turns it on.
    rejectIfNotConnected = Boolean.valueOf((String)getAttribute(REJECT_IF_NOT_CONNECTED)).booleanValue();

    inboundMessageQueue_ = server_.getSessionQueue(sessionId_);

    return super.openComponent();
  }

  public void onConnectionStatus(MessageEvent evt, boolean connected) throws Exception {
    logger_.debug("onConnectionStatus(" + connected + ")");
    SocketMessage msg = null;
    if (connected) {
      msg = new SocketMessage(SocketMessage.SESSION_STATUS, "Connected", sessionId_);
    } else {
      msg = new SocketMessage(SocketMessage.SESSION_STATUS, "Disconnected", sessionId_);
    }
    server_.distribute(msg);
  }

  public void onException(MessageEvent evt, Exception e) throws Exception {
    logger_.debug("onException(" + e + ")");
    SocketMessage msg = new SocketMessage(SocketMessage.SESSION_EXCEPTION, e, sessionId_);
    server_.distribute(msg);
  }

  public void onMessageFromFix(MessageEvent evt, Message msg) throws Exception {
    if (rejectIfNotConnected) {
      // Messages go straight to the connected adapters without being queued
      if (server_.isAnybodyRegistered()) {
        server_.distribute(msg);
      } else {
        throw new Exception("Application not connected");
      }
    } else {
      int msgseq = msg.getMessageSeq();
      inboundMessageQueue_.put(msgseq, msg);
      /*
       * Messages lower than the high water mark are distributed
       * straight away
       */
      int hwm = inboundMessageQueue_.getArraySize();
      // Worked case: with getArraySize() at 10, sequence 7 is distributed at once, while sequence
      // 12 is only stored.
      if (msgseq < hwm) {
        if (logger.isDebugEnabled()) {
          logger.debug("onMessageFromFix() distributing msg("+msgseq+") lower than high water mark:"+hwm);
        }
        try {
          server_.distribute(msg);
        } catch (Exception ex) {
          // the message stays in the queue
        }
      }
    }
  }

  public void onReset(MessageEvent evt) throws Exception {
    logger_.debug("onReset()");
    SocketMessage msg = new SocketMessage(SocketMessage.SESSION_RESET, sessionId_);
    server_.distribute(msg);
    // Adapters get the reset notice before the queue is emptied, and then each adapter resets its
    // own state for this session.
    inboundMessageQueue_.clear();
    server_.reset(sessionId_);
  }

  public boolean setComponentActive(boolean active) throws Exception {
    if (logger_.isDebugEnabled()) {
      logger_.debug("setActive(" + active + ") called");
    }
    // The server returns early when it is already active, so each listener on the port may call
    // this. Deactivation is not forwarded, so the shared server keeps running.
    if (active) {
      // start the server
      server_.setComponentActive(active);
    }
    return super.setComponentActive(active);
  }
}
