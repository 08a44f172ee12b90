/*
 * Shrinks an image in two passes. First it picks a power-of-two sample size that keeps both sides
 * at or above the minimums. Then it re-encodes as JPEG at falling quality until the size limit is
 * met. The result is a new cache file, or the original file when decoding or writing fails.
 */
package cn.velnebex.core.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩工具
 */
public class ImageUtils {

    /**
     * 压缩图片: 先按尺寸采样到不小于minWidth x minHeight, 再降低JPEG质量直到不超过maxSizeKb
     * @param context 上下文, 结果写入其缓存目录
     * @param path 原图路径
     * @param minWidth 采样后的最小宽度
     * @param minHeight 采样后的最小高度
     * @param maxSizeKb 最大文件大小(KB)
     * @return 压缩后的文件; 原图无法解码或写入失败时返回原图文件
     */
    public static File compressImage(Context context, String path, int minWidth, int minHeight,
                                     int maxSizeKb) {
        File source = new File(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Example: a 4000x3000 image with minimums 1000x750 tries 2 (2000x1500, passes), then 4
        // (1000x750, passes), then 8 (500 wide, too small). sampleSize therefore ends at 4.
        while (options.outWidth / (sampleSize * 2) >= minWidth
                && options.outHeight / (sampleSize * 2) >= minHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return source;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Kilobytes are counted by integer division, so 205,800 bytes count as 200 and pass a 200
        // KB limit. The loop stops at quality 10 even if the output is still too large.
        while (out.size() / 1024 > maxSizeKb && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        // The bitmap is no longer needed once the encoded bytes sit in out.
        bitmap.recycle();

        // The timestamp keeps each call's output in its own file; nothing here deletes older
        // outputs.
        File target = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(target)) {
            out.writeTo(fos);
        } catch (IOException e) {
            e.printStackTrace();
            return source;
        }
        return target;
    }
}
