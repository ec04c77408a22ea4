package com.galvonex.smarthome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Privacy statement, read from res/raw/legal.
 */
public class aboutPrivacy extends Activity {

	TextView tv_about;
	Button btn_about_close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		tv_about = (TextView) findViewById(R.id.tv_about);
		try {
			InputStream in = getResources().openRawResource(R.raw.legal);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			tv_about.setText(out.toString("UTF-8"));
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
