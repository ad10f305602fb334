package com.melnebex.fix.socketadapter.advanced;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.processor.IFIXSource;
import com.melnebex.fix.processor.ISharedFixSource;
import com.melnebex.fix.processor.SharedFixSourceHelper;
import com.melnebex.fix.socketadapter.advanced.util.AckHolder;
import com.melnebex.util.cluster.persistence.ListOnDistributedPersistedArray;
import com.melnebex.util.cluster.persistence.MappedListOnDistributedPersistedArray;
import com.melnebex.util.component.ComponentHelper;
import com.melnebex.util.jar.JarUtility;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.table.Row;
import com.melnebex.util.thread.IManagedThreadWorkPlace;
import com.melnebex.util.thread.ManagedThread;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements the thread that listens for connections from outbound connection
 * clients.
 */
public class SocketAdapterServer
    extends ComponentHelper
    implements IManagedThreadWorkPlace
{
  static
  {
    JarUtility.checkVerbose(
        SocketAdapterServer.class,
        "Problem with Socket adapter distribution");
  }
  private ILogger logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class);

  protected ITransformer transformer_;

  // To persist id for sequencing
  protected HashMap adapterAckId_;
  private ListOnDistributedPersistedArray adapterAckIdStore;

  // Configuration attributes
  private int port_;
  private String baselogfile_;

  public static final String LISTEN_PORT = "port";
  public static final String BASELOGFILE = "baselogfile";
  public static final String BASELOGFILE_DEFAULT = "SocketAdapter_";

  private ServerSocket server_ = null;

  /**
   * Contains a list of SocketAdapter objects that this listener is connected
   * to.
   */
  private SocketAdapter[] socketAdaptersList_;

  /**
   * Thread that controls the listener.
   */
  private ManagedThread thread_;

  private Hashtable mapList_ = new Hashtable();

  /**
   * Constructor.
   */
  public SocketAdapterServer()
  {
    logger_.debug("SocketAdapterServer()");
  }

  /**
   * Creates the listener thread.
   */
  public boolean openComponent() throws Exception {
    logger_.debug("openComponent()");

    // Get the port attribute
    try {
      // The port attribute must parse as an integer; a missing or malformed value aborts the open.
      // The logger is then renamed with the port so each server's output can be told apart.
      port_ = Integer.parseInt((String) getAttribute(LISTEN_PORT));
      logger_ = LoggerManager.getLogger(SocketAdapterServer.class.getName() + "_" + port_);
    } catch (Exception e) {
      logger_.error("open():Failed to find port attribute in config file", e);
      throw new Exception("Failed to find port attribute in config file");
    }

    // get transformer
    try {
      String className = (String)getAttribute("transformer");
      // The "transformer" attribute names a class that must implement ITransformer and have a
      // public no-arg constructor; otherwise the open fails.
      transformer_ = (ITransformer)Class.forName(className).newInstance();
    }
    catch(Exception e)
    {
      logger_.error("open():Failed to load transformer check attribute in config file", e);
      throw new Exception("Failed to load transformer check attribute in config file");
    }

    // baselogfile is optional: a read failure is ignored, and null or empty falls back to
    // "SocketAdapter_", which gives an ack store named "SocketAdapter_Acks".
    try {
      baselogfile_ = (String) getAttribute(BASELOGFILE);
    } catch (Exception e) {
    }
    if ((baselogfile_ == null) || (baselogfile_.length() < 1)) {
      baselogfile_ = BASELOGFILE_DEFAULT;
    }
    adapterAckId_ = new HashMap();

    // The ack store is append-only. Replaying it in order lets later entries for an id overwrite
    // earlier ones, leaving the latest ack per adapter id.
    adapterAckIdStore = new ListOnDistributedPersistedArray(baselogfile_ + "Acks");
    for (int c = 0; c < adapterAckIdStore.size(); c++) {
      AckHolder ah = (AckHolder) adapterAckIdStore.get(c);
      adapterAckId_.put(ah.getAckId(), ah.getAck());
    }

    // Initialize the list of connected SocketAdapter objects
    socketAdaptersList_ = new SocketAdapter[0];

    // Create the managed thread that accepts SocketAdapter connections
    thread_ = new ManagedThread("SocketAdapterServer_" + port_, this);

    return super.openComponent();
  }

  /**
   * Starts or stops the listener.
   */
  public synchronized boolean setComponentActive(boolean active) throws Exception {
    logger_.debug("setComponentActive(" + active + ")");

    // If the active state is what we want just return
    if (active == isComponentActive()) {
      return active;
    }
    boolean retval = super.setComponentActive(active);

    // Start or stop the listener thread
    if (active) {
      thread_.start();
    } else {
      thread_.shutdown();

      // Iterate through the list of currently connected adaptors and close them; each one
      // deregisters itself, which swaps in a new list, so the loop walks the one it read.
      SocketAdapter[] adapters = socketAdaptersList_;
      for (int c = 0; c < adapters.length; c++) {
        try {
          adapters[c].setComponentActive(false);
        } catch (Exception e) {
          logger_.error("Failed to shutdown SocketAdapter " + adapters[c] + ":" + e, e);
        }
      }
    }

    return retval;
  }

  public void process(int threadId) throws Exception {
    logger_.debug("process(" + threadId + ")");
    Socket reply = null;
    try {
      // Each call accepts exactly one connection; port_ is bound on the first call and again
      // after the listening socket was closed.
      if (server_ == null || server_.isClosed()) {
        server_ = new ServerSocket(port_);
      }

      reply = server_.accept();
      // Disables Nagle's algorithm so small messages are sent without waiting to be coalesced.
      reply.setTcpNoDelay(true);

    } catch (Exception e) {
      logger_.error("Failed to open listening port " + port_ + " server exiting", e);
      // Any bind or accept failure deactivates the whole server, which also shuts down its
      // connected adapters.
      setComponentActive(false);
      return;
    }

    // The adapter is handed this server; by register's contract, it adds itself once its
    // connection is established.
    new SocketAdapter(reply, this);
  }

  /**
   * Called when the thread is forced to close.
   */
  public void wakeThread() {
    try {
      // Closing the socket makes a blocked accept() throw, so process leaves through its catch
      // branch.
      if (server_ != null) {
        server_.close();
      }
    } catch (Exception e1) {
      logger_.error("Wake Thread failed:" + e1, e1);
    }
  }

  /**
   * Finds the SocketAdapter object that is connected to the remote session with
   * the desired id.
   *
   * @param id the session id of the SocketAdapter we want to find.
   * @return SocketAdapter object with the desired id, null if not connected.
   */
  protected SocketAdapter getSocketAdapter(String id) {

    logger_.debug("getSocketAdapter(" + id + ")");

    // Lock the array while we look it up; a register or deregister swaps in a new one
    SocketAdapter[] adapters = socketAdaptersList_;
    synchronized (adapters) {
      // The scan compares ids with equals and returns the first match; register keeps ids unique.
      for (int c = 0; c < adapters.length; c++) {
        if (adapters[c].id().equals(id)) {
          return adapters[c];
        }
      }
    }

    return null;
  }

  /**
   * Called by the SocketAdapter object after the connection is established so
   * that we can send it data.
   *
   * @param adapter the SocketAdapter object that was just connected to its remote session.
   * @return boolean indicating success, false if an adapter with the same id
   * is already registered
   */
  public synchronized boolean register(SocketAdapter adapter) {
    logger_.debug("register(" + adapter + ")");

    // The duplicate check and the append run inside one synchronized method, so two adapters with
    // the same id cannot both be added.
    if (getSocketAdapter(adapter.id()) != null)
    {
      // An adapter with the same id is already registered
      return false;
    }

    // Add a new entry to the array
    SocketAdapter[] l = new SocketAdapter[socketAdaptersList_.length + 1];
    // A one-larger copy is built and its reference swapped in; the existing array is never changed
    // in place.
    System.arraycopy(socketAdaptersList_, 0, l, 0, socketAdaptersList_.length);
    l[socketAdaptersList_.length] = adapter;
    socketAdaptersList_ = l;

    return true;
  }

  /**
   * Removes the specified SocketAdapter object from the array of currently connected
   * SocketAdapter objects.
   *
   * @param adapter the SocketAdapter object to remove from the list
   */
  public synchronized void deregister(SocketAdapter adapter) {
    logger_.debug("deregister(" + adapter + ")");
    int c;

    // Find the object in the array that matches the adapter argument and remove it
    for (c = 0; c < socketAdaptersList_.length; c++) {
      // Matching is by identity, not by id; an adapter not in the list leaves the array unchanged.
      if (socketAdaptersList_[c] == adapter) {
        SocketAdapter[] l = new SocketAdapter[socketAdaptersList_.length - 1];
        System.arraycopy(socketAdaptersList_, 0, l, 0, c);
        System.arraycopy(socketAdaptersList_, c + 1, l, c, socketAdaptersList_.length - c - 1);
        socketAdaptersList_ = l;
      }
    }
  }

  public MappedListOnDistributedPersistedArray getSessionQueue(String id) {
    // One persisted queue per session id is created lazily and cached. '/' becomes '_' in the
    // store name, so "SocketAdapter_" plus "A/B" gives "SocketAdapter_A_B".
    MappedListOnDistributedPersistedArray l = (MappedListOnDistributedPersistedArray) mapList_.get(id);
    if (l == null) {
      String id2 = id.replace('/', '_');
      l = new MappedListOnDistributedPersistedArray(baselogfile_ + id2);
      mapList_.put(id, l);
    }
    return l;
  }

  public synchronized void updateSocketAdapterAckId(String id, Row ack) {
    // Every update is appended to the persisted store and mirrored in memory; openComponent
    // replays the store to rebuild the map.
    AckHolder ah = new AckHolder(id, ack);
    adapterAckIdStore.add(ah);
    adapterAckId_.put(id, ack);
  }

  public synchronized Row getLastSocketAdapterAckId(String id) {
    // Returns null when no ack has been recorded for the id.
    return (Row) adapterAckId_.get(id);
  }

  /**
   * This is the message that came from a SocketAdapter client.
   */
  public Message fireMessage(SocketMessage msg) throws Exception {
    // Converts the client's raw data with the configured transformer and fires it through the
    // shared source to every registered FIX source.
    Message m = transformer_.toMessage(msg.data_);
    sharedFixSource_.fireMessage(m);
    return m;
  }

  /**
   * Distributes the message to the connected SocketAdapters.
   */
  void distribute(SocketMessage msg) {
    // a register or deregister swaps in a new list, so the loop walks the one it read
    SocketAdapter[] adapters = socketAdaptersList_;
    for (int c = 0; c < adapters.length; c++) {
      adapters[c].sendMessage(msg);
    }
  }

  void distribute(Message msg) throws Exception {
    SocketAdapter[] adapters = socketAdaptersList_;
    for (int c = 0; c < adapters.length; c++) {
      adapters[c].sendProtocolMsg(msg);
    }
  }

  /*
   * Shared FIX source that all registered sessions fire messages through
   */

  private ISharedFixSource sharedFixSource_ = new SharedFixSourceHelper();

  public void register(IConnectionPoint connectionPoint, IFIXSource source) {
    sharedFixSource_.register(connectionPoint, source);
  }

  public String[] getSessions() {
    IFIXSource[] s = sharedFixSource_.getRegisteredSources();
    String[] l = new String[s.length];
    for (int c = 0; c < s.length; c++) {
      IConnectionPoint cp = s[c].getSessionManager().getConnectionPoint();
      // Names take the form external party + "/" + our party, the same format
      // SocketAdapterSourceListener uses for sessionId_.
      l[c] = cp.getExternalParty().toString() + "/" + cp.getOurParty();
    }
    return l;
  }

  public void reset(String id) {
    SocketAdapter[] adapters = socketAdaptersList_;
    for (int c = 0; c < adapters.length; c++) {
      adapters[c].reset(id);
    }
  }

  public boolean isAnybodyRegistered() {
    if (socketAdaptersList_.length > 0) {
      return true;
    } else {
      return false;
    }
  }

}
