/*
 * A Serializable pair of an ack id and its Row, with getters and setters for both. The fields have
 * package access, so code in the same package can change them directly.
 */
package com.melnebex.fix.socketadapter.advanced.util;

import com.melnebex.util.text.table.Row;

import java.io.Serializable;

public class AckHolder implements Serializable
{
    private static final long serialVersionUID = -1464578281402460404L;

    String AckId;
    Row Ack;

    public AckHolder(String id, Row ack) {
        AckId = id;
        Ack = ack;
    }

    public String getAckId() {
        return AckId;
    }

    public void setAckId(String ackId) {
        AckId = ackId;
    }

    public Row getAck() {
        return Ack;
    }

    public void setAck(Row ack) {
        Ack = ack;
    }

}
