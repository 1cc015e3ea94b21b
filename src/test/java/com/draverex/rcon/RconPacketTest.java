/*
 * Round-trips RconPacket through byte streams. A written packet with a multi-byte UTF-8 body has
 * to start with its little-endian length and read back unchanged. Empty input and a length under
 * 10 have to fail.
 */
package com.draverex.rcon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RconPacketTest {

    private static DataInputStream stream(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Test
    void writtenPacketReadsBackWithLittleEndianLength() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // é takes 2 bytes and ✓ takes 3 in UTF-8, so this 7-character body is 10 bytes.
        RconPacket.write(out, 42, 2, "héllo ✓");
        byte[] bytes = out.toByteArray();
        // 10 + 10 UTF-8 bytes of body
        assertArrayEquals(new byte[] {20, 0, 0, 0}, Arrays.copyOf(bytes, 4));
        RconPacket packet = RconPacket.read(stream(bytes));
        assertEquals(42, packet.getRequestId());
        assertEquals(2, packet.getType());
        assertEquals("héllo ✓", packet.getBody());
    }

    @Test
    void endOfStreamAndBadLengthsFail() {
        assertThrows(EOFException.class, () -> RconPacket.read(stream(new byte[0])));
        IOException shortPacket = assertThrows(IOException.class,
                () -> RconPacket.read(stream(new byte[] {9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
        // Checking the exact class makes sure this came from the length check, not from an
        // EOFException caused by running out of bytes.
        assertEquals(IOException.class, shortPacket.getClass());
    }
}
