/*
 * Reads and writes account settings in the app's default SharedPreferences. The password is stored
 * AES-encrypted and Base64-encoded under "pwdata", keyed by the first 16 bytes of
 * NetworkHelper.getSecret(). encrypt and decrypt turn every failure into null, so callers see a
 * missing or unreadable password as empty. Writes go through putLong and putString, which save
 * asynchronously with apply().
 */
package com.velledex.android.whistle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AccountPreferences {
	final SharedPreferences prefs;
	
	AccountPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	void reset() {
	}
	
	private void putLong(String key, long value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
	}
	
	private void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value != null) {
			editor.putString(key, value);
		}
		else {
			// A null value deletes the key, so the string getters fall back to their null default.
			editor.remove(key);
		}
		editor.apply();		
	}
	
	// gets an AES cipher with a 128-bit key, encrypt mode (opmode=1) or decrypt mode (opmode=2)
	private Cipher createCipher(int opmode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Bytes 0 to 15 of the secret form a 128-bit key; a secret shorter than 16 bytes makes
        // SecretKeySpec throw, and the callers' catch turns that into null.
        byte[] secret = NetworkHelper.getSecret().getBytes();
        
        SecretKeySpec skeySpec = new SecretKeySpec(secret, 0, 16, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(opmode, skeySpec);
		return cipher;
	}
	
	private String encrypt(String string) {
		if (string == null) return null;
		try {
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
			byte[] bytes = string.getBytes();
	        return Base64.encodeToString(cipher.doFinal(bytes), Base64.DEFAULT);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	private String decrypt(String string) {
		if (string == null) return null;
        try {
        	Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        	byte[] src = Base64.decode(string, Base64.DEFAULT);
            byte[] decrypted = cipher.doFinal(src);
            return new String(decrypted);
        }
        catch (Exception ex) {
        	return null;
        }
	}
	
	String getAccount() {
		return prefs.getString("account", null);
	}
	
	void setAccount(String value) {
		putString("account", value);
	}
	
	String getProxyHost() {
		return "proxy.voice.example";
	}
	
	void setPassword(String value) {
		// If encryption fails the result is null, and putString then removes the stored password
		// rather than keeping the old one.
		value = encrypt(value);
		putString("pwdata", value);
	}
	
	/**
	 * Java-style getter/setter for last C2DM registration id
	 */
	void setC2dmRegId(String value) { putString("c2dm_reg_id", value); }
	String getC2dmRegId() { return prefs.getString("c2dm_reg_id", null); }
	
	// records the time of the last C2DM registration
	void markC2dmRegTime() { putLong("c2dm_reg_time", new Date().getTime()); }
	/**
	 * 0 means no registration time has been recorded.
	 */
	long getC2dmRegTime() { return prefs.getLong("c2dm_reg_time", 0); }
	
	String getPassword() {
		String pw = decrypt(prefs.getString("pwdata", null));
		// Missing and undecryptable data both yield an empty string rather than null.
		return (pw != null) ? pw : "";
	}
	
	void setNotifications(int value) { putLong("notifications", value); }
	/**
	 * Stored as a long and narrowed back to int; 2 is returned when nothing has been set.
	 */
	int getNotifications() { return (int)prefs.getLong("notifications", 2); }
	
	boolean isProductionAccount() {
		boolean result = false;
		String username = getAccount();
		// Only a non-empty account name can count; the proxy must then match one of the two listed
		// hosts.
		if (username != null && username.length() != 0) {
			String proxy = getProxyHost();
			if (proxy != null && proxy.length() != 0) {
				result = proxy.equals("proxy.voice.example") || proxy.equals("testproxy.voice.example");
			}
		}
		return result;
	}

	boolean isTestProxy() {
		String proxy = getProxyHost();
		return proxy != null && proxy.equals("testproxy.voice.example");
	}
}
