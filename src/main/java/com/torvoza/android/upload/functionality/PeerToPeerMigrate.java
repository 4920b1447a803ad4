/*
 * Holds the request and header names shared by both phones in the transfer, builds the mDNS
 * service type from a pairing code, and hashes an IP address with HMAC-SHA1 keyed by the logged-in
 * user's id.
 */
package com.torvoza.android.upload.functionality;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.fenvilix.torvoza.api.entity.SessionProvider;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class PeerToPeerMigrate
{
	public static final String GET_FILES = "getFiles";

	public static final String GET_FILE = "getFile";
	
	public static final String GET_TN = "getTn";

	public static final String FILENAME = "Filename";

	public static final String AUTH_TOKEN = "Auth-Token";

	public static final String DONE = "done";

	public static final String TORVOZA_CONTACTS = "TorvozaContacts";

	static String buildType(String code)
	{
		return "_Torvoza" + code + "._tcp.local.";
	}

	/**
	 * The 20-byte HMAC encodes to 28 Base64 characters ending in one "=", and trim removes the
	 * newline that Base64.DEFAULT appends.
	 */
	public static String getIpHashed(String ip) throws Exception
	{
		byte[] keyBytes = SessionProvider.getSession().getUser().getUserid().getBytes("UTF-8");
		SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(signingKey);

		byte[] rawHmac = mac.doFinal(ip.getBytes("UTF-8"));
		byte[] result = Base64.encode(rawHmac, Base64.DEFAULT);
		String res = new String(result, "UTF-8").trim();
		return res;
	}
}
