/*
 * Builds one order message, turns it into a string once, then sends that same payload 10000 times
 * through a SocketClient and prints every reply whose type is not ACK. main takes the host and
 * port from the arguments, creates the client and runs the send loop. It then sleeps forever so
 * the process stays up.
 */
package com.melnebex.fix.socketadapter.advanced.test;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;

class StressSocketClient
{

    public static void sendMessageObjects(SocketClient client) {
        try {
            //new order
            Message msg = new Message("D");
            msg.setField("56", "Bigbroker");
            msg.setField("49", "Fats Fast Market");
            msg.setField("54", "2");
            msg.setField("55", "IBM");
            msg.setField("38", "1000");
            msg.setField("40", "1");
            msg.setField("11", "Order1");
            msg.setField("21", "1");

            RawTransformer t = new RawTransformer();
            // The conversion is done once, outside the loop, so every send carries the same bytes.
            final String msgString = new String((byte[])t.toObject(msg));
            
            for (int x = 0; x < 10000; x++) {

                SocketMessage reply = client.sendSynchronousMessage(new SocketMessage(SocketMessage.PROTOCOL_MSG, msgString));

                // A reply other than an ACK is only printed with its ack id and data, and the loop
                // goes on.
                if (reply.type_ != SocketMessage.ACK) {
                    System.out.println("Problem with " + reply.ackId_ + ": " + new String(reply.data_));
                }
            }

        } catch (Exception e) {
            // Any exception stops all the sends that remain.
            System.out.println(">Exception:" + e);
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        try {


            if (args.length < 2) {
                System.out.println("Usage: SocketClient <ip> <port>");
                System.exit(1);
            }

            // A port that is not a number throws NumberFormatException, which the catch below
            // reports.
            final int port = Integer.parseInt(args[1]);
            SocketClient client = new SocketClient("BigBroker", args[0], port);
            sendMessageObjects(client);
            // Keeps the program running after the loop ends, so it stops only when it is killed.
            while (true) {
                Thread.sleep(10000);
            }

        } catch (Exception e) {
            System.out.println("Exception:" + e);
            e.printStackTrace();
        }
    }

}
