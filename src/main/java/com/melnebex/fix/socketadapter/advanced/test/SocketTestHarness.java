/*
 * Integration test that connects a buy-side and a sell-side SocketClient and records every
 * PROTOCOL_MSG body each side receives, grouped by session. runTests first issues a stats command
 * on both sides. It then sends 100 orders from the sell side and checks that they arrive on the
 * buy side. Next it reconnects the buy side to replay from sequence 50, and finally reconnects the
 * sell side to check the last acknowledged id. The checks depend on the MessageKeeper observers
 * filling buyMessages_ on the clients' reader threads while testSendRecv sleeps.
 */
package com.melnebex.fix.socketadapter.advanced.test;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.collection.DynamicArray;
import com.melnebex.util.text.table.TableSet;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

public class SocketTestHarness {
    SocketClient   buy_;
    SocketClient   sell_;
    Hashtable      buyMessages_;
    Hashtable      sellMessages_;

    public SocketTestHarness(String ip, int buyPort, int sellPort)
    throws Exception {
        buy_  = new SocketClient("buyAdapter", ip, buyPort);
        sell_ = new SocketClient("sellAdapter", ip, sellPort);

        buyMessages_  = new Hashtable();
        sellMessages_ = new Hashtable();

        // Observers are added only after both clients are connected, so messages arriving during
        // connect are not recorded.
        buy_.addObserver(new MessageKeeper(buyMessages_));
        sell_.addObserver(new MessageKeeper(sellMessages_));
    }

    public void runTests() {
        try {
            testCommands();
            testSendRecv();
        }catch(Exception x) {
            System.out.println(">"+"Exception:"+x);
            x.printStackTrace();
        }
    }

    public void testCommands() {
        System.out.println("Buy stats :"+buy_.sendCommand("s_s all"));
        System.out.println("Sell stats :"+sell_.sendCommand("s_s all"));
    }

    public void testSendRecv()
    throws Exception{
        String []sellNames = new String[100];
        SocketMessage recvMessage   = null;
        String lastAckId = null;

        System.out.println(">>>> Send 100 message on the sell side");
        for (int i = 0; i < sellNames.length; i++) {
            Message fixMsg = new Message("D");

            fixMsg.setField("56", "buy1");      // TargetCompID
            fixMsg.setField("49", "sell1");     // SenderCompID
            fixMsg.setField("54", "2");         // Side: 1=BUY,2=SELL

            // Each Symbol is a timestamp key used later to find the order among the received
            // bodies. Orders sent in the same millisecond share a key.
            sellNames[i] = "key"+System.currentTimeMillis();
            fixMsg.setField("55", sellNames[i]);    // Symbol

            RawTransformer xform = new RawTransformer();
            String msgAsStr = new String((byte[])xform.toObject(fixMsg));
            // No ackId is given, so sendSynchronousMessage generates "Ack_n". lastAckId keeps the
            // id of the last reply received.
            recvMessage = sell_.sendSynchronousMessage(new SocketMessage(SocketMessage.PROTOCOL_MSG, msgAsStr));
            if (recvMessage == null) {
                System.out.println(": No reply to message "+i);
                continue;
            }
            if (recvMessage.type_ != SocketMessage.ACK) {
                System.out.println(": Problem with "+recvMessage.ackId_+": "+new String(recvMessage.data_));
            }
            lastAckId = recvMessage.ackId_;
        }

        System.out.println("\n\n>>>> Compare the 100 messages recevied on the buy side");
        Thread.sleep(1000);   // Allow time for messages to be received

        // Key "sell1/buy1" matches getSessionFromAckId of the ackIds the buy side receives, for
        // example "sell1/buy1:7".
        DynamicArray received = (DynamicArray)buyMessages_.get("sell1/buy1");

        for (int i = 0; i < sellNames.length; i++) {
            if (new String((byte[])received.get(i)).indexOf(sellNames[i]) == -1) {
                System.out.println("Failed to find:"+sellNames[i]);
            }
        }

        System.out.println("\n>>>>Receive Successful");

        buy_.disconnect();

        System.out.println("\n\n>>>> Test the restore of the last 50 messages on the buy side");
        TableSet tslist = new TableSet();
        tslist.header(new String[] {"Session", "SeqNumber"});
        tslist.add("sell1/buy1",true, "50");

        // The array is cleared rather than replaced, because MessageKeeper holds it in the map and
        // appends to this same object after the reconnect.
        received.clear();

        buy_.connect(tslist.encode());

        Thread.sleep(1000);

        for (int i = 0; i < 50/*last 50*/; i++) {
            String rcvWork = new String((byte[])received.get(i));
            // Replayed entry i is matched to sent order i+48: entry 0 against sellNames[48] and
            // entry 49 against sellNames[97].
            if (rcvWork.indexOf(sellNames[i+48]) == -1) {
                System.out.println("Failed to find:"+sellNames[i+48]+":"+rcvWork);
            }
        }
        System.out.println("\n>>>>Restore Successful");

        System.out.println("\n\n>>>> Test ACK restore of the sell side");

        sell_.disconnect();
        // connect(null) sends a CONNECT with no body; the id it returns must equal the ackId of
        // the last acknowledged sell order.
        String lastNum = sell_.connect(null);
        if (lastNum == null || !lastNum.equals(lastAckId)) {
            System.out.println("*** Error AckdId Excepted: "+lastAckId+" got "+lastNum);
        }
        else {
            System.out.println("\n>>>>  AckIds match "+lastNum);
        }
    }

    /**
     * Parses the digits after the last colon: "sell1/buy1:57" gives 57. With no colon, the whole
     * string is parsed.
     */
    public static int getSeqNumFromAckId(String name) {
        return Integer.parseInt(name.substring(name.lastIndexOf(":")+1,name.length()));
    }

    /**
     * Takes everything before the last colon; a name with no colon makes substring(0, -1) throw.
     */
    public static String getSessionFromAckId(String name) {
        return name.substring(0,name.lastIndexOf(":"));
    }

    /**
    * Runs the client
    */
    public static void main(String args[]) {
        try {
            if (args.length < 3) {
                System.out.println("Usage: SocketTestHarness <ip> <buyPort> <sellPort>");
                System.exit(1);
            }

            String ip      = args[0];
            int    buyPort = Integer.parseInt(args[1]);
            int    sellPort = Integer.parseInt(args[2]);

            new SocketTestHarness(ip, buyPort, sellPort).runTests();

            while(true) {
                Thread.sleep(10000L);
            }
        }
        catch(Exception x) {
            System.out.println("Exception:"+x);
            x.printStackTrace();
        }
    }

    class MessageKeeper implements Observer {
        private Hashtable messages_;

        public MessageKeeper(Hashtable h) {
            messages_ = h;
        }

        /**
         * Runs on the client's reader thread for every received message; only PROTOCOL_MSG bodies
         * are kept, and the per-session array is created on the first message.
         */
        public void update(Observable o, Object arg) {
            SocketMessage message = (SocketMessage)arg;

            switch(message.type_) {
                case SocketMessage.PROTOCOL_MSG :{
                    String session = getSessionFromAckId(message.ackId_);
                    DynamicArray da = (DynamicArray)messages_.get(session);

                    if (da == null) {
                        da = new DynamicArray();
                        messages_.put(session, da);
                    }

                    da.add(message.data_);

                    break;
                }
            }
        }
    }
}
