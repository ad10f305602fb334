/*
 * Runs the basic adapter's SocketClient and CoppeliaClient as daemon threads against the sessions
 * built by BasicAdapterTest.pair, with a raw socket standing in for the far side. Each test waits
 * until the client reports it is connected and then calls sendMessages. It checks that the first
 * order, "Order:0" in tag 11, comes through the Engine and acks it. It then sends a message the
 * other way and checks that the client dealt with it.
 */
package com.melnebex.fix.socketadapter;

import static com.melnebex.fix.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.Engine;
import com.melnebex.fix.message.Message;

import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The basic adapter's client programs against the Engine's "client" and "broker" sessions.
 */
@Timeout(30)
class ClientProgramsTest
{
	@Test
	void socketClientSendsOrdersWaitingForAcksAndAcksWhatItReceives() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		// Extra lines come after pair's own settings, so this 1000 ms overrides the client
		// session's 2000 ms ack timeout.
		Engine e = BasicAdapterTest.pair(p1, p2, "client.ackTimeout=1000");
		Socket b = connect(p2);
		read(b, '6');
		SocketClient client = new SocketClient("localhost", p1, true, new String[] { "BROKER" });
		client.setDaemon(true);
		client.start();
		SocketAdapter adapter = (SocketAdapter)e.getProcessor("client");
		for (int i = 0; i < 250 && !(client.isConnected() && adapter.isSocketConnected()); i++)
			Thread.sleep(20);
		Thread.sleep(100);

		client.sendMessages();
		SocketMessage in = read(b, '1');
		assertEquals("Order:0", new Message(in.data_).getValue(11));
		write(b, '7', in.data_, null);

		write(b, '0', order(null, "CLIENT", "IBM"), "b1");
		read(b, '2');
		// Waiting 1300 ms, past the 1000 ms ack timeout, and finding the socket still connected
		// shows that SocketClient acked b1.
		Thread.sleep(1300);
		assertTrue(adapter.isSocketConnected());
	}

	@Test
	void coppeliaClientSendsOrdersAndLogsWhatItReceives() throws Exception
	{
		int p1 = freePort(), p2 = freePort();
		// The broker side speaks Coppelia framing and waits for no acks, which is what
		// CoppeliaClient talks to.
		BasicAdapterTest.pair(p1, p2, "broker.coppeliaCompatibility=true", "broker.ackTimeout=0");
		Socket c = connect(p1);
		read(c, '6');
		final ArrayList logged = new ArrayList();
		Logger.getLogger(CoppeliaClient.class.getName()).addHandler(new Handler() {
			public void publish(LogRecord record)
			{
				synchronized (logged) { logged.add(record.getMessage()); }
			}
			public void flush() {}
			public void close() {}
		});
		CoppeliaClient client = new CoppeliaClient("localhost", p2, false, new String[] { "CLIENT" });
		client.setDaemon(true);
		client.start();
		for (int i = 0; i < 250 && !client.isConnected(); i++)
			Thread.sleep(20);
		Thread.sleep(100);

		client.sendMessages();
		SocketMessage in = read(c, '1');
		Message order = new Message(in.data_);
		assertEquals("Order:0", order.getValue(11));
		assertEquals("2", order.getValue(40));
		write(c, '7', in.data_, null);

		write(c, '0', order(null, "BROKER", "IBM"), "c1");
		read(c, '2');
		String received = null;
		// The client only reports what it received through its logger, so this polls the captured
		// records for up to 5 s.
		for (int i = 0; i < 250 && received == null; i++)
		{
			Thread.sleep(20);
			synchronized (logged)
			{
				for (int j = 0; j < logged.size(); j++)
					if (((String)logged.get(j)).startsWith("Received:")) received = (String)logged.get(j);
			}
		}
		assertNotNull(received);
		assertTrue(received.contains("55=IBM"), received);
	}
}
