// Stand-in for xUtils 2.x (com.lidroid.xutils): BitmapUtils, called members only.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from an http(s) URL or a local file path on a background thread, keeps it in a
 * memory cache and (for URLs) a disk cache, and hands it to the view or callback on the main thread.
 */
public class BitmapUtils {

    /**
     * Every load runs on one shared pool of three threads, and every result is posted to the main
     * looper. Decoded bitmaps are kept in memory by URI string, up to a fixed 16 MB. Any image
     * whose longer side is over 1280 pixels is shrunk by powers of two. Nothing can be set through
     * BitmapDisplayConfig here, whereas xUtils uses it for per-load size limits and for loading
     * and failure images.
     */
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);
    private static final int MAX_SIDE = 1280;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BitmapDisplayConfig config = new BitmapDisplayConfig();
    private final String diskCachePath;
    private boolean diskCacheEnabled = true;
    private boolean memoryCacheEnabled = true;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public BitmapUtils(Context context, String diskCachePath) {
        this.diskCachePath = diskCachePath;
    }

    public void configDiskCacheEnabled(boolean enabled) {
        diskCacheEnabled = enabled;
    }

    public void configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, new BitmapLoadCallBack<T>() {
            @Override
            public void onLoadCompleted(T view, String u, Bitmap bitmap, BitmapDisplayConfig c, BitmapLoadFrom from) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                }
            }

            @Override
            public void onLoadFailed(T view, String u, Drawable drawable) {
            }
        });
    }

    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        Bitmap cached = memoryCacheEnabled && uri != null ? memory.get(uri) : null;
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                BitmapLoadFrom from = BitmapLoadFrom.URI;
                try {
                    byte[] bytes;
                    if (uri.startsWith("http://") || uri.startsWith("https://")) {
                        File cache = new File(diskCachePath, Integer.toHexString(uri.hashCode()) + "_" + uri.length());
                        if (diskCacheEnabled && cache.exists()) {
                            bytes = read(new FileInputStream(cache));
                            from = BitmapLoadFrom.DISK_CACHE;
                        } else {
                            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                            if (conn.getResponseCode() != 200) {
                                throw new IOException("HTTP " + conn.getResponseCode());
                            }
                            bytes = read(conn.getInputStream());
                            if (diskCacheEnabled && (cache.getParentFile().isDirectory() || cache.getParentFile().mkdirs())) {
                                FileOutputStream out = new FileOutputStream(cache);
                                out.write(bytes);
                                out.close();
                            }
                        }
                    } else {
                        bytes = read(new FileInputStream(uri));
                    }
                    bitmap = decode(bytes);
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom source = from;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callBack.onLoadFailed(container, uri, null);
                            return;
                        }
                        if (memoryCacheEnabled) {
                            memory.put(uri, result);
                        }
                        callBack.onLoadCompleted(container, uri, result, config, source);
                    }
                });
            }
        });
    }

    private static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
