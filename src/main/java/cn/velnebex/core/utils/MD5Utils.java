/*
 * Computes the MD5 of a file's contents by streaming it through a MessageDigest and writing the
 * 16-byte digest as lowercase hex. Any read or algorithm failure is printed and reported as null.
 */
package cn.velnebex.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具
 */
public class MD5Utils {

    /**
     * 计算文件内容的MD5
     * @param file 文件
     * @return 32位小写十六进制字符串, 读取失败时为null
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest.digest()) {
                // Masking with 0xff turns a negative byte into 0..255, so byte -1 prints "ff" and
                // 10 prints "0a". Two digits per byte make 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
