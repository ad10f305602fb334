package com.melnebex.fix.oms.simulator;

import com.melnebex.fix.message.Message;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Stand-in for the order simulator's start: loads the SimulatorAdapter named by "adapter=",
 * configures and starts it, prints every event, and sends each line of standard input (FIX
 * fields with '|' for SOH) as a message.
 */
public class Simulator
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.out.println("Usage: Simulator <config.properties>");
			System.exit(1);
		}
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(args[0]);
		props.load(in);
		in.close();

		SimulatorAdapter adapter = (SimulatorAdapter)Class.forName(props.getProperty("adapter")).getDeclaredConstructor().newInstance();
		adapter.configure(props);
		adapter.addObserver(new Observer() {
			public void update(Observable o, Object event)
			{
				System.out.println("Event: " + event);
			}
		});
		adapter.start();

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = reader.readLine()) != null)
		{
			if (line.trim().length() == 0) continue;
			try
			{
				adapter.sendMessage(new Message(line.trim().replace('|', Message.SOH).getBytes()));
				System.out.println("Sent: " + line.trim());
			}
			catch (Exception e)
			{
				System.out.println("Not sent: " + e);
			}
		}
	}
}
