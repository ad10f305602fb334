/*
 * Exercises the advanced adapter end to end. pair builds an Engine with two opposing sessions
 * whose stores go into a JUnit temporary folder. Fixture.open connects a raw socket, sends a
 * CONNECT frame with a client id and an optional session table, and records the last ack id from
 * the reply. Messages the seller sends are taken on the buy port under ack ids "sell1/buy1:N", and
 * each must be acked before the next one is sent. Other tests cover resends, commands, session
 * events, a deactivated server, and the SocketClient, stress client and test harness, whose output
 * is captured from System.out.
 */
package com.melnebex.fix.socketadapter.advanced.test;

import static com.melnebex.fix.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.Engine;
import com.melnebex.fix.message.Message;
import com.melnebex.fix.socketadapter.advanced.SocketAdapterServerFactory;
import com.melnebex.fix.socketadapter.advanced.SocketMessage;
import com.melnebex.util.text.table.TableSet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The advanced adapter as the Engine joins it: "buy" (buy1 to sell1) and "sell" (sell1 to buy1)
 * on ports of their own, with their stores in a temporary folder.
 */
@Timeout(60)
class AdvancedAdapterTest
{
	/**
	 * Each test gets a fresh folder, so stores start empty unless a test builds a second Engine on
	 * the same folder.
	 */
	@TempDir
	File dir;

	Engine pair(int buyPort, int sellPort, String... extra)
	{
		// Eight slots hold two session lines and three settings for each of the two sessions;
		// extras go last, so they override those settings.
		String[] lines = new String[8 + extra.length];
		lines[0] = "buy:buy1>sell1:" + ADVANCED + ":" + buyPort;
		lines[1] = "sell:sell1>buy1:" + ADVANCED + ":" + sellPort;
		String[] names = { "buy", "sell" };
		for (int i = 0; i < 2; i++)
		{
			lines[2 + i * 3] = names[i] + ".ackTimeout=2000";
			lines[3 + i * 3] = names[i] + ".transformer=" + RAW;
			// The prefix puts each session's stored files in the temporary folder.
			lines[4 + i * 3] = names[i] + ".baselogfile=" + dir + "/" + names[i] + "_";
		}
		System.arraycopy(extra, 0, lines, 8, extra.length);
		return engine(lines);
	}

	/**
	 * Orders in the seller's direction: sender sell1, target buy1.
	 */
	static String order(String symbol)
	{
		return new String(com.melnebex.fix.Fixture.order("sell1", "buy1", symbol));
	}

