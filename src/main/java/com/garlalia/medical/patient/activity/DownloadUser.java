/*
 * Shows a fixed screen from the download_user layout, with a close image that ends the activity.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.R;

public class DownloadUser extends BaseActivity {

	private ImageView finish_download;
	private TextView download_user_title;
	@Override
	public int getLayoutId() {
		return R.layout.download_user;
	}

	@Override
	public void initControl() {
		finish_download = (ImageView)findViewById(R.id.finish_download);
		download_user_title = (TextView)findViewById(R.id.download_user_title);
		
		// Tapping the close image finishes the activity without setting a result.
		finish_download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DownloadUser.this.finish();
				}
			});
	}

}
