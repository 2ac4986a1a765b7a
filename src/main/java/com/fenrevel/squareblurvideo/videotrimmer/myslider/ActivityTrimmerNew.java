/*
 * Shows a chosen video in a square frame over a blurred copy of its current frame. The user picks
 * a start and end with a range slider and sets a blur strength, and the choices are then handed to
 * ServiceVideoProcessing. onCreate sizes the square and shows a loading dialog. onResume calls
 * prepareVideo, which loads the clip, builds the slider from its duration, starts a thread that
 * samples the frame rate into AppFlags, and closes the dialog a second later. Slider and blur
 * changes update startTime, endTime and blurRadius and redraw the background through setBlurBg;
 * saving goes through an audio dialog whose OK button starts the service and finishes.
 */
package com.fenrevel.squareblurvideo.videotrimmer.myslider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevel.squareblurvideo.AppFlags;
import com.fenrevel.squareblurvideo.BlurBuilder;
import com.fenrevel.squareblurvideo.R;
import com.fenrevel.squareblurvideo.ServiceVideoProcessing;
import com.fenrevel.squareblurvideo.Settings;
import com.fenrevel.squareblurvideo.audiogallery.ActivitySelectAudio;
import com.fenrevel.squareblurvideo.scalablevideoview.ScalableType;
import com.fenrevel.squareblurvideo.scalablevideoview.ScalableVideoView;
import com.fenrevel.squareblurvideo.ui.RangeSeekBar;

import java.io.File;
import java.io.IOException;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

/**
 * Also listens for errors on the preview video view; onError shows a toast and returns false.
 */
public class ActivityTrimmerNew extends Activity implements MediaPlayer.OnErrorListener {

	/*This class is used to add trim interface
	and blur background.*/
  
	public static ActivityTrimmerNew instance;

	LinearLayout.LayoutParams prm;
	/**
	 * Duration in milliseconds of the clip loaded by prepareVideo; it is the slider's upper bound
	 * and picks the frame-rate sample window.
	 */
	public static int MP_DURATION = 0;
	/**
	 * Selected trim bounds in milliseconds, first 0 and the full duration from the probe player,
	 * then whatever the slider reports; sent to the service as "min" and "max".
	 */
	private long startTime, endTime;
	/**
	 * FRAME_RATE_TIME is in microseconds and always equals NUMBER_OF_SEC times 1,000,000;
	 * onPrepared in prepareVideo keeps both in step.
	 */
	public static int FRAME_RATE_TIME = 3000000,
			NUMBER_OF_SEC = 3;
	Intent intent = null;

	ViewGroup layout;
	RangeSeekBar<Integer> rb;
	Button btnSave;
	TextView txtStartTime, txtMidTime, txtEndTime;
	boolean flag = true;
	ProgressBar vidProg;
	Thread frameRateThread;
	private Settings setting;
	private ScalableVideoView videoViewDialog;
	int orientation;
	/**
	 * Shortest allowed selection in milliseconds, checked against the selection on save and
	 * against the clip length on load.
	 */
	private int minCutTime = 1000;
	ScalableType scalableType;
	FrameLayout frmVidViewLayout;
	/**
	 * Request code that onActivityResult matches to recognise the audio picker's result.
	 */
	private static final int RESULT_LOAD_AUDIO = 1111;
	private String viewSource;
	private String audioSource;
	SeekBar blurSeekBar;
	/**
	 * Radius handed to BlurBuilder and sent to the service as "blurRadius"; reset to 10 once the
	 * clip has loaded.
	 */
	private float blurRadius = 10.f;
	String camVideoFile;
	File dir = null;
	Dialog dialogOld;
	PowerManager.WakeLock wakeLock;

