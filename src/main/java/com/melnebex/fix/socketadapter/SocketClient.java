/*
 * Runs a command-line test client that connects over TCP and exchanges SocketMessage frames. The
 * client's own thread connects, reads and logs each frame in a loop, and reconnects after any
 * error. A second thread from sendContinuousMessages sends a fixed sample FIX message on a timer,
 * once per target. When acks are on, the reader echoes each received message back as an ack. It
 * also stores incoming acks and nacks in ackTable_ by id, and the sending thread waits on that
 * table for its own id. main parses the arguments, sets the static interval and starts both
 * threads.
 */
package com.melnebex.fix.socketadapter;

import com.melnebex.fix.message.ITransformer;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.message.RawTransformer;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.text.args.Args;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;

  public class SocketClient extends Thread
  {
    public static final String ARG_HOSTNAME = "hostname";
    public static final String ARG_PORT = "port";
    public static final String ARG_USE_ACKS = "use.acks";
    public static final String ARG_TARGETS = "targets";
    public static final String ARG_INTERVAL = "interval";
    public static final String TARGET_SEPARATOR = ",";

    static ILogger logger_ = LoggerManager.getLogger(SocketClient.class);
    private InputStream inputStream_;
    private OutputStream outStream_;
    private Socket socket_;
    private String hostname_;
    private int port_;
    private boolean ack_;
    private String[] targets_;
    /**
     * This value is static, so every instance shares it. main sets it before any thread starts,
     * and the default is 10 s.
     */
    static long interval_ = 10000L;
    /**
     * The counter numbers both the order field "Order:n" and the frame id "id:n". It advances only
     * after a send completes, including the wait for an ack. A failed send therefore reuses the
     * same number: the first send uses "Order:0" and "id:0".
     */
    private int orderIndex_;
    private Hashtable ackTable_;
    private ITransformer transformer_;
    /**
     * One message object is built lazily and reused. Each call to getMessage overwrites fields on
     * it.
     */
    private Message message_;

    public SocketClient(String hostname, int port, boolean ack, String[] targets)
    {
      if (logger_.isDebugEnabled()) logger_.debug("<init>(" + hostname + ", " + port + ", " + ack + ", " + (targets == null ? null : Arrays.asList(targets)) + ") called");
      this.ack_ = ack;
      this.hostname_ = hostname;
      this.port_ = port;
      this.targets_ = targets;
      this.transformer_ = new RawTransformer();
    }

    private void connect() throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("connect() called");
      // The socket constructor blocks until it connects, or throws, and a throw sends run into its
      // retry path.
      this.socket_ = new Socket(this.hostname_, this.port_);
      this.outStream_ = new BufferedOutputStream(this.socket_.getOutputStream());
      this.inputStream_ = new BufferedInputStream(this.socket_.getInputStream());
      // Each connection gets a fresh table. A sender still waiting on the old table sees the swap
      // and stops waiting.
      this.ackTable_ = new Hashtable();
    }

    public boolean isConnected() {
      // This checks only that the socket reference is set, since connect sets it and disconnect
      // clears it. The live state of the socket is not checked.
      return this.socket_ != null;
    }

    public void run()
    {
      if (logger_.isDebugEnabled()) logger_.debug("run() called");

      while (true) {
        if (!isConnected()) {
          try {
            connect();
            // The continue returns to the loop top, which now takes the read branch.
            logger_.info("Client connected to: " + this.hostname_ + ":" + this.port_); continue;
          }
          catch (Exception e) {
            logger_.error("Error attempting to connect.", e);
            // A failed connect is retried after one second, and an interrupt just cuts the pause
            // short.
            try { Thread.sleep(1000L); }
            catch (InterruptedException ie)
            {
            }
          }
        }
        else
        {
          try
          {
            // The read blocks until a full frame arrives. Any read failure falls to the catch
            // below and drops the connection.
            SocketMessage message = SocketMessage.readMessage(this.inputStream_);
            switch (message.type_) {
            case SocketMessage.RECV_MESSAGE:
              logger_.info("Message received: " + new String(message.data_));
              // With acks on, the received message goes back unchanged apart from its type (SEND_ACK),
              // so it keeps its id.
              if (!this.ack_) break;
              // send the received message back as its acknowledgement
              message.type_ = SocketMessage.SEND_ACK;
              message.writeMessage(this.outStream_); break;
            case SocketMessage.RECV_ACK:
              // Acks are stored only when acks are on, because only then does sendMessage wait on
              // the table. Otherwise they are only logged.
              if (this.ack_) {
                synchronized (this.ackTable_) {
                  this.ackTable_.put(message.id_, message);
                  this.ackTable_.notifyAll();
                }
              }
              if (logger_.isDebugEnabled()) logger_.debug("Received ack: " + message.id_);
              break;
            case SocketMessage.RECV_NACK:
              if (this.ack_) {
                synchronized (this.ackTable_) {
                  this.ackTable_.put(message.id_, message);
                  this.ackTable_.notifyAll();
                }
              }
              logger_.info("Received nack. id: " + message.id_ + " - " + new String(message.data_)); break;
            case SocketMessage.RECV_EXCEPTION:
              logger_.info("Received exception: " + new String(message.data_)); break;
            case SocketMessage.RECV_RESET_MSG:
              logger_.info("Received reset: " + new String(message.data_)); break;
            case SocketMessage.RECV_CONNECTION_STATUS:
              logger_.info("Received connection status: " + new String(message.data_)); break;
            // SEND_MESSAGE is what this client itself sends. Receiving it, or any unknown type, drops
            // the connection through the catch below.
            case SocketMessage.SEND_MESSAGE:
            default:
              throw new Exception("Received message of unknown type. message: " + message);
            }
          }
          catch (Exception e) {
            logger_.error("Error processing messages. " + e);
            // Clearing the socket makes the next loop pass reconnect.
            disconnect();
          }
        }
      }
    }

    private void disconnect() {
      if (logger_.isDebugEnabled()) logger_.debug("disconnect() called");
      try {
        // A failure to close is only logged, and the socket is cleared either way.
        this.socket_.close();
      }
      catch (Exception e) {
        logger_.warn("Error closing socket.", e);
      }
      this.socket_ = null;
    }

    public Message getMessage(String target) {
      if (logger_.isDebugEnabled()) logger_.debug("getMessage(" + target + ") called");
      if (this.message_ == null) {
        Message message = new Message("D");
        message.setField("38", 1000);
        message.setField("44", 12.34D);
        message.setField("54", "1");
        message.setField("55", "CAM");
        this.message_ = message;
      }
      // Given a null target, the target field keeps whatever value an earlier call set.
      if (target != null) {
        this.message_.setField("56", target);
      }
      // The order field is rewritten on every call from the current counter. The same shared
      // object is returned each time.
      this.message_.setField("11", "Order:" + this.orderIndex_);
      return this.message_;
    }

    public void sendMessage(String target) throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("sendMessage(" + target + ") called");
      // RawTransformer is expected to turn the message into a byte array, which the cast relies
      // on.
      byte[] data = (byte[])this.transformer_.toObject(getMessage(target));
      SocketMessage message = new SocketMessage(SocketMessage.SEND_MESSAGE, data, "id:" + this.orderIndex_);
      message.writeMessage(this.outStream_);
      logger_.info("Sent message. id: " + message.id_ + " data: " + new String(message.data_));
      if (this.ack_) {
        // the table of this connection; a reconnect replaces the field
        Hashtable acks = this.ackTable_;
        synchronized (acks) {
          // wait() releases the lock so the reader thread can store the ack. It waits in 10 s
          // slices with no overall limit, until a reconnect.
          while (!acks.containsKey(message.id_) && acks == this.ackTable_) {
            acks.wait(10000L);
          }
          // Removing the entry keeps the table from growing. A null entry means the loop ended
          // because a reconnect swapped the table, so the worst extra delay is one 10 s slice.
          SocketMessage ack = (SocketMessage)acks.remove(message.id_);
          if (ack == null) throw new Exception("Connection lost waiting for ack. id: " + message.id_);
          // A nack is only logged, and the counter still advances.
          if (ack.type_ == SocketMessage.RECV_NACK) {
            logger_.error("Error with message. " + ack);
          }
        }
      }
      this.orderIndex_ += 1;
    }

    public void sendMessages() throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("sendMessages() called");
      // With no targets, one message goes out without a target field. Otherwise one goes out per
      // target, in order. An exception skips the remaining targets for that round.
      if (this.targets_ == null) {
        sendMessage(null);
      } else
        for (int i = 0; i < this.targets_.length; i++)
          sendMessage(this.targets_[i]);
    }

    public void sendContinuousMessages()
    {
      if (logger_.isDebugEnabled()) logger_.debug("sendContinuousMessages() called");
      // The thread sleeps before each round, so the first send comes one interval after start.
      // Rounds run even while disconnected, and their errors are logged and retried on the next
      // round.
      new Thread() {
        public void run() {
          while (true)
          {
            try {
              Thread.sleep(SocketClient.interval_);
            } catch (InterruptedException e1) {
            }
            try {
              SocketClient.this.sendMessages();
            }
            catch (Exception e) {
              SocketClient.logger_.error("Error sending message.", e);
            }
          }
        }
      }
      .start();
    }

    public static String getUsage()
    {
      String ls = System.getProperty("line.separator");
      StringBuffer sb = new StringBuffer();
      sb.append("usage: ");
      sb.append(SocketClient.class.getName());
      sb.append(ls);
      sb.append("-" + ARG_HOSTNAME + "<host name>" + ls);
      sb.append("-" + ARG_PORT + "<port>" + ls);
      sb.append("-" + ARG_TARGETS + "<comma-delimited list of FIX counterparty names>" + ls);
      sb.append("-" + ARG_USE_ACKS + " (optional- whether or not to ack received messages. Sent messages are always acked/nacked)");
      sb.append("-" + ARG_INTERVAL + " (optional- Interval in millseconds between. sent messages. Defaults to 10000 (10 seconds)");

      return sb.toString();
    }

    public static void main(String[] argv)
    {
      Args args = new Args(argv);
      try {
        String hostname = args.getArg(ARG_HOSTNAME);
        String port = args.getArg(ARG_PORT);
        // Acks are turned on by the flag's presence alone.
        boolean useAcks = args.hasArg(ARG_USE_ACKS);
        String interval = args.getArg(ARG_INTERVAL);
        if (interval != null) {
          interval_ = Long.parseLong(interval);
        }
        String[] targets = null;
        if (args.hasArg(ARG_TARGETS))
        {
          String commaDelimitedTargetList = args.getArg(ARG_TARGETS);
          // StringTokenizer skips empty tokens, so "A,,B" yields two targets, A and B.
          StringTokenizer st = new StringTokenizer(commaDelimitedTargetList, TARGET_SEPARATOR);

          targets = new String[st.countTokens()];
          for (int i = 0; i < targets.length; i++) {
            targets[i] = st.nextToken();
            logger_.info("found target: " + targets[i]);
          }
        }

        // A missing or non-numeric port throws NumberFormatException. The catch below logs it and
        // prints the usage text.
        int p = Integer.parseInt(port);
        SocketClient client = new SocketClient(hostname, p, useAcks, targets);
        // The reader thread starts first, and then the sending thread starts.
        client.start();
        client.sendContinuousMessages();
      } catch (Exception e) {
        logger_.error("Error starting socket adapter client.", e);
        logger_.info(getUsage());
      }
    }
  }
