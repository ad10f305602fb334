package com.melnebex.fix.socketadapter.advanced;

import com.melnebex.fix.exception.MessageException;
import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.util.cluster.persistence.MappedListOnDistributedPersistedArray;
import com.melnebex.util.commandline.CommandLine;
import com.melnebex.util.component.ComponentHelper;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.table.Row;
import com.melnebex.util.text.table.Table;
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

/**
 * Handles socket messages received/sent from a FIX ETS client.
 * <p><b>Configuration: (Include everything in ComponentHelper)</b><dd>
 *     transformer: Class used to convert FIX messages to bytes
 *     ackTimeout: Timeout on the time waiting to receive ack from client
 *     overridePreviousClient: Disconnects a client if one already has 
 *         been registered with the current id.
 *     broadcastAckToClients: Broadcasts all socket client's ACK's to 
 *         all socket clients.
 *     addDataToAckMsg: For outgoing ACKs, added value fix msg or fix 
 *         msg's sequence number as the body of the ACK.
 * </dd>
 */
public class SocketAdapter extends ComponentHelper implements IManagedThreadWorkPlace {
    private Socket socket_;
    private BufferedInputStream inStream_;
    private BufferedOutputStream outStream_;
    private SessionQueueReader[] readers_;

    // Attribute names for the config file
    private static final String ACK_TIMEOUT = "ackTimeout";
    private static final String OVERRIDE_PREVIOUS_CLIENT = "overridePreviousClient";
    private static final String BROADCAST_ACK_TO_CLIENTS = "broadcastAckToClients";
    private static final String ADD_DATA_TO_ACK_MSG = "addDataToAckMsg";
    private static final String ADD_SEQNUM_TO_ACK_MSG_VALUE = "seqnum";
    private static final String ADD_FIXMSG_TO_ACK_MSG_VALUE = "fixmsg";

    private ITransformer transformer_ = null;
    private String id_;
    private ILogger logger_ =
        LoggerManager.getLogger(
            SocketAdapter.class.getName());
    private SocketAdapterServer server_ = null;
    private long ackTimeout_ = 1000; // default to 1 sec
    private boolean overridePreviousClient_;
    private int filterTag_ = 0;
    private String filterValue_;
    private boolean broadcastAckToClients_ = false;
    private boolean addSeqnumToAck_ = false;
    private boolean addFixmsgToAck_ = false;
    private Hashtable ackHashtable_;
    private ManagedThread readingThread_;
    private BooleanLock connectionCompleted_;

	/**
	 * Constructs a single SocketAdapter on top of a java.net.Socket object.
	 * This class is called as a blocking method (in a virtualized call via
	 * the associated SocketAdapterServer). If the client process in 
     * SocketAdapterClient does not successfully connect to the completion
     * (moving to the READY phase of its internal state machine), then
     * the SocketAdapter will "deactive" itself from the server.
	 * 
	 * @param client Socket connection
	 * @param server Parent server process maintaining the queue
	 * and process thread.
	 */
	public SocketAdapter(Socket client, SocketAdapterServer server) {
		logger_.debug("SocketAdapter(" + client + ", " + server + ")");
		socket_ = client;
		server_ = server;

		// This attribute inhertiance is needed for the Transformer
		// instance selected for this class maintains such transformer-based
		// properties defined in the component
		setAttributes(server.getAttributes());
		readers_ = new SessionQueueReader[0];
		ackHashtable_ = new Hashtable();

		readingThread_ = new ManagedThread("SocketAdapter:"+socket_, this);
		connectionCompleted_ = new BooleanLock(false);
		try {
			this.openComponent();
			this.setComponentActive(true);
			if(connectionCompleted_.waitFor(true, ackTimeout_)){
				return; //clean exit
			}
		} catch (Exception e) {
			logger_.error("Failed to connected:"+e, e);
			disconnectSocket();
			return;
		}
		logger_.error("Failed to receive a CONNECT message within "+ackTimeout_+"ms. Exiting");
		//remove yourself from the Server queue
		server_.deregister(this);
		//disconnect the socket
		disconnectSocket();
	}

