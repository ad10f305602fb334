package com.melnebex.fix.socketadapter.newadvanced;

import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.commandline.CommandLine;
import com.melnebex.util.component.ComponentHelper;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.table.TableSet;
import com.melnebex.util.thread.BooleanLock;
import com.melnebex.util.thread.IManagedThreadWorkPlace;
import com.melnebex.util.thread.ManagedThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

public class SocketAdapter extends ComponentHelper implements IManagedThreadWorkPlace
{
    public static final long DEFAULT_ACK_TIMEOUT = 10000;
    private Socket socket_;
    private BufferedInputStream inStream_;
    private BufferedOutputStream outStream_;
    
    private static final String ACK_TIMEOUT = "ackTimeout";
    private static final String OVERRIDE_PREVIOUS_CLIENT = "overridePreviousClient";
    
    private String id_;
    private ILogger logger_ = LoggerManager.getLogger(SocketAdapter.class);
    private SocketAdapterServer server_ = null;
    private long ackTimeout_ = DEFAULT_ACK_TIMEOUT;
    private boolean overridePreviousClient_;
    private Hashtable ackHashtable_;
    private ManagedThread readingThread_;
    private BooleanLock connectionCompleted_;
    
    public void reset(String sessionId) {
    }
    

    public SocketAdapter(Socket socket, SocketAdapterServer adapterServer)
    {
       logger_.debug("SocketAdapter(" + socket + ", " + adapterServer + ")");
       socket_ = socket;
       server_ = adapterServer;

       setAttributes(adapterServer.getAttributes());

       ackHashtable_ = new Hashtable();
       readingThread_ = new ManagedThread("SocketAdatper:" + socket, this);
       connectionCompleted_ = new BooleanLock(false);
       try
       {
           openComponent();
           setComponentActive(true);
           if (connectionCompleted_.waitFor(true, ackTimeout_))
           {
               return; // All is well with the world
           }
       }
       catch (Exception e)
       {
           logger_.error("Failed to connected:" + e, e);
           disconnectSocket();
           return;
       }
       // didn't get a message from them, so say goodbye
       logger_.error("Failed to receive a CONNECT message within " + ackTimeout_ + "ms. Exiting");
       server_.deregister(this);
       disconnectSocket();
    }
    
    public boolean openComponent() throws Exception {
        logger_.debug("openComponent()");
        // parse out some of the attributes we need
        String str = (String) getAttribute(ACK_TIMEOUT);
        if (str != null && str.length() > 0) {
            try {
                ackTimeout_ = Long.parseLong(str);
            }
            catch (NumberFormatException e) {
                throw new Exception("Error parsing value of " + ACK_TIMEOUT + " attribute: " + e.getMessage());
            }
            if (ackTimeout_ <= 0)
            {
                throw new Exception("The value of the " + ACK_TIMEOUT
                        + " attribute must be greater than zero");
            }
        }
        overridePreviousClient_ = Boolean.valueOf((String) getAttribute(OVERRIDE_PREVIOUS_CLIENT))
                .booleanValue();

        inStream_ = new BufferedInputStream(socket_.getInputStream());
        outStream_ = new BufferedOutputStream(socket_.getOutputStream());
        ackHashtable_ = new Hashtable();

        return super.openComponent();
    }

    public boolean setComponentActive(boolean active) throws Exception {
        logger_.debug("setComponentActive(" + active + ")");
        if (active == isComponentActive()) {
            // no change
            return active;
        }
        boolean ret = super.setComponentActive(active);
        // state has changed.
        if (active) {
            // start up thread for reading incoming messages
            readingThread_.start();
        }
        else {
            // stop should the reading thread
            readingThread_.stop();
            server_.deregister(this);
            disconnectSocket();
        }
        return ret;
    }

    private void disconnectSocket() {
        connectionCompleted_.set(true); // if we were waiting for this, abort the wait.

        if (socket_ == null) {
            return;
        }

        logger_.debug("disconnect()", new Exception());

        synchronized (this) {
            inStream_ = null;
            outStream_ = null;
            try {
                if (socket_ != null) socket_.close();
            }
            catch (Exception e) {
                logger_.warn("Failed to close socket:" + e, e);
            }
            server_ = null;
            socket_ = null;
        }
        // stop should the reading thread (just in case we are in it)
        readingThread_.stop();
        // wake up any threads waiting on ack semaphors with a connection error
        resetAcks();
    }