	LinearLayout ll, musicInfoLayout;
	RadioButton btnRadioOriginalAudio, btnRadioSelectAudio, btnRadioNoAudio;
	/**
	 * Start offset of the picked track, taken from the picker's "minTime" extra and sent as
	 * "musicPosition".
	 */
	int musicPosition = 0;
	/**
	 * True keeps the original sound; the mute choice sends false with no audio path, and a picked
	 * track sends false with its path.
	 */
	boolean isOriginal = true;
	LinearLayout viewSquareType, viewColor;
	TextView musicInfo, musicSeekInfo;
	/**
	 * Background colour sent as "colorBack"; nothing in this class changes it from black.
	 */
	String colorFinal="#000000";
	Dialog dialog;
	/**
	 * Sent to the service as "rotation"; it stays 0 here.
	 */
	int viewType = 0;
	String videoPath;

	public TextView mTextAudioName, mTextAudioPosition, mTextMusicName,
			mTextMusicPos;
	/**
	 * Last path returned by the audio picker, or null when the result carried none.
	 */
	public String pathAudio = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trimmer_new);

		setting = Settings.getSettings(this);
		instance = ActivityTrimmerNew.this;

		// Prevent system to go in sleep mode
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen-dim wake lock held while the trimmer is open; onDestroy releases it.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:BlurVideo");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		frmVidViewLayout = (FrameLayout) findViewById(R.id.frmLayout);
		prm = (LinearLayout.LayoutParams) frmVidViewLayout.getLayoutParams();
		// Width and height both take the shorter screen side, so the preview frame is square and
		// fits either orientation.
		prm.width = getDimension();
		prm.height = getDimension();
		frmVidViewLayout.setLayoutParams(prm);
		setting.getPurchaseFlag();
		viewSource = getIntent().getStringExtra("videouripath");

		// The probe player and the frame-rate thread read viewSource, while prepareVideo reads
		// videoPath; both hold the same path.
		videoPath = viewSource;
		btnSave = (Button) findViewById(R.id.btSave);
		blurSeekBar = (SeekBar) findViewById(R.id.blurSeekValue);
		buttonEffect(btnSave);
		videoViewDialog = (ScalableVideoView) findViewById(R.id.addcutsvideoview);
		txtStartTime = (TextView) findViewById(R.id.left_pointer);
		txtMidTime = (TextView) findViewById(R.id.mid_pointer);
		txtEndTime = (TextView) findViewById(R.id.right_pointer);
		vidProg = (ProgressBar) findViewById(R.id.trimProgressShow);

		scalableType = ScalableType.FIT_CENTER;
		viewType = 0;

		// The dialog stays up until prepareVideo's delayed runnable or its error path dismisses
		// it.
		showLoadingDialog();

		displaySelectedVideo();

		blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The blur only changes when the finger lifts, since onProgressChanged is empty.
				// Progress 0 gives radius 1, 12 gives 12, and 25 or more leaves the previous
				// radius in place.
				float progress = seekBar.getProgress();
				if(progress>0.0f && progress<25.0f){
					blurRadius=progress;
				}
				else if(progress==0.0f){
					blurRadius=1.0f;
				}
				setBlurBg();
			}
		});


	}

	@Override
	public void onStart() {
		super.onStart();

	}



	/**
	 * Darkens a button's background with a translucent black filter on press and clears it on
	 * release. Returning false lets the view's own touch handling go on, so its click still fires.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0x4d000000,
							PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				}
				return false;
			}
		});
	}


	/**
	 * Handles the audio picker. A cancel or a result without a path falls back to the original
	 * sound; a path fills in the song name and start position and shows the music info row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (requestCode == RESULT_LOAD_AUDIO) {

			// A cancel falls back to the original audio.
			if (resultCode == RESULT_CANCELED) {
				audioSource = null;
				isOriginal = true;
				btnRadioOriginalAudio.setChecked(true);
				musicInfoLayout.setVisibility(View.GONE);
			} else if (resultCode == RESULT_OK) {
				try {
					pathAudio = data.getStringExtra("path");
					if (pathAudio == null) {
						isOriginal = true;
						btnRadioOriginalAudio.setChecked(true);
						musicInfoLayout.setVisibility(View.GONE);
					} else {
						File mFile = new File(data.getStringExtra("path"));
						String name = mFile.getName();
						int name_size = name.length();
						String showMusicName = name;
						// Long names keep the first 18 and last 7 characters around "..."; a
						// 30-character name becomes 28 characters.
						if (name_size > 25) {
							showMusicName = name.substring(0, 18) + "..."
									+ name.substring(name.length() - 7);
						}

						mTextMusicName
								.setText("Song Name="
										+ showMusicName);

						int startPosition = data.getIntExtra("minTime", 0);
						mTextMusicPos.setText("Start Position= "
								+ getTimeForTrackFormat(startPosition, true));

						audioSource = pathAudio;
						musicPosition = startPosition;

						if (audioSource != null)
							musicInfoLayout.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
				}
			}// RESULT_OK block
		}// requestCode

	}


	/**
	 * Rejects a selection shorter than minCutTime, such as 0 to 800 ms. Otherwise it opens the
	 * audio dialog, whose OK button starts processing.
	 */
	public void generateVideo(View btnSave){
		if(minCutTime > endTime-startTime){
			Toast.makeText(ActivityTrimmerNew.this, "Video should be more than 1 second.Try Again", Toast.LENGTH_LONG).show();
		}else{

			showAudioDialog();

		}
	}

	private void generateCorrectVideoService(){


		// Packs the trim bounds, audio choice, blur radius and colour as extras for
		// ServiceVideoProcessing.
		intent = new Intent(ActivityTrimmerNew.this, ServiceVideoProcessing.class);
		intent.putExtra("isOrignalSound",isOriginal);
		intent.putExtra("videoUri",viewSource);
		intent.putExtra("audioUri",audioSource);
		intent.putExtra("min",startTime);
		intent.putExtra("max",endTime);
		intent.putExtra("musicPosition", musicPosition);
		intent.putExtra("rotation",viewType);


		intent.putExtra("colorBack",colorFinal);
		intent.putExtra("blurRadius",blurRadius);


		startService(intent);

		// Sets the shared progress flag and source path in AppFlags before this screen closes with
		// RESULT_OK.
		AppFlags.isVideoConversionProgress = true;

		try {
			AppFlags.strVidPath = viewSource;

			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
		}



	}

	/**
	 * Loads videoPath into the preview; the prepared callback then does the rest of the setup.
	 */
	public void prepareVideo() {
		try{
			videoViewDialog.setDataSource(videoPath);
			videoViewDialog.prepare(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					MP_DURATION = player.getDuration();
					seekLayout(0, MP_DURATION);

					// Picks the frame-rate sample window from the duration: 7000 ms gives 5 s,
					// 11000 ms gives 9 s and 20000 ms gives 10 s.
					if (MP_DURATION <= 6000) {
						FRAME_RATE_TIME = 3000000;
						NUMBER_OF_SEC = 3;
					} else if (MP_DURATION <= 8000) {
						FRAME_RATE_TIME = 5000000;
						NUMBER_OF_SEC = 5;
					} else if (MP_DURATION <= 10000) {
						FRAME_RATE_TIME = 7000000;
						NUMBER_OF_SEC = 7;
					} else if (MP_DURATION <= 12000) {
						FRAME_RATE_TIME = 9000000;
						NUMBER_OF_SEC = 9;
					} else if (MP_DURATION > 12000) {
						FRAME_RATE_TIME = 10000000;
						NUMBER_OF_SEC = 10;
					}

					if(viewSource!=null){
						// Frame-rate sampling runs off the main thread because it decodes frames
						// with FFmpegFrameGrabber.
						frameRateThread = new Thread(new GetFrame());
						frameRateThread.start();
					}

					// Start, pause and seek leave the preview paused on the frame at 300 ms.
					videoViewDialog.start();
					videoViewDialog.pause();
					videoViewDialog.seekTo(300);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Runs only while the loading dialog is still up, so a later
							// prepareVideo call from onResume does not reset the user's blur to
							// 10.
							if(dialogOld.isShowing()){
								dialogOld.dismiss();
								blurRadius=10.0f;
								blurSeekBar.setProgress(10);
								setBlurBg();
							}
						}
					}, 1000);
				}
			});
			videoViewDialog.setOnErrorListener(this);
		} catch (Exception e) {
			dialogOld.dismiss();
		}

		// Draws the background straight away if the view can already return a frame; setBlurBg
		// does nothing while getBitmap returns null.
		setBlurBg();

	}



	/**
	 * Rebuilds the range slider from MP_DURATION and restores the current selection on it.
	 */
	public void seekLayout(int start, int maxVal) {
		txtStartTime.setText("" + getTimeForTrackFormat(0, true));
		txtEndTime.setText("" + getTimeForTrackFormat(MP_DURATION, true));
		txtMidTime.setText("" + getTimeForTrackFormat(MP_DURATION - 0, true));
		// Clears the previous slider before adding a new one, so repeated prepareVideo calls leave
		// a single slider in the layout.
		if (layout != null) {
			layout.removeAllViews();
			layout = null;
			rb = null;
		}
		layout = (ViewGroup) findViewById(R.id.seekLayout);

		rb = new RangeSeekBar<Integer>(0, MP_DURATION, ActivityTrimmerNew.this);

		rb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue, int txt) {

				if (videoViewDialog.isPlaying()) {
					videoViewDialog.pause();
					
				}

				// Start values under 700 ms count as 0; for example 650 becomes 0 in the labels
				// and in startTime, though the thumb itself stays where it is.
				if (minValue < 700) {
					minValue = 0;
				}

				txtStartTime.setText(getTimeForTrackFormat(minValue, true));

				txtEndTime.setText(getTimeForTrackFormat(maxValue, true));

				txtMidTime.setText(getTimeForTrackFormat(maxValue - minValue, true));

				// Tells which thumb moved. If the end is unchanged the preview seeks to the new
				// start, and if the start is unchanged it seeks to the new end.
				if (endTime == maxValue) {

					videoViewDialog.seekTo(minValue);
				} else if (startTime == minValue) {

					videoViewDialog.seekTo(maxValue);
				}

				startTime = minValue;
				endTime = maxValue;

				setBlurBg();

			}
		});
			layout.addView(rb);

		// Puts the thumbs back at startTime and endTime, so a rebuilt slider keeps the user's
		// range.
		rb.setSelectedMinValue((int) startTime);
		rb.setSelectedMaxValue((int) endTime);

		txtStartTime.setText(getTimeForTrackFormat((int) startTime, true));
		txtEndTime.setText(getTimeForTrackFormat((int) endTime, true));
		txtMidTime.setText(getTimeForTrackFormat((int) (endTime - startTime),
				true));

		videoViewDialog.setScalableType(scalableType);
		videoViewDialog.invalidate();
		setBlurBg();
	}



	/**
	 * Returns the shorter side of the screen in pixels; 1080 by 1920 gives 1080.
	 */
	private int getDimension() {
		int dimension = 0;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		dimension = (metrics.heightPixels > metrics.widthPixels) ? metrics.widthPixels : metrics.heightPixels;
		return dimension;

	}

	/**
	 * Scales by horizontal dpi over the default density of 160; 10 dp at an xdpi of 320 gives 20
	 * px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}


	/**
	 * Non-cancellable dialog kept in dialogOld so prepareVideo can dismiss it.
	 */
	public void showLoadingDialog() {
		dialogOld = new Dialog(ActivityTrimmerNew.this);
		dialogOld.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogOld.setContentView(R.layout.my_progressdialog);
		dialogOld.setCancelable(false);
		dialogOld.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		prepareVideo();

	}
	
	public void finish(){
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		super.onDestroy();
	}

	/**
	 * Runs on frameRateThread. It stores the container's reported rate in
	 * AppFlags.originalframeValue, and stores that rate in AppFlags.frameValue when the measured
	 * rate is within 5 of it, else the measured rate minus one.
	 */
	public void measureFrameRate() {

		long timeCal = 0, timeOld = 0;
		boolean firstFrame = true;
		int timeDiff = 0, frameNo = 0;
		OpenCVFrameConverter.ToIplImage converter = new OpenCVFrameConverter.ToIplImage();
		FFmpegFrameGrabber grabber = null;
		try {
			grabber = new FFmpegFrameGrabber(viewSource);
			grabber.start();
		} catch (Exception e) {
			// A grabber that did not start has nothing to count; the frame rates stay as they were.
			e.printStackTrace();
			return;
		}
		// Grabs frames until the timestamps have advanced FRAME_RATE_TIME microseconds past the
		// first grabbed frame, or the clip ends.
		while (timeDiff < (FRAME_RATE_TIME)) {

			try {
				Frame frame = grabber.grab();
				if (frame == null) {
					break;
				}
				if (converter.convert(frame) != null) {
					frameNo++;
				}

			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error er) {

			}
			// The grabber timestamp is in microseconds; the first grabbed frame's timestamp
			// becomes the base for timeDiff.
			timeCal = (int) grabber.getTimestamp();
			if (firstFrame) {
				timeOld = timeCal;
				firstFrame = false;
			}
			timeDiff = (int) (timeCal - timeOld);
		}
		// Frames counted across the sample window divided by its length in seconds; e.g. 90 frames
		// over 3 s gives 30. A clip that ends inside the window is divided by the time it spans.
		int measuredFrameRate = frameNo / NUMBER_OF_SEC;
		if (timeDiff < FRAME_RATE_TIME) {
			measuredFrameRate = (int) (frameNo * 1000000L / Math.max(1, timeDiff));
		}
		double frameRate = grabber.getFrameRate();

		// Negative rates are flipped positive before they are compared.
		if (measuredFrameRate < 0) {
			measuredFrameRate = measuredFrameRate * -1;
		}
		if (frameRate < 0) {
			frameRate = frameRate * -1;
		}
		AppFlags.originalframeValue = frameRate;
		// For a reported 30 and a measured 24 the gap is 6, so frameValue becomes 23; a measured
		// 27 would keep 30.
		double diff = measuredFrameRate > frameRate ? measuredFrameRate - frameRate : frameRate - measuredFrameRate;
		if (diff <= 5) {
			AppFlags.frameValue = frameRate;
		} else {
			AppFlags.frameValue = (measuredFrameRate - 1);
		}

		try {
			grabber.stop();
			grabber.release();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runnable wrapper so measureFrameRate can run on its own thread.
	 */
	class GetFrame implements Runnable {
		@Override
		public void run() {
			measureFrameRate();

		}

	}

	private void displaySelectedVideo() {

		MediaPlayer mp = new MediaPlayer();
		try {
			// Probe player for the duration: its prepared callback selects the whole clip, closes
			// the screen for clips under minCutTime, releases itself and posts prepareVideo.
			mp.setDataSource(viewSource);
			mp.prepare();

			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					startTime = 0;
					endTime = mp.getDuration();

					if(mp.getDuration()< minCutTime){
						Toast.makeText(ActivityTrimmerNew.this, "Video should be more than 1 second.Try Again", Toast.LENGTH_LONG).show();
						ActivityTrimmerNew.this.finish();
					}

					if (mp != null) {
						mp.release();
					}
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							prepareVideo();
						}
					});

				}
			});


			// Stores 2 in orientation for portrait frames (width less than height) and 0
			// otherwise.
			mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
			{

				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int w, int h)
				{

					if ( w < h) {
						orientation = 2;

					} else {
						orientation = 0;
					}

				}
			});
		} catch (IllegalArgumentException e) {
			mp.release();
		} catch (SecurityException e) {
			mp.release();
		} catch (IllegalStateException e) {
			mp.release();
		} catch (IOException e) {
			mp.release();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(this, "Video have some problem retry", Toast.LENGTH_LONG)
				.show();
		return false;
	}

	/**
	 * Formats milliseconds as minutes and seconds: 75500 gives "01:15" with forTrack and "1:15"
	 * without. Minutes of 10 or more get no padding.
	 */
	public static String getTimeForTrackFormat(int timeInMills, boolean forTrack) {
		String finalTimerString = "";
		String secondsString = "";
		int minutes = timeInMills / 60000;
		int seconds = (timeInMills - (minutes * 60 * 1000)) / 1000;
		if (forTrack && minutes < 10) finalTimerString += "0";
		finalTimerString += minutes + ":";
		// Prepending 0 to seconds if it is one digit
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}
		return finalTimerString + secondsString;
	}

	/**
	 * Multiplies by screen density and rounds; e.g. 10 at density 2.0 gives 20. Relies on instance,
	 * which onCreate sets.
	 */
	public static int convertToDp(int i) {
		return (int) (i * instance.getResources().getDisplayMetrics().density + 0.5f);
		}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	/**
	 * Full-screen dialog for choosing original, picked or no audio; OK dismisses it and starts
	 * processing.
	 */
	public void showAudioDialog() {


		dialog = new Dialog(ActivityTrimmerNew.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);

		dialog.setContentView(R.layout.audio_dialog);

		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);

		dialog.show();
		// Each opening of the dialog clears the chosen track and selects the original sound, so
		// the service receives an audio path only if one is picked again.
		audioSource = null;
		isOriginal = true;


		// musicInfo and mTextMusicName look up the same view, as do musicSeekInfo and
		// mTextMusicPos.
		musicInfoLayout = (LinearLayout) dialog.findViewById(R.id.musicSeekLayout);
		musicInfo = (TextView) dialog.findViewById(R.id.musicName);
		musicSeekInfo = (TextView) dialog.findViewById(R.id.musicPos);

		btnRadioOriginalAudio = (RadioButton) dialog.findViewById(R.id.radio_original);
		btnRadioSelectAudio = (RadioButton) dialog.findViewById(R.id.radio_custom);
		btnRadioNoAudio = (RadioButton) dialog.findViewById(R.id.radio_mute);

		mTextMusicName = (TextView) dialog.findViewById(R.id.musicName);
		mTextMusicPos = (TextView) dialog.findViewById(R.id.musicPos);


		btnRadioOriginalAudio.setChecked(true);

		btnRadioOriginalAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOriginal = true;
				audioSource=null;
				musicInfoLayout.setVisibility(View.GONE);

			}
		});

		btnRadioNoAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isOriginal = false;
				audioSource=null;
				musicInfoLayout.setVisibility(View.GONE);
			}
		});

		btnRadioSelectAudio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// isOriginal turns false before the picker opens; a cancelled pick sets it back to
				// true in onActivityResult.
				isOriginal = false;

				if(audioSource!=null)
					musicInfoLayout.setVisibility(View.VISIBLE);

				try {
					Intent intent = new Intent(ActivityTrimmerNew.this,ActivitySelectAudio.class);
					startActivityForResult(intent, RESULT_LOAD_AUDIO);

				}catch (Exception e){}

			}
		});

		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				generateCorrectVideoService();
			}
		});


	}


	/**
	 * Blurs the preview's current frame at blurRadius and sets the result as the square frame's
	 * background, behind the video.
	 */
	public void setBlurBg(){

		Bitmap image = videoViewDialog.getBitmap();
		if(image!=null){
			Bitmap outputBitmap = BlurBuilder.blur( ActivityTrimmerNew.this, image,blurRadius );
			BitmapDrawable drawable = new BitmapDrawable(outputBitmap);
			frmVidViewLayout.setBackground(drawable);
			frmVidViewLayout.invalidate();
		}
	}

}
