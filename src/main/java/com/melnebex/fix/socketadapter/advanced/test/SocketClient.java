/*
 * Test client for the advanced socket adapter that opens a socket, runs itself as the reader
 * thread, and frames traffic with SocketMessage. Each received message goes to the Observers
 * first, then is handled by type: PROTOCOL_MSG is echoed back as an ACK, and reply types are
 * stored in ackTable_ under their ackId. sendSynchronousMessage waits on that same table for the
 * reply. ackTable_ and socket_ are shared between the caller threads and the reader, so connect
 * must finish creating ackTable_ before the reader or any synchronous send touches it.
 */
package com.melnebex.fix.socketadapter.advanced.test;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.text.table.Row;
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
    protected InputStream  inputStream_;
    protected OutputStream outStream_;
    protected Socket       socket_;
    protected String       ip_;             // Server ip to connect too

    protected int          port_;           // Server port to connect too
    /**
     * Used by sendSynchronousMessage as the maximum wait for a reply; the default is 10 seconds.
     */
    private   long         timeout_ = 10000L;// Timeout length in millis

    protected String       name_;
    /**
     * Maps an ackId to the reply SocketMessage that carries it; the reader thread puts entries and
     * the waiting sender removes them, with this table as the monitor for both.
     */
    protected Hashtable    ackTable_;
    protected Hashtable    inboundSeqNumbers_;

    /**
     * Counter for generated ackIds ("Ack_n", "Command_n", "Order_n"); each use takes the current
     * value and then increments it.
     */
    protected int          ackIdCounter_;

    protected Thread       socketReaderThread_;

    public SocketClient(String name, String ip, int port)
    throws Exception {
        super();

        ip_       = ip;
        port_     = port;
        System.out.println(name+": SocketClient("+name+", "+ip+", "+port+")");

        name_     = name;

        // Connect asking for the session's messages from sequence number 10
        TableSet ts = new TableSet();
        ts.header(new String[] {"Session", "SeqNumber"});
        ts.add("Bigbroker/Fats Fast Market",true, new String[] {new Integer(10).toString()});
        // The constructor blocks until the CONNECT_ACK arrives or the timeout ends, so a built
        // client already has a live reader thread.
        connect(ts.encode());
    }

    public long getTimeout() {
        return timeout_;
    }

    public void setTimeout(long timeout) {
        timeout_ = timeout;
    }

    /**
     * Sends a GET_MESSAGES_FROM asking for the session's messages from fromSeqNum onward. It is
     * sent with sendMessage, so the GET_MESSAGES_FROM_ACK is stored in ackTable_ under name_ and
     * no caller waits for it.
     */
    public void requestResend(int fromSeqNum)
    throws Exception {
        System.out.println(name_+" request resend from "+fromSeqNum);

        TableSet ts = new TableSet();
        ts.header(new String[] {"Session", "SeqNumber"});
        ts.add("Bigbroker/Fats Fast Market",true, new String[] {new Integer(fromSeqNum).toString()});

        sendMessage(new SocketMessage(SocketMessage.GET_MESSAGES_FROM, ts.encode(), name_));
    }

    /**
    * This thread reads messages from the socket and passes them to the observers.
    */
    public void run() {
        System.out.println(name_+": run()");
        // The local flag makes the resend fire at most once per run() call, even though every
        // later PROTOCOL_MSG also passes the seq check.
        boolean requestResend = true;       // a single resend is requested once seq 15 is passed
        while (socket_ != null) {
            try {
                SocketMessage message = SocketMessage.readMessage(inputStream_);
                // setChanged is required before notifyObservers, or Observable skips the
                // notification; observers see every message, including ACKs, before the switch
                // below handles it.
                setChanged();
                notifyObservers(message);
                switch(message.type_) {
                    case SocketMessage.PROTOCOL_MSG : {
                        System.out.println(name_+": PROTOCOL_MSG:"+message.ackId_);
                        int rxSeqNum = 0;
                        // The ackId is read as "<session>:<seq>". For example, "sell1/buy1:16"
                        // gives rxSeqNum 16. With no colon, or a non-numeric tail, rxSeqNum stays
                        // 0 and no resend is triggered.
                        int sPos = message.ackId_.indexOf(":");
                        if (sPos > 0) {
                            try {
                                rxSeqNum = Integer.parseInt(message.ackId_.substring(sPos+1));
                            }
                            catch(NumberFormatException x) {
                            }
                        }

                        if (rxSeqNum > 15 && requestResend == true) {
                            requestResend(12);
                            requestResend = false;
                        }

                        if (message.ackId_ != null && message.ackId_.length() > 0) {
                            // The received message object is reused as the acknowledgement: only
                            // its type changes, so the same ackId and body go back to the server.
                            message.type_ = SocketMessage.ACK;
                            sendMessage(message);
                        }

                        break;
                    }
                    case SocketMessage.CONNECT_ACK :
                    case SocketMessage.GET_MESSAGES_FROM_ACK :
                    case SocketMessage.COMMAND_ACK : {
                        // notifyAll wakes every sender waiting in sendSynchronousMessage; each one
                        // rechecks whether its own ackId is now in the table.
                        synchronized(ackTable_) {
                            ackTable_.put(message.ackId_, message);
                            ackTable_.notifyAll();
                        }
                        break;
                    }
                    case SocketMessage.SESSION_EXCEPTION:
                    case SocketMessage.SESSION_RESET:
                    case SocketMessage.SESSION_STATUS: {
                        System.out.println(name_+": session event:"+message);
                        break;
                    }
                    case SocketMessage.ACK         :
                    case SocketMessage.NACK        : {
                        synchronized(ackTable_) {
                            ackTable_.put(message.ackId_, message);
                            ackTable_.notifyAll();
                        }
                        break;
                    }
                    default : {
                        // An unknown type falls into the generic catch below, which disconnects.
                        // That clears socket_ and ends the while loop.
                        throw new Exception(name_+": Unkown SocketMessage type "+message.type_);
                    }
                }
            }
            catch(SocketException x) {
                disconnect();
            }
            catch(Exception x) {
                System.out.println(name_+": Read failed:"+x);
                x.printStackTrace();
                disconnect();
            }
        }
    }

    /**
    * Creates a client socket and connects to the server
    */
    public String connect(String seqnums)
    throws Exception {
        System.out.println(name_+": connect("+ip_+", "+port_+")");

        // connect
        if (socket_ != null) {
            throw new IOException("Socket is already connected");
        }

        // socket_ is set before the reader thread starts, because run() loops only while socket_
        // is non-null.
        socket_       = new Socket(ip_, port_);
        outStream_    = new BufferedOutputStream(socket_.getOutputStream());
        inputStream_  = new BufferedInputStream(socket_.getInputStream());

        // A fresh table on each connect means replies left over from an earlier connection are
        // dropped.
        ackTable_     = new Hashtable();

        socketReaderThread_ = new Thread(this);
        socketReaderThread_.start();

        SocketMessage resMsg;
        try {
            // The CONNECT is sent with name_ as its ackId, so the server's CONNECT_ACK must carry
            // the same id for the wait to succeed. A null seqnums leaves the message body empty.
            resMsg = sendSynchronousMessage(new SocketMessage(SocketMessage.CONNECT, seqnums, name_));
        } catch (Exception x) {
            disconnect();
            throw x;
        }
        if (resMsg == null) {
            disconnect();
            throw new Exception("Failed to receive CONNECT_ACK from server");
        }
        // The reply body is decoded as a TableSet. The first cell of the second row of its "AckId"
        // table is returned. If that row or cell is missing, the result is null.
        Row[] rows = TableSet.decode(new String(resMsg.data_)).getTable("AckId").getRows();

        System.out.println(name_+": CONNECT_ACK");

        String lastSeen = null;
        if (rows != null && rows.length > 1) {
            if(rows[1].data != null && rows[1].data.length > 0) {
                lastSeen = rows[1].data[0];
            }
        }

        return lastSeen;
    }

    /**
    * Closes the client socket
    */
    public void disconnect() {
        Socket socket;
        // socket_ is cleared before the close, so the reader sees it gone and ends without
        // waiting on this lock, and never closes a socket of a later connect.
        synchronized(this) {
            socket = socket_;
            socket_ = null;
        }
        if (socket != null) {
            System.out.println(name_+": disconnect()");
            try {
                socket.close();
                // The join waits at most one second for the reader thread to see the cleared
                // socket_ or the closed stream and leave run().
                socketReaderThread_.join(1000L);
            }
            catch(Exception x) {
                System.out.println("Exception closing:"+x);
                x.printStackTrace();
            }
        }
    }

    public TableSet sendCommand(String command) {
        System.out.println(name_+": sendCommand("+command+")");

        // Command ids come from the same counter as the other generated ids, so they stay distinct
        // from "Ack_n" and "Order_n" values.
        String ackId = "Command_"+ackIdCounter_;
        SocketMessage reply = null;

        ackIdCounter_++;

        try {
            reply = sendSynchronousMessage(new SocketMessage(SocketMessage.COMMAND, command.getBytes(), ackId));
        } catch (Exception x) {
            System.out.println(name_+">"+"Exception:"+x);
        }

        if (reply == null) {
            System.out.println(name_+": No reply to "+ackId);
            return null;
        }
        // Returns the reply body decoded as a TableSet, or null when the send failed or timed out.
        return TableSet.decode(new String(reply.data_));
    }

    public SocketMessage sendMessageObjects(String receiver, String sender) {
        SocketMessage recvMessage = null;

        try {
            // Builds a sell order of message type "D" addressed from sender to receiver, and turns
            // it into raw bytes through RawTransformer. It is sent as a PROTOCOL_MSG whose reply
            // is expected to be an ACK.
            Message fixMsg = new Message("D");

            fixMsg.setField("56", receiver);    // TargetCompID
            fixMsg.setField("49", sender);      // SenderCompID
            fixMsg.setField("54", "2");         // Side: 1=BUY,2=SELL
            fixMsg.setField("55", "IBM");       // Symbol

            fixMsg.setField("38", "1000");      // OrderQty

            fixMsg.setField("40", "1");         // OrdType: 1=MARKET ORDER

            fixMsg.setField("11", "Order1");    // ClOrdID
            fixMsg.setField("21", "1");         // HandlInst: 1=AUTOMATED

            RawTransformer xform = new RawTransformer();
            String msgAsStr = new String((byte[])xform.toObject(fixMsg));
            String ackId = "Order_"+ackIdCounter_++;
            recvMessage = sendSynchronousMessage(new SocketMessage(SocketMessage.PROTOCOL_MSG, msgAsStr, ackId));
            if (recvMessage.type_ != SocketMessage.ACK) {
                System.out.println(name_+": Problem with "+recvMessage.ackId_+": "+new String(recvMessage.data_));
            }
        }
        catch (Exception x) {
            System.out.println(name_+">"+"Exception:"+x);
            x.printStackTrace();
        }

        return recvMessage;
    }

    /**
    * Sends a message to the server and waits for it to be ack'd. Will timeout if the message isn't
    * ack'd within within the time specified by SocketClient.
    */
    public SocketMessage sendSynchronousMessage(SocketMessage message)
    throws Exception {
        // A caller-supplied ackId is kept; only a null one gets a generated "Ack_n" id, under this
        // client's lock.
        if (message.ackId_ == null) {
            synchronized(this) {
                message.ackId_ = "Ack_"+ackIdCounter_;
                ackIdCounter_++;
            }
        }

        sendMessage(message);

        SocketMessage ret = null;
        // The deadline is fixed once, so wakeups for other ackIds only shorten the later waits.
        // For example, with a 10000 ms timeout and an unrelated notify at 3000 ms, the next wait
        // is for 7000 ms.
        long timeout = getTimeout();
        long now = System.currentTimeMillis();
        long endTime = now + timeout;

        synchronized(ackTable_) {
            while(ackTable_.containsKey(message.ackId_) == false) {
                ackTable_.wait(endTime-now);
                now = System.currentTimeMillis();
                if (now >= endTime) { break; }
            }

            // remove both takes the reply and clears its entry. On timeout the key is absent, so
            // the result is null.
            ret = (SocketMessage)ackTable_.remove(message.ackId_);
        }

        return ret;
    }

    /**
    * Sends a message to the server.
    */
    public synchronized void sendMessage(SocketMessage message)
    throws Exception {
        // The client lock orders whole messages between callers; the stream lock matches the one
        // writeMessage takes itself.
        synchronized(outStream_) {
            message.writeMessage(outStream_);
        }
    }

    /**
    * Runs the client
    */
    public static void main(String args[]) {
        try {
            if (args.length < 2) {
                System.out.println("Usage: SocketClient <ip> <port>");
                System.exit(1);
            }

            String ip   = args[0];
            int    port = Integer.parseInt(args[1]);

            new SocketClient("BigBroker", ip, port);

            // Keeps the main thread alive while the reader thread handles traffic.
            while(true) {
                Thread.sleep(10000L);
            }
        }
        catch(Exception x) {
            System.out.println("Exception:"+x);
            x.printStackTrace();
        }
    }


}
