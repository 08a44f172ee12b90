/*
 * Two static helpers: one reads a file into Base64 text, the other turns a millisecond duration
 * into a clock string.
 */
package cn.torraria.jialian.medicalathomeheart.base;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {

    /**
     * Reads the whole file and returns it as Base64 text without line breaks; "" when the file
     * cannot be read.
     */
    public static String Base64Encode(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        try (InputStream in = new FileInputStream(filePath);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The file is copied in 8192-byte chunks into memory. The whole file and its Base64
            // text, about four thirds as long, are held at once.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Formats a duration in milliseconds as HH:mm:ss, e.g. 65000 gives "00:01:05". A negative
     * duration counts as 0.
     */
    public static String formatTime(long ms) {
        // Integer division drops the remainder, so 1999 ms counts as 1 second.
        long totalSeconds = Math.max(ms, 0) / 1000;
        // Hours are not capped at 24. For example, 90000000 ms gives 90000 s, which prints as
        // "25:00:00"; 100 hours or more simply widens the first field.
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
