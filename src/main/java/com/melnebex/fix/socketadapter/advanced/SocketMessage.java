package com.melnebex.fix.socketadapter.advanced;

import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper class that contains an id and a data array.
 */
public class SocketMessage {
    // Logger for the object
    private static ILogger logger_ = LoggerManager.getLogger(SocketMessage.class);

    public byte   type_;
    public String ackId_;      // ID of the mesage
    public byte[] data_;

    private static final byte[] STX_CHAR          = "\u0002".getBytes();
    private static final byte[] ETX_CHAR          = "\u0003".getBytes();
    private static final byte[] EOT_CHAR          = "\u0004".getBytes();
    private static final int    MAX_DATA_LENGTH   = 999999;

    public static final byte PROTOCOL_MSG             = 48;          // '0'
    public static final byte ACK                      = 50;          // '2'
    public static final byte NACK                     = 51;          // '3'
    public static final byte SESSION_EXCEPTION        = 52;          // '4'
    public static final byte SESSION_RESET            = 53;          // '5'
    public static final byte SESSION_STATUS           = 54;          // '6'

    public static final byte CONNECT                  = 56;          // '8'
    public static final byte CONNECT_ACK              = 65;          // 'A'
    public static final byte COMMAND                  = 57;          // '9'
    public static final byte COMMAND_ACK              = 64;          // '@'
    public static final byte GET_MESSAGES_FROM        = 66;          // 'B'    Request resend from seqNumber
    public static final byte GET_MESSAGES_FROM_ACK    = 67;          // 'C'

    public SocketMessage() {
    }

    public SocketMessage(byte type, byte[] data) {
        type_ = type;
        data_ = data;
    }

    public SocketMessage(byte type, byte[] data, String ackId) {
        type_  = type;
        ackId_ = ackId;
        data_  = data;
    }

    public SocketMessage(byte type, Object data) {
        type_  = type;
        if (data != null) {
            data_ = data.toString().getBytes();
        }
    }

    public SocketMessage(byte type, Object data, String ackId) {
        type_  = type;
        ackId_ = ackId;
        if (data != null) {
            data_ = data.toString().getBytes();
        }
    }

    /**
     * Format of message:
     * Byte 0     : STX (2:0x02)
     * Byte 1-6   : Length, encoded as a string(e.g. 000034) will not included the STX
     * Byte 7     : Message type - @see type_
     * Byte 8-n   : if ackedId exists it is written out followed by an ETX (0x03)
     * Byte x-x+y : All other message bytes. y == data_.length
     * Byte x+y+1 : Eot (4:0x04)
     */
    public void writeMessage(OutputStream output) throws IOException {
        int dataLen  = 3;
        if (ackId_ != null) {
           dataLen += ackId_.getBytes().length;
        }
        if (data_ != null) {
            dataLen += data_.length;
        }
        if (dataLen > MAX_DATA_LENGTH) {
            throw new IOException("SocketMessage data length is invalid "+dataLen);
        }
        byte[] bAck = ackId_ != null ? ackId_.getBytes() : new byte[0];
        byte[]  header = new byte[9 + bAck.length];

        header[0] = STX_CHAR[0];

        // Write out the length as a 6 byte decimal string, not including the STX and the length itself.
        for (int i = 6, mod = dataLen; i > 0; i--) {
            header[i] = (byte)('0' + (mod % 10));
            mod       = mod / 10;
        }

        header[7] = type_;

        if (ackId_ != null) {
            System.arraycopy(bAck, 0, header, 8, bAck.length);
        }

        header[header.length-1] = ETX_CHAR[0];

        synchronized(output) {
            output.write(header);                           // Writes the STX,length,type,<Ack_Octets>,ETX
            if (data_ != null) {
                output.write(data_);                        // Writes the Data Octets
            }
            output.write(EOT_CHAR);                         // Writes the EOT
            output.flush();
        }

        if (logger_.isDebugEnabled()) {
            synchronized(logger_) {
                logger_.debug("SENT MESSAGE (header, body, EOT(4)-not-shown):");
                dumpBytes(header);
                if (data_ != null) {
                    dumpBytes(data_);
                }
            }
        }
    }

