/*
 * Encrypts and decrypts UTF-8 text with the SM4 block cipher through the JCE, using a Bouncy
 * Castle provider held in a static field. Keys arrive as hex strings and are decoded to bytes, and
 * ciphertext enters and leaves as hex, upper-cased on output. The CBC pair uses a fixed 16-byte IV
 * and the ECB pair uses none. A ciphertext must go back through the decrypt method of the same
 * mode with the same key. Each call creates its own Cipher, so the shared IV array and provider
 * are the only state the calls have in common.
 */
package com.Util.uom;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

/**
 * 国密SM4加密工具类
 * 支持CBC和ECB模式，使用PKCS7填充，CBC模式使用全零IV
 */
public class SM4Utils {

    private static final String TAG = "SM4Utils";
    private static final String ALGORITHM_NAME = "SM4";
    private static final String CBC_TRANSFORMATION = "SM4/CBC/PKCS7Padding";
    private static final String ECB_TRANSFORMATION = "SM4/ECB/PKCS7Padding";
    /**
     * 16 bytes matches SM4's 128-bit block, which CBC requires of its IV; every CBC call shares
     * this array, so it must not be written to.
     */
    private static final byte[] ZERO_IV = new byte[16]; // 全零IV

    /**
     * This instance is passed straight to Cipher.getInstance, so lookups never depend on which
     * provider is registered under the name BC.
     */
    private static final BouncyCastleProvider BC_PROVIDER = new BouncyCastleProvider();

    static {
        // 初始化BC Provider
        if (Security.getProvider("BC") == null) {
            // Registration is skipped when a provider named BC is already installed; the methods
            // below pass BC_PROVIDER explicitly and work either way.
            Security.addProvider(BC_PROVIDER);
        }
    }

    /**
     * SM4 CBC模式加密（使用PKCS7填充，IV为全零）
     *
     * @param plainText 要加密的明文
     * @param hexKey    密钥（32位Hex字符串，即16字节，如"aaaaaaaa111122223333bbbbbbbbbbbb"）
     * @return 加密后的Hex字符串
     */
    public static String encryptCbcToHex(String plainText, String hexKey)
            throws Exception {

        // A 32-character hex key decodes to the 16 bytes SM4 requires; any other length makes
        // cipher.init throw an invalid key exception.
        byte[] key = Hex.decode(hexKey);
        byte[] plainBytes = plainText.getBytes(StandardCharsets.UTF_8);

        // 初始化Cipher
        Cipher cipher = Cipher.getInstance(CBC_TRANSFORMATION, BC_PROVIDER);
        SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM_NAME);
        IvParameterSpec ivSpec = new IvParameterSpec(ZERO_IV); // 全零IV

        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        // PKCS7 always adds 1 to 16 bytes of padding, so 30 bytes of text become 32 bytes of
        // ciphertext (64 hex characters), and exactly 32 bytes become 48.
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        // 直接返回Hex编码
        return Hex.toHexString(cipherBytes).toUpperCase();
    }

    /**
     * SM4 CBC模式解密（使用PKCS7填充，IV为全零）
     *
     * @param hexCipherText 加密后的Hex字符串
     * @param hexKey        密钥（32位Hex字符串，即16字节，如"aaaaaaaa111122223333bbbbbbbbbbbb"）
     * @return 解密后的原文
     */
    public static String decryptCbcFromHex(String hexCipherText, String hexKey)
            throws Exception {

        byte[] key = Hex.decode(hexKey);
        // Hex.decode accepts both letter cases, so the upper-cased output of encryptCbcToHex
        // decodes unchanged.
        byte[] cipherBytes = Hex.decode(hexCipherText);

        // 初始化Cipher
        Cipher cipher = Cipher.getInstance(CBC_TRANSFORMATION, BC_PROVIDER);
        SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM_NAME);
        IvParameterSpec ivSpec = new IvParameterSpec(ZERO_IV); // 全零IV

        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        // Throws when the input is not a whole number of 16-byte blocks or the padding does not
        // check out, as usually happens with a wrong key.
        byte[] plainBytes = cipher.doFinal(cipherBytes);

        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    /**
     * SM4 ECB模式加密
     *
     * @param plainText 要加密的明文
     * @param hexKey    密钥（32位Hex字符串，即16字节）
     * @return 加密后的Hex字符串
     */
    @Deprecated
    public static String encryptEcbToHex(String plainText, String hexKey)
            throws Exception {

        byte[] key = Hex.decode(hexKey);
        byte[] plainBytes = plainText.getBytes(StandardCharsets.UTF_8);

        // 初始化Cipher
        Cipher cipher = Cipher.getInstance(ECB_TRANSFORMATION, BC_PROVIDER);
        SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM_NAME);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        // 直接返回Hex编码
        return Hex.toHexString(cipherBytes).toUpperCase();
    }

    /**
     * SM4 ECB模式解密
     *
     * @param hexCipherText 加密后的Hex字符串
     * @param hexKey        密钥（32位Hex字符串，即16字节）
     * @return 解密后的原文
     */
    @Deprecated
    public static String decryptEcbFromHex(String hexCipherText, String hexKey)
            throws Exception {

        byte[] key = Hex.decode(hexKey);
        byte[] cipherBytes = Hex.decode(hexCipherText);

        // 初始化Cipher
        Cipher cipher = Cipher.getInstance(ECB_TRANSFORMATION, BC_PROVIDER);
        SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM_NAME);

        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] plainBytes = cipher.doFinal(cipherBytes);

        // Reverses only encryptEcbToHex with the same key; CBC output does not decrypt correctly
        // here.
        return new String(plainBytes, StandardCharsets.UTF_8);
    }


    /**
     * 转换密钥格式（去除可能的连字符并转为小写）
     *
     * @param rawKey 原始密钥
     * @return 标准化密钥
     */
    public static String normalizeKey(String rawKey) {
        // Null is returned as is instead of throwing; for example "AAAA-1111" becomes "aaaa1111".
        // No other method here calls this, so callers apply it themselves.
        if (rawKey == null) {
            return null;
        }
        return rawKey.replaceAll("-", "").toLowerCase();
    }

    /**
     * Round-trips a sample JSON string through CBC encryption and decryption with a demo key and
     * prints both results; exceptions are printed, not rethrown.
     */
    public static void main(String[] args) {
        try {
            String plaintext = "{\"UPIC_MSN\":\"3YTBJ3B0XXXXXXXXX\"}";
            String key = "aaaaaaaa111122223333bbbbbbbbbbbb"; // 32位Hex密钥

            // CBC模式
            String cbcEncrypted = SM4Utils.encryptCbcToHex(plaintext, key);
            System.out.println("CBC Encrypted: " + cbcEncrypted);

            String cbcDecrypted = SM4Utils.decryptCbcFromHex(cbcEncrypted, key);
            System.out.println("CBC Decrypted: " + cbcDecrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
