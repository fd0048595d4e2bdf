/*
 * Checks Sdbi's symmetric encryption under one fixed 16-byte key. The cases are the first
 * ciphertext block of a known 8-byte input, round trips of UTF-8 text and of empty input, and the
 * error raised when decrypting with a key that differs only in its last byte.
 */
package com.alderel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.spongycastle.util.encoders.Hex;

public class SdbiTest {

	private final Sdbi sdbi = new Sdbi();
	private final byte[] key = Hex.decode("00010002000300040005000600070008");

	@Test
	public void encryptsTheKnownBlockAndDecryptsBack() throws Exception {
		byte[] cipher = sdbi.SDBIEncryptData(Hex.decode("0000000100020003"), key);
		// 8 bytes of data plus a whole block of padding; the first block is the cipher's test vector.
		assertEquals("11fbed2b01986de5", Hex.toHexString(cipher).substring(0, 16));
		assertEquals(16, cipher.length);
		byte[] text = "证书 PIN 1234567".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(text, sdbi.SDBIDecryptData(sdbi.SDBIEncryptData(text, key), key));
		// Even empty input must come back as an empty array after encryption and decryption.
		assertArrayEquals(new byte[0], sdbi.SDBIDecryptData(sdbi.SDBIEncryptData(new byte[0], key), key));
	}

	@Test
	public void wrongKeyEndsInDecryptError() {
		byte[] wrong = Hex.decode("00010002000300040005000600070009");
		try {
			sdbi.SDBIDecryptData(sdbi.SDBIEncryptData("hello".getBytes(StandardCharsets.UTF_8), key), wrong);
			fail();
		} catch (Exception e) {
			assertEquals("解密错误", e.getMessage());
		}
	}
}
