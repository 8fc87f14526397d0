/*
 * Holds channel bytes in one array that callers address by absolute offsets: writes copy in and
 * grow the array when needed, reads copy out, and moves shift bytes within it. Every public method
 * holds the object's lock.
 */
package com.trilead.ssh2.channel;

import java.io.IOException;

public class PsiphonChannelBuffer {

	static final int INIT_SIZE = 35000;
	static final int MAX_SIZE = Channel.CHANNEL_BUFFER_SIZE;

	private byte[] mBuffer = new byte[INIT_SIZE];

	public synchronized void read(int src, byte[] dest, int destOffset, int len) {
		System.arraycopy(mBuffer, src, dest, destOffset, len);
	}

	public synchronized void write(int dest, byte[] src, int srcOffset, int len) throws IOException {
		// The array doubles when a write would reach its last index or go past it. For example,
		// dest 34990 with len 10 on 35000 bytes gives 35000 >= 35000, so the array grows to 70000
		// first.
		if (dest+len >= mBuffer.length) {
			resize();
		}
		System.arraycopy(src, srcOffset, mBuffer, dest, len);
	}

	public synchronized void move(int src, int dest, int len) throws IOException {
		System.arraycopy(mBuffer, src, mBuffer, dest, len);
	}

	private void resize() throws IOException {
		try {
			byte[] new_buffer = new byte[mBuffer.length*2];
			System.arraycopy(mBuffer, 0, new_buffer, 0, mBuffer.length);
			mBuffer = new_buffer;
		}
		catch (OutOfMemoryError e) {
			// If allocation fails while doubling, the error is reported as an IOException and the
			// old array stays in place.
			throw new IOException();
		}
	}
}
