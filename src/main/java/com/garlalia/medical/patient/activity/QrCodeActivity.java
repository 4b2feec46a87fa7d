package com.garlalia.medical.patient.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.bean.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 我的二维码名片：内容为 baisheng://{"mobile":"<我的手机号>"}，扫一扫读出后可直接搜索到我
 */
public class QrCodeActivity extends BaseActivity {

	@ViewInject(R.id.qr_code_image)
	private ImageView qr_code_image;

	@ViewInject(R.id.qr_code_name)
	private TextView qr_code_name;

	@Override
	public int getLayoutId() {
		return R.layout.qr_code;
	}

	@Override
	public void initControl() {
		User user = getGarlaliaApplication().getCurrentUser();
		qr_code_name.setText(user.getRealName());
		try {
			BitMatrix matrix = new QRCodeWriter().encode("baisheng://{\"mobile\":\"" + user.getMobile() + "\"}",
					BarcodeFormat.QR_CODE, 400, 400);
			int w = matrix.getWidth(), h = matrix.getHeight();
			// One ARGB pixel per matrix cell in row-major order: cell (x, y) goes to index y * w +
			// x, so with w = 400 the cell (3, 2) lands at 803.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			qr_code_image.setImageBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			// If encoding fails, the image view stays empty and only the name is shown.
			e.printStackTrace();
		}
	}
}
