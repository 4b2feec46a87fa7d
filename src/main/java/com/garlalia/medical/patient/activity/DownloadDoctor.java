/*
 * Shows a fixed screen from the download_doctor layout, with a close image that ends the activity.
 */
package com.garlalia.medical.patient.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.medical.patient.R;

public class DownloadDoctor extends BaseActivity {
	private ImageView download_finish;
	private TextView download_doctor_title;
	@Override
	public int getLayoutId() {
		return R.layout.download_doctor;
	}

	@Override
	public void initControl() {
		download_finish = (ImageView)findViewById(R.id.download_finish);
		download_doctor_title = (TextView)findViewById(R.id.download_doctor_title);
		// Tapping the close image finishes the activity without setting a result.
		download_finish.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					DownloadDoctor.this.finish();
				}
			});

	}

	
}
