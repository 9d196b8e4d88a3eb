/*
 * Pairs a byte array with a separate int length, both public and unchecked against each other.
 */
package com.fennenex.lib.obj;

public class ByteChunk {
	public ByteChunk(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	public byte[] data;
	public int length;
}
