package com.melnebex.fix.oms.simulator;

import com.melnebex.fix.message.Message;

/**
 * Stand-in for the order simulator's SimulatorEvent: 0 connected, 1 disconnected, 2 message.
 */
public class SimulatorEvent
{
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
