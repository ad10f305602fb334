package com.melnebex.fix;

import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.Engine;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.socketadapter.SocketMessage;

import com.melnebex.util.text.table.Row;
import com.melnebex.util.text.table.TableSet;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Test helpers: free ports, an Engine built from "key=value" lines, and raw client sockets that
 * speak the adapters' framing.
 */
public class Fixture
{
	public static final String BASIC = "com.melnebex.fix.socketadapter.SocketAdapter";
	public static final String ADVANCED = "com.melnebex.fix.socketadapter.advanced.SocketAdapterSourceListener";
	public static final String NEWADVANCED = "com.melnebex.fix.socketadapter.newadvanced.SocketAdapterSourceListener";
	public static final String RAW = "com.melnebex.fix.message.RawTransformer";
	public static final String EVENTS = "com.melnebex.fix.message.SocketAdapterRawTransformer";

	public static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Lines of "key=value"; a line "name:our>external:processor:port" adds a session.
	 */
	public static Engine engine(String... lines)
	{
		Properties props = new Properties();
		StringBuffer sessions = new StringBuffer();
		for (int i = 0; i < lines.length; i++)
		{
			int eq = lines[i].indexOf('=');
			if (eq > 0)
			{
				props.setProperty(lines[i].substring(0, eq), lines[i].substring(eq + 1));
				continue;
			}
			String[] s = lines[i].split("[:>]");
			sessions.append(sessions.length() == 0 ? "" : ",").append(s[0]);
			props.setProperty(s[0] + ".ourParty", s[1]);
			props.setProperty(s[0] + ".externalParty", s[2]);
			props.setProperty(s[0] + ".processor", s[3]);
			props.setProperty(s[0] + ".port", s[4]);
		}
		props.setProperty("sessions", sessions.toString());
		Engine engine = new Engine(props);
		// lets the sessions hand their logon events on before a client connects
		try
		{
			Thread.sleep(300);
		}
		catch (InterruptedException e)
		{
		}
		return engine;
	}

	public static Socket connect(int port) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (true)
		{
			try
			{
				Socket s = new Socket("localhost", port);
				s.setSoTimeout(5000);
				return s;
			}
			catch (IOException e)
			{
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(50);
			}
		}
	}

	public static SocketMessage read(Socket s) throws IOException
	{
		return SocketMessage.readMessage(s.getInputStream());
	}

	/**
	 * Reads until a message of the type comes.
	 */
	public static SocketMessage read(Socket s, char type) throws IOException
	{
		SocketMessage m;
		do
		{
			m = read(s);
		}
		while (m.type_ != type);
		return m;
	}

	public static void write(Socket s, char type, byte[] data, String id) throws IOException
	{
		new SocketMessage((byte)type, data, id).writeMessage(s.getOutputStream());
	}

	public static byte[] order(String sender, String target, String symbol)
	{
		Message m = new Message("D");
		if (sender != null) m.setField("49", sender);
		m.setField("56", target);
		m.setField("55", symbol);
		return m.getBytes();
	}

	// the advanced framing

	public static String sessions(String... rows)
	{
		TableSet set = new TableSet();
		set.header(new String[] { "Session", "SeqNumber" });
		for (int i = 0; i < rows.length; i++)
		{
			String[] cells = rows[i].split(",");
			set.add(cells[0], true, Arrays.copyOfRange(cells, 1, cells.length));
		}
		return set.encode();
	}

	/**
	 * Frames that came before a CONNECT_ACK, kept for the reads after it.
	 */
	static Hashtable early = new Hashtable();

	public static com.melnebex.fix.socketadapter.advanced.SocketMessage readFrame(Socket s) throws IOException
	{
		ArrayList kept = (ArrayList)early.get(s);
		if (kept != null && !kept.isEmpty()) return (com.melnebex.fix.socketadapter.advanced.SocketMessage)kept.remove(0);
		return com.melnebex.fix.socketadapter.advanced.SocketMessage.readMessage(s.getInputStream());
	}

	public static com.melnebex.fix.socketadapter.advanced.SocketMessage readFrame(Socket s, char type) throws IOException
	{
		com.melnebex.fix.socketadapter.advanced.SocketMessage m;
		do
		{
			m = readFrame(s);
		}
		while (m.type_ != type);
		return m;
	}

	public static void sendFrame(Socket s, char type, Object data, String id) throws IOException
	{
		new com.melnebex.fix.socketadapter.advanced.SocketMessage((byte)type, data, id).writeMessage(s.getOutputStream());
	}

	/**
	 * The last ack id that the latest CONNECT_ACK gave, or null.
	 */
	public static String lastAck;

	/**
	 * Connects as the client id, asking for the sessions' messages as the table says.
	 */
	public static Socket open(int port, String id, String table) throws Exception
	{
		Socket s = connect(port);
		sendFrame(s, '8', table, id);
		// the session readers start before the CONNECT_ACK is sent
		ArrayList kept = new ArrayList();
		com.melnebex.fix.socketadapter.advanced.SocketMessage ack;
		while ((ack = readFrame(s)).type_ != 'A')
			kept.add(ack);
		early.put(s, kept);
		assertEquals(id, ack.ackId_);
		Row[] rows = TableSet.decode(new String(ack.data_)).getTable("AckId").getRows();
		lastAck = rows.length > 1 ? rows[1].data[0] : null;
		return s;
	}

	/**
	 * Reads a FIX message from the session, checks its ackId, and acks it.
	 */
	public static Message take(Socket s, String ackId) throws Exception
	{
		com.melnebex.fix.socketadapter.advanced.SocketMessage m = readFrame(s, '0');
		assertEquals(ackId, m.ackId_);
		sendFrame(s, '2', null, m.ackId_);
		return new Message(m.data_);
	}

	public static void assertSilent(Socket s) throws Exception
	{
		s.setSoTimeout(400);
		try
		{
			com.melnebex.fix.socketadapter.advanced.SocketMessage m = readFrame(s);
			fail("unexpected " + m.toString(true));
		}
		catch (SocketTimeoutException quiet)
		{
		}
		s.setSoTimeout(5000);
	}

	/**
	 * The server closes the connection without an answer.
	 */
	public static void assertUnanswered(Socket s) throws Exception
	{
		try
		{
			fail("answered " + readFrame(s).toString(true));
		}
		catch (IOException closed)
		{
			assertFalse(closed instanceof SocketTimeoutException, "still open");
		}
	}

	/**
	 * Reads until the server closes the connection.
	 */
	public static void assertClosed(Socket s)
	{
		try
		{
			while (true)
				readFrame(s);
		}
		catch (IOException closed)
		{
			assertFalse(closed instanceof SocketTimeoutException, "still open");
		}
	}
}
