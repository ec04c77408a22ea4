package com.galvonex.smarthome;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Live video of one camera: plays the rtsp address that camera hands over in "url".
 */
public class RTSP_Play extends Activity {

	VideoView vw_cameraplay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_rtsp);
		Bundle bundle = getIntent().getExtras();
		setTitle(bundle.getString("title"));
		vw_cameraplay = (VideoView) findViewById(R.id.vw_cameraplay);
		vw_cameraplay.setVideoURI(Uri.parse(bundle.getString("url")));
		vw_cameraplay.start();
	}
}
