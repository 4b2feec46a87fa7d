/*
 * Collects a feedback message, typed or dictated, and posts it when the send menu item is chosen.
 * Voice input shows the RecognizerDialog built in initControl, and each recognizer result is
 * parsed and appended to the text box. A successful post shows a thank-you dialog, and the screen
 * closes when the user confirms or after three seconds.
 */
package com.garlalia.medical.patient.activity;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlalia.medical.patient.MedicalApp;
import com.garlalia.medical.patient.R;
import com.garlalia.medical.patient.net.NetAccess;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.iflytek.speech.util.JsonParser;
import com.lidroid.xutils.exception.HttpException;
import com.lovebugs.sweetalert.SweetAlertDialog;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements
		RecognizerDialogListener {

	private ImageView feedback_voice;

	private EditText feedback_content;

	/**
	 * Created only after a successful post, to schedule the automatic close.
	 */
	private Handler mHandler;

	@Override
	public int getLayoutId() {
		return R.layout.feedback;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.feedback_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.feedback_send) {
			saveFeedback();
		}
		return true;
	}

	@Override
	public void initControl() {
		toolbar.setNavigationIcon(R.drawable.icon_cancel);

		feedback_content = (EditText) findViewById(R.id.feedback_content);
		feedback_voice = (ImageView) findViewById(R.id.feedback_voice);
		feedback_voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				voiceInput();
			}
		});

		// Built after the voice button's listener but before any tap can arrive; this activity
		// receives its results.
		voiceDialog = new RecognizerDialog(this, null);
		voiceDialog.setListener(this);
	}

	protected void voiceInput() {
		voiceDialog.show();

	}

	public void saveFeedback() {
		// Whitespace-only text is rejected, but the untrimmed text is posted, so "  ok " is sent
		// with its spaces.
		if (feedback_content.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();

		} else {
			MedicalApp mGarlaliaApp = (MedicalApp) getApplication();
			mGarlaliaApp.getCurrentUser();
			Map<String, String> map = new HashMap<String, String>();
			map.put("content", feedback_content.getText().toString());
			NetAccess.post("saveFeedback.action", map, mRequestCallBack);
		}
	}

	private NetAccess.NetCallBack<Map> mRequestCallBack = new NetAccess.NetCallBack<Map>() {

		@Override
		public void onSuccess(Map map) {
			final SweetAlertDialog thanks = new SweetAlertDialog(FeedbackActivity.this,
					2)
					.setTitleText("谢谢您的反馈").setContentText("我们收到您宝贵的意见了！")
					.setConfirmText("返回").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						
						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
							FeedbackActivity.this.finish();
						}
					});
			thanks.show();
			mHandler = new Handler();
			// After 3000 ms the dialog is dismissed and the screen closed, even without a tap.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					thanks.dismiss();
					FeedbackActivity.this.finish();
				}
			}, 3000);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure the text stays in the box, so the user can send again.
			Toast.makeText(FeedbackActivity.this, "保存失败！", Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Recognition errors are ignored, and the text box is left as it was.
	 */
	@Override
	public void onError(SpeechError error) {
		
	}
	@Override
	public void onResult(RecognizerResult results, boolean isLast) {
		// Runs for every partial result as well as the last one; each chunk is appended, so
		// dictation adds to existing text instead of replacing it.
		String text = JsonParser.parseIatResult(results.getResultString());
		feedback_content.append(text);
	}
	
	private RecognizerDialog voiceDialog;

	
	
}
