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

  /**
   * Test client: run() connects, reconnects and reads replies. sendContinuousMessages() sends one
   * order per target at each interval. With use.acks, each send waits for its ack or nack.
   */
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
     * Static, so one interval is shared by every client. main sets it from the "interval"
     * argument.
     */
    static long interval_ = 10000L;
    private int orderIndex_;
    private Hashtable ackTable_;
    private ITransformer transformer_;
    private Message message_;

    public SocketClient(String hostname, int port, boolean ack, String[] targets)
    {
      if (logger_.isDebugEnabled()) logger_.debug(new StringBuffer().append("<init>(").append(hostname).append(", ").append(port).append(", ").append(ack).append(", ").append(targets == null ? null : Arrays.asList(targets)).append(") called").toString());
      this.ack_ = ack;
      this.hostname_ = hostname;
      this.port_ = port;
      this.targets_ = targets;
      this.transformer_ = new RawTransformer();
    }

    private void connect() throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("connect() called");
      this.socket_ = new Socket(this.hostname_, this.port_);
      this.outStream_ = new BufferedOutputStream(this.socket_.getOutputStream());
      this.inputStream_ = new BufferedInputStream(this.socket_.getInputStream());
      // Each connection starts with an empty ack table, so acks stored before a reconnect are
      // dropped.
      this.ackTable_ = new Hashtable();
    }

    public boolean isConnected() {
      // disconnect() clears socket_, which makes run() connect again on its next pass.
      return this.socket_ != null;
    }

    public void run()
    {
      if (logger_.isDebugEnabled()) logger_.debug("run() called");

      while (true) {
        if (!isConnected()) {
          try {
            connect();
            // continue skips the reading branch until the next pass of the loop.
            logger_.info(new StringBuffer().append("Client connected to: ").append(this.hostname_).append(":").append(this.port_).toString()); continue;
          }
          catch (Exception e) {
            logger_.error("Error attempting to connect.", e);
            // Failed connects are retried once a second with no limit, and interruption is
            // ignored.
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
            SocketMessage message = SocketMessage.readMessage(this.inputStream_);
            switch (message.type_) {
            case SocketMessage.RECV_MESSAGE:
              logger_.info(new StringBuffer().append("Message received: ").append(new String(message.data_)).toString());
              // With acks on, the received message goes back unchanged apart from its type (SEND_ACK),
              // so it keeps its id.
              if (!this.ack_) break;
              // send the received message back as its acknowledgement
              message.type_ = SocketMessage.SEND_ACK;
              message.writeMessage(this.outStream_); break;
            case SocketMessage.RECV_ACK:
              if (this.ack_) {
                // The ack is stored by id and waiters are woken. sendMessage is blocked on this
                // table until its id appears.
                synchronized (this.ackTable_) {
                  this.ackTable_.put(message.id_, message);
                  this.ackTable_.notifyAll();
                }
              }
              if (!logger_.isDebugEnabled()) break;
              logger_.debug(new StringBuffer().append("Received ack: ").append(message.id_).toString()); break;
            case SocketMessage.RECV_NACK:
              if (this.ack_) {
                synchronized (this.ackTable_) {
                  this.ackTable_.put(message.id_, message);
                  this.ackTable_.notifyAll();
                }
              }
              logger_.info(new StringBuffer().append("Received nack. id: ").append(message.id_).append(" - ").append(new String(message.data_)).toString()); break;
            case SocketMessage.RECV_EXCEPTION:
              logger_.info(new StringBuffer().append("Received exception: ").append(new String(message.data_)).toString()); break;
            case SocketMessage.RECV_RESET_MSG:
              logger_.info(new StringBuffer().append("Received reset: ").append(new String(message.data_)).toString()); break;
            case SocketMessage.RECV_CONNECTION_STATUS:
              logger_.info(new StringBuffer().append("Received connection status: ").append(new String(message.data_)).toString()); break;
            // SEND_MESSAGE is what this client itself sends. Receiving it, or any unknown type, drops
            // the connection through the catch below.
            case SocketMessage.SEND_MESSAGE:
            default:
              throw new Exception(new StringBuffer().append("Received message of unknown type. message: ").append(message).toString());
            }
          }
          catch (Exception e) {
            // Any read or protocol error closes the socket, and the loop then reconnects.
            logger_.error(new StringBuffer().append("Error processing messages. ").append(e).toString());
            disconnect();
          }
        }
      }
    }

    private void disconnect() {
      if (logger_.isDebugEnabled()) logger_.debug("disconnect() called");
      try {
        this.socket_.close();
      }
      catch (Exception e) {
        logger_.warn("Error closing socket.", e);
      }
      this.socket_ = null;
    }

    public Message getMessage(String target) {
      if (logger_.isDebugEnabled()) logger_.debug(new StringBuffer().append("getMessage(").append(target).append(") called").toString());
      // One Message is built lazily and reused, so each call overwrites fields of the object
      // returned earlier. A null target leaves the previous "56" in place.
      if (this.message_ == null) {
        Message message = new Message("D");
        message.setField("38", 1000);
        message.setField("44", 12.34D);
        message.setField("54", "1");
        message.setField("55", "CAM");
        this.message_ = message;
      }
      if (target != null) {
        this.message_.setField("56", target);
      }
      // For example, orderIndex_ 3 gives "Order:3". The matching id in sendMessage is "id:3".
      this.message_.setField("11", new StringBuffer().append("Order:").append(this.orderIndex_).toString());
      return this.message_;
    }

    public void sendMessage(String target) throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug(new StringBuffer().append("sendMessage(").append(target).append(") called").toString());
      byte[] data = (byte[])this.transformer_.toObject(getMessage(target));
      SocketMessage message = new SocketMessage(SocketMessage.SEND_MESSAGE, data, new StringBuffer().append("id:").append(this.orderIndex_).toString());
      message.writeMessage(this.outStream_);
      logger_.info(new StringBuffer().append("Sent message. id: ").append(message.id_).append(" data: ").append(new String(message.data_)).toString());
      if (this.ack_) {
        // the table of this connection; a reconnect replaces the field
        Hashtable acks = this.ackTable_;
        synchronized (acks) {
          // wait() releases the lock so the reader thread can store the ack. It waits in 10 s
          // slices with no overall limit, until a reconnect.
          while (!acks.containsKey(message.id_) && acks == this.ackTable_) {
            acks.wait(10000L);
          }
          // Both ack and nack end the wait; only a nack is logged as an error.
          SocketMessage ack = (SocketMessage)acks.remove(message.id_);
          if (ack == null) throw new Exception("Connection lost waiting for ack. id: " + message.id_);
          if (ack.type_ == SocketMessage.RECV_NACK) {
            logger_.error(new StringBuffer().append("Error with message. ").append(ack).toString());
          }
        }
      }
      // The index moves on only after a full send (and ack, if enabled). After an exception, the
      // next attempt reuses the same ids.
      this.orderIndex_ += 1;
    }

    public void sendMessages() throws Exception {
      if (logger_.isDebugEnabled()) logger_.debug("sendMessages() called");
      // With no targets, one message is sent and field 56 is never set.
      if (this.targets_ == null) {
        sendMessage(null);
      } else
        for (int i = 0; i < this.targets_.length; i++)
          sendMessage(this.targets_[i]);
    }

    public void sendContinuousMessages()
    {
      if (logger_.isDebugEnabled()) logger_.debug("sendContinuousMessages() called");
      // This sleeps before each send, so the first send comes one interval after start. Sends made
      // before run() has connected fail, are logged, and are tried again next interval.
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
      sb.append(new StringBuffer().append("-hostname<host name>").append(ls).toString());
      sb.append(new StringBuffer().append("-port<port>").append(ls).toString());
      sb.append(new StringBuffer().append("-targets<comma-delimited list of FIX counterparty names>").append(ls).toString());
      sb.append("-use.acks (optional- whether or not to ack received messages. Sent messages are always acked/nacked)");
      sb.append("-interval (optional- Interval in millseconds between. sent messages. Defaults to 10000 (10 seconds)");

      return sb.toString();
    }

    public static void main(String[] argv)
    {
      Args args_ = new Args(argv);
      try {
        String hostname = args_.getArg("hostname");
        String port = args_.getArg("port");
        // use.acks is a flag: it takes no value, and only its presence counts.
        boolean useAcks = args_.hasArg("use.acks");
        String interval = args_.getArg("interval");
        if (interval != null) {
          interval_ = Long.parseLong(interval);
        }
        String[] targets = null;
        if (args_.hasArg("targets"))
        {
          String commaDelimitedTargetList = args_.getArg("targets");
          // StringTokenizer skips empty tokens, so "A,,B" yields two targets.
          StringTokenizer st = new StringTokenizer(commaDelimitedTargetList, ",");

          targets = new String[st.countTokens()];
          for (int i = 0; i < targets.length; i++) {
            targets[i] = st.nextToken();
            logger_.info(new StringBuffer().append("found target: ").append(targets[i]).toString());
          }
        } else {
          targets = null;
        }

        // A bad or missing port ends up in the catch, which prints usage. By then interval_ may
        // already be set.
        int p = Integer.parseInt(port);
        SocketClient client = new SocketClient(hostname, p, useAcks, targets);
        client.start();
        client.sendContinuousMessages();
      } catch (Exception e) {
        logger_.error("Error starting socket adapter client.", e);
        logger_.info(getUsage());
      }
    }
  }
