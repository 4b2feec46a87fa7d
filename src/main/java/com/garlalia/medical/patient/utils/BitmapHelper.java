/*
 * Loads, scales, masks, rounds, rotates, converts and recompresses images for image views and
 * image files. One lazily created xUtils BitmapUtils, with its disk cache under IMAGE_CACHE_PATH
 * and memory caching on, serves all the display methods. Both mask paths scale the image to a
 * width of 120dp, keep its aspect ratio, and clip it through a left or right nine-patch chat
 * bubble in getMaskBitmap. The file methods decode the whole image, then write it back in place or
 * to a new .jpg file. getMaskBitmap and rotateImage recycle the bitmaps passed to them, so callers
 * must not use those bitmaps afterwards.
 */
package com.garlalia.medical.patient.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ImageView;

import com.garlalia.medical.patient.R;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lovebugs.utils.BitmapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("NewApi")
public class BitmapHelper {

    // 图片缓存路径
    public final static String IMAGE_CACHE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath().concat("/garlalia/image/");
    /**
     * The first getBitmapUtils call creates this with that call's context; later calls reuse it
     * and ignore their own context.
     */
    private static BitmapUtils mBitmapUtils     = null;

    /**
     * 获取BitmapUtils
     * 
     * @param context
     * @return
     */
    public static BitmapUtils getBitmapUtils(Context context) {
        if (mBitmapUtils == null) {
            mBitmapUtils = new BitmapUtils(context, IMAGE_CACHE_PATH);
            // 设置硬盘缓存可用
            mBitmapUtils.configDiskCacheEnabled(true);
            // 设置内存缓存可用
            mBitmapUtils.configMemoryCacheEnabled(true);
        }
        return mBitmapUtils;
    }

    /**
     * 从本地读取图片
     * 
     * @param context
     * @param path
     */
    public static void setLocalBitmap(Context context, ImageView imageView, String path) {
        // BitmapUtils loads the image asynchronously and goes through the shared caches; the view
        // is filled later, not when this method returns.
        getBitmapUtils(context).display(imageView, path);
    }

    /**
     * 从本地读取带遮罩图片
     * 
     * @param context
     * @param path
     * @param left
     */
    public static void setLocalMaskBitmap(Context context, ImageView imageView, String path, boolean left) {
        // The target width in pixels is 120dp times the screen density; at density 2.0 that is
        // 240px.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 默认是Bitmap.Config.ARGB_8888
        // 设置inJustDecodeBounds属性为true，只解析图片边沿
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight; it returns no
        // pixels.
        BitmapFactory.decodeFile(path, options);
        // 修改图片宽高
        float height = options.outHeight * width / options.outWidth;
        // Example: a 1200x1600 file with width 240 gives height 320. calculateInSampleSize returns
        // 4, the decode gives 300x400, and the scaling below makes 240x320.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        // 这里一定要将其设置回false，因为之前我们将其设置成了true
        options.inJustDecodeBounds = false;
        // A second decode, this time loading pixels with the sample size, so a large file is never
        // loaded at full resolution.
        Bitmap source = BitmapFactory.decodeFile(path, options);
        // A missing or undecodable file leaves the view as it is.
        if (source == null) {
            return;
        }
        // The cast cuts off fractions, so a height of 320.7 becomes 320 pixels.
        Bitmap scaleBitmap = Bitmap.createScaledBitmap(source, (int) width, (int) height, false);
        // createScaledBitmap returns source itself when it already has the target size.
        if (scaleBitmap != source) {
            source.recycle();
        }
        // left picks the left-side bubble drawable; otherwise the right-side one is used.
        int resMask = left ? R.drawable.chat_left_pic_bg : R.drawable.chat_right_pic_bg;
        // getMaskBitmap recycles scaleBitmap, and the view gets the new masked bitmap.
        Bitmap mask = getMaskBitmap(context.getResources(), scaleBitmap, resMask);
        imageView.setImageBitmap(mask);
    }

    /**
     * 从网络异步读取图片【默认头像】
     * 
     * @param context
     * @param path
     */