    /**
    * Reads one message from the stream; returns null if the body has no ETX.
    */
    public static SocketMessage readMessage(InputStream input)
    throws IOException {
        SocketMessage msg = new SocketMessage();

        // Read incoming message, waiting until full message is read
        byte[] stxByte = new byte[1];
        for (int bRead = 0; bRead < stxByte.length; ) {
            int numRead = input.read(stxByte, bRead, stxByte.length - bRead);
            if (numRead == -1) {
                throw new IOException("Read end of stream");
            }
            else {
                bRead+= numRead;
            }
        }

        // Check the header byte
        if (stxByte[0] != STX_CHAR[0]) {
            throw new IOException("Message header is not STX :"+stxByte[0]);
        }
 
        // Read message length, waiting until full message length token is read
        int bRead        = 0;
        byte[] bLength   = new byte[6]; // six digit length, e.g. 000024, 076724, 025312 etc //
        for (; bRead < bLength.length; ) {
            int numRead = input.read(bLength, bRead, bLength.length - bRead);
            if (numRead == -1) {
                throw new IOException("Read end of stream while attempting to read data length");
            }
            else {
                bRead+= numRead;
            }
        }

        // Parse message length
        int dataLength     = 0;
        try {
            dataLength = Integer.parseInt(new String(bLength));
        }
        catch (NumberFormatException e) {
            throw new IOException("message length is invalid:" + (new String(bLength)));
        }

        if ((dataLength<1) || dataLength > MAX_DATA_LENGTH) {
            throw new IOException("Data Length is out of bounds "+dataLength);
        }

        // read data array
        int numRead        = 0;
        byte[] data        = new byte[dataLength];
        while (numRead < dataLength) {
            int read = input.read(data, numRead, dataLength - numRead);
            if (read == -1) {
                throw new IOException("Read end of stream while attempting to read data array");
            }
            else {
                numRead += read;
            }
        }

        // Dump the received bytes
        if (logger_.isDebugEnabled()) {
            synchronized(logger_) {
                logger_.debug("GOT MESSAGE (STX(2)-not-shown, length bytes, body):");
                dumpBytes(bLength);     // Set of octets containing the length only.
                dumpBytes(data);        // Body of message
            }
        }

        if (data[data.length-1] != EOT_CHAR[0]) {
            throw new IOException("Message is not terminated correctly missing the EOT character at the end of the message. Found ASCII"+data[data.length-1]+" expected ASCII "+EOT_CHAR[0]);
        }

        msg.type_  = data[0];

        int dataStart = 0;
        for (int i = 1; i < data.length; i++) {
            if (data[i] == ETX_CHAR[0]) {                   // Keep progressing looking for the ETX
                msg.ackId_ = new String(data, 1 /*skip the type byte*/, i-1);
                dataStart = i+1;
                msg.data_  = new byte[data.length - dataStart - 1 /*Ignore the length of the EOT*/];
                System.arraycopy(data, dataStart, msg.data_, 0, msg.data_.length);
                return msg;
            }

        }

        return null;
    }

    /**
    * Creates a string representing the object's state
    */
    public String toString(boolean includeData) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("SocketMessage[type=").append(typeToString(type_));
        buffer.append(" id=");
        if (ackId_ != null && ackId_.length() != 0) {
            buffer.append(ackId_);
        }
        else {
            buffer.append("null");
        }

        if (data_ != null) {
            buffer.append(" data=");
            if (includeData) {
                if (data_.length > 0) {
                    buffer.append("[").append(new String(data_)).append("] ");
                }
                else {
                    buffer.append("[] ");
                }
            }
            else {
                buffer.append(data_.length).append(" bytes");
            }
        }
        buffer.append("]");

        return buffer.toString();
    }

    private String typeToString(byte buf) {
        String result;
        switch(buf) {
            case PROTOCOL_MSG          : {   result = "PROTOCOL_MSG";                 break;  }
            case ACK                   : {   result = "ACK";                          break;  }
            case NACK                  : {   result = "NACK";                         break;  }
            case SESSION_EXCEPTION     : {   result = "SESSION_EXCEPTION";            break;  }
            case SESSION_RESET         : {   result = "SESSION_RESET";                break;  }
            case SESSION_STATUS        : {   result = "SESSION_STATUS";               break;  }
            case CONNECT               : {   result = "CONNECT";                      break;  }
            case CONNECT_ACK           : {   result = "CONNECT_ACK";                  break;  }
            case COMMAND               : {   result = "COMMAND";                      break;  }
            case COMMAND_ACK           : {   result = "COMMAND_ACK";                  break;  }
            case GET_MESSAGES_FROM     : {   result = "GET_MESSAGES_FROM";            break;  }
            case GET_MESSAGES_FROM_ACK : {   result = "GET_MESSAGES_FROM_ACK";        break;  }
            default                : {   result = "<UNKNOWN>";                    break;  }
        }
        return result;
    }

    public String toString() {
        return toString(false);
    }

    /**
     * Writes a string representation of a byte array
     */
    private static void dumpBytes(byte[] b) {
        final int BW = 16;
        for (int i = 0, l = b.length; i < l; i += BW) {
            StringBuffer sb = new StringBuffer();
            StringBuffer sb2 = new StringBuffer();
            for (int j = i; j < i + BW; j++) {
                if ((j - i) == (BW / 2)) {
                    sb.append(' ');
                    sb2.append(' ');
                }
                if (j < l) {
                    int x = b[j] & 0xff;
                    sb.append(hexChar(x / 16));
                    sb.append(hexChar(x % 16));
                    sb2.append(printableChar(x));
                }
                else {
                    sb.append("  ");
                    sb2.append(' ');
                }
                if ((j % 2) != 0) {
                    sb.append(' ');
                }
            }

            // the following code "prettyifies" the output with offset numbering
            StringBuffer sbx = new StringBuffer();
            for (int z = 5; z >= 0; z--) {
                sbx.append(hexChar(i >> (z * 4) & 0xf));
            }
            logger_.debug(sbx + "  " + sb + " " + sb2);
        }
    }

    private static char hexChar(int v) {
        return (char)(v > 9 ? (v + 'a') - 10 : v + '0');
    }

    private static char printableChar(int v) {
        return (v < 32 || v > 126) ? '.' : (char)v;
    }
}
