package com.melnebex.fix.oms.simulator;

import com.melnebex.fix.message.Message;

import java.util.Observable;
import java.util.Properties;

/**
 * Stand-in for the order simulator's SimulatorAdapter: a connection of the simulator that
 * reports SimulatorEvents to its observers.
 */
public abstract class SimulatorAdapter extends Observable
{
	public abstract void configure(Properties props) throws Exception;

	public abstract void sendMessage(Message message) throws Exception;

	public abstract void start();

	public abstract void stop();

	/**
	 * Marks the change first, so every event reaches the observers.
	 */
	public void notifyObservers(Object event)
	{
		setChanged();
		super.notifyObservers(event);
	}
}
