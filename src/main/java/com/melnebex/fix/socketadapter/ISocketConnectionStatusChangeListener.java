package com.melnebex.fix.socketadapter;

/**
 * Socket Adapter Transform Message Processor event listener interface. 
 */
public interface ISocketConnectionStatusChangeListener {
	/**
	 * handles the connection/disconnection status for the socket adapater
	 * @param connected
	 */
	public void onSocketConnectionStatus(boolean connected);
}
