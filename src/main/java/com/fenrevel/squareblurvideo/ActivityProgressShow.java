/*
 * Polls the shared AppFlags every 500 ms while the screen is visible. While an export runs, it
 * shows progressVal and whether sound or video is being written. Once the running flag clears, it
 * opens the list of exports and closes itself. Cancelling raises the delete flag, asks the service
 * to close and leaves the screen.
 */
package com.fenrevel.squareblurvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;

public class ActivityProgressShow extends Activity {

	/*Shows the running export's progress
	and lets it be cancelled.*/

	private static final int REFRESH_MS = 500;

	ProgressBar progressExport;
	TextView txtProgress;
	Handler handler = new Handler();

	Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (AppFlags.isVideoConversionProgress) {
				progressExport.setProgress(AppFlags.progressVal);
				txtProgress.setText((AppFlags.vidProcess == 1 ? "Exporting sound " : "Exporting video ")
						+ AppFlags.progressVal + "%");
				handler.postDelayed(this, REFRESH_MS);
			} else {
				startActivity(new Intent(ActivityProgressShow.this, ActivityMyCreations.class));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_show);
		progressExport = (ProgressBar) findViewById(R.id.progressExport);
		txtProgress = (TextView) findViewById(R.id.txtProgress);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first refresh runs at once, so the bar is filled on show and an export that ended
		// while paused moves on straight away. onPause removes the pending repost, so polling
		// stops off screen.
		refresh.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refresh);
	}

	public void cancelExport(View v) {
		AppFlags.isVideoDeleteConversionProgress = true;
		ServiceVideoProcessing.serviceClose();
		finish();
	}
}
