/*
 * Computes an HMAC over UTF-8 text with the SM3 digest from Bouncy Castle, returned either as raw
 * bytes or as a hex string. The hex method only delegates to the byte method. Each call builds its
 * own digest and MAC, so calls share no state.
 */
package com.Util.uom;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.pqc.math.linearalgebra.ByteUtils;

public class SM3Utils {

    private static final String ENCODING = "UTF-8";
    private static final String TAG = "SM3Utils";

    // 带key的哈希（HMAC-SM3），返回Hex字符串
    public static String encrypt(String plainText, String key) throws Exception {
        byte[] hashBytes = getEncryptByKey(plainText, key);
        return ByteUtils.toHexString(hashBytes);
    }

    /**
     * 获取带密钥的SM3哈希值
     */
    public static byte[] getEncryptByKey(String plainText, String key) throws Exception {
        byte[] d = plainText.getBytes(StandardCharsets.UTF_8);
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        KeyParameter keyParam = new KeyParameter(keyBytes);
        SM3Digest digest = new SM3Digest();
        HMac mac = new HMac(digest);
        mac.init(keyParam);
        mac.update(d, 0, d.length);
        // HMac sizes its output to the SM3 digest, so this buffer is 32 bytes and the hex form
        // from encrypt is 64 characters.
        byte[] hash = new byte[mac.getMacSize()];
        mac.doFinal(hash, 0);
        return hash;
    }
}
