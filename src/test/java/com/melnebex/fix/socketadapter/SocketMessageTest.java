package com.melnebex.fix.socketadapter;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The framing rules of both SocketMessage classes and of the Coppelia streams.
 */
class SocketMessageTest
{
	static ByteArrayInputStream in(String s)
	{
		return new ByteArrayInputStream(s.getBytes());
	}

	static void assertUnreadable(String frame, boolean large, String reason)
	{
		try
		{
			SocketMessage.readMessage(in(frame), large);
			fail("read: " + frame);
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains(reason), e.getMessage());
		}
	}

	@Test
	void basicFramesWriteAndReadBackWithAndWithoutIdAndData() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SocketMessage((byte)'0', "ab".getBytes(), "x").writeMessage(out);
		assertEquals("\u0002000006" + "0x\u0003ab\u0004", out.toString());
		new SocketMessage((byte)'2', (byte[])null, null).writeMessage(out);
		new SocketMessage((byte)'1', "d".getBytes()).writeMessage(out, false);
		assertEquals("SocketMessage[type=50 id=null data=null]", new SocketMessage((byte)'2', (byte[])null, null).toString());

		ByteArrayInputStream frames = new ByteArrayInputStream(out.toByteArray());
		SocketMessage m = SocketMessage.readMessage(frames);
		assertEquals('0', m.type_);
		assertEquals("x", m.id_);
		assertEquals("ab", new String(m.data_));
		m = SocketMessage.readMessage(frames);
		assertEquals("", m.id_);
		assertEquals(0, m.data_.length);
		assertEquals("d", new String(SocketMessage.readMessage(frames).data_));
	}

	@Test
	void basicFramesRefuseBadLengthsAndMissingDelimiters() throws Exception
	{
		assertUnreadable("\u0002000000", false, "out of bounds");
		assertUnreadable("\u00020000x1", false, "length is invalid");
		assertUnreadable("X000004" + "0\u0003a\u0004", false, "not STX");
		assertUnreadable("\u0002000004" + "0\u0003ab", false, "EOT");
		assertNull(SocketMessage.readMessage(in("\u0002000003" + "0a\u0004")));
		try
		{
			new SocketMessage((byte)'0', new byte[SocketMessage.MAX_DATA_LENGTH]).writeMessage(new ByteArrayOutputStream());
			fail("wrote an over-long frame");
		}
		catch (IOException e)
		{
		}
	}

	@Test
	void largeFramesUseNineDigitLengths() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] data = new byte[SocketMessage.MAX_DATA_LENGTH];
		new SocketMessage((byte)'0', data, "id").writeMessage(out, true);
		assertEquals("\u0002001000004", new String(out.toByteArray(), 0, 10));
		SocketMessage m = SocketMessage.readMessage(new ByteArrayInputStream(out.toByteArray()), true);
		assertEquals("id", m.id_);
		assertEquals(data.length, m.data_.length);
		assertUnreadable("\u00020010000040\u0003", false, "end of stream");
	}

	@Test
	void coppeliaFramesCarryLengthHeaderNackMarkerAndSoh() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CoppeliaBufferedOutputStream out = new CoppeliaBufferedOutputStream(bytes);
		new SocketMessage((byte)'1', "a=b\u0001".getBytes()).writeMessage(out);
		new SocketMessage((byte)'3', "no", "id").writeMessage(out);
		new SocketMessage((byte)'2', (byte[])null, "dropped").writeMessage(out);
		new SocketMessage((byte)'3', (byte[])null, "empty").writeMessage(out);
		assertEquals("000000005\u0001a=b\u0001\n" + "0001=0003\u0001no\n" + "0001=0001\u0001\n", bytes.toString());

		SocketMessage m = SocketMessage.readMessage(new CoppeliaBufferedInputStream(in("0001=0005\u0001a=b\u0001\n")));
		assertEquals('0', m.type_);
		assertEquals("a=b\u0001", m.id_);
		assertEquals("a=b\u0001", new String(m.data_));
		try
		{
			SocketMessage.readMessage(new CoppeliaBufferedInputStream(in("000000004\u0001a=b\n")));
			fail("read a body without its closing SOH");
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage().contains("SOH"), e.getMessage());
		}
	}

	@Test
	void advancedFramesWriteAndReadBackAndRefuseBadFrames() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new com.melnebex.fix.socketadapter.advanced.SocketMessage((byte)'8', "tab", "me").writeMessage(out);
		new com.melnebex.fix.socketadapter.advanced.SocketMessage((byte)'2', (byte[])null).writeMessage(out);
		assertEquals("\u0002000008" + "8me\u0003tab\u0004" + "\u0002000003" + "2\u0003\u0004", out.toString());
		ByteArrayInputStream frames = new ByteArrayInputStream(out.toByteArray());
		com.melnebex.fix.socketadapter.advanced.SocketMessage m = com.melnebex.fix.socketadapter.advanced.SocketMessage.readMessage(frames);
		assertEquals("me", m.ackId_);
		assertEquals("tab", new String(m.data_));
		assertEquals("", com.melnebex.fix.socketadapter.advanced.SocketMessage.readMessage(frames).ackId_);

		assertNull(com.melnebex.fix.socketadapter.advanced.SocketMessage.readMessage(in("\u0002000003" + "0a\u0004")));
		String[] bad = { "X000003" + "0\u0003\u0004", "\u0002000003" + "0\u0003a", "\u00029999999", "\u0002-00001" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				com.melnebex.fix.socketadapter.advanced.SocketMessage.readMessage(in(bad[i]));
				fail("read: " + bad[i]);
			}
			catch (IOException e)
			{
			}
		}
	}
}
