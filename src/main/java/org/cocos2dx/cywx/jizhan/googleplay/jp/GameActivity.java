package org.cocos2dx.cywx.jizhan.googleplay.jp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's activity: starts the Google Play billing bridge and hands Play's purchase result back to it.
 */
public class GameActivity extends Activity {
	private static final String TAG = "GameActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SdkGoogleplay.onCreate(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!SdkGoogleplay.mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Reports an event to the publisher's SDK; that SDK is not in these sources, so the event is logged.
	public static void sendJPsdkData(String event, String value) {
		Log.d(TAG, "sendJPsdkData " + event + ": " + value);
	}
}
