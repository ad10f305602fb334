/*
 * Converts socket data to and from Message objects by handing each single-object call to a
 * RawTransformer, and builds plain string status messages from message processor events. Each
 * status string starts with a session id taken from the event source's connection point: the
 * external party, then the party delimiter, then our party. Fields are separated by "/" and each
 * name is joined to its value by ":". setAttributes can replace the party delimiter, and
 * getSessionID reads it on every call, so later messages use the new value. The list and array
 * conversions throw UnsupportedOperationException.
 */
package com.melnebex.fix.message;

import com.melnebex.fix.IConnectionPoint;
import com.melnebex.fix.Session;
import com.melnebex.fix.manager.SessionManager;
import com.melnebex.fix.processor.FIXMessageProcessorBase;
import com.melnebex.fix.processor.IMessageProcessorEventTransformer;
import com.melnebex.fix.rmi.SessionImpl;
import com.melnebex.fix.rmi.SessionManagerImpl;
import com.melnebex.util.logger.ILogger;
import com.melnebex.util.logger.LoggerManager;
import com.melnebex.util.messaging.MessageEvent;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.List;

/**
 * Transforms Sessions into Coppelia wire format messages. 
 */
public class SocketAdapterRawTransformer implements ITransformer, IMessageProcessorEventTransformer {
	//*** Attributes ***
	public static final String ATTRIBUTE_PARTY_DELIMITER = "partyDelimiter";
	
	/**
	 * These markers and delimiters are public, non-final instance fields, so each instance holds
	 * its own values; the shown code changes only PARTY_DELIMITER, through setAttributes.
	 */
	public String SESSION_ID = "SESSION_ID";
	public String CONNECTED = "CONNECTED";
	public String EXCEPTION = "EXCEPTION";
	public String INTRA_FIELD_DELIMITER = ":";
	public String FIELD_DELIMITER = "/";
	public String PARTY_DELIMITER = "_";
	
	private static ILogger logger = 
		LoggerManager.getLogger(SocketAdapterRawTransformer.class);
	private ITransformer transformer;
	
	/**
	 * Constructs a new SocketAdapterRawTransformer. 
	 */
	public SocketAdapterRawTransformer() {
		if (logger.isDebugEnabled()) logger.debug("<init>() called");
		
		// Every single-object conversion goes to this RawTransformer; the wrapper methods add
		// nothing but debug logging.
		transformer = new RawTransformer();
	}
	
	/**
	 * Transforms an Object<br/>
	 * Calls rawTransformer.toMessage(object)
	 * @see com.melnebex.fix.message.RawTransformer#toMessage(Object)
	 */
	public Message toMessage(Object object) throws IllegalArgumentException {
		if (logger.isDebugEnabled()) logger.debug("toMessage(" + object + ") called");
		
		return transformer.toMessage(object);
	}

	/**
	 * Transforms a Message<br/>
	 * Calls rawTransformer.toObject(Message)
	 * @see com.melnebex.fix.message.RawTransformer#toObject(Message)
	 */
	public Object toObject(Message message) throws IllegalArgumentException {
		if (logger.isDebugEnabled()) logger.debug("toObject(" + message + ") called");
		
		return transformer.toObject(message);
	}

	/* (non-Javadoc)
	 * @see com.melnebex.fix.message.ITransformer#toMessageList(java.lang.Object)
	 */
	public List toMessageList(Object object) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Method toMessageList() not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see com.melnebex.fix.message.ITransformer#toObject(com.melnebex.fix.message.Message[])
	 */
	public Object toObject(Message[] messages) throws IllegalArgumentException, UnsupportedOperationException {
		throw new UnsupportedOperationException("Method toObject() not yet implemented.");
	}

