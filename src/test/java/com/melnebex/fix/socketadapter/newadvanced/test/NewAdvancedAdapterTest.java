/*
 * Drives an in-process Engine end to end over local sockets: the exchange session runs the newer
 * adapter under test, the oms session runs a basic adapter, and plain sockets play the clients on
 * both ports. Orders written on the oms socket pass through the paired sessions to the exchange
 * clients. Those clients' acks, nacks, silence and commands decide which frames come back on the
 * oms socket. Each test takes fresh ports, builds its own engine with exchange, and opens the oms
 * socket with oms before writing anything.
 */
package com.melnebex.fix.socketadapter.newadvanced.test;

import static com.melnebex.fix.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.Engine;
import com.melnebex.fix.message.Message;
import com.melnebex.util.text.table.TableSet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The newer adapter as the Engine joins it: "exchange" (EXCHANGE to OMS) on the newer adapter,
 * and its counterparty "oms" (OMS to EXCHANGE) on a basic adapter whose client sees what comes
 * back into FIX.
 */
@Timeout(60)
class NewAdvancedAdapterTest
{
	static Engine exchange(int exchangePort, int omsPort, String... extra)
	{
		// Seven fixed lines come first and the extra lines follow them; the two sessions' party
		// pairs mirror each other, which is what the Engine matches to link them as
		// counterparties.
		String[] lines = new String[7 + extra.length];
		lines[0] = "exchange:EXCHANGE>OMS:" + NEWADVANCED + ":" + exchangePort;
		lines[1] = "oms:OMS>EXCHANGE:" + BASIC + ":" + omsPort;
		// Later tests rely on this timeout: a client that reads a frame without answering fails
		// once it runs out.
		lines[2] = "exchange.ackTimeout=500";
		lines[3] = "exchange.transformer=" + RAW;
		lines[4] = "oms.multiSession=false";
		lines[5] = "oms.ackTimeout=0";
		lines[6] = "oms.transformer=" + EVENTS;
		System.arraycopy(extra, 0, lines, 7, extra.length);
		return engine(lines);
	}

	static Socket oms(int port) throws Exception
	{
		Socket o = connect(port);
		// Reads past the first frame of type '6', the status frame, so that later reads on this
		// socket start after it.
		read(o, '6');
		return o;
	}

