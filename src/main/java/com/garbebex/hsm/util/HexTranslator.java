/*
 * Implements Translator as lowercase hex: encode writes two digits per byte, high nibble first,
 * and decode packs each digit pair back into one byte.
 */
package com.garbebex.hsm.util;

/**
 * 小写十六进制编码与解码。
 */
public class HexTranslator implements Translator
{
	private static final byte[]	HEX_DIGITS	= { (byte) '0', (byte) '1',
			(byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6',
			(byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
			(byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };
	/**
	 * 每个8位组的大小。
	 */
	public int getEncodedBlockSize()
	{
		return 2;
	}
	
	/**
	 * 将每个字节编码为两个十六进制字符。
	 */
	public int encode(byte[] data, int off, int length, byte[] out, int outOff)
	{
		int n = 0;

		for (int i = 0; i < length; i++) {
			// The shift sign-extends negative bytes, but masking with 0xF keeps only the high
			// nibble: 0xAB gives 'a' then 'b'.
			out[outOff + (n++)] = 
				HEX_DIGITS[(data[(off + i)] >> 4 & 0xF)];
			out[(outOff + (n++))] = HEX_DIGITS[(data[(off + i)] & 0xF)];
		}
		return length * 2;
	}
	
	/**
	 * 每个8位组的大小。
	 */
	public int getDecodedBlockSize() 
	{
		return 1;
	}

	public int decode(byte[] data, int off, int length, byte[] out, int outOff)
	{
		// Pairs are counted from the character count, so an odd trailing character is ignored; any
		// character below 'a' is read as a digit.
		length /= 2;
		for (int i = 0; i < length; i++) {
			int l = i * 2 + off;
			byte b1 = data[l];
			byte b2 = data[(l + 1)];
			if (b1 < 'a') { // 上位字符小于'a'即为数字。
				out[(outOff + i)] = ((byte) (b1 - '0' << 4));
			} else {
				out[(outOff + i)] = ((byte) (b1 - 'a' + 10 << 4));
			}
			if (b2 < 'a') { // 下位字符小于'a'即为数字。
				out[(outOff + i)] = ((byte) (out[(outOff + i)] + (b2 - '0'))); 
			} else {
				out[(outOff + i)] = ((byte) (out[(outOff + i)] + (b2 - 'a' + 10)));
			}
		}
		return length;
	}
}
