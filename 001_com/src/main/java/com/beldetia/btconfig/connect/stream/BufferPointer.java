package com.beldetia.btconfig.connect.stream;

//流缓冲读取的 buffer 对象.
public class BufferPointer {
	/**
	 * Holds the array plus the window inside it that holds valid bytes.
	 */
	public byte[] buffer;
	/**
	 * Index of the first valid byte in buffer.
	 */
	public int offset;
	public int count;
}