	/**
	 * Sets up the socket. A SocketAdapterClient must transfer
	 * a CONN (i.e. connect) message for subsequent abilities
	 * for the class.
	 * 
	 * @see com.melnebex.util.component.ComponentHelper#openComponent()
	 * @return true if the component is opened otherwise false
	 */
	public boolean openComponent() throws Exception {
		logger_.debug("openComponent()");

		try {
			transformer_ = (ITransformer) Class.forName((String) getAttribute("transformer")).newInstance();
			transformer_.setAttributes(this.getAttributes());
			ackTimeout_ = Long.parseLong((String) getAttribute(SocketAdapter.ACK_TIMEOUT));
			overridePreviousClient_ =
				Boolean.valueOf((String) getAttribute(SocketAdapter.OVERRIDE_PREVIOUS_CLIENT)).booleanValue();
			broadcastAckToClients_ =
				Boolean.valueOf((String) getAttribute(SocketAdapter.BROADCAST_ACK_TO_CLIENTS)).booleanValue();
			// set the field for whether or not the Ack should include the fix message
			// or its sequence number
			String addData = (String) getAttribute(SocketAdapter.ADD_DATA_TO_ACK_MSG);
			addSeqnumToAck_ = SocketAdapter.ADD_SEQNUM_TO_ACK_MSG_VALUE.equals(addData);
			addFixmsgToAck_ = SocketAdapter.ADD_FIXMSG_TO_ACK_MSG_VALUE.equals(addData);
		} catch (Exception e) {
			logger_.error("open():Failed to load transformer check attribute in config file", e);
			throw new Exception("Failed to load transformer check attribute in config file");
		}

		inStream_ = new BufferedInputStream(socket_.getInputStream());
		outStream_ = new BufferedOutputStream(socket_.getOutputStream());
		ackHashtable_ = new Hashtable();

		return super.openComponent();
	}

    public boolean setComponentActive(boolean active) throws Exception {
        logger_.debug("setComponentActive(" + active + ")");
        if (active == isComponentActive()) {
            return active;
        }
        boolean previouslyActive = super.setComponentActive(active);
        if (active) {
            readingThread_.start();
        } else {
            readingThread_.stop();
            //remove ourselves from the Server queue
            server_.deregister(this);
            //disconnect the socket
            disconnectSocket();
        }
        return previouslyActive;
    }

    /*
     * Disconnects the socket; the coordinator class (SocketAdapterServer)
     * should eventually be notified of the disconnection event on the socket...
     */
    private void disconnectSocket() {
        connectionCompleted_.set(true);
        if (socket_ == null) {
            return;
        }
        logger_.debug("disconnect()", new Exception());
        synchronized (this) {
            inStream_ = null;
            outStream_ = null;
            try {
                if (socket_ != null) {
                    socket_.close();
                }
            } catch (Exception e) {
                logger_.warn("Failed to close socket:" + e, e);
            }
            server_ = null;
            socket_ = null;
        }
        //stop reading queues
        for (int i = 0; i < readers_.length; i++) {
            if (readers_[i] != null) {
                readers_[i].stop();
            }
        }
        readers_ = new SessionQueueReader[0];
        readingThread_.stop();
        resetAcks();
    }