	/* (non-Javadoc)
	 * @see com.melnebex.fix.message.ITransformer#toObjectList(com.melnebex.fix.message.Message[])
	 */
	public List toObjectList(Message[] messages) throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Method toObjectList() not yet implemented.");
	}

	/**
	 * Sets the attributes of this transformer. Only the
	 * ATTRIBUTE_PARTY_DELIMITER attribute is read. It should<br/>
	 * be noted that attributes are case sensitive so the user should be<br/>
	 * careful in entering the attribute name properly.
	 * @param attributes the attributes
	 */
	public void setAttributes(Hashtable attributes) {		
		// The key lookup is case sensitive. A missing key leaves the current delimiter in place,
		// and a value that is not a String causes a ClassCastException.
		String partyDelim = (String)attributes.get(ATTRIBUTE_PARTY_DELIMITER);
		if (partyDelim != null) {
			PARTY_DELIMITER = partyDelim;
			if (logger.isDebugEnabled()) logger.debug("Party Delimiter set to " + PARTY_DELIMITER);
		}
	}
	
	/**
	 * Gets a session id from a message event.
	 * @param messageEvent the message event
	 * @return <String> the session Id
	 */
	private String getSessionID(MessageEvent messageEvent) {
		if (logger.isDebugEnabled()) logger.debug("getSessionID(" + messageEvent + ") called");
		
		Object source = messageEvent.getSource();
		IConnectionPoint cp = null;
		
		if (source instanceof Session) {
			cp = ((Session)source).getConnectionPoint();
		} else if (source instanceof SessionManager) {
			cp = ((SessionManager)source).getConnectionPoint();
		} else if (source instanceof FIXMessageProcessorBase) {
			cp = ((FIXMessageProcessorBase)source).getSessionManager().getConnectionPoint();
		} else if (source instanceof SessionImpl) {
			try {
				cp = ((SessionImpl)source).getConnectionPoint();
			} catch (RemoteException e) {
				throw new IllegalArgumentException("Unable to access event source: " + source);
			}
		} else if (source instanceof SessionManagerImpl) {
			try {
				cp = ((SessionManagerImpl)source).getConnectionPoint();
			} catch (RemoteException e) {
				throw new IllegalArgumentException("Unable to access event source: " + source);
			}
		} else {
			// An unrecognised source still yields an id, its toString, and a null source yields
			// "none", so status messages are built for any event. This branch returns early, which
			// is the only way cp could still be null below.
			return (source == null) ? "none" : source.toString();
		}
		// For example, external party "BROKER", our party "DESK" and the default delimiter give
		// "BROKER_DESK".
		return 
			cp.getExternalParty().toString() + PARTY_DELIMITER + cp.getOurParty().toString();
	}
	
	/* (non-Javadoc)
	 * @see com.melnebex.fix.processor.IMessageProcessorEventTransformer#toConnectionStatusMessage(com.melnebex.util.messaging.MessageEvent, boolean)
	 */
	public Object toConnectionStatusMessage(MessageEvent messageEvent, boolean status) {
		if (logger.isDebugEnabled()) logger.debug("toConnectionStatusMessage(" + messageEvent + ", " + status + ") called");
		
		String sessionId = getSessionID(messageEvent);
		
		// With session id "BROKER_DESK" and status true this builds
		// "SESSION_ID:BROKER_DESK/CONNECTED:true".
		StringBuffer buffer = new StringBuffer(SESSION_ID);
		buffer.append(INTRA_FIELD_DELIMITER);
		buffer.append(sessionId);
		buffer.append(FIELD_DELIMITER);
		buffer.append(CONNECTED);
		buffer.append(INTRA_FIELD_DELIMITER);
		buffer.append(status);
			
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see com.melnebex.fix.processor.IMessageProcessorEventTransformer#toExceptionMessage(com.melnebex.util.messaging.MessageEvent, java.lang.Exception)
	 */
	public Object toExceptionMessage(MessageEvent messageEvent, Exception e) {
		if (logger.isDebugEnabled()) logger.debug("toExceptionMessage(" + messageEvent + ", " + e + ") called");
		
		String sessionId = getSessionID(messageEvent);
		
		StringBuffer buffer = new StringBuffer(SESSION_ID);
		buffer.append(INTRA_FIELD_DELIMITER);
		buffer.append(sessionId);
		buffer.append(FIELD_DELIMITER);
		buffer.append(EXCEPTION);
		buffer.append(INTRA_FIELD_DELIMITER);
		// The exception is appended through its toString, which is its class name plus message.
		// For example, a session "BROKER_DESK" gives
		// "SESSION_ID:BROKER_DESK/EXCEPTION:java.io.IOException: closed", and a null exception
		// appends "null".
		buffer.append(e);
		
		return buffer.toString();
	}

	/* (non-Javadoc)
	 * @see com.melnebex.fix.processor.IMessageProcessorEventTransformer#toResetMessage(com.melnebex.util.messaging.MessageEvent)
	 */
	public Object toResetMessage(MessageEvent messageEvent) {
		if (logger.isDebugEnabled()) logger.debug("toResetMessage(" + messageEvent + ") called");
		
		String sessionId = getSessionID(messageEvent);
		
		// A reset message carries only the session field, for example "SESSION_ID:BROKER_DESK",
		// with no trailing field delimiter.
		StringBuffer buffer = new StringBuffer(SESSION_ID);
		buffer.append(INTRA_FIELD_DELIMITER);
		buffer.append(sessionId);
		
		return buffer.toString();
	}
}
