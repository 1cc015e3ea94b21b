package com.draverex.rcon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One RCON packet: int32 length, request id and type (little-endian), a UTF-8 body and two zero
 * bytes. The length counts the bytes after it.
 */
public final class RconPacket {

    /** Request id, type and the two zero bytes. */
    private static final int MIN_LENGTH = 10;
    private static final int MAX_LENGTH = 4096;

    private final int requestId;
    private final int type;
    private final String body;

    private RconPacket(int requestId, int type, String body) {
        this.requestId = requestId;
        this.type = type;
        this.body = body;
    }

    /**
     * Reads one packet.
     *
     * @throws java.io.EOFException at the end of the stream
     * @throws IOException for a length under 10 or over 4096
     */
    public static RconPacket read(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        if (length < MIN_LENGTH || length > MAX_LENGTH) {
            throw new IOException("Bad RCON packet length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return new RconPacket(buffer.getInt(), buffer.getInt(),
                new String(bytes, 8, length - MIN_LENGTH, StandardCharsets.UTF_8));
    }

    /**
     * Writes one whole packet and flushes.
     */
    public static void write(OutputStream out, int requestId, int type, String body) throws IOException {
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(4 + MIN_LENGTH + bodyBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(MIN_LENGTH + bodyBytes.length).putInt(requestId).putInt(type).put(bodyBytes);
        out.write(buffer.array());
        out.flush();
    }

    public int getRequestId() {
        return requestId;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }
}