    private void resetAcks() {
        // held across the release and the clear, so a lock put in between is not lost
        synchronized (ackHashtable_) {
        if (!ackHashtable_.isEmpty()) {
            Object[] keys = ackHashtable_.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                 BooleanLock boolLock = (BooleanLock) ackHashtable_.get(keys[i]);
                 boolLock.set(true); //to true to release client...
            }
        }
        ackHashtable_.clear();
        }
    }

    public void wakeThread(){
        disconnectSocket();
    }

    /**
     * Reads the next message received on the socket and
     * handles it according to its type.
     * 
     * @see com.melnebex.util.thread.IManagedThreadWorkPlace#process(int)
     */
    public void process(int millis) throws Exception {
        try {
            SocketMessage msg = SocketMessage.readMessage(inStream_);

            if (logger_.isDebugEnabled()) {
                logger_.debug("process: received: " + msg.toString(true));
            }

            switch (msg.type_) {
                case SocketMessage.PROTOCOL_MSG:
                    Row ackIdRow = new Row(msg.ackId_, false);
                    Message fixMsg = null;
                    try {
                        fixMsg = server_.fireMessage(msg);
                        fixMsg.getMessageSeq();
                        if (addFixmsgToAck_) {
                            msg = new SocketMessage(SocketMessage.ACK, fixMsg.getBytes(), msg.ackId_);
                        } else if (addSeqnumToAck_) {
                            String seqNum = fixMsg.getStringFieldValue(34);
                            msg = new SocketMessage(SocketMessage.ACK, seqNum.getBytes(), msg.ackId_);
                        } else {
                            msg = new SocketMessage(SocketMessage.ACK, null, msg.ackId_);
                        }
                        ackIdRow = new Row(msg.ackId_, true);
                    } catch (Exception exc) {
                        logger_.error("process: error delivering message: ", exc);
                        msg = new SocketMessage(SocketMessage.NACK, exc, msg.ackId_);
                    }
                    if (msg.ackId_ != null && msg.ackId_.length() > 0) {
                        server_.updateSocketAdapterAckId(this.id_, ackIdRow);
                        if(broadcastAckToClients_){
                            server_.distribute(msg);
                        }else {
                            sendMessage(msg);
                        }
                    }
                    break;
                case SocketMessage.ACK:
                case SocketMessage.NACK:
                    BooleanLock boolLock = (BooleanLock) ackHashtable_.remove(msg.ackId_);
                    if (boolLock != null) {
                        boolLock.set(true);
                    } else {
                        logger_.warn(
                            "Received unexpected ACK/NACK for "
                                + msg.ackId_
                                + " make sure the ack_timeout > 0");
                    }
                    break;
                case SocketMessage.CONNECT:
                    connectAdapter(msg);
                    break;
                case SocketMessage.COMMAND:
                    if (id_ == null) {
                        // commands are taken only from a client that has connected
                        this.setComponentActive(false);
                        throw new Exception("Command before CONNECT");
                    }
                    //get command text
                    CommandLine singleton = CommandLine.getInstance();
                    TableSet table = singleton.processCommand(new String(msg.data_));

                    // answer on the same message as a command response
                    msg.type_ = SocketMessage.COMMAND_ACK;
                    msg.data_ = table.encode().getBytes();
                    sendMessage(msg);
                    break;
                case SocketMessage.GET_MESSAGES_FROM:
                    getMessagesFrom(msg);
                    break;
                default :
                    this.setComponentActive(false);
                    throw new Exception("Unkown SocketMessage type " + msg.type_);
            }
        } catch (SocketException se) {
            logger_.info("client " + id_ + " disconnected: " + se);
            setComponentActive(false);
        } catch (IOException ie) {
            logger_.info("client " + id_ + " disconnected: " + ie);
            setComponentActive(false);
        } catch (Exception e) {
            //If the connection fails here, we will assume there was a fatal error
            //and kill the connection.
            logger_.warn("SocketAdapter read failed: " + e, e);
            setComponentActive(false);
        }
    }

    /**
     * Sends the SocketMessage out the output socket
     * stream. This is a blocking call.
     * 
     * @param msg Message to be written to the socket stream.
     */
    public synchronized void sendMessage(SocketMessage msg) {
        if (logger_.isDebugEnabled()) {
            logger_.debug("sendMessage: sending: " + msg.toString(true));
        }
        try {
            msg.writeMessage(outStream_);
        } catch (Exception e) {
            logger_.error("Exception sending message:" + e, e);
            try {
                this.setComponentActive(false);
            } catch (Exception e1) {
                logger_.error("Exception:" + e1, e1);
            }
        }
    }

    /**
     * Sends a FIX message via the socket stream.
     * 
     * @param msg Fix message to be transfered
     * @throws Exception if there is an error -- the socket is
     * disconnected.
     */
    public void sendProtocolMsg(Message msg) throws Exception {
        if (logger_.isDebugEnabled()) {
            logger_.debug("sendMessage(" + msg + ")");
        }
        // check the filter tag to see if it is the one we want and if it is send it
        boolean send = true;
        if (filterTag_ > 0 && filterValue_ != null) {
            try {
                String tagValue = msg.getStringFieldValue(filterTag_);
                send = filterValue_.equals(tagValue);
            } catch (MessageException e) {
                e.printStackTrace();
                logger_.error("error retrieving tag " + filterTag_, e);
            }
        }
        if (send) {
            try {
                byte[] data = (byte[]) transformer_.toObject(msg);
                SocketMessage sockMsg = new SocketMessage(SocketMessage.PROTOCOL_MSG, data);
                sockMsg.ackId_ =
                        msg.getSenderParty()
                        + "/"
                        + msg.getTargetParty()
                        + ":"
                        + msg.getMessageSeq();
                BooleanLock boolLock = null;
                if (ackTimeout_ > 0) {
                    boolLock = new BooleanLock(false);
                    ackHashtable_.put(sockMsg.ackId_, boolLock);
                }
                sendMessage(sockMsg);
                if (boolLock != null) {
                    if (!boolLock.waitFor(true, ackTimeout_)) {
                        logger_.error(
                                "Failed to receive ack for message within "
                                + ackTimeout_
                                + " ms.  Closed connection");
                        setComponentActive(false);
                    }
                }
            } catch (Exception e) {
                //if socket is alive, disconnect it and stop all the readers
                if (socket_ != null) {
                    logger_.error("Exception:" + e, e);
                    disconnectSocket();
                    throw new Exception("Error sending message to application");
                }
            }
        }
    }

    public String id() {
        return id_;
    }

    //Builds a candidate session id from "sender/target": when twodot is false both
    //parts are cut at their first dot, otherwise at their second dot, unless normal
    //is set, in which case the id is returned unchanged.
    private String getPossibleID(String id, boolean twodot, boolean normal) {
        try {
            int posSlash = id.indexOf('/');
            String newSender = id.substring(0, posSlash);
            String newTarget = id.substring(posSlash + 1);
            int senderDot = newSender.indexOf('.');
            int targetDot = newTarget.indexOf('.');

            if (!twodot) {
                int lenSender = senderDot < 0 ? newSender.length() : senderDot;
                int lenTarget = targetDot < 0 ? newTarget.length() : targetDot;
                return newSender.substring(0, lenSender) + "/" + newTarget.substring(0, lenTarget);
            }
            senderDot = senderDot < 0 ? -1 : newSender.indexOf('.', senderDot + 1);
            targetDot = targetDot < 0 ? -1 : newTarget.indexOf('.', targetDot + 1);
            if (normal) {
                return id;
            }

            int lenSender = senderDot < 0 ? newSender.length() : senderDot;
            int lenTarget = targetDot < 0 ? newTarget.length() : targetDot;
            return newSender.substring(0, lenSender) + "/" + newTarget.substring(0, lenTarget);
        } catch (Exception e) {
            //ignore
        }
        return id;
    }

    protected void connectAdapter(SocketMessage message) throws Exception {
        logger_.debug("connectAdapter(" + message + ")");

        //Register the socket adapter
        id_ = message.ackId_;

        //reset the logger with the client id appended
        logger_ = LoggerManager.getLogger(SocketAdapter.class.getName() + "_" + id_);

        //Check to see if we are resuming where we left off for the session ids
        //or if need to override the sequence 0
        TableSet table = TableSet.decode(new String(message.data_));
        Table sessTable = table.getTable("Session");

        String[] keys = server_.getSessions();

        if (sessTable != null) {
            Row[] rows = sessTable.getRows();
            //skip headers row=0, start at 1
            for (int i = 1; i < rows.length; i++) {
                if (rows[i].data.length > 3) {
                    filterTag_ = Integer.parseInt(rows[i].data[2]);
                    filterValue_ = rows[i].data[3];
                    logger_.info(
                        "socket adapter connection "
                            + id_
                            + " will filter where tag "
                            + filterTag_
                            + " is "
                            + filterValue_);
                }

                String key = rows[i].data[0];
                int seq = Integer.parseInt(rows[i].data[1]);
                String realKey = null;
                // try the trimmed forms of the key against the known sessions
                for (int x = 0; x < 3 && realKey == null; x++) {
                    String newKey = getPossibleID(key, x != 2, x != 1);
                    for (int y = 0; y < keys.length; y++) {
                        if (newKey.equals(keys[y])) {
                            realKey = newKey;
                            break;
                        }
                    }
                }
                //over write the original table name with a trimmed down session name
                if (realKey != null && !realKey.equals(key)) {
                    int tsIndex = sessTable.getRow(realKey);
                    if (tsIndex != -1) {
                        int tValue = Integer.parseInt(sessTable.getValue(tsIndex, "SeqNumber"));
                        if (tValue < seq) {
                            rows[tsIndex].data[1] = Integer.toString(seq);
                            logger_.info("Overriding " + realKey + " seqno:" + seq + "  (source " + key + ")");
                        }
                    } else {
                        rows[i].data[0] = realKey;
                    }
                }
            }
        }

        //init the session reader list
        readers_ = new SessionQueueReader[keys.length];

        //kick off the session threads
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            int seq = 0;
            if (sessTable != null) {
                int tsIndex = sessTable.getRow(key);
                if (tsIndex != -1) {
                    seq = Integer.parseInt(sessTable.getValue(tsIndex, "SeqNumber"));
                }
            }

            MappedListOnDistributedPersistedArray inPerm = server_.getSessionQueue(key);
            readers_[i] = new SessionQueueReader(this, key, inPerm, seq);
            readers_[i].start();
        }

        if (overridePreviousClient_) {
            SocketAdapter adapter = server_.getSocketAdapter(id_);
            if (adapter != null) {
                logger_.warn(
                    "socket client "
                        + id_
                        + " has already registered. Disconnecting "
                        + "previous adapter client.");
                adapter.setComponentActive(false);
                adapter.wakeThread();
            }
            server_.register(this);
        } else if (!server_.register(this)) {
            logger_.warn("socket client " + id_ + " has already registered. Disconnecting");
            this.setComponentActive(false);
            this.disconnectSocket();
            return;
        }

        //Send the ack processed to their current AckId
        //Reuse this table and create a new set of rows. Note it is in the sequenced format
        //of the socket interface message and may differ to how the Ack messages are
        //exchanged between client and server
        table = new TableSet();
        String[] headers = { "AckId" };
        table.header(headers);
        Row row = server_.getLastSocketAdapterAckId(id_);
        if (row != null) {
            table.add(row);
        }

        SocketMessage connectAck = new SocketMessage(SocketMessage.CONNECT_ACK, table, message.ackId_);
        connectAck.data_ = table.encode().getBytes();
        sendMessage(connectAck);
        connectionCompleted_.set(true);
        logger_.info("Connected " + id_);
    }

    public void getMessagesFrom(SocketMessage msg) {
        logger_.debug("getMessagesFrom(" + msg + ")");
        resetAcks();
        //Check to see if we are resuming where we left off for the session ids
        //or if need to override the sequence 0
        TableSet table = TableSet.decode(new String(msg.data_));
        Table sessTable = table.getTable("Session");

        //reset the session readers
        for (int i = 0; i < readers_.length; i++) {
            int seq = 0;
            if (sessTable == null) {
                logger_.warn("getMessagesFrom(): no table found if msg data.");
            } else {
                int tsIndex = sessTable.getRow(readers_[i].sessionId());
                if (tsIndex != -1) {
                    seq = Integer.parseInt(sessTable.getValue(tsIndex, "SeqNumber"));
                    readers_[i].reset(seq);
                }
            }
        }

        //Reuse this table and create a new set of rows. Note it is in the sequenced format
        //of the socket interface message and may differ to how the Ack messages are
        //exchanged between client and server
        table = new TableSet();
        String[] headers = { "AckId" };
        table.header(headers);
        Row row = server_.getLastSocketAdapterAckId(id_);
        if (row != null) {
            table.add(row);
        }

        SocketMessage resendAck = new SocketMessage(SocketMessage.GET_MESSAGES_FROM_ACK, table, msg.ackId_);
        resendAck.data_ = table.encode().getBytes();
        sendMessage(resendAck);
    }

    public void reset(String sessionId) {
        for (int i = 0; i < readers_.length; i++) {
            if (readers_[i].sessionId().equals(sessionId)) {
                readers_[i].reset();
                return;
            }
        }
    }
}