    public static void setAsyncBitmap(Context context, final ImageView imageView, String path) {
        // The callback takes over the display, so the view shows only what these two methods set.
        BitmapHelper.getBitmapUtils(context).display(imageView, path, new BitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadCompleted(ImageView container, String url, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                // A non-blank view tag selects the rounded-corner copy; a blank tag shows the
                // bitmap as loaded.
                if (SysUtils.IsNotBlank(imageView.getTag())) {
                    Bitmap foregroundImg = GetRoundedCornerBitmap(bitmap);
                    imageView.setImageBitmap(foregroundImg);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadFailed(ImageView container, String url, Drawable drawable) {
                // When loading fails and there is a non-blank tag, its trimmed text goes to
                // SysUtils.setImageByLastName. With no tag, this callback leaves the view as it
                // is.
                if (imageView.getTag() != null && SysUtils.IsNotBlank(imageView.getTag())) {
                    String lastWord = imageView.getTag().toString().trim();
                    SysUtils.setImageByLastName(lastWord, imageView);
                }
            }
        });
    }

    /**
     * 从网络异步读取带遮罩图片
     * 
     * @param context
     * @param uri
     * @param left
     */
    public static void setAsyncMaskBitmap(final Context context, final ImageView imageView, final String uri, final boolean left) {
        BitmapHelper.getBitmapUtils(context).display(imageView, uri, new BitmapLoadCallBack<ImageView>() {
            @Override
            public void onLoadCompleted(ImageView container, String url, Bitmap source, BitmapDisplayConfig config, BitmapLoadFrom from) {
                // The same 120dp target width as setLocalMaskBitmap, but the source bitmap comes
                // from BitmapUtils rather than from a decode here.
                float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics());

                // 修改图片宽高
                float height = source.getHeight() * width / source.getWidth();
                // The loaded source is never recycled here; only scaleBitmap, or a copy of it,
                // goes to getMaskBitmap, which recycles it.
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(source, (int) width, (int) height, false);
                // At the target size createScaledBitmap returns source itself, which getMaskBitmap would recycle.
                if (scaleBitmap == source) {
                    scaleBitmap = source.copy(Bitmap.Config.ARGB_8888, false);
                }
                // As in setLocalMaskBitmap, left selects which bubble outline clips the image.
                int resMask = left ? R.drawable.chat_left_pic_bg : R.drawable.chat_right_pic_bg;
                Bitmap mask = getMaskBitmap(context.getResources(), scaleBitmap, resMask);
                imageView.setImageBitmap(mask);
            }

            @Override
            public void onLoadFailed(ImageView container, String url, Drawable drawable) {
                // The failure path is the same as in setAsyncBitmap: the tag text, if present,
                // produces a placeholder.
                if (imageView.getTag() != null && SysUtils.IsNotBlank(imageView.getTag())) {
                    String lastWord = imageView.getTag().toString().trim();
                    SysUtils.setImageByLastName(lastWord, imageView);
                }
            }
        });
    }

