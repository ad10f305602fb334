package com.melnebex.fix.socketadapter;

import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketMessage 
{
    private static ILogger logger = LoggerManager.getLogger(SocketMessage.class);
    
	public static final byte[] STX_CHAR = "\u0002".getBytes(); 
	public static final byte[] ETX_CHAR = "\u0003".getBytes();
	public static final byte[] EOT_CHAR = "\u0004".getBytes(); 
	public static final byte[] NEWLINE_CHAR = "\n".getBytes();
	public static final int MAX_DATA_LENGTH = 999999;
	public static final int MAX_DATA_LENGTH_LARGE = 999999999;
	public static final byte SOH = 1;

	public static final byte SEND_MESSAGE = (byte)'0';
	public static final byte RECV_MESSAGE = (byte)'1';
	public static final byte RECV_ACK = (byte)'2';
	public static final byte RECV_NACK = (byte)'3';
	public static final byte RECV_EXCEPTION = (byte)'4';
	public static final byte RECV_RESET_MSG = (byte)'5';
	public static final byte RECV_CONNECTION_STATUS = (byte)'6';
	public static final byte SEND_ACK = (byte)'7';
	public static final byte RECV_ACK_MSG = (byte)'8';
	
	public byte type_;
	public String id_;
	public byte[] data_;
	
	public SocketMessage()
	{
		super();
	}
	
	public SocketMessage(byte p_type, byte[] p_data)
	{
		type_ = p_type;
		data_ = p_data;
	}
	public SocketMessage(byte p_type, byte[] p_data, String p_id)
	{
		type_ = p_type;
		id_ = p_id;
		data_ = p_data;
	}
	public SocketMessage(byte p_type, Object p_data)
	{
		type_ = p_type;
		if (p_data != null)
			data_ = p_data.toString().getBytes();
	}
	public SocketMessage(byte p_type, Object p_data, String p_id)
	{
		type_ = p_type;
		id_ = p_id;
		if (p_data != null)
			data_ = p_data.toString().getBytes();
	}
	
	public void writeMessage(OutputStream p_os, boolean p_large) throws IOException
	{
	    if (logger.isDebugEnabled())
	        logger.debug("writeMessage(" + p_os + ") called");
	    
	    int dataLengthSize = (p_large ? 9 : 6);	// number of digits in the length field
	    int maxDataLength = (p_large? MAX_DATA_LENGTH_LARGE : MAX_DATA_LENGTH); 
		if (p_os instanceof CoppeliaBufferedOutputStream)
			writeCoppeliaMessage(p_os);
		else
		{
			int dataLength = 3; // TYPE + ETX + EOT
			
			if (id_ != null)
				dataLength += id_.getBytes().length; 
			
			if (data_ != null)
				dataLength += data_.length;
			
			// trap for transactions that break the delimiters of the protocol
			
			if (dataLength > maxDataLength)
				throw new IOException("SocketMessage data length is invalid " + dataLength);
	
			byte[] transferbytes = (id_ != null? id_.getBytes() : new byte[0]);  
			byte[] outbytes= new byte[3 + dataLengthSize + transferbytes.length];
			
			outbytes[0] = STX_CHAR[0];
			
			int datalen;
			
			int i;
			  
			for (datalen=dataLength, i=dataLengthSize; i > 0 ; i--)
			{
			    outbytes[i] = (byte)((datalen % 10) + '0');
			    datalen = datalen / 10;				
			}
			
			outbytes[dataLengthSize+1] = type_;
	
			if (id_ != null)
			{
			    System.arraycopy(transferbytes, 0, outbytes, 2 + dataLengthSize, transferbytes.length);
			}
			
			outbytes[outbytes.length-1] = ETX_CHAR[0];
	
			synchronized (p_os)
			{
				p_os.write(outbytes);
				if (data_ != null)
					p_os.write(data_);
	
				p_os.write(EOT_CHAR);
				p_os.flush();
			}
			
	        if (logger.isDebugEnabled())
	        {
	            logger.debug("SENT MESSAGE (header, body, EOT(4)-not-shown):");
	            dumpBytes(outbytes, 0, outbytes.length);            
	            if (data_ != null)
	                dumpBytes(data_, 0, (data_ != null)? data_.length : 0);
	        }
		}
	}

    public void writeMessage(OutputStream p_os) throws IOException
    {
        writeMessage(p_os, false); 
    }
	
	private void writeCoppeliaMessage(OutputStream p_os) throws IOException
	{
		if (logger.isDebugEnabled())
			logger.debug("writeCoppeliaMessage(" + p_os + ") called");
		
		// Only RECV_MESSAGE and RECV_NACK are written to Coppelia; other types are dropped.
		//
		if ((type_ != RECV_MESSAGE) && (type_ != RECV_NACK))
		{
			String logmsg = "writeCoppeliaMessage(): dropping msg. type:" + type_;
			if (id_ != null) logmsg += " id:" + id_;
			if (data_ != null)
				logmsg += " data:" + new String(data_);
			logger.info(logmsg);
			
			return;
		}
		
		// no data goes as an empty body, as in the other framing
		if (data_ == null) data_ = new byte[0];

		// trap for transactions that break the delimiters of the protocol,
		// where a NACK's "0001=" marker leaves four digits for its length
		
		if (data_.length > (type_ == RECV_NACK ? 9998 : MAX_DATA_LENGTH))
			throw new IOException("SocketMessage data length is invalid " + data_.length);

		byte[] outbytes= new byte[10];
		
		int datalen = data_.length + 1;  // payload + NEWLINE
		
		int i;
		
		for (i=outbytes.length-2; i >= 0; i--)
		{
			outbytes[i] = (byte)((datalen % 10) + (byte)'0');
			datalen /= 10;
		}
		
		outbytes[outbytes.length-1] = SOH;

		// mark a NACK in the header
		if (type_ == RECV_NACK)
		{
			outbytes[3] = (byte)'1';
			outbytes[4] = (byte)'=';
		}

		
		synchronized (p_os)
		{
			
			p_os.write(outbytes);
			p_os.write(data_);
			p_os.write(NEWLINE_CHAR);
			p_os.flush();
		}
		
        if (logger.isDebugEnabled())
        {
            logger.debug("SENT MESSAGE (header, body, NEWLINE-not-shown):");
            dumpBytes(outbytes, 0, outbytes.length);            
            dumpBytes(data_, 0, (data_ != null)? data_.length : 0);
        }
		
	}
	
	public static SocketMessage readMessage(InputStream p_is, boolean p_large) throws IOException
	{
	    if (logger.isDebugEnabled())
	        logger.debug("readMessage(" + p_is + ") called");
	    
        int dataLengthSize = (p_large ? 9 : 6);	// number of digits in the length field
        int maxDataLength = (p_large? MAX_DATA_LENGTH_LARGE : MAX_DATA_LENGTH); 
		if (p_is instanceof CoppeliaBufferedInputStream)
			return readCoppeliaMessage(p_is);
		else
		{
			SocketMessage msg = new SocketMessage();
			byte[] buf = new byte[1];
			
			// read to -1 indicates end of stream.
				   
			// read STX
			//
			int transfered = 0;
			
			while (transfered < buf.length)
			{
				int p = p_is.read(buf, transfered, buf.length - transfered);
				if (p == -1)
					throw new IOException("Read end of stream");
				
				transfered += p;
			}
			
			if (buf[0] != STX_CHAR[0])
				throw new IOException("Message header is not STX :" + buf[0]);
			
	
			// read data length
	
			byte[] header = new byte[dataLengthSize+1];
			header[0] = STX_CHAR[0];
	
			transfered = 1;
			while (transfered < header.length)
			{
				int p = p_is.read(header, transfered, header.length - transfered);
				if (p == -1)
					throw new IOException("Read end of stream while attempting to read data length");
				
				transfered += p;
			}
			
			int datalength;
			
			try
			{
			    datalength = Integer.parseInt(new String(header,1,dataLengthSize));
			}
			catch (NumberFormatException e)
			{
			    throw new IOException("message length is invalid:" + new String(header));
			}
			
			if ((datalength < 1) || (datalength > maxDataLength))
				throw new IOException("Data Length is out of bounds " +  datalength);
			
			// read data, growing the buffer only as bytes actually arrive
			
			int chunkSize = Math.min(datalength, 8192);
			ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			
			transfered = 0;
			while (transfered < datalength)
			{
				int p = p_is.read(chunk, 0, Math.min(chunk.length, datalength - transfered));
				if (p == -1)
					throw new IOException("Read end of stream while attempting to read data array");
				
				data.write(chunk, 0, p);
				transfered += p;
			}
			
			buf = data.toByteArray();
			
            if (logger.isDebugEnabled())
            {
                logger.debug("GOT MESSAGE:");
                dumpBytes(header, 0, header.length);
                dumpBytes(buf, 0, buf.length);
            }
			
			// Check the message ends with EOT.
			//
			if (buf[buf.length - 1] != EOT_CHAR[0])
				throw new IOException("Message is not terminated correctly missing the EOT character at the end of the message. Found ASCII" + buf[buf.length - 1] + " expected ASCII " + EOT_CHAR[0]);

			msg.type_ = buf[0];
					
			int ptr=0,start=0,size;
			
			// get the id, which runs up to ETX
			
			ptr++;
			start = ptr;
			while (ptr < buf.length)
			{
				if (buf[ptr] == ETX_CHAR[0])
					break;
				
				ptr++;
			}
			
			if (ptr >= buf.length)
				return null;
				
			msg.id_ = new String(buf,start,ptr-1);
			
			ptr++;
	
			size = buf.length - ptr - 1;
			msg.data_ = new byte[size];
			System.arraycopy(buf, ptr, msg.data_, 0, msg.data_.length);
	
			return msg;

		}
	}

	public static SocketMessage readMessage(InputStream p_is) throws IOException
	{
	    return readMessage(p_is, false); 
	}
	
    private static SocketMessage readCoppeliaMessage(InputStream p_is) throws IOException
	{
        if (logger.isDebugEnabled())
            logger.debug("readMessage(" + p_is + ") called");
        
		int dataLength = 0;
		
		// read one byte at a time till SOH is encountered, accumulating the
		// digits seen as the data length.
		
		byte[] readbyte = new byte[1];		
		byte[] headerbytes = new byte[100];
		int hbPtr = 0;
		
		do
		{

			int transfered = p_is.read(readbyte, 0, readbyte.length);
			if (transfered == -1)
				throw new IOException("Read end of stream");
			
			if ((readbyte[0] >= '0') && (readbyte[0] <= '9'))
			{
				dataLength *= 10;
				dataLength =  ((dataLength + (readbyte[0] - '0')) % 10000);
			}
			
			headerbytes[hbPtr++] = readbyte[0];

			if (hbPtr >= (headerbytes.length - 1))
				hbPtr--;
		} while (readbyte[0] != SOH);
			

		if (dataLength < 1)
			throw new IOException("data length not valid");
		
		SocketMessage msg = new SocketMessage();
		
		byte[] buf = new byte[dataLength];
		
		// read data
		
		int transfered = 0;
		while (transfered < buf.length)
		{
			int p = p_is.read(buf, transfered, buf.length - transfered);
			if (p == -1)
				throw new IOException("Read end of stream while attempting to read data array");
			
			transfered += p;
		}
		
        if (logger.isDebugEnabled())
        {
            logger.debug("GOT MESSAGE (header, body):");
            dumpBytes(headerbytes, 0, hbPtr);
            dumpBytes(buf, 0, buf.length);
        }
		
		// Check the message ends with SOH, allowing for a trailing new line
		// by excluding it from the size of the data extracted from the buffer.
		//
		
		int buflen = buf.length;
		if (buf[buflen-1] == '\n')
			buflen--;
		
		if (buf[buflen-1] != SOH)
			throw new IOException("Message is not terminated correctly missing the SOH character at the end of the message. Found ASCII " + buf[buflen - 1] + " expected ASCII " + SOH);

		msg.type_ = SEND_MESSAGE;
				
		msg.id_ = new String(buf,0,buflen);

		msg.data_ = new byte[buflen];
		System.arraycopy(buf, 0, msg.data_, 0, msg.data_.length);

		return msg;
	}

	public String toString()
	{
		return "SocketMessage[type=" + type_ + " id=" + id_ + " data=" + (data_ == null ? null : new String(data_)) + "]";
	}

    // Performs a byte dump to debug for the given byte array in hex format.
    public static void dumpBytes(final byte p_bytes[], final int p_start, final int p_end)
    {
        int l = p_end - p_start;
        StringBuffer sbuff, sbuff2;
        int bytesPerLine = 16;
        StringBuffer sbuff3;
        
        for (int i = 0; i < l; i += bytesPerLine)
        {
            sbuff = new StringBuffer();
            sbuff2 = new StringBuffer();
            for (int q = i; q < (i+bytesPerLine); q++)
            {
                if (((q - i) == (bytesPerLine/2)))
                {
                    sbuff.append(' ');
                    sbuff2.append(' ');
                }
                if (q < l)
                {
                    int by = p_bytes[q + p_start] & 0xff;
                    sbuff.append(hexChar(by / 16));
                    sbuff.append(hexChar(by % 16));
                    sbuff2.append(printableChar(by));
                }
                else
                {
                    sbuff.append("  ");
                    sbuff2.append(' ');
                }
                if ((q % 2) != 0)
                    sbuff.append(' ');
            }
            sbuff3 = new StringBuffer();
            for (int q = 5; q >= 0; q--)
                sbuff3.append(hexChar(((i >> (4 * q)) & 0xf)));
            logger.debug(sbuff3 + "  " + sbuff + " " + sbuff2);
        }
    }
    private static char hexChar(final int p_nibble)
    {
        return (char)((p_nibble > 9) ? (p_nibble+'a'-10) : (p_nibble+'0'));
    }
    
    private static char printableChar(final int p_byte)
    {
        return ((p_byte >= 32) && (p_byte <= 126)) ? (char)p_byte : '.';
    }	
}
