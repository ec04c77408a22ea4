package com.galvonex.smarthome;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Full-screen player of one recorded clip; when the clip ends it tells event_video
 * ("play_end"), which asks for the next file.
 */
public class RTSP_Play_Full extends Activity {

	VideoView vw_cameraplay;
	private static Handler mHandler_video_auto;

	public static void sethandler_video_auto(Handler handler) {
		mHandler_video_auto = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.cameraplay);
		vw_cameraplay = (VideoView) findViewById(R.id.vw_cameraplay);
		vw_cameraplay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Message.obtain(mHandler_video_auto, 0, "play_end").sendToTarget();
				finish();
			}
		});
		vw_cameraplay.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		vw_cameraplay.start();
	}
}
