/*
 * Bridges one FIX session to socket clients through a server that is shared by every session on
 * the same port. openComponent must run first: it builds the session id, gets or creates the
 * port's server, and registers this listener with it. Status, exception and reset events become
 * SocketMessages that are sent to every connected adapter. Application messages go through the
 * server's sendMessage, which transforms them and may throw a reject exception.
 */
package com.melnebex.fix.socketadapter.newadvanced;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.FIXSourceListenerBase;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;

public class SocketAdapterSourceListener extends FIXSourceListenerBase 
{
  
  private ILogger logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class);

  protected SocketAdapterServer server_;
  
  protected String sessionId_;
  
  /**
   * Constructor
   */
  public SocketAdapterSourceListener() 
  {
    super();
  }

  public boolean openComponent() throws Exception 
  {
    IConnectionPoint cnxPoint = getSessionManager().getConnectionPoint();
    // The "external/our" format matches the ids built by the server's getSessions and is the id
    // passed to reset.
    sessionId_ = cnxPoint.getExternalParty().toString() + "/" + cnxPoint.getOurParty();
    logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class.getName() + "_" + sessionId_);

    logger_.debug("openComponent");
    
    // one server is shared by all sessions configured on the same port
    server_ = SocketAdapterServerFactory.getInstance().getServer(getAttributes());
    // Adds this listener to the server's shared source, so it appears in the server's getSessions
    // list.
    server_.register(cnxPoint, this);
    return super.openComponent();
  }

  public void onConnectionStatus(MessageEvent event, boolean connected) throws Exception
  {
    logger_.debug("onConnectionStatus(" + connected + ")");

    SocketMessage sockMsg = null;
    if (connected == true)
    {
      sockMsg = new SocketMessage(SocketMessage.SESSION_STATUS, "Connected", sessionId_);
    }
    else
    {
      sockMsg = new SocketMessage(SocketMessage.SESSION_STATUS, "Disconnected", sessionId_);
    }
    // Depending on the server's reject policy, a client IOException from distribute is thrown out
    // of this handler.
    server_.distribute(sockMsg);
  }

  public void onException(MessageEvent event, Exception exception) throws Exception
  {
    logger_.debug("onException(" + exception + ")");
    
    SocketMessage sockMsg = new SocketMessage(SocketMessage.SESSION_EXCEPTION, exception, sessionId_);
    server_.distribute(sockMsg);
  }

  public void onMessageFromFix(MessageEvent event, Message fixMsg) throws Exception
  {
    // emit the message out of the server (adapters) socket using transformer
    server_.sendMessage(fixMsg);
  }

  public void onReset(MessageEvent event) throws Exception
  {
    logger_.debug("onReset()");
  
    SocketMessage sockMsg = new SocketMessage(SocketMessage.SESSION_RESET, sessionId_);
    server_.distribute(sockMsg);
    // Adapters are reset only after SESSION_RESET has been sent, so clients get the notice first.
    server_.reset(sessionId_);
  }

  public boolean setComponentActive(boolean state) throws Exception 
  {
    if (logger_.isDebugEnabled()) 
    {
      logger_.debug("setActive(" + state + ") called");    
    }
    // Only activation is forwarded, so deactivating one session leaves the shared server running.
    // A repeated activation returns early in the server.
    if (state)
    {
      server_.setComponentActive(state);
    }
    return super.setComponentActive(state);
  }

}
