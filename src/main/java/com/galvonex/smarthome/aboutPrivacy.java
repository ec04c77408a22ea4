package com.galvonex.smarthome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Privacy statement, read from res/raw/legal.
 */
public class aboutPrivacy extends Activity {

	WebView mybrowser;
	Button btn_about_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		mybrowser = (WebView) findViewById(R.id.mybrowser);
		try {
			InputStream in = getResources().openRawResource(R.raw.legal);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			mybrowser.loadDataWithBaseURL(null, out.toString("UTF-8"), "text/plain", "UTF-8", null);
		} catch (IOException e) {
			e.printStackTrace();
		}
		btn_about_close = (Button) findViewById(R.id.btn_about_close);
		btn_about_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