    /**
     * 获取圆角图片，失败时返回原图
     * 
     * @param bitmap
     * @return
     */
    public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
        // Returns a new ARGB_8888 bitmap of the same size and never recycles the input. A null
        // input makes getWidth throw, the exception is caught, and null is returned.
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            // The radius is 14 pixels whatever the screen density, so corners look smaller on
            // denser screens.
            final float roundPx = 14;
            paint.setAntiAlias(true);
            // Clearing to transparent first leaves the area outside the rounded rectangle empty in
            // the result.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            // The black rounded rectangle sets the alpha. With SRC_IN, the bitmap drawn next shows
            // only where that rectangle has coverage.
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            canvas.drawBitmap(bitmap, src, rect, paint);
        } catch (Exception e) {
            // Only Exception subclasses are caught here; an OutOfMemoryError is an Error and
            // passes through.
            output = bitmap;
        }
        return output;
    }

    /**
     * 获取带遮罩图片
     * 
     * @param source
     * @return
     */
    public static Bitmap getMaskBitmap(Resources res, Bitmap source, int resId) {
        // The resource must be a compiled nine-patch, because its chunk is needed to stretch it
        // with fixed borders.
        Bitmap tmp = BitmapFactory.decodeResource(res, resId);
        byte[] chunk = tmp.getNinePatchChunk();
        NinePatchDrawable npDrawable = new NinePatchDrawable(tmp, chunk, new Rect(), null);
        // Stretches the bubble to the source's exact size, so the mask and the source line up
        // pixel for pixel.
        npDrawable.setBounds(0, 0, source.getWidth(), source.getHeight());
        Bitmap mask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mask);
        npDrawable.draw(canvas);
        // The nine-patch's bitmap can be recycled once it has been drawn, because the mask already
        // holds the pixels.
        tmp.recycle();
        // The two-argument overload recycles both source and mask, so the caller must not use
        // source after this.
        return getMaskBitmap(source, mask);
    }

    /**
     * 获取带遮罩图片
     * 
     * @param source
     * @return
     */
    public static Bitmap getMaskBitmap(Bitmap source, Bitmap mask) {
        // The result has the source's size; the mask is drawn at the origin and is expected to be
        // the same size.
        Bitmap newBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // The source is drawn first and becomes the destination. DST_IN then keeps each source
        // pixel with its alpha multiplied by the mask's alpha, so pixels outside the bubble become
        // transparent.
        canvas.drawBitmap(source, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        // Both inputs are recycled; only the new bitmap may be used afterwards.
        source.recycle();
        mask.recycle();
        return newBitmap;
    }

    /**
     * 方法描述：将本地sd卡上的图片路径去抓取出bitmap 参数：sd卡上路径 返回值：
     */
    public static Bitmap getBitmapFromSdCard(String bitmapPath) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            File f = new File(bitmapPath);
            // A missing file returns null at once, without an exception.
            if (f == null || !f.exists()) {
                return null;
            }
            is = new FileInputStream(f);
            // The buffer size comes from available(), and one read call fills it before the bytes
            // go to BitmapUtil.Bytes2Bimap.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            bitmap = BitmapUtil.Bytes2Bimap(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                    is = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return bitmap;
    }

    /**
     * 将图片转存为jpg格式
     * 
     * @param imagePath
     */
    public static String toJpg(Context context, String imagePath) throws IOException {
        // Returns null for a null or empty path, a missing file, or a file that doesn't decode;
        // otherwise it returns the path of a .jpg file.
        String resultImagePath = null;
        if (imagePath == null || "".equals(imagePath)) {
            return resultImagePath;
        }

        // 首先要确保参数指向的文件存在
        File img = new File(imagePath);
        if (!img.exists()) {
            return resultImagePath;
        }
        // 检查文件的扩展名
        String tmpPath = imagePath.toLowerCase();
        if (!tmpPath.endsWith(".jpg")) {
            // A .jpeg file is renamed through FileUtils.renameJpegToJpg, and whatever that call
            // returns becomes the result.
            if (tmpPath.endsWith(".jpeg")) {
                // 将文件的扩展名修改为".jpg"
                resultImagePath = FileUtils.renameJpegToJpg(context, imagePath);
            } else {
                // 如果不是jpg文件或jpeg文件，则首先将图片以jpg格式进行保存

                // 将图片装入内存
                Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePath);
                // A file that can't be decoded, such as a non-image file, gives null; no output
                // file is created.
                if (tmpBitmap == null) {
                    return resultImagePath;
                }

                // 重新设定图片文件名
                String newImagePath = imagePath.replaceFirst("\\.[^./]*$", "") + ".jpg";
                // 创建输出文件流
                FileOutputStream fos = new FileOutputStream(newImagePath);
                // 以jpg格式输出图片
                tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                // The original file stays on disk next to the new jpg. IOExceptions from writing
                // are not caught here and reach the caller.
                fos.flush();
                fos.close();
                // 回收Bitmap图片
                tmpBitmap.recycle();
                tmpBitmap = null;
                resultImagePath = newImagePath;
            }
        } else {
            // 已经是jpg文件，直接返回原路径
            resultImagePath = imagePath;
        }

        return resultImagePath;
    }

    /**
     * 压缩图片
     * 
     * @param imagePath
     */
    public static void compressBitmap(String imagePath, int quality) {
        // Re-encodes the file in place at the given quality and copies the EXIF orientation back,
        // so the image is not shown rotated the wrong way afterwards.
        File img = new File(imagePath);
        if (!img.exists()) {

            return;
        }

        // 将图片装入内存
        Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePath);
        // An undecodable file is left as it is.
        if (tmpBitmap == null) {
            return;
        }
        // The EXIF data is read before the file is overwritten, because the re-encoded file
        // carries none of the original metadata.
        try {
            // 获取图片旋转角度
            ExifInterface targetFile = new ExifInterface(imagePath);
            // 创建输出文件流
            FileOutputStream fos = new FileOutputStream(img);
            try {
                // 按原格式输出图片
                tmpBitmap.compress(imagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            // 回收Bitmap图片
            tmpBitmap.recycle();
            tmpBitmap = null;
            // 还原图片旋转角度
            ExifInterface fileExif = new ExifInterface(imagePath);
            // Only the orientation tag is copied; other EXIF tags from the original are not kept.
            fileExif.setAttribute(ExifInterface.TAG_ORIENTATION, targetFile.getAttribute(ExifInterface.TAG_ORIENTATION));
            fileExif.saveAttributes();

        } catch (IOException e) {
            // IOExceptions are printed and not thrown, unlike in horizontalBitmap, so callers
            // can't tell whether the rewrite succeeded.
            e.printStackTrace();
        }

    }

    /**
     * 处理图片方向
     * 
     * @param imagePath
     * @throws IOException 
     */
    public static void horizontalBitmap(String imagePath, int quality) throws IOException {
        // Turns the pixels to match the EXIF orientation and rewrites the file. The rewritten file
        // has no EXIF orientation tag, so viewers won't rotate it a second time.
        File img = new File(imagePath);
        if (!img.exists()) {
            return;
        }

        // 将图片装入内存
        Bitmap tmpBitmap = BitmapFactory.decodeFile(imagePath);
        // An undecodable file is left as it is, and so is a missing one.
        if (tmpBitmap == null) {
            return;
        }
        // 获取图片旋转角度
        ExifInterface exif = new ExifInterface(imagePath);
        // 获得图片旋转角度
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            // Example: a 4000x3000 image tagged ROTATE_90 comes back as 3000x4000. rotateImage has
            // already recycled the bitmap it was given.
            tmpBitmap = rotateImage(tmpBitmap, 90);
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            tmpBitmap = rotateImage(tmpBitmap, 270);
            break;

        case ExifInterface.ORIENTATION_ROTATE_180:
            tmpBitmap = rotateImage(tmpBitmap, 180);
            break;
        // Normal, mirrored, transposed and undefined orientations leave the file untouched. The
        // decoded bitmap is recycled before returning.
        default:
            tmpBitmap.recycle();
            return;
        }

        // 创建输出文件流
        FileOutputStream fos = new FileOutputStream(img);
        try {
            // 按原格式输出图片
            tmpBitmap.compress(imagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
        } finally {
            // The stream is closed even if compress throws; IOExceptions then reach the caller.
            fos.close();
        }
        // 回收Bitmap图片
        tmpBitmap.recycle();
        tmpBitmap = null;

    }

    /**
     * 旋转图片角度
     * @param bitmap
     * @param degrees
     * @return
     */
    private static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        // postRotate turns the image about the origin; createBitmap moves the result back into
        // positive coordinates, and filter=true smooths it.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // The input is recycled, so callers must use only the bitmap returned.
        bitmap.recycle();
        return result;
    }

    /**
     * 判断文件是否是图片格式
     * 
     * @param fileName
     * @return
     */
    public static boolean isImagePath(String fileName) {
        // Only the extension is checked, ignoring case; the contents are never looked at. A null
        // name throws NullPointerException.
        String tmpPath = fileName.toLowerCase();
        return (tmpPath.endsWith(".png") || tmpPath.endsWith(".jpg") || tmpPath.endsWith(".jpeg") || tmpPath.endsWith(".gif"));
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the target in either dimension keeps a sample size of 1, so it
        // is decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                // Doubling keeps the sample size a power of two, the values the decoder handles
                // exactly. It stops as soon as either halved dimension, divided by the current
                // size, is no longer larger than its target.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
