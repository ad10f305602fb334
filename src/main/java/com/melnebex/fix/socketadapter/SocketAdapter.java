/*
 * Binds a FIX session component to a SharedSocketAdapter taken from SharedSocketAdapterFactory,
 * and passes the session's FIX callbacks on to it. openComponent reads the full-acks attribute and
 * builds a copy of the attributes with a suffixed id. It then opens the shared adapter, hands it
 * any stored connection-status listener, registers the session's connection point with this
 * component, and may add a session listener. closeComponent unregisters and clears the
 * sharedAdapter field, and the callbacks and the session listener check that field before
 * forwarding. setComponentActive needs a prior open.
 */
package com.melnebex.fix.socketadapter;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.event.SessionStatusEventRouter;
import com.melnebex.fix.event.SessionStatusListenerBase;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.FIXSourceListenerBase;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;
import com.melnebex.util.notification.CSEventObject;

import java.util.Hashtable;

  public class SocketAdapter extends FIXSourceListenerBase
  {
    private static ILogger logger_ = LoggerManager.getLogger(SocketAdapter.class);
    private static String SHARED_SOCKET_ADAPTER_SUFFIX = ".SharedSocketAdapter";
    private SharedSocketAdapter sharedAdapter;
    private ISocketConnectionStatusChangeListener socketConnectionStatusListener_ = null;
    private MySessionStatusListener sessionStatusListener_ = null;

    public boolean openComponent() throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("openComponent() called");
      if (isComponentOpen()) return true;

      boolean fullMessageAcks = false;
      // When the attribute is absent, full acks stay off. Boolean.valueOf treats any text other
      // than "true", in any letter case, as false.
      String value = (String)getAttributes().get(SharedSocketAdapter.FULL_MSG_ACKS);
      if (value != null) {
        try {
          fullMessageAcks = Boolean.valueOf(value).booleanValue();
        }
        catch (Exception e) {
          throw new Exception("Expected a boolean value for this attribute. attribute: " + SharedSocketAdapter.FULL_MSG_ACKS + " found: '" + 
            value + 
            "'");
        }
      }

      SharedSocketAdapterFactory factory = SharedSocketAdapterFactory.getInstance();
      // The clone keeps the suffixed id out of this component's own attribute table. For example,
      // id "S1" becomes "S1.SharedSocketAdapter" in the copy only.
      Hashtable table = (Hashtable)getAttributes().clone();
      table.put("id", table.get("id") + SHARED_SOCKET_ADAPTER_SUFFIX);
      sharedAdapter = factory.getSharedSocketAdapter(table);
      sharedAdapter.openComponent();
      // This hands over the listener stored by addSocketConnectionStatusChangeListener, so one set
      // before opening still reaches the adapter. It may be null.
      sharedAdapter.addSocketConnectionStatusChangeListener(this.socketConnectionStatusListener_);

      IConnectionPoint point = getSessionManager().getConnectionPoint();
      // Registration links this session's connection point to this component inside the shared
      // adapter. closeComponent undoes it through unregister.
      sharedAdapter.register(point, this);

      // Only with full message acks does each outgoing session message also reach the shared
      // adapter, just before it is sent. The listener is added once, and a reopen reuses it.
      if (fullMessageAcks && sessionStatusListener_ == null) {
        sessionStatusListener_ = new MySessionStatusListener(this);
        getSessionManager().addListener(sessionStatusListener_);
      }

      return super.openComponent();
    }

    public boolean closeComponent() throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("closeComponent() called");
      // Closing a component that is not open is a no-op that reports success.
      if (!isComponentOpen()) return true;
      if (sharedAdapter != null) {
        sharedAdapter.unregister(this);
        // Once this is null, the callbacks below log instead of forwarding. The session listener
        // stays added but skips its forward.
        sharedAdapter = null;
      }

      return super.closeComponent();
    }

    public boolean setComponentActive(boolean active) throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("setComponentActive(" + active + ") called");
      // Asking for the current state changes nothing and returns that state.
      if (active == isComponentActive()) return active;
      // This is reached before an open, or after a close, when the state must change.
      if (sharedAdapter == null) throw new Exception("Component has not been opened");
      sharedAdapter.setComponentActive(active);
      return super.setComponentActive(active);
    }

    public void onMessageFromFix(MessageEvent event, Message message) throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("onMessageFromFix(" + event + ", " + message.toString(false) + ") called");
      // Each inbound FIX message is passed on with its event, unchanged.
      sharedAdapter.onMessageFromFix(event, message);
    }

    public void onConnectionStatus(MessageEvent event, boolean connectionStatus) throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("onConnectionStatus(" + event + ", " + connectionStatus + ") called");
      if (sharedAdapter != null)
        sharedAdapter.onConnectionStatus(event, connectionStatus); else
        logger_.info("SharedAdapter onConnectionStatus() not called as SharedAdapter is closed.");
    }

    public void onException(MessageEvent event, Exception e) throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("onException(" + event + ", " + e + ") called");
      if (sharedAdapter != null)
        sharedAdapter.onException(event, e); else
        logger_.info("SharedAdapter onException() not called as SharedAdapter is closed.");
    }

    public void onReset(MessageEvent event) throws Exception
    {
      if (logger_.isDebugEnabled()) logger_.debug("onReset(" + event + ") called");
      if (sharedAdapter != null)
        sharedAdapter.onReset(event); else
        logger_.info("SharedAdapter onReset() not called as SharedAdapter is closed.");
    }

    public boolean isSocketConnected() {
      // The result reports not connected while the component is closed.
      if (sharedAdapter != null) {
        return sharedAdapter.isSocketConnected();
      }
      return false;
    }

    public void addSocketConnectionStatusChangeListener(ISocketConnectionStatusChangeListener socketConnectionStatusListener_) {
      // Only one listener is held, so a new call replaces the previous one. It is stored so that
      // openComponent can pass it on later.
      this.socketConnectionStatusListener_ = socketConnectionStatusListener_;
      if (sharedAdapter != null)
        sharedAdapter.addSocketConnectionStatusChangeListener(this.socketConnectionStatusListener_);
    }

    public void removeSocketConnectionStatusChangeListener()
    {
      this.socketConnectionStatusListener_ = null;
      if (sharedAdapter != null)
        sharedAdapter.removeSocketConnectionStatusChangeListener();
    }

    /**
     * The listener is static and reaches the adapter's sharedAdapter field through the reference
     * passed in.
     */
    static class MySessionStatusListener extends SessionStatusListenerBase
    {
      private final SocketAdapter socketAdapter;

      MySessionStatusListener(SocketAdapter socketAdapter)
      {
        this.socketAdapter = socketAdapter;
      }

      public void onEvent(CSEventObject event) throws Exception
      {
        // Every session event is handed to SessionStatusEventRouter together with this listener.
        SessionStatusEventRouter.route(this, event);
      }

      /**
       * Forwards with a null event, while the adapter is open. A failure is only logged and does
       * not stop the session from sending.
       */
      public void onOutMessageAboutToSend(CSEventObject event, Message outMessage, Object protocolObject)
      {
        try {
          // The field is read once into a local, so a close that clears it between the check and
          // the call cannot lead to a null dereference.
          SharedSocketAdapter shared = this.socketAdapter.sharedAdapter;
          if (shared != null) shared.onMessageToFix(null, outMessage);
        }
        catch (Exception e)
        {
          SocketAdapter.logger_.info(e);
        }
      }
    }
  }
