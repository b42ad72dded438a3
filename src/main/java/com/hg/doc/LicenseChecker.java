/*
 * Checks a signed license bundled as the resource License.class in XDoc's package. It reads a
 * signature and a payload from that resource and verifies the signature over the payload with an
 * embedded RSA public key using MD5withRSA. Only when verification succeeds is the payload handed
 * to LicenseData. xdocClass lazily resolves and caches XDoc so that resource lookup is relative to
 * its package. Any exception or error ends the check silently without setting license data.
 */
package com.hg.doc;

import com.hg.util.Base64Codec;
import com.hg.util.EncodingUtil;
import com.hg.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class LicenseChecker
{
	
    public static void verifyLicense()
    {
    	try
    	{
    		String pk = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC+6jrAkDgGbdsx/20j1bAr1YLfy8bkQPCXIbmC\n" + 
    				"678tOMxpAV0uKWbpm1R37dsjmQ4jmme++lhWzHyQBl8X8EYKdLB3YvkPYZlfd4FiGiQwM1lFF/wN\n" + 
    				"jN/O7j6bjI1bzYuPnkIQuQt9eMUJ1PMriA6lwap8fuN4BNtU65IC7kIM+wIDAQAB";
    		
    		byte[] keystring = Base64Codec.decodeBase64(pk);
    		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		EncodingUtil.copy(xdocClass().getResourceAsStream("License.class"), bos);		
    		DataInputStream s = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
    		byte[] res = null;
    		byte[] oriBuf = null;
    		// The resource holds a 4-byte big-endian length, then the signature bytes, then
    		// another 4-byte length, then the payload bytes.
    		res = new byte[s.readInt()];
    		s.read(res);
    		oriBuf = new byte[s.readInt()];
    		s.read(oriBuf);

    		//将公钥字符串转换为公钥  
    		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keystring);  
    		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(keySpec);

    		Signature sig = Signature.getInstance("MD5withRSA");
    		//初始化为校验状态  
    		sig.initVerify(key);
    		//用公钥校验，需要原始信息值 
    		sig.update(oriBuf);
    		if (sig.verify(res))
    		{
    			LicenseData.setData(oriBuf);
    		}
    		// This runs after every verification that finishes without an exception, whether or
    		// not the signature matched.
    		Log.info("License初始化成功\n"+LicenseData.getSummary());
    	}
    	catch (Throwable ex)
    	{
    		//校验失败时忽略
    	}
    }
    
    static Class xdocClass;
    /**
     * This resolves XDoc once and caches it in the static field, and a missing class surfaces as
     * NoClassDefFoundError.
     */
    static Class xdocClass()
    {
        if (xdocClass == null) {
            Class clazz;
            try {
                clazz = Class.forName("com.hg.doc.XDoc");
            } catch (ClassNotFoundException error) {
                throw new NoClassDefFoundError(error.getMessage());
            }

            xdocClass = clazz;
        }

        return xdocClass;
    }	
	
}
