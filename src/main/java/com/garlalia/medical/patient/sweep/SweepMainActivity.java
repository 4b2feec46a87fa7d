/*
 * Opens the camera through DeviceLayer as soon as initControl runs, decodes a QR code from the
 * photo file the callback returns, and hands the text back to the caller. A readable code finishes
 * with RESULT_OK and the text under "mobile". An unreadable photo shows a toast and finishes
 * without setting a result. A camera failure simply finishes.
 */
package com.garlalia.medical.patient.sweep;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.garlalia.medical.patient.activity.BaseActivity;
import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫一扫：用相机(DeviceLayer)拍下二维码，识别出的文字以 extra "mobile" 返回
 */
public class SweepMainActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return 0;
	}

	@Override
	public void initControl() {
		// Both callbacks end with finish(), so the screen never stays open after the camera
		// returns, whatever the outcome.
		DeviceLayer.getInstance().camera(new DeviceLayerCallback<String>() {
			@Override
			public void onSuccess(String path) {
				String text = decode(path);
				if (text == null) {
					Toast.makeText(SweepMainActivity.this, "未识别到二维码", Toast.LENGTH_SHORT).show();
				} else {
					setResult(RESULT_OK, new Intent().putExtra("mobile", text));
				}
				finish();
			}

			@Override
			public void onFail(String msg) {
				finish();
			}
		});
	}

	/**
	 * @return 图片中二维码的文字，没有或读不出时为 null
	 */
	private static String decode(String path) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first pass reads only the image size into opts, with no pixels allocated, so the
			// sample size can be chosen before the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			// 相机大图缩到边长约 1024 以内再识别
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 1024);
			opts.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opts);
			int w = bmp.getWidth(), h = bmp.getHeight();
			// The ARGB pixel array feeds RGBLuminanceSource, and HybridBinarizer turns it into the
			// black-and-white bitmap that QRCodeReader scans.
			int[] pixels = new int[w * h];
			bmp.getPixels(pixels, 0, w, 0, 0, w, h);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
