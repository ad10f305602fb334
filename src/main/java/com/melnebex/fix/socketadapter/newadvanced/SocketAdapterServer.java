package com.melnebex.fix.socketadapter.newadvanced;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.exception.MessageProcessorRejectException;
import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.SmartMessageFactory;
import com.melnebex.fix.processor.IFIXSource;
import com.melnebex.fix.processor.ISharedFixSource;
import com.melnebex.fix.processor.SharedFixSourceHelper;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.component.ComponentHelper;
import com.melnebex.util.jar.JarUtility;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.thread.IManagedThreadWorkPlace;
import com.melnebex.util.thread.ManagedThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class SocketAdapterServer extends ComponentHelper implements IManagedThreadWorkPlace 
{

  /**
   * Until openComponent runs, this logs under the SocketAdapterSourceListener class name.
   * openComponent then replaces it with a logger named per port.
   */
  private ILogger logger_ = LoggerManager.getLogger(SocketAdapterSourceListener.class);

  private ServerSocket server_ = null;

  private ArrayList socketAdaptersList_ = new ArrayList();

  private ManagedThread acceptingThread_;

  private int port_;

  private ISharedFixSource sharedFixSource_ = new SharedFixSourceHelper();

  /**
   * Reject policy if any fail you get the reject
   */
  public static final String REJECT_POLICY = "rejectPolicy";
  public static final String REJECT_POLICY_ANY = "ifAnyClientFails";
  public static final String REJECT_POLICY_ALL = "ifAllClientsFail";
  /**
   * Used when the rejectPolicy attribute is absent.
   */
  private String rejectPolicy_ = REJECT_POLICY_ANY;

  /**
   * Reject using a business message reject
   */
  public static final String USE_BUSINESS_REJECT = "useBusinessReject";
  private boolean useBusinessReject_ = true;
  
  protected ITransformer transformer_;

  /**
   * Listen port, unique identifier for the component
   */
  public static final String LISTEN_PORT = "port";

  // checks the socket adapter distribution when the class is loaded
  static
  {
    // Runs once when the class loads, before any server is created.
    JarUtility.checkVerbose(SocketAdapterServer.class, "Problem with Socket adapter distribution");
  }
  
  public SocketAdapterServer()
  {
    super();
    logger_.debug("SocketAdapterServer()");
  }

  /**
   * Reads config, loads the transformer and creates the accepting thread. The thread is started
   * later, by setComponentActive(true).
   */
  public boolean openComponent() throws Exception
  {
    logger_.debug("openComponent()");
    
    try
    {
      // A missing or non-numeric port both end up here, and the original cause is dropped.
      String port = (String) getAttribute(LISTEN_PORT);
      port_ = Integer.parseInt(port);
    }
    catch (Exception e)
    {
      throw new Exception("Failed to find port attribute in config file");
    }
    
    try
    {
      String className = (String) getAttribute("transformer");
      // The named class needs a public no-arg constructor. It receives all of this component's
      // attributes.
      transformer_ = (ITransformer) Class.forName(className).newInstance();
      transformer_.setAttributes(getAttributes());
    }
    catch (Exception e)
    {
      throw new Exception("Failed to load transformer check attribute in config file");
    }

    String policy = (String) getAttribute(REJECT_POLICY);
    if (policy == null)
    {
      rejectPolicy_ = REJECT_POLICY_ANY;
    }
    else if (REJECT_POLICY_ANY.equalsIgnoreCase(policy)) 
    {
      rejectPolicy_ = REJECT_POLICY_ANY;
    }
    else if (REJECT_POLICY_ALL.equalsIgnoreCase(policy)) 
    {
      rejectPolicy_ = REJECT_POLICY_ALL;
    }
    else
    {
      throw new Exception("Bad value for " + REJECT_POLICY + " attribute");
    }
    
    String business = (String) getAttribute(USE_BUSINESS_REJECT);
    if (business != null)
    {
      // Only "true" (any case) gives true. Any other non-null text gives false, while an absent
      // attribute gives true.
      useBusinessReject_ = Boolean.valueOf(business).booleanValue();
    }
    else
    {
      useBusinessReject_ = true;
    }
    
    logger_.info("Configuring Socket Adapter on port: " + port_);
    logger_.info("  Using transformer: " + transformer_.getClass().getName());
    logger_.info("  With reject policy: " + rejectPolicy_);
    logger_.info("  Will use " + (useBusinessReject_ ? " business message" : "session level") +" rejects");
    
    // The configuration lines above were logged under the initial logger. From here on, each port
    // has its own logger.
    logger_ = LoggerManager.getLogger(SocketAdapterServer.class.getName() + "_" + port_);

    acceptingThread_ = new ManagedThread("SocketAdapterServer_" + port_, this);
    return super.openComponent();
  }
  
  /**
   * Repeat calls with the current state do nothing. Shared servers rely on this, since every
   * session on the port activates the same server.
   */
  public synchronized boolean setComponentActive(boolean active) throws Exception
  {
    logger_.debug("setComponentActive(" + active + ")");
    boolean previouslyActive;
    //if we're already in the state, just return
    if (active == isComponentActive()) return active;

    previouslyActive = super.setComponentActive(active);

    if (active)
    {
      acceptingThread_.start();
    }
    else
    {
      // Each adapter's failure is logged and skipped, so one bad adapter does not stop the rest
      // from shutting down.
      acceptingThread_.shutdown();
      int count = socketAdaptersList_.size();
      for (int i = 0; i < count; i++) 
      {
        SocketAdapter adapter = (SocketAdapter)socketAdaptersList_.get(i);
        try
        {
          adapter.setComponentActive(false);
        }
        catch (Exception ex)
        {
          logger_.error("Failed to shutdown SocketAdapter " + adapter + ":" + ex, ex);
        }
      }
      socketAdaptersList_.clear();
    }

    return previouslyActive;

  }

  /**
   * the method that the ManagedThread runs.  It opens the listening port,
   * accepts an incoming connection and creates a socket adapter for it
   * @param thread_id the id of the calling thread
   * @throws Exception
   */
  public void process(int thread_id) throws Exception
  {
    // Each call accepts a single client; the port is bound on the first call and again after a close.
    logger_.debug("process("+thread_id+")");

    Socket client = null;
    try
    {
      if (server_ == null || server_.isClosed()) server_ = new ServerSocket(port_);
      client = server_.accept();
      // Disables Nagle buffering so small messages go out without delay.
      client.setTcpNoDelay(true);
    }
    catch (Exception ex)
    {
      // This also fires when wakeThread closes the socket during accept(), and in every case the
      // whole server is deactivated.
      logger_.error("Failed to open listening port " + port_ + " server exiting", ex);
      this.setComponentActive(false);
      return;
    }
    
    // The adapter is not stored here. socketAdaptersList_ only grows through register.
    new SocketAdapter(client, this);
  }
  
  public void wakeThread()
  {
    try
    {
      // Closing the socket unblocks a pending accept(), which then throws.
      if (server_ != null) server_.close();
    }
    catch (Exception ex)
    {
      logger_.error("Wake Thread failed:" + ex, ex);
    }
  }

  /**
   * lookup a specific socket adapter
   * @param id the adapter id
   * @return the adapter, or null if none has that id
   */
  synchronized SocketAdapter getSocketAdapter(String id)
  {
    logger_.debug("getSocketAdapter("+id+")");
    SocketAdapter ret_val = null;
    int count = socketAdaptersList_.size();
    for (int i = 0; i < count; i++) 
    {
      ret_val = (SocketAdapter)socketAdaptersList_.get(i);
      // Every adapter's id() must be non-null. ret_val is cleared on each miss, so no match
      // returns null.
      if (ret_val.id().equals(id)) break;
      ret_val = null;
    }
    return ret_val;
  }

  /**
   * allows the socket adapters to register
   * @param sockAdapter the adapter
   * @return false if an adapter with the same id is already registered
   */
  public synchronized boolean register(SocketAdapter sockAdapter)
  {
    logger_.debug("register("+sockAdapter+")");
    // Ids are unique: a second adapter with an equal id is refused and not added.
    if (getSocketAdapter(sockAdapter.id()) != null) return false;

    socketAdaptersList_.add(sockAdapter);
    return true;
  }

  /**
   * removes an adapter from the list, but only if it's found
   * @param sockAdapter
   */
  public synchronized void deregister(SocketAdapter sockAdapter)
  {
    logger_.debug("deregister("+sockAdapter+")");
    socketAdaptersList_.remove(sockAdapter);
  }
  
  public void fireMessage(SocketMessage sockMessage) throws Exception
  {
    Message fixMessage = transformer_.toMessage(sockMessage.data_);
    sharedFixSource_.fireMessage(fixMessage);
  }

  /**
   * distributes the message to all the adapters.
   * If the reject policy says so, the first failure is rethrown.
   * @param sockMessage the message to send to the adapters
   */
  synchronized void distribute(SocketMessage sockMessage) throws IOException
  {
    // With no adapters the array is empty, so nothing is thrown even when shouldReject is true.
    // Listener events are then dropped silently.
    IOException[] ioArray = distributeInternal(sockMessage);
    if (shouldReject(ioArray))
    {
      for (int i = 0; i < ioArray.length; i++)
      {
        if (ioArray[i] != null)
        {
          // Only the first failure, in adapter order, is rethrown.
          throw ioArray[i];
        }
      }
    }
  }
  
  /**
   * an internal method to distribute a message to all the adapters
   * @param sockMessage
   * @return IOException[] null if every adapter accepted the message, otherwise an array
   * with one slot for each adapter: a null means that no exception was thrown, an exception
   * means there is a problem. An empty array means there were no adapters.
   */
  private IOException[] distributeInternal(SocketMessage sockMessage)
  {
    // Callers hold this object's lock (distribute and sendMessage are synchronized).
    IOException[] ioExceptionArray = null;
    int count = socketAdaptersList_.size();
    // create an array of socket adapters
    SocketAdapter[] adapterArray = new SocketAdapter[count];
    socketAdaptersList_.toArray(adapterArray);
    
    // work on a copy of the list so that adapters removed while
    // the message is being sent don't disturb the loop
    if (adapterArray.length > 0)
    {
      for (int i = 0; i < count; i++) 
      {
        try
        {
          adapterArray[i].sendMessage(sockMessage);
        }
        catch (IOException ex)
        {
          // the error array is created on the first failure
          // it will be null at every point that there is not exception
          if (ioExceptionArray == null)
          {
            ioExceptionArray = new IOException[count];
          }
          // Slot i matches adapterArray[i]. The failing adapter is deactivated, but its slot stays
          // filled.
          ioExceptionArray[i] = ex;
          try
          {
            adapterArray[i].setComponentActive(false);
          }
          catch (Exception ex2)
          {
            logger_.error("Error shuting down Socket Adapter");
          }
        }
      }
    }
    else
    {
    	// there are no clients, so we can't deliver the message
      ioExceptionArray = new IOException[0];
    }
    return ioExceptionArray;
  }

  public void register(IConnectionPoint cnxPoint, IFIXSource source)
  {
    sharedFixSource_.register(cnxPoint, source);
  }

  /**
   * Each entry is "external/our", the same form the listener uses as its session id.
   */
  public String[] getSessions() 
  {
    IFIXSource[] sources = sharedFixSource_.getRegisteredSources();
    String[] sessions = new String[sources.length];
    for (int i = 0; i < sources.length; i++) 
    {
      IConnectionPoint cnxPoint = sources[i].getSessionManager().getConnectionPoint();
      sessions[i] = cnxPoint.getExternalParty().toString() + "/" + cnxPoint.getOurParty();
    }
    return sessions;
  }

  public synchronized void reset(String sessionId) 
  {
    int count = socketAdaptersList_.size();
    for (int i = 0; i < count; i++) 
    {
      SocketAdapter adapter = (SocketAdapter)socketAdaptersList_.get(i);
      adapter.reset(sessionId);
    }
  }

  /**
   * This attempts to deliver the default message object to the {@link SocketAdapter 
   * socket clients} using the submitter transformer. If the message cannot be delivered
   * then a {@link MessageProcessorRejectException} message is thrown.<br>
   * This method is synchronized so it can't collide with distribute.
   * @param message the message to send
   * @throws MessageProcessorRejectException if the message could not be 
   * sent to the socket client
   */
  synchronized void sendMessage(Message message) throws MessageProcessorRejectException
  {
    // The transformer must return a byte[] for outbound messages.
    byte[] result = (byte[]) transformer_.toObject(message);
    String infoString = message.getSenderParty() + "/" + message.getTargetParty() + ":" + message.getMessageSeq();

    SocketMessage sockMessage = new SocketMessage(SocketMessage.PROTOCOL_MSG, result, infoString);
    IOException[] exceptionArray = distributeInternal(sockMessage);
    // Unlike distribute, an empty array (no clients) is rejected here under either policy.
    if (shouldReject(exceptionArray))
    {
      // the factory is created for the message's BeginString (tag 8)
      SmartMessageFactory sfac = new SmartMessageFactory(message.getValue(8));
      Message failedMessage;
      if (useBusinessReject_)
      {
        // business reject reason "4" = Application not available
        failedMessage = sfac.createBusinessReject(message, "4", "Application unavailable");
         
      }
      else
      {
        failedMessage = sfac.createReject(message, 0, "99", "Application unavailable");
      }
      // make sure that the header is swapped correctly
      sfac.copySenderTargetIDs(message, failedMessage, true);
      throw new MessageProcessorRejectException(failedMessage);
    }
  }

  /**
   * A null array means every adapter succeeded, so never reject. Example with three adapters [e,
   * null, e]: ifAnyClientFails rejects, ifAllClientsFail does not.
   */
  private boolean shouldReject(IOException[] exceptionArray)
  {
    boolean shouldReject = false;
  
    if (exceptionArray != null)
    {
      if (REJECT_POLICY_ANY.equals(rejectPolicy_))
      {
        // The array is only created on a failure or when there are no adapters, so non-null alone
        // is enough.
        shouldReject = true;
      }
      else if (REJECT_POLICY_ALL.equals(rejectPolicy_))
      {
        if (exceptionArray.length == 0)
        {
          shouldReject = true;
        }
        else
        {
          int i = 0;
          for (i = 0; i < exceptionArray.length; i++)
          {
            if (exceptionArray[i] == null)
            {
              break;
            }
          }
          // The loop runs to the end only if every slot holds an exception.
          if (i == exceptionArray.length)
          {
            shouldReject = true;
          }
        }
      }
    }
    return shouldReject;
  }

}
