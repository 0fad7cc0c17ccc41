package com.garbebex.hsm.util;

/**
 * 字节数据与编码形式之间的转换接口。
 */
public interface Translator
{
	/**
	 * Return the size in bytes of the encoded format of a block of data.
	 * 
	 * @return size in bytes of the encoded block output.
	 */
	int getEncodedBlockSize();

	/**
	 * Encode the input data producing a modified hex output for this
	 * encoder.
	 * 
	 * @param in data from the original data stream.
	 * @param inOff the offset within the data input array to be
	 *            encoded.
	 * @param length the number of bytes in the data array to be
	 *            encoded.
	 * @param out the array to be filled with the hex represented by in.
	 * @param outOff the offset into the output string where the hex
	 *            representation of the in array is to start.
	 * @return the number of characters produced.
	 */
	int encode(byte[] in, int inOff, int length, 
			byte[] out, int outOff);

	/**
	 * Return the minimum size in bytes of the decoded form of the passed
	 * in encoded data. This method returns a correct value only if the
	 * passed in encoded data contains characters of this Encoder's alphabet.
	 * 
	 * @return the decoded block size for this encoder.
	 */
	int getDecodedBlockSize();

	/**
	 * Decode the in array writing the decoded bytes to the
	 * output array starting at outOff.
	 * 
	 * @param in the byte array of encoded data to be decoded.
	 * @param inOff the offset in the in array where the data to be
	 *            decoded starts.
	 * @param length the number of characters from the in array to be
	 *            decoded.
	 * @param out the byte array to hold the decoded output.
	 * @param outOff the offset in the out array to start putting bytes.
	 * @return the number of bytes produced.
	 */
	int decode(byte[] in, int inOff, int length,
			   byte[] out, int outOff);
}
