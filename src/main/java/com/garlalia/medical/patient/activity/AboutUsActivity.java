/*
 * Shows the app's label followed by " V" and the installed version name in one text view.
 */
package com.garlalia.medical.patient.activity;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.garlalia.medical.patient.R;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 关于我们：显示应用名称和版本号
 */
public class AboutUsActivity extends BaseActivity {

	@ViewInject(R.id.about_us_version)
	private TextView version;

	@Override
	public int getLayoutId() {
		return R.layout.about_us;
	}

	@Override
	public void initControl() {
		// Stays empty if the package lookup fails, so the text then ends with " V" alone.
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(getApplicationInfo().loadLabel(getPackageManager()) + " V" + versionName);
	}
}
