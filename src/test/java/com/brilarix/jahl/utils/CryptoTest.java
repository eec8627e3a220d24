/*
 * Checks that Crypto.encrypt hides an 11-digit mobile number and that decrypt with the same key
 * returns it.
 */
package com.brilarix.jahl.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CryptoTest {

	@Test
	public void decryptReversesEncryptWithTheSameKey() throws Exception {
		String cipher = Crypto.encrypt("YOUR_CRYPTO_KEY", "13800000001");
		assertFalse(cipher.contains("13800000001"));
		assertEquals("13800000001", Crypto.decrypt("YOUR_CRYPTO_KEY", cipher));
	}
}