	@Test
	void connectGivesLastAckIdAndRefusesOrOverridesSecondClientOfSameId() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2, "buy.overridePreviousClient=true");
		// A client id with nothing acked yet gets no last ack id.
		Socket a = open(p2, "app", null);
		assertNull(lastAck);
		sendFrame(a, '0', order("IBM"), "a1");
		assertEquals('2', readFrame(a, '2').type_);

		Thread.sleep(200);
		// The sell port has no overridePreviousClient, so a second connection under the id "app"
		// is closed and the first keeps working.
		Socket second = connect(p2);
		sendFrame(second, '8', null, "app");
		assertClosed(second);
		sendFrame(a, '0', order("IBM"), "a2");
		assertEquals("a2", readFrame(a, '2').ackId_);
		a.close();
		Thread.sleep(200);
		// Reconnecting under "app" reports "a2", the last id the server acked for it.
		open(p2, "app", null).close();
		assertEquals("a2", lastAck);

		// With overridePreviousClient=true on the buy port, the newer connection wins and the
		// older one is closed.
		Socket first = open(p1, "app", null);
		Thread.sleep(200);
		open(p1, "app", null);
		assertClosed(first);
	}

	@Test
	void sessionMessagesArePersistedAndDeliveredInOrderFromAskedSeqWithAckWaitAndFilter() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2);
		Socket sell = open(p2, "seller", null);
		String[] symbols = { "IBM", "MSFT", "IBM", "ORCL" };
		for (int i = 0; i < symbols.length; i++)
		{
			sendFrame(sell, '0', order(symbols[i]), "s" + i);
			readFrame(sell, '2');
		}

		// The four orders took seqs 2 to 5, so asking from 3 yields MSFT, IBM, ORCL.
		Socket buy = open(p1, "buyer", sessions("sell1/buy1,3"));
		SocketMessage first = readFrame(buy, '0');
		assertEquals("sell1/buy1:3", first.ackId_);
		// Nothing more arrives while seq 3 is unacked.
		assertSilent(buy);
		sendFrame(buy, '2', null, first.ackId_);
		assertEquals("IBM", take(buy, "sell1/buy1:4").getValue(55));
		assertEquals("ORCL", take(buy, "sell1/buy1:5").getValue(55));

		// The extra cells 55 and IBM keep only messages whose tag 55 is IBM, so from seq 0 only
		// seqs 2 and 4 come.
		Socket filtered = open(p1, "filtered", sessions("sell1/buy1,0,55,IBM"));
		take(filtered, "sell1/buy1:2");
		take(filtered, "sell1/buy1:4");
		assertSilent(filtered);
	}

	@Test
	void clientMessagesAreAckedWithSeqnumOrFixmsgBroadcastAndAckIdsSurviveRestart() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		// The sell session puts the seqnum in its acks and sends them to every client on the port;
		// the buy session puts the FIX message in its acks.
		pair(p1, p2, "sell.addDataToAckMsg=seqnum", "sell.broadcastAckToClients=true", "buy.addDataToAckMsg=fixmsg");
		Socket a = open(p2, "a", null), b = open(p2, "b", null);
		sendFrame(a, '0', order("IBM"), "k1");
		assertEquals("2", new String(readFrame(a, '2').data_));
		assertEquals("k1", readFrame(b, '2').ackId_);
		// Text that is not FIX is nacked, and the nack also reaches client b.
		sendFrame(a, '0', "not FIX", "k2");
		SocketMessage nack = readFrame(a, '3');
		assertEquals("k2", nack.ackId_);
		assertTrue(new String(nack.data_).contains("IllegalArgumentException"));
		assertEquals("k2", readFrame(b, '3').ackId_);

		Socket c = open(p1, "c", null);
		sendFrame(c, '0', new String(com.melnebex.fix.Fixture.order("buy1", "sell1", "MSFT")), "f1");
		// The fixmsg ack data is the message as sent, with sender buy1 and seq 2.
		Message echoed = new Message(readFrame(c, '2').data_);
		assertEquals("buy1", echoed.getSenderParty());
		assertEquals(2, echoed.getMessageSeq());

		// The new Engine reuses the same folder, so client "a" still gets "k2", the nacked id, as
		// its last ack.
		int p3 = freePort(), p4 = freePort();
		pair(p3, p4);
		open(p4, "a", null);
		assertEquals("k2", lastAck);
	}

	/**
	 * The sell side sends the orders S0, S1, ...; a buyer connects and takes sell1/buy1:2 to 4.
	 */
	Socket buyerAfterOrders(int orders) throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2);
		Socket sell = open(p2, "seller", null);
		for (int i = 0; i < orders; i++)
		{
			sendFrame(sell, '0', order("S" + i), "s" + i);
			readFrame(sell, '2');
		}
		Socket buy = open(p1, "buyer", null);
		// This needs at least three orders, since it takes seqs 2 to 4.
		for (int i = 2; i <= 4; i++)
			take(buy, "sell1/buy1:" + i);
		return buy;
	}

	@Test
	void getMessagesFromResendsFromAskedSeq() throws Exception
	{
		Socket buy = buyerAfterOrders(3);

		// A 'B' frame asks for a resend from seq 3; its 'C' reply may come before, between or
		// after the resent messages, so the loop accepts it at any point.
		sendFrame(buy, 'B', sessions("sell1/buy1,3"), "r1");
		int resent = 0;
		boolean acked = false;
		while (resent < 2 || !acked)
		{
			SocketMessage m = readFrame(buy);
			if (m.type_ == 'C')
			{
				assertEquals("r1", m.ackId_);
				acked = true;
			}
			else if (m.type_ == '0')
			{
				assertEquals("sell1/buy1:" + (3 + resent++), m.ackId_);
				sendFrame(buy, '2', null, m.ackId_);
			}
		}
	}

	@Test
	void getMessagesFromAskedBeforeTheAckOfTheLastMessageResendsFromAskedSeq() throws Exception
	{
		// Six orders use seqs 2 to 7; after 2 to 4 are taken, 5 is the next one sent.
		Socket buy = buyerAfterOrders(6);

		// as the advanced SocketClient does: the resend is asked for before 5 is acked
		String pending = readFrame(buy, '0').ackId_;
		sendFrame(buy, 'B', sessions("sell1/buy1,3"), "r1");
		sendFrame(buy, '2', null, pending);
		SocketMessage m;
		// Messages keep being acked until seq 3 comes again, showing that the resend starts where
		// it was asked, even though it was asked before 5 was acked.
		while (!"sell1/buy1:3".equals((m = readFrame(buy)).ackId_))
			if (m.type_ == '0')
				sendFrame(buy, '2', null, m.ackId_);
	}

	@Test
	void deactivatedServerClosesEveryClient() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2);
		Socket a = open(p1, "a", null), b = open(p1, "b", null);
		Hashtable props = new Hashtable();
		props.put("port", String.valueOf(p1));
		// The factory finds the server by its port; deactivating it closes each connected client.
		SocketAdapterServerFactory.getInstance().getServer(props).setComponentActive(false);
		assertClosed(a);
		assertClosed(b);
	}

	@Test
	void commandAnswersWithCommandTable() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2);
		Socket s = open(p1, "ops", null);
		// A '9' command is answered by an '@' frame under the same id, holding a table set; an
		// unknown command gives an Error table.
		sendFrame(s, '9', "s_s buy", "cmd1");
		SocketMessage answer = readFrame(s, '@');
		assertEquals("cmd1", answer.ackId_);
		com.melnebex.util.text.table.Table table = TableSet.decode(new String(answer.data_)).getTable("Session");
		assertEquals("true", table.getValue(table.getRow("buy"), "LoggedOn"));
		sendFrame(s, '9', "no_such_command", "cmd2");
		assertNotNull(TableSet.decode(new String(readFrame(s, '@').data_)).getTable("Error"));
		// This socket never sent a CONNECT frame, so its command gets no answer and the connection
		// is closed.
		Socket stranger = connect(p1);
		sendFrame(stranger, '9', "s_s buy", "cmd3");
		assertUnanswered(stranger);
	}

	@Test
	void statusExceptionAndResetReachClientsAndResetClearsQueue() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		Engine e = pair(p1, p2);
		Socket sell = open(p2, "seller", null);
		Socket buy = open(p1, "buyer", null);
		// Logout and logon reach the client as '6' frames whose ack id names the session.
		e.command("logout buy");
		SocketMessage status = readFrame(buy, '6');
		assertEquals("sell1/buy1", status.ackId_);
		assertEquals("Disconnected", new String(status.data_));
		e.command("logon buy");
		assertEquals("Connected", new String(readFrame(buy, '6').data_));

		// A session reject from the seller reaches the buyer as a '4' exception frame.
		Message reject = new Message("3");
		reject.setField("56", "buy1");
		reject.setField("58", "bad");
		sendFrame(sell, '0', new String(reject.getBytes()), "r");
		SocketMessage exception = readFrame(buy, '4');
		assertEquals("sell1/buy1", exception.ackId_);
		assertEquals("com.melnebex.fix.exception.MessageException: bad", new String(exception.data_));

		sendFrame(sell, '0', order("OLD"), "o");
		readFrame(sell, '2');
		take(buy, "sell1/buy1:4");
		// OLD was seq 4; after the reset the sequence starts again, so NEW is seq 2. A client that
		// connects later gets only NEW, so the stored queue was cleared.
		e.command("reset buy");
		assertEquals("sell1/buy1", new String(readFrame(buy, '5').data_));
		sendFrame(sell, '0', order("NEW"), "n");
		readFrame(sell, '2');
		assertEquals("NEW", take(buy, "sell1/buy1:2").getValue(55));
		Socket late = open(p1, "late", null);
		assertEquals("NEW", take(late, "sell1/buy1:2").getValue(55));
		assertSilent(late);
	}

	@Test
	void rejectIfNotConnectedDropsMessagesWhileNoClientIsThere() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		// LOST takes seq 2 while no buyer is connected and is dropped, so KEPT arrives as seq 3.
		pair(p1, p2, "buy.rejectIfNotConnected=true");
		Socket sell = open(p2, "seller", null);
		sendFrame(sell, '0', order("LOST"), "1");
		readFrame(sell, '2');
		Thread.sleep(200);
		Socket buy = open(p1, "buyer", null);
		sendFrame(sell, '0', order("KEPT"), "2");
		readFrame(sell, '2');
		assertEquals("KEPT", take(buy, "sell1/buy1:3").getValue(55));
		assertSilent(buy);
	}

	@Test
	void socketClientConnectsRunsCommandsAndSendsOrders() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		engine("fats:Fats Fast Market>Bigbroker:" + ADVANCED + ":" + p1, "bigbroker:Bigbroker>Fats Fast Market:" + ADVANCED + ":" + p2,
			"fats.ackTimeout=2000", "fats.transformer=" + RAW, "fats.baselogfile=" + dir + "/f_",
			"bigbroker.ackTimeout=2000", "bigbroker.transformer=" + RAW, "bigbroker.baselogfile=" + dir + "/b_");
		Socket other = open(p2, "other", null);
		// sendCommand returns a decoded table set, and sendMessageObjects returns the frame the
		// server answered with.
		SocketClient client = new SocketClient("BigBroker", "localhost", p1);
		assertNotNull(client.sendCommand("s_s all").getTable("Session"));
		assertEquals(SocketMessage.ACK, client.sendMessageObjects("Bigbroker", "Fats Fast Market").type_);
		Message order = take(other, "Fats Fast Market/Bigbroker:2");
		assertEquals("Order1", order.getValue(11));
		client.disconnect();
	}

	@Test
	void testHarnessPassesOnEmptyStores() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		pair(p1, p2);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The harness prints its results, so System.out is captured and restored in finally for
		// later tests.
		System.setOut(new PrintStream(bytes, true));
		try
		{
			new SocketTestHarness("localhost", p1, p2).runTests();
		}
		finally
		{
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertTrue(printed.contains(">>>>Receive Successful"), printed);
		assertTrue(printed.contains(">>>>Restore Successful"), printed);
		assertTrue(printed.contains(">>>>  AckIds match Ack_100"), printed);
		// The harness reports problems as "Failed to find" or "*** Error" lines.
		assertFalse(printed.contains("Failed to find") || printed.contains("*** Error"), printed);
	}

	@Test
	void stressClientSendsTenThousandOrdersThatReachTheOtherSide() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		engine("fats:Fats Fast Market>Bigbroker:" + ADVANCED + ":" + p1, "bigbroker:Bigbroker>Fats Fast Market:" + ADVANCED + ":" + p2,
			"fats.ackTimeout=5000", "fats.transformer=" + RAW, "fats.baselogfile=" + dir + "/f_",
			"bigbroker.ackTimeout=5000", "bigbroker.transformer=" + RAW, "bigbroker.baselogfile=" + dir + "/b_");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true));
		try
		{
			SocketClient receiver = new SocketClient("BigBroker", "localhost", p2);
			StressSocketClient.sendMessageObjects(new SocketClient("BigBroker", "localhost", p1));
			// This polls up to 5 s for the receiver to print ack id 10001, the last order's seq.
			for (int i = 0; i < 250 && !bytes.toString().contains("Fats Fast Market/Bigbroker:10001"); i++)
				Thread.sleep(20);
			receiver.disconnect();
		}
		finally
		{
			System.setOut(out);
		}
		String printed = bytes.toString();
		assertFalse(printed.contains("Problem with") || printed.contains("Exception"));
		assertTrue(printed.contains("BigBroker: PROTOCOL_MSG:Fats Fast Market/Bigbroker:10001"));
	}
}
