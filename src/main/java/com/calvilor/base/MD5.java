package com.calvilor.base;

import com.calvilor.domain.DumpLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5
{
	/**
	 * True when the file's MD5 digest, as hex, equals the expected checksum (case ignored).
	 * A file that cannot be read does not match.
	 */
	public static boolean checkMD5(String md5, File file)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try
			{
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					digest.update(buf, 0, len);
			} finally
			{
				in.close();
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b));
			return hex.toString().equalsIgnoreCase(md5);
		} catch (Exception e)
		{
			DumpLogger.log("MD5. Exception checking " + file + ": " + e.getMessage());
			return false;
		}
	}
}
