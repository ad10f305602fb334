package com.melnebex.fix.oms.simulator;

import com.melnebex.fix.message.Message;

/**
 * Stand-in for the order simulator's SimulatorEvent: 0 connected, 1 disconnected, 2 message.
 */
public class SimulatorEvent
{
	public static final int CONNECTED = 0;

	public static final int DISCONNECTED = 1;

	public static final int MESSAGE = 2;

	private int type_;

	private Message message_;

	public SimulatorEvent(int type)
	{
		this(type, null);
	}

	public SimulatorEvent(int type, Message message)
	{
		type_ = type;
		message_ = message;
	}

	public int getType()
	{
		return type_;
	}

	public Message getMessage()
	{
		return message_;
	}

	public String toString()
	{
		String[] names = { "connected", "disconnected", "message" };
		return "SimulatorEvent[" + names[type_] + (message_ == null ? "" : " " + message_) + "]";
	}
}
