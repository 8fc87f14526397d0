/*
 * Checks that PsiphonChannelBuffer keeps bytes at the absolute positions they were written to,
 * through move, read and the growth of its array past INIT_SIZE.
 */
package com.trilead.ssh2.channel;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PsiphonChannelBufferTest {

    @Test
    public void keepsBytesThroughReadMoveAndGrowth() throws Exception {
        PsiphonChannelBuffer buffer = new PsiphonChannelBuffer();
        byte[] data = {1, 2, 3, 4, 5};
        // Writes data[1..3], that is 2, 3, 4, at position 10; move then copies those three bytes
        // to position 100, so reading from 100 gives {2, 3, 4}.
        buffer.write(10, data, 1, 3);
        buffer.move(10, 100, 3);
        byte[] out = new byte[3];
        buffer.read(100, out, 0, 3);
        assertArrayEquals(new byte[]{2, 3, 4}, out);

        // Reaching the end of the 35000-byte array doubles it before the write; old bytes stay.
        buffer.write(PsiphonChannelBuffer.INIT_SIZE - 2, data, 0, 5);
        byte[] tail = new byte[5];
        buffer.read(PsiphonChannelBuffer.INIT_SIZE - 2, tail, 0, 5);
        assertArrayEquals(data, tail);
        // The test expects position 10 to still hold 2, 3, 4 after both the move and the growth.
        buffer.read(10, out, 0, 3);
        assertArrayEquals(new byte[]{2, 3, 4}, out);
    }
}
