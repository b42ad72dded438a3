/*
 * Keeps the license bytes passed to setData in one static field shared by the whole process, and
 * decodes them as UTF-8 text when a summary is requested.
 */
package com.hg.doc;

import java.io.UnsupportedEncodingException;

/**
 * 授权信息：LicenseChecker校验签名通过后交给setData的授权数据(UTF-8文本)
 */
public class LicenseData
{
	private static byte[] data;

	/**
	 * 记录已校验的授权数据
	 * 
	 * @param licenseData 授权数据
	 */
	public static void setData(byte[] licenseData)
	{
		data = licenseData;
	}

	/**
	 * 授权摘要：授权数据的文本，没有通过校验的授权时为"未授权"
	 * 
	 * @return 授权摘要
	 */
	public static String getSummary()
	{
		// Before any setData call, or after setData(null), the fixed unlicensed text is returned.
		if (data == null)
		{
			return "未授权";
		}
		try
		{
			return new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e)
		{
			return new String(data);
		}
	}
}
