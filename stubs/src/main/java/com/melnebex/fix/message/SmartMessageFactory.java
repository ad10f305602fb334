package com.melnebex.fix.message;

/**
 * Stand-in for the FIX engine's SmartMessageFactory: builds session and business rejects of a
 * given FIX version.
 */
public class SmartMessageFactory
{
	private String beginString_;

	public SmartMessageFactory(String beginString)
	{
		beginString_ = beginString == null ? "FIX.4.2" : beginString;
	}

	/**
	 * @return a Business Message Reject (35=j) of the reference message
	 */
	public Message createBusinessReject(Message ref, String reason, String text)
	{
		Message reject = create("j");
		reject.setField("45", String.valueOf(ref.getMessageSeq()));
		reject.setField("372", ref.getValue(35));
		reject.setField("380", reason);
		reject.setField("58", text);
		return reject;
	}

	/**
	 * @return a session level Reject (35=3) of the reference message
	 */
	public Message createReject(Message ref, int refTag, String reason, String text)
	{
		Message reject = create("3");
		reject.setField("45", String.valueOf(ref.getMessageSeq()));
		if (refTag > 0) reject.setField("371", refTag);
		reject.setField("373", reason);
		reject.setField("58", text);
		return reject;
	}

	public void copySenderTargetIDs(Message from, Message to, boolean swap)
	{
		String sender = from.getSenderParty();
		String target = from.getTargetParty();
		to.setField("49", swap ? target : sender);
		to.setField("56", swap ? sender : target);
	}

	private Message create(String type)
	{
		Message message = new Message(type);
		message.setField("8", beginString_);
		return message;
	}
}
