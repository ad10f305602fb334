/*
 * Drives SocketSimulator against a ServerSocket that the test opens only after the simulator has
 * started, so the simulator has to keep trying to connect. It then checks how the simulator
 * numbers what it sends and which events it reports for frames the server writes. It also checks
 * that the simulator connects again once the server drops it.
 */
package com.melnebex.fix.oms.simulator.socket;

import static com.melnebex.fix.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.message.Message;
import com.melnebex.fix.oms.simulator.SimulatorEvent;
import com.melnebex.fix.socketadapter.SocketMessage;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SocketSimulator against a plain server socket that speaks the adapter's framing.
 */
@Timeout(30)
class SocketSimulatorTest
{
	@Test
	void connectsRetryingSendsNumberedMessagesReportsEventsAndReconnects() throws Exception
	{
		int port = freePort();
		SocketSimulator simulator = new SocketSimulator();
		Properties props = new Properties();
		props.setProperty("host.name", "localhost");
		props.setProperty("port", String.valueOf(port));
		simulator.configure(props);
		final ArrayList events = new ArrayList();
		simulator.addObserver(new Observer() {
			public void update(Observable o, Object event)
			{
				synchronized (events) { events.add(event); }
			}
		});
		simulator.start();
		// For these 700 ms nothing listens on the port, so the simulator's first attempts fail and
		// it must retry.
		Thread.sleep(700);

		ServerSocket server = new ServerSocket(port);
		Socket s = server.accept();
		s.setSoTimeout(5000);
		simulator.sendMessage(new Message(order(null, "BROKER", "IBM")));
		simulator.sendMessage(new Message(order(null, "BROKER", "MSFT")));
		SocketMessage first = read(s), second = read(s);
		assertEquals('0', first.type_);
		// Ids count up from "0" for each message sent, so the second is "1".
		assertEquals("0", first.id_);
		assertEquals("1", second.id_);
		assertEquals("MSFT", new Message(second.data_).getValue(55));

		// The frames map to events in order: the '1' frame gives type 2 with the FIX message,
		// "Connected" gives type 0, and the status text gives type 1.
		write(s, '1', order("BROKER", "CLIENT", "ORCL"), "x");
		write(s, '6', "Connected".getBytes(), null);
		write(s, '6', "SESSION_ID:BROKER_CLIENT/CONNECTED:true".getBytes(), null);
		s.close();
		// A second accept only returns if the simulator reconnects after the first socket closed.
		server.accept().close();
		simulator.stop();
		server.close();

		// Observers run on the simulator's threads, so this waits up to 5 s (250 × 20 ms) for four
		// events; the fourth, also type 1, follows the close.
		for (int i = 0; i < 250 && events.size() < 4; i++)
			Thread.sleep(20);
		synchronized (events)
		{
			assertEquals(2, ((SimulatorEvent)events.get(0)).getType());
			assertEquals("ORCL", ((SimulatorEvent)events.get(0)).getMessage().getValue(55));
			assertEquals(0, ((SimulatorEvent)events.get(1)).getType());
			assertEquals(1, ((SimulatorEvent)events.get(2)).getType());
			assertEquals(1, ((SimulatorEvent)events.get(3)).getType());
		}
	}
}
