/*
 * Multipart content body that uploads one bitmap as raw bytes with the octet-stream type. The
 * bitmap is turned into a byte array once, in the constructor, and both getContentLength and
 * writeTo read that same array.
 */
package com.garlalia.medical.patient.utils;

import android.graphics.Bitmap;

import com.lidroid.xutils.http.client.multipart.content.AbstractContentBody;
import com.lidroid.xutils.util.IOUtils;
import com.lovebugs.utils.BitmapUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

// 网络上传单张图片时使用
public class ImageBody extends AbstractContentBody{

    byte[] bitmapBytes;

    public ImageBody(Bitmap bitmap) {

        // A null bitmap leaves bitmapBytes null, so the length is 0 and writeTo sends nothing.
        super("application/octet-stream");

        if (bitmap != null) {
            // 转为字节数组
            bitmapBytes = BitmapUtil.Bitmap2Bytes(bitmap);
        }
    }

    /**
     * This constructor sets only the MIME type and leaves no bytes, so the body is empty.
     */
    public ImageBody(final String mimeType) {
        super(mimeType);
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public String getCharset() {
        return null;
    }

    @Override
    public long getContentLength() {
        // Reports the exact array size, for example 2048 for a 2048-byte encoded bitmap, matching
        // what writeTo writes.
        return bitmapBytes == null ? 0 : bitmapBytes.length;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        BufferedInputStream inputStream = null;

        try {
            if (bitmapBytes != null) {
                // Writes the whole array in one call and flushes; the stream is left open for the
                // caller.
                out.write(bitmapBytes);
                out.flush();
            }

        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }
}