	@Test
	void connectIsAckedAndSecondClientIsRefusedOrOverrides() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2);
		Socket o = oms(p2);
		Socket a = open(p1, "app", null);
		assertNull(lastAck);
		// Without the pause, the second connect could race the registration of the first client.
		Thread.sleep(200);
		Socket second = connect(p1);
		sendFrame(second, '8', null, "app");
		// With overridePreviousClient unset, the second client named app is the one closed.
		assertClosed(second);
		write(o, '0', order(null, "EXCHANGE", "IBM"), "1");
		// The order carries MsgSeqNum 2 because the oms session's Logon took 1 when the engine
		// paired the sessions.
		take(a, "OMS/EXCHANGE:2");

		int p3 = freePort(), p4 = freePort();
		exchange(p3, p4, "exchange.overridePreviousClient=true");
		Socket first = open(p3, "app", null);
		Thread.sleep(200);
		open(p3, "app", null);
		// With the override on, the newer client wins and the first one is closed.
		assertClosed(first);
	}

	@Test
	void anyFailingClientSendsBusinessRejectBackIntoFix() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2);
		Socket o = oms(p2);
		Socket a = open(p1, "a", null);
		Thread.sleep(200);
		Socket b = open(p1, "b", null);
		write(o, '0', order(null, "EXCHANGE", "IBM"), "1");
		take(a, "OMS/EXCHANGE:2");
		take(b, "OMS/EXCHANGE:2");
		write(o, '0', order(null, "EXCHANGE", "MSFT"), "2");
		take(a, "OMS/EXCHANGE:3");
		// b reads the second order but never answers it, so it fails after the ack timeout; under
		// the default policy one failing client is enough for a reject.
		readFrame(b, '0');

		Message reject = new Message(read(o, '1').data_);
		assertEquals("j", reject.getValue(35));
		// 45 refers to the second order's MsgSeqNum, 3, and 380=4 is the FIX BusinessRejectReason
		// for an application that is not available.
		assertEquals("3", reject.getValue(45));
		assertEquals("4", reject.getValue(380));
		assertEquals("Application unavailable", reject.getValue(58));
		assertClosed(b);
	}

	@Test
	void allFailingClientsSendSessionRejectBackIntoFix() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2, "exchange.rejectPolicy=ifAllClientsFail", "exchange.useBusinessReject=false");
		Socket o = oms(p2);
		Socket a = open(p1, "a", null);
		Thread.sleep(200);
		Socket b = open(p1, "b", null);
		write(o, '0', order(null, "EXCHANGE", "IBM"), "1");
		take(a, "OMS/EXCHANGE:2");
		// Under ifAllClientsFail, b's silence only closes b, because a acked the same order.
		readFrame(b, '0');
		assertClosed(b);

		write(o, '0', order(null, "EXCHANGE", "MSFT"), "2");
		// a is now the only client and it stays silent, so every client has failed. With
		// useBusinessReject off, a session-level 35=3 goes back, and the oms session reports it as
		// an exception in a frame of type '4'.
		readFrame(a, '0');
		assertEquals("SESSION_ID:EXCHANGE_OMS/EXCEPTION:com.melnebex.fix.exception.MessageException: Application unavailable", new String(read(o, '4').data_));
	}

	@Test
	void nackedMessageSendsRejectBackIntoFix() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2);
		Socket o = oms(p2);
		Socket a = open(p1, "a", null);
		write(o, '0', order(null, "EXCHANGE", "IBM"), "1");
		// The nack reuses the ackId of the frame just read, which ties the refusal to that order.
		sendFrame(a, '3', "refused", readFrame(a, '0').ackId_);
		assertEquals("j", new Message(read(o, '1').data_).getValue(35));
	}

	@Test
	void clientMessagesGoIntoFixWithAckOrNackAndCommandsAnswer() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2);
		Socket o = oms(p2);
		Socket a = open(p1, "a", null);
		sendFrame(a, '0', new String(order(null, "OMS", "IBM")), "k1");
		// A frame of type '2' acks k1 once its FIX order has been passed on.
		assertEquals('2', readFrame(a).type_);
		assertEquals("IBM", new Message(read(o, '1').data_).getValue(55));
		// Text with no tag=value field cannot be parsed as a Message, so it is nacked under its
		// own key.
		sendFrame(a, '0', "not FIX", "k2");
		assertEquals("k2", readFrame(a, '3').ackId_);

		sendFrame(a, '9', "s_s exchange", "c1");
		com.melnebex.util.text.table.Table table = TableSet.decode(new String(readFrame(a, '@').data_)).getTable("Session");
		assertEquals("true", table.getValue(table.getRow("exchange"), "LoggedOn"));
		// A socket that never opened a named client gets no answer to a command.
		Socket stranger = connect(p1);
		sendFrame(stranger, '9', "s_s exchange", "c2");
		assertUnanswered(stranger);
	}

	@Test
	void statusExceptionAndResetReachClients() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		Engine e = exchange(p1, p2);
		Socket o = oms(p2);
		Socket a = open(p1, "a", null);
		// command acts on the named session and on its counterparty, so both exchange and oms log
		// out.
		e.command("logout exchange");
		assertEquals("Disconnected", new String(readFrame(a, '6').data_));
		e.command("logon exchange");
		assertEquals("OMS/EXCHANGE", readFrame(a, '6').ackId_);

		Message reject = new Message("3");
		reject.setField("56", "EXCHANGE");
		reject.setField("58", "bad");
		// The oms session stamps 49 and 56 and sends this 35=3. The exchange session turns any
		// 35=3 into an exception carrying its 58 text, which reaches the client as a frame of type
		// '4'.
		write(o, '0', reject.getBytes(), "r");
		assertEquals("com.melnebex.fix.exception.MessageException: bad", new String(readFrame(a, '4').data_));
		e.command("reset exchange");
		// reset marks both sessions logged on with their numbering restarted, and the client gets
		// a frame of type '5'.
		assertEquals("OMS/EXCHANGE", new String(readFrame(a, '5').data_));
	}

	@Test
	void socketClientConnectsAcksMessagesRunsCommandsAndSendsOrders() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		exchange(p1, p2);
		Socket o = oms(p2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// SocketClient prints what it receives to standard output, so the stream is captured here
		// and restored in finally.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			SocketClient client = new SocketClient("app", "localhost", p1);
			client.connect();
			assertNotNull(client.sendCommand("s_s all").getTable("Session"));
			// 50 is the char code of '2', the ack frame type.
			assertEquals(50, client.sendMessageObjects("EXCHANGE", "OMS").type_);
			assertEquals("Order1", new Message(read(o, '1').data_).getValue(11));

			write(o, '0', order(null, "EXCHANGE", "IBM"), "1");
			read(o, '2');
			write(o, '0', order(null, "EXCHANGE", "MSFT"), "2");
			read(o, '2');
			// Waiting 700, longer than the 500 ack timeout, gives any reject caused by a missed
			// ack time to reach the oms socket before the checks.
			Thread.sleep(700);
			client.disconnect();
		}
		finally
		{
			System.setOut(out);
		}
		// The second order carries 34=3, following the Logon's 1 and the first order's 2.
		assertTrue(bytes.toString().contains("app: PROTOCOL_MSG: OMS/EXCHANGE:3 -> "), bytes.toString());
		// A timeout on this read is the passing path, because any reject would arrive here as a
		// frame.
		o.setSoTimeout(300);
		try
		{
			fail("reject: " + read(o));
		}
		catch (java.net.SocketTimeoutException quiet)
		{
		}
	}
}
