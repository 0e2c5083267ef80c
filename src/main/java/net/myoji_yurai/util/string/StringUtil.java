/*
 * Turns a password into the lowercase hex SHA-256 digest of its UTF-8 bytes.
 */
package net.myoji_yurai.util.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列ユーティリティ
 */
public class StringUtil {

    /**
     * パスワードを一方向ハッシュ（SHA-256、16進小文字）にする
     */
    public static String encryptionPassword(String password) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff keeps negative bytes positive, so byte -1 becomes ff; the 32
            // digest bytes give 64 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
