package com.dalrino.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.dalrino.android.R;

public class IntroActivity extends Activity {
	private Handler handler;
	private Runnable toDashboard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_screen);

		//show the introduction screen for a few seconds before moving on
		handler = new Handler();
		// The Handler posts to this thread's looper and runs the runnable after 3000 ms, unless
		// the intro is left before.
		toDashboard = new IntroToDashboardRunnable(IntroActivity.this);
		handler.postDelayed(toDashboard, 3000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(toDashboard);
		super.onDestroy();
	}
}
