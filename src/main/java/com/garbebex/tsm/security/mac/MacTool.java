/*
 * Computes short MAC codes from message data with a DES key, returning an empty string instead of
 * throwing whenever the data or key fails validation. computeAppMAC zero-pads the ASCII bytes to
 * 8-byte blocks and XORs the blocks together. It then hex-encodes the 8-byte result into 16 bytes,
 * DES-encrypts the first half, XORs that with the second half and encrypts again. computeClientMac
 * hex-encodes raw bytes, pads them and hands them to a triple-DES MAC. The two methods share only
 * the logger and can be called in any order.
 */
package com.garbebex.tsm.security.mac;

import java.nio.charset.StandardCharsets;

import com.garbebex.commons.crypto.WDDesCryptoUtil;
import com.garbebex.commons.crypto.pboc.WDPBOCUtil;
import com.garbebex.commons.jce.JceBase.Padding;
import com.garbebex.commons.lang.WDByteUtil;
import com.garbebex.commons.lang.WDStringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.util.encoders.Hex;

/**
 * MAC 运算工具类
 */
public class MacTool {
	
	/* LOGGER */
	private static final Log LOG = LogFactory.getLog(MacTool.class);
	
	/**
	*@Desc 申请MAC运算
	*@param indata 待计算密文
	*@param key 计算的密钥
	*@return 返回的MAC码
	*/
	public static String computeAppMAC(String indata, String key) {
		LOG.info("Apply MAC: begin to compute apply mac....");
		long beginTime = System.currentTimeMillis();
		// 未计算完MAC码前默认返回空码
		String mac = "";
		// 如果请求参数为空
		if (indata == null || "".equals(indata)) {
			LOG.error("Apply MAC: indata is null");
			return mac;
		}
		
		if (key == null || "".equals(key)) {
			LOG.error("Apply MAC: key is null");
			return mac;
		}
		
		// The key must be exactly 16 characters; any other length yields "" and computes nothing.
		if (key.length() != 16) {
			LOG.error("Apply MAC: key's length not 16");
			return mac;
		}
		
		// 临时存储运算结果密钥
		byte[] tmpMac = new byte[8];
		byte[] tmpkey1 = new byte[8];
		byte[] tmpkey2 = new byte[8];
		// 将请求参数转成字节数组
		byte[] inDataBytes = indata.getBytes(StandardCharsets.US_ASCII);
		// 补位后的数据长度
		int paddedLen = inDataBytes.length;
		// Rounds up to the next multiple of 8, for example 13 bytes become 16 and 16 stays 16;
		// empty input was rejected above, so the length is at least 8.
		while (paddedLen % 8 != 0) {
			paddedLen++;
		}
		// 补位后的请求参数
		byte[] paddedData = new byte[paddedLen];
		// 请求参数复制补位后的数组
		System.arraycopy(inDataBytes, 0, paddedData, 0, inDataBytes.length);
		// paddedData[]补0x00到paddedData.length长度
		for (int i = inDataBytes.length; i < paddedData.length; i++) {
			paddedData[i] = 0x00;
		}
		
		// 数据运算前的初始化
		System.arraycopy(paddedData, 0, tmpMac, 0, 8);
		// 将源数组中从第一块数据(除了起始块，MAC是从起始块开始异或的)开始到最后一块数据
		// 依次循环与MAC码进行异或运算, 直到所有的数据块都异或结束 (包括补位的补0)
		for (int i = 1; i < paddedData.length / 8; i++) {
			// A fresh 8-byte buffer is allocated for each block after the first.
			byte[] tmpData = new byte[8];
			// 将源数组中MAC处理数据块复制到中间数组中
			System.arraycopy(paddedData, i * 8, tmpData, 0, 8);
			// 处理数据块与前一个数据块运算结果进行异或运算
			for (int j = 0; j < tmpData.length; j++) {
				// After the loop, tmpMac is the XOR of every block; for input of 8 bytes or fewer
				// the loop never runs and tmpMac is just the padded first block.
				tmpMac[j] ^= tmpData[j];
			}
		}
		// 因为后续涉及进行2次DES运算，所以需要将运算结果转成
		// 16进制字符数组后再存入字节数组
		byte[] macToHex = Hex.encode(tmpMac);
		// 将转换后的macToHex前8位复制入tmpkey1[]
		System.arraycopy(macToHex, 0, tmpkey1, 0, 8);
		// 将转换后macToHex第9到16位的数据复制到tmpkey2[]
		System.arraycopy(macToHex, 8, tmpkey2, 0, 8);
		
		// 对前8位进行DES加密
		String encryStr =  WDDesCryptoUtil.ecb_encrypt(key,
				WDByteUtil.bytes2HEX(tmpkey1),
				Padding.NoPadding);
		// 将加密出来的密文转换成byte
		byte[] tmpMac2 = WDByteUtil.HEX2Bytes(encryStr);
		// 前8位加密结果与后8位进行异或运算
		for (int i = 0; i < 8; i++) {
			// tmpMac2 comes from encrypting one 8-byte block with NoPadding, so indexes 0 to 7 are
			// assumed present.
			tmpMac2[i] ^= tmpkey2[i];
		}
		// 对第二轮计算结果进行DES运算
		String outputMac =  WDDesCryptoUtil.ecb_encrypt(key,
				WDByteUtil.bytes2HEX(tmpMac2),
				Padding.NoPadding);
		// Only the first 8 characters of the final ciphertext string are returned.
		mac = outputMac.substring(0, 8);
		long endTime = System.currentTimeMillis();
		LOG.info("Apply MAC: compute mac finish,it is: " + mac + ", cost time: " + (endTime - beginTime) + " Millis");
		return mac;
		
	}
	
	/**
	*@Desc 客户端MAC运算
	*@param msg 待计算数据
	*@param key 计算的密钥
	*@return 返回的MAC码
	*/
	public static String computeClientMac(byte[] msg, String key) {
		LOG.info("Client MAC: begin to compute client mac....");
		long beginTime = System.currentTimeMillis();
		// 未计算完MAC码前默认返回
		String clientMac = "";
		if (msg == null || msg.length == 0) {
			LOG.error("Client MAC: indata is null");
			return clientMac;
		}
		
		if (key == null || "".equals(key)) {
			LOG.error("Client MAC: key is null");
			return clientMac;
		}
		
		// This method expects a 32-character key, twice the length computeAppMAC accepts.
		if (key.length() != 32) {
			LOG.error("Client MAC: key's length not 32");
			return clientMac;
		}
		
		String paddingMsg = WDStringUtil.paddingTailMutipBy16(WDByteUtil.bytes2HEX(msg),"20");
		// NoPadding is passed here, so the "20" tail padding above is the only alignment; the
		// initial vector is sixteen '0' characters.
		String oldMac = WDPBOCUtil.triple_des_mac(key, paddingMsg , Padding.NoPadding, "0000000000000000");
		// Like computeAppMAC, only the first 8 characters of the MAC string are returned.
		clientMac = oldMac.substring(0, 8);
		long endTime = System.currentTimeMillis();
		LOG.info("Client MAC: compute client mac finish,it is: " + clientMac + ", cost time: " + (endTime - beginTime) + " Millis");
		return clientMac;
	}
}