    private void resetAcks() {
        // tell any threads waiting on ACKs about a disconnect
        if (!ackHashtable_.isEmpty()) {
            Object[] keys = ackHashtable_.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                // out of the table first, so the waiter sees the disconnect
                BooleanLock l = (BooleanLock) ackHashtable_.remove(keys[i]);
                // notify anybody waiting that we have exitted
                if (l != null) l.set(true);
            }
        }
        // clear out the hashtable
        ackHashtable_.clear();
    }

    public void wakeThread() {
        // called when shutting down
        disconnectSocket();
    }

    public void process(int state) throws Exception {
        try {
            SocketMessage msg = SocketMessage.readMessage(inStream_);
            if (logger_.isDebugEnabled()) logger_.debug("process: received: " + msg.toString(true));
            switch (msg.type_) {
                case SocketMessage.PROTOCOL_MSG:
                    // deliver message
                    try {
                        server_.fireMessage(msg);
                        // send ACK
                        msg = new SocketMessage(SocketMessage.ACK, null, msg.ackId_);
                    }
                    catch (Exception ex) {
                        logger_.error("process: error delivering message: ", ex);
                        // send the exception back, but don't let it bring down our connection
                        msg = new SocketMessage(SocketMessage.NACK, ex, msg.ackId_);
                    }
                    // MessagingListeners don't have to send things via this adapter.
                    if (msg.ackId_ != null && msg.ackId_.length() > 0) {
                        sendMessageInternal(msg);
                    }
                    break;

                case SocketMessage.ACK:
                case SocketMessage.NACK:
                    // send notification of the ACK up the chain.
                    BooleanLock lock = (BooleanLock) ackHashtable_.get(msg.ackId_);
                    // a NACK takes the lock out of the table, which tells the sender it failed
                    if (msg.type_ == SocketMessage.NACK) ackHashtable_.remove(msg.ackId_);
                    if (lock != null) {
                        lock.set(true);
                    }
                    else {
                        logger_.warn("Received unexpected ACK/NACK  for " + msg.ackId_
                                + " make sure the ack_timeout > 0");
                    }
                    break;

                case SocketMessage.CONNECT:
                    connectAdapter(msg);
                    break;
                case SocketMessage.COMMAND:
                    if (id_ == null) {
                        // commands are taken only from a client that has connected
                        setComponentActive(false); // causes thread to stop
                        throw new Exception("Command before CONNECT");
                    }
                    TableSet ts = CommandLine.getInstance().processCommand(new String(msg.data_));
                    msg.type_ = SocketMessage.COMMAND_ACK;
                    msg.data_ = ts.encode().getBytes();
                    sendMessageInternal(msg);
                    break;
                default:
                    // unknown message type
                    setComponentActive(false); // causes thread to stop
                    throw new Exception("Unkown SocketMessage type 0x"
                            + Integer.toHexString(msg.type_));
            }
        }
        catch (SocketException e) {
            logger_.info("client " + id_ + " disconnected: " + e);
            setComponentActive(false);
        }
        catch (IOException e) {
            logger_.info("client " + id_ + " disconnected: " + e);
            setComponentActive(false);
        }
        catch (Exception e) {
            // there was a problem reading, check to see if the socket has closed
            logger_.warn("SocketAdapter read failed: " + e, e);
            setComponentActive(false);
        }
    }

    private synchronized void sendMessageInternal(SocketMessage msg) throws IOException {
        if (logger_.isDebugEnabled()) logger_.debug("sendMessageInternal: sending: " + msg.toString(true));
        msg.writeMessage(outStream_);
    }

    public void sendMessage(SocketMessage msg) throws IOException {
        if (logger_.isDebugEnabled()) logger_.debug("sendMessage(" + msg + ")");
        if (msg.type_ == SocketMessage.PROTOCOL_MSG) {
            // use ACK semaphore
            BooleanLock l = new BooleanLock(false);
            ackHashtable_.put(msg.ackId_, l);
            sendMessageInternal(msg);
            // wait to hear when ACK came back, waking us up.
            if (!l.waitFor(true, ackTimeout_)) {
                ackHashtable_.remove(msg.ackId_);
                // oops, no ACK came back in a timely manner
                throw new IOException("Timeout waiting for ACK after " + ackTimeout_ + "ms");
            }
            // a NACK or a disconnect has taken the lock out of the table
            if (ackHashtable_.remove(msg.ackId_) != l) {
                throw new IOException("NACK or disconnect instead of ACK for " + msg.ackId_);
            }
        }
        else {
            // don't wait for an ACK, just send the message
            sendMessageInternal(msg); 
        }
    }


    public String id() {
        return id_;
    }

    protected void connectAdapter(SocketMessage msg) throws Exception {
        logger_.debug("connectAdapter(" + msg + ")");
        // set id
        id_ = msg.ackId_;
        logger_ = LoggerManager.getLogger(SocketAdapter.class.getName() + "_" + id_);
        // check to see if a different socketMessage has connected using this
        // id
        if (overridePreviousClient_) {
            SocketAdapter adapter = server_.getSocketAdapter(id_);
            if (adapter != null) {
                logger_.warn("socket client " + id_
                        + " has already registered. Disconnecting previous adapter client.");
                // cause that adapter to shutdown
                adapter.setComponentActive(false);
                adapter.wakeThread();
            }
            // force registration
            server_.register(this);
        }
        else {
            // check to see if this id has been registered elswhere
            if (!server_.register(this)) {
                logger_.warn("socket client " + id_
                        + " has already registered. Disconnecting");
                setComponentActive(false);
                disconnectSocket();
                // no point in going on...
                return;
            }
        }
        // when done, send acknowledgement
        TableSet ts = new TableSet();
        ts.header(new String[] {"AckId"});
        byte[] data = ts.encode().getBytes();
        sendMessageInternal(new SocketMessage(SocketMessage.CONNECT_ACK, data, msg.ackId_));
        connectionCompleted_.set(true); // tell researver that connect message was delivered before timeout.
        logger_.info("Connected " +id_);
    }

    

}
