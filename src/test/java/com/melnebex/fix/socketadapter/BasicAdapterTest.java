package com.melnebex.fix.socketadapter;

import static com.melnebex.fix.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.Engine;
import com.melnebex.fix.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The basic shared adapter as the Engine joins it: sessions "client" (CLIENT to BROKER) and
 * "broker" (BROKER to CLIENT), each on a port of its own.
 */
class BasicAdapterTest
{
	static Engine pair(int clientPort, int brokerPort, String... extra)
	{
		String[] lines = new String[8 + extra.length];
		lines[0] = "client:CLIENT>BROKER:" + BASIC + ":" + clientPort;
		lines[1] = "broker:BROKER>CLIENT:" + BASIC + ":" + brokerPort;
		String[] names = { "client", "broker" };
		for (int i = 0; i < 2; i++)
		{
			lines[2 + i * 3] = names[i] + ".multiSession=false";
			lines[3 + i * 3] = names[i] + ".ackTimeout=2000";
			lines[4 + i * 3] = names[i] + ".transformer=" + EVENTS;
		}
		System.arraycopy(extra, 0, lines, 8, extra.length);
		return engine(lines);
	}

	static String text(SocketMessage m)
	{
		return new String(m.data_);
	}

	@Test
	void clientMessageIsAckedWithSeqnumAndGarbageIsNacked() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2, "client.addDataToAckMsg=seqnum");
		Socket c = connect(p1);
		assertEquals("SESSION_ID:BROKER_CLIENT/CONNECTED:true", text(read(c, '6')));

		write(c, '0', order(null, "BROKER", "IBM"), "id1");
		SocketMessage ack = read(c);
		assertEquals('2', ack.type_);
		assertEquals("id1", ack.id_);
		assertEquals("2", text(ack));

		write(c, '0', "not FIX".getBytes(), "id2");
		SocketMessage nack = read(c);
		assertEquals('3', nack.type_);
		assertEquals("id2", nack.id_);
		assertTrue(text(nack).contains("IllegalArgumentException"), text(nack));
	}

	@Test
	void fixMessageWaitsForSendAckByDataOrByIdAndTimeOutClosesConnection() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		Engine e = pair(p1, p2, "broker.alwaysUseMsgId=true");
		Socket c = connect(p1), b = connect(p2);
		read(c, '6');
		read(b, '6');

		// client to broker: the broker acks by id
		write(c, '0', order(null, "BROKER", "IBM"), "c1");
		SocketMessage in = read(b, '1');
		assertEquals("CLIENT/BROKER:2", in.id_);
		assertTrue(new Message(in.data_).getValue(55).equals("IBM"));
		write(b, '7', null, in.id_);
		assertEquals('2', read(c).type_);

		// broker to client: the client acks by data
		write(b, '0', order(null, "CLIENT", "MSFT"), "b1");
		in = read(c, '1');
		write(c, '7', in.data_, in.id_);
		assertEquals('2', read(b, '2').type_);

		// no ack: the connection is closed
		write(b, '0', order(null, "CLIENT", "ORCL"), "b2");
		read(c, '1');
		long start = System.currentTimeMillis();
		try
		{
			read(c);
			fail("connection still open");
		}
		catch (IOException closed)
		{
		}
		assertTrue(System.currentTimeMillis() - start >= 1500);
		SocketAdapter adapter = (SocketAdapter)e.getProcessor("client");
		for (int i = 0; i < 250 && adapter.isSocketConnected(); i++)
			Thread.sleep(20);
		assertFalse(adapter.isSocketConnected());
	}

	@Test
	void sessionEventsReachClientWithPartyDelimiter() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		Engine e = pair(p1, p2, "client.partyDelimiter=#");
		Socket c = connect(p1), b = connect(p2);
		assertEquals("SESSION_ID:BROKER#CLIENT/CONNECTED:true", text(read(c, '6')));
		read(b, '6');

		e.command("logout client");
		assertEquals("SESSION_ID:BROKER#CLIENT/CONNECTED:false", text(read(c, '6')));
		write(c, '0', order(null, "BROKER", "IBM"), "down");
		SocketMessage nack = read(c, '3');
		assertTrue(text(nack).contains("not logged on"), text(nack));

		e.command("logon client");
		assertEquals("SESSION_ID:BROKER#CLIENT/CONNECTED:true", text(read(c, '6')));
		e.command("reset client");
		assertEquals("SESSION_ID:BROKER#CLIENT", text(read(c, '5')));

		// a session-level reject from the broker reaches the client as an exception
		Message reject = new Message("3");
		reject.setField("56", "CLIENT");
		reject.setField("58", "bad order");
		write(b, '0', reject.getBytes(), "r1");
		assertEquals("SESSION_ID:BROKER#CLIENT/EXCEPTION:com.melnebex.fix.exception.MessageException: bad order", text(read(c, '4')));
	}

	@Test
	void fullMessageAcksCopyOutgoingMessageToClient() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2, "client.fullMessageAcks=true");
		Socket c = connect(p1);
		read(c, '6');
		write(c, '0', order(null, "BROKER", "IBM"), "f1");
		Message sent = new Message(read(c, '8').data_);
		assertEquals("CLIENT", sent.getSenderParty());
		assertEquals(2, sent.getMessageSeq());
		assertEquals("f1", read(c, '2').id_);
	}

	@Test
	void multiSessionRoutesByTargetAndSenderAndSecondSessionWithoutItIsRefused() throws Exception
	{
		int p1 = freePort(), p2 = freePort(), p3 = freePort();
		Engine e = engine("client:CLIENT>BROKER:" + BASIC + ":" + p1, "oms:OMS>EXCHANGE:" + BASIC + ":" + p1,
			"broker:BROKER>CLIENT:" + BASIC + ":" + p2, "exchange:EXCHANGE>OMS:" + BASIC + ":" + p3,
			"client.multiSession=true", "oms.multiSession=true", "broker.multiSession=false", "exchange.multiSession=false",
			"client.ackTimeout=0", "oms.ackTimeout=0", "broker.ackTimeout=0", "exchange.ackTimeout=0",
			"client.transformer=" + RAW, "oms.transformer=" + RAW, "broker.transformer=" + RAW, "exchange.transformer=" + RAW);
		Socket c = connect(p1), b = connect(p2), x = connect(p3);
		// with the RAW transformer no status comes on accept: wait until both far adapters hold their client
		SocketAdapter broker = (SocketAdapter)e.getProcessor("broker"), exchange = (SocketAdapter)e.getProcessor("exchange");
		for (int i = 0; i < 250 && !(broker.isSocketConnected() && exchange.isSocketConnected()); i++)
			Thread.sleep(20);
		write(c, '0', order(null, "BROKER", "IBM"), "1");
		write(c, '0', order("OMS", "EXCHANGE", "MSFT"), "2");
		write(c, '0', order("OMS", "BROKER", "ORCL"), "3");
		assertEquals('2', read(c).type_);
		assertEquals('2', read(c).type_);
		SocketMessage nack = read(c);
		assertEquals('3', nack.type_);
		assertTrue(text(nack).contains("'OMS'"), text(nack));
		assertEquals("IBM", new Message(read(b).data_).getValue(55));
		assertEquals("MSFT", new Message(read(x).data_).getValue(55));

		int p4 = freePort();
		Engine refused = engine("a:A>B:" + BASIC + ":" + p4, "b:A2>B2:" + BASIC + ":" + p4,
			"a.multiSession=false", "b.multiSession=false", "a.ackTimeout=0", "b.ackTimeout=0",
			"a.transformer=" + RAW, "b.transformer=" + RAW);
		assertNotNull(refused.getProcessor("a"));
		assertNull(refused.getProcessor("b"));
	}

	@Test
	void coppeliaFramingCarriesMessagesAndMarksNacks() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2, "broker.coppeliaCompatibility=true", "broker.ackTimeout=0");
		Socket c = connect(p1), b = connect(p2);
		read(c, '6');
		OutputStream out = b.getOutputStream();
		byte[] fix = order(null, "CLIENT", "IBM");
		out.write(String.format("%09d", fix.length + 1).getBytes());
		out.write(new byte[] { 1 });
		out.write(fix);
		out.write('\n');
		out.write("0000000005\u0001abc\u0001\n".getBytes());
		out.flush();

		SocketMessage in = read(c, '1');
		assertEquals("IBM", new Message(in.data_).getValue(55));
		write(c, '7', in.data_, null);
		String nack = coppelia(b.getInputStream());
		assertTrue(nack.startsWith("0001=") && nack.contains("IllegalArgumentException"), nack);

		write(c, '0', order(null, "BROKER", "MSFT"), "c1");
		String msg = coppelia(b.getInputStream());
		assertEquals('0', msg.charAt(3));
		assertEquals("MSFT", new Message(msg.substring(10, msg.length() - 1).getBytes()).getValue(55));
		assertTrue(msg.endsWith("\u0001\n"));
	}

	/**
	 * Reads one Coppelia frame: the 9-character header, SOH, and the body its digits give.
	 */
	static String coppelia(InputStream in) throws IOException
	{
		byte[] header = in.readNBytes(10);
		int length = Integer.parseInt(new String(header, 5, 4));
		return new String(header) + new String(in.readNBytes(length));
	}

	@Test
	void largeMessagesUseNineDigitLengths() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2, "client.largeMessages=true");
		Socket c = connect(p1);
		byte[] status = c.getInputStream().readNBytes(10);
		assertEquals("\u0002000000042", new String(status));
		assertEquals('6', (char)c.getInputStream().read());
		c.getInputStream().readNBytes(41);

		new SocketMessage((byte)'0', order(null, "BROKER", "IBM"), "big").writeMessage(c.getOutputStream(), true);
		SocketMessage ack = SocketMessage.readMessage(c.getInputStream(), true);
		assertEquals('2', ack.type_);
		assertEquals("big", ack.id_);
	}

	@Test
	void busyPortIsTriedAgainWithoutSpinningAndTakenWhenFree() throws Exception
	{
		ServerSocket busy = new ServerSocket(0);
		int p1 = busy.getLocalPort();
		final int[] failures = new int[1];
		Logger log = Logger.getLogger(SocketAdapter.class.getName() + "_" + p1);
		log.addHandler(new Handler() {
			public void publish(LogRecord record)
			{
				if (record.getLevel() == Level.SEVERE) failures[0]++;
			}
			public void flush()
			{
			}
			public void close()
			{
			}
		});
		pair(p1, freePort());
		Thread.sleep(700);
		busy.close();
		assertTrue(failures[0] <= 3, failures[0] + " failures");
		read(connect(p1), '6');
	}

	@Test
	void socketConnectionListenerHearsConnectAndDisconnect() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		Engine e = pair(p1, p2);
		SocketAdapter adapter = (SocketAdapter)e.getProcessor("client");
		final ArrayList heard = new ArrayList();
		adapter.addSocketConnectionStatusChangeListener(new ISocketConnectionStatusChangeListener() {
			public void onSocketConnectionStatus(boolean connected)
			{
				synchronized (heard) { heard.add(Boolean.valueOf(connected)); }
			}
		});
		assertFalse(adapter.isSocketConnected());
		Socket c = connect(p1);
		read(c, '6');
		assertTrue(adapter.isSocketConnected());
		c.close();
		for (int i = 0; i < 250 && adapter.isSocketConnected(); i++)
			Thread.sleep(20);
		synchronized (heard) { assertEquals("[true, false]", heard.toString()); }
	}
}
