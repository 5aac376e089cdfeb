/*
 * Encrypts text for the backend and checks its signatures with an RSA public key given as PEM.
 * encrypt splits the UTF-8 bytes into chunks sized for OAEP with SHA-256, encrypts each chunk, and
 * joins the cipher blocks into one Base64 string. verify checks a Base64 SHA256withRSA signature
 * over the UTF-8 bytes of a text. Both methods parse the key through parsePublicKey on each call.
 */
package com.cydano.webapp.core.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA工具类：公钥分段加密（OAEP SHA-256）与签名校验（SHA256withRSA）
 */
public class RSAUtils {

    /**
     * 公钥加密
     *
     * @param data         明文
     * @param publicKeyPem PEM格式公钥（X.509 SubjectPublicKeyInfo）
     * @param algorithm    加密算法，"RSA-OAEP"
     * @return 各分段密文拼接后的Base64（无换行）
     */
    public static String encrypt(String data, String publicKeyPem, String algorithm) throws Exception {
        // Only the exact name "RSA-OAEP" is accepted; any other value, null included, fails before
        // the key is parsed.
        if (!"RSA-OAEP".equals(algorithm)) {
            throw new IllegalArgumentException("不支持的加密算法: " + algorithm);
        }
        RSAPublicKey publicKey = (RSAPublicKey) parsePublicKey(publicKeyPem);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        // Both the OAEP digest and the MGF1 digest are SHA-256, so the decrypting side must be set
        // up with the same parameters.
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1",
                MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        // OAEP with SHA-256 leaves k - 2 * 32 - 2 bytes of plaintext per block (190 for 2048 bits).
        int blockSize = (publicKey.getModulus().bitLength() + 7) / 8 - 2 * 32 - 2;
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each doFinal returns one block as long as the modulus. Under a 2048-bit key, 1000 bytes
        // make 6 blocks and 1536 cipher bytes; an empty input makes no blocks at all.
        for (int offset = 0; offset < bytes.length; offset += blockSize) {
            out.write(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * 校验SHA256withRSA签名
     *
     * @param data         被签名的原文
     * @param signature    Base64签名
     * @param publicKeyPem PEM格式公钥
     */
    public static boolean verify(String data, String signature, String publicKeyPem) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(parsePublicKey(publicKeyPem));
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    private static PublicKey parsePublicKey(String publicKeyPem) throws Exception {
        // Strips the PEM armour and every whitespace character, so line-wrapped Base64 decodes as
        // one piece.
        String base64 = publicKeyPem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }
}
