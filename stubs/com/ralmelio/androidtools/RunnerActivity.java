// Stand-in for the game runner's activity (the host program, which is not rebuilt here). It only
// does what AndroidTools relies on: once created, it is the current activity, and ViewHandler
// posts to the main thread.
package com.ralmelio.androidtools;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class RunnerActivity extends Activity {
	public static Activity CurrentActivity;
	public static Handler ViewHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CurrentActivity = this;
		ViewHandler = new Handler(Looper.getMainLooper());
	}
}
