/*
 * Headless bridge: onCreate branches on the intent action to launch the camera, the image picker
 * or the record dialog. Each reported outcome goes through deliver, which passes the request code,
 * result code and data to the DeviceLayer singleton and then finishes. The camera branch keeps the
 * MediaStore entry it created in photoUri, which survives recreation, so onActivityResult can copy
 * or delete it. Picked images are copied into the records directory by copy, capped at the
 * requested picture count.
 */
package com.garlalia.medical.patient.base.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garlalia.medical.patient.base.DeviceLayer;
import com.garlalia.medical.patient.base.DeviceLayerCallback;
import com.garlalia.medical.patient.base.DeviceLayerMediaRecordResult;
import com.garlalia.medical.patient.net.Dict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 类名称：DeviceLayerActivity
 * DeviceLayer启动的无界面页面：按action打开系统相机、图库或录音对话框，
 * 把结果（图片路径、路径数组或录音）交回DeviceLayer.onActivityResult后关闭。
 * 相机照片先写进媒体库新建的条目，图库选中的图片也都复制到病历目录，交出去的都是本地文件路径。
 */
public class DeviceLayerActivity extends Activity {

	/**
	 * Bundle key under which photoUri survives the activity being recreated while the camera app
	 * is in front.
	 */
	private static final String PHOTO_URI = "photo_uri";
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null saved state means a request is already in flight, so only photoUri is
		// restored and nothing is relaunched; the pending result still arrives in
		// onActivityResult.
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getParcelable(PHOTO_URI);
			return;
		}
		String action = getIntent().getAction();
		if (DeviceLayer.CAMERA.equals(action)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// An empty image row is created first so the camera writes straight into it;
			// onActivityResult later copies it or deletes it.
			photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			// Lets the camera app write to that uri.
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, DeviceLayer.CAMERA_REQUEST_CODE);
		} else if (DeviceLayer.PICTURE.equals(action)) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Multi-select is requested only when more than one picture is wanted; the count
			// defaults to 1.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(DeviceLayer.PICTURE_NUM_KEY, 1) > 1);
			startActivityForResult(intent, DeviceLayer.PICTURE_REQUEST_CODE);
		} else if (DeviceLayer.RECORD.equals(action)) {
			// The dialog reports either a recording (name, path, seconds) or a cancel, and both
			// routes end in deliver, which closes this activity.
			new DeviceLayerAudioDialog(this, new DeviceLayerCallback<DeviceLayerMediaRecordResult>() {
				@Override
				public void onSuccess(DeviceLayerMediaRecordResult result) {
					Intent data = new Intent();
					data.putExtra("audio_name", result.name);
					data.putExtra("audio_path", result.path);
					data.putExtra("audio_time", result.time);
					deliver(DeviceLayer.RECORD_REQUEST_CODE, RESULT_OK, data);
				}

				@Override
				public void onFail(String msg) {
					deliver(DeviceLayer.RECORD_REQUEST_CODE, RESULT_CANCELED, null);
				}
			}).show(getFragmentManager(), "DeviceLayerAudioDialog");
		} else {
			// Unknown or missing action: the activity finishes without reporting anything to
			// DeviceLayer.
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Restored by getParcelable in onCreate.
		outState.putParcelable(PHOTO_URI, photoUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The extras intent is non-null even on cancel, but only camera results and successful
		// picks add RESULT_KEY.
		Intent result = new Intent();
		if (requestCode == DeviceLayer.CAMERA_REQUEST_CODE) {
			// 取消或没拍出照片时删掉媒体库里的空条目
			String path = resultCode == RESULT_OK ? copy(photoUri) : null;
			if (path == null) {
				getContentResolver().delete(photoUri, null, null);
				// The caller sees RESULT_CANCELED with a null path even when the camera answered
				// OK but nothing could be read.
				resultCode = RESULT_CANCELED;
			}
			result.putExtra(DeviceLayer.RESULT_KEY, path);
		} else if (resultCode == RESULT_OK && requestCode == DeviceLayer.PICTURE_REQUEST_CODE) {
			result.putExtra(DeviceLayer.RESULT_KEY, copyPicked(data));
		}
		// Any other request code still reaches DeviceLayer, with its original result code.
		deliver(requestCode, resultCode, result);
	}

	/**
	 * Reporting and closing happen together, so each branch that reports does not leave this
	 * activity open.
	 */
	private void deliver(int requestCode, int resultCode, Intent data) {
		DeviceLayer.getInstance().onActivityResult(requestCode, resultCode, data);
		finish();
	}

	/**
	 * 把图库返回的图片（最多image_num张）复制到病历目录，返回本地路径
	 */
	private String[] copyPicked(Intent data) {
		List<Uri> uris = new ArrayList<Uri>();
		// Several selections come back as ClipData, while a single pick may only set getData, so
		// both are read; null data yields an empty list.
		ClipData clip = data == null ? null : data.getClipData();
		if (clip != null) {
			for (int i = 0; i < clip.getItemCount(); i++) {
				uris.add(clip.getItemAt(i).getUri());
			}
		} else if (data != null && data.getData() != null) {
			uris.add(data.getData());
		}
		int max = getIntent().getIntExtra(DeviceLayer.PICTURE_NUM_KEY, 1);
		List<String> paths = new ArrayList<String>();
		// Stops once max paths have been copied, and failed copies don't count: with max 3 and the
		// second uri unreadable, the first, third and fourth are copied.
		for (int i = 0; i < uris.size() && paths.size() < max; i++) {
			String path = copy(uris.get(i));
			if (path != null) {
				paths.add(path);
			}
		}
		return paths.toArray(new String[paths.size()]);
	}

	/**
	 * 复制成病历目录下的jpg文件，读不到内容时返回null
	 */
	private String copy(Uri uri) {
		File dir = new File(Dict.FILE_PATH.USER_RECORDS);
		dir.mkdirs();
		// The name is the current millis plus a random 0–9999 suffix, so copies made in the same
		// millisecond get different names.
		File file = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 10000) + ".jpg");
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int total = 0;
			// total counts the bytes written so that an empty source can be told apart from a real
			// image.
			for (int n; (n = in.read(buf)) != -1; total += n) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
			// Zero bytes read gives null, which the callers treat as no image.
			return total > 0 ? file.getAbsolutePath() : null;
		} catch (IOException e) {
			// On a read or write error the partial file is deleted and null is returned.
			file.delete();
			return null;
		}
	}
}
