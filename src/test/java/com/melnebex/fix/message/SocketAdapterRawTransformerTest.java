/*
 * Checks the texts SocketAdapterRawTransformer builds for connection status, exception and reset
 * events: they name the session by the parties joined by a delimiter, a partyDelimiter attribute
 * changes that delimiter, and an event without a session gives "none".
 */
package com.melnebex.fix.message;

import static org.junit.jupiter.api.Assertions.*;

import com.melnebex.fix.manager.SessionManager;
import com.melnebex.util.messaging.MessageEvent;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The texts SocketAdapterRawTransformer gives session events.
 */
class SocketAdapterRawTransformerTest
{
	@Test
	void statusExceptionAndResetTextsNameTheSession() throws Exception
	{
		SocketAdapterRawTransformer t = new SocketAdapterRawTransformer();
		// The third constructor argument comes first in the session text, then the second, joined
		// by "_" until an attribute sets another delimiter.
		MessageEvent event = new MessageEvent(new SessionManager("s", "CLIENT", "BROKER"), null);
		assertEquals("SESSION_ID:BROKER_CLIENT/CONNECTED:true", t.toConnectionStatusMessage(event, true));
		assertEquals("SESSION_ID:BROKER_CLIENT/EXCEPTION:java.lang.Exception: boom", t.toExceptionMessage(event, new Exception("boom")));
		assertEquals("SESSION_ID:BROKER_CLIENT", t.toResetMessage(event));

		Hashtable attributes = new Hashtable();
		attributes.put("partyDelimiter", "::");
		// Once "::" is set, it replaces "_" between the parties.
		t.setAttributes(attributes);
		assertEquals("SESSION_ID:BROKER::CLIENT/CONNECTED:false", t.toConnectionStatusMessage(event, false));

		// A null session is written as "none", and a null exception as "null".
		MessageEvent none = new MessageEvent(null, null);
		assertEquals("SESSION_ID:none/EXCEPTION:null", t.toExceptionMessage(none, null));
		assertEquals("SESSION_ID:none", t.toResetMessage(none));
	}
}
