/*
 * Drives the trimming screen under Robolectric on MPEG-4 clips made by TestMedia. Each clip's
 * duration is registered with the shadow media player before open() starts the screen. open()
 * passes the clip's path in the videouripath extra, then idles the main looper so the screen's
 * start-up work runs. The helpers read labels, drag the range bar's thumbs by touch events, and
 * press save and OK to get the service intent. The tests cover the square frame, the time labels,
 * the frame-rate thread that writes the static AppFlags values, seeking, the blur slider, the
 * one-second minimum, and the export extras with original, muted or picked sound.
 */
package com.fenrevel.squareblurvideo.videotrimmer.myslider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrevel.squareblurvideo.AppFlags;
import com.fenrevel.squareblurvideo.R;
import com.fenrevel.squareblurvideo.ServiceVideoProcessing;
import com.fenrevel.squareblurvideo.TestMedia;
import com.fenrevel.squareblurvideo.audiogallery.ActivitySelectAudio;
import com.fenrevel.squareblurvideo.ui.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrimmerNewTest {

	/**
	 * A 4 s silent clip at 25 fps, registered as 4000 ms before each test.
	 */
	File clip;

	@Before
	public void setUp() throws Exception {
		clip = TestMedia.video("clip.mp4", 4, false);
		// The screen reads its duration from the player, so this must run before open().
		register(clip, 4000);
	}

	/**
	 * Tells the player's shadow the clip's duration, as the phone's decoder would.
	 */
	static void register(File file, int ms) {
		// MediaInfo takes a duration and a preparation delay. A delay of 0 lets prepare finish at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	ActivityTrimmerNew open(File file) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTrimmerNew.class);
		intent.putExtra("videouripath", file.getPath());
		ActivityTrimmerNew trimmer = Robolectric.buildActivity(ActivityTrimmerNew.class, intent).setup().get();
		// Runs the main-looper tasks that fall due within 2 s, so work the screen posts during
		// start-up is done before anything is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return trimmer;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Drags the thumb that stands nearest to from (a fraction of the clip) to the fraction to.
	 */
	static void drag(ActivityTrimmerNew trimmer, double from, double to) {
		RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) trimmer.findViewById(R.id.seekLayout)).getChildAt(0);
		// The helper treats the track as starting and ending 12 dp in from the bar's edges. A
		// fraction f maps to x = radius + f * width. For example, a 600 px bar at density 2 gives
		// radius 24 and width 552, so 0.5 lands at x 300.
		float radius = 12 * trimmer.getResources().getDisplayMetrics().density;
		float width = bar.getWidth() - 2 * radius;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (radius + from * width), 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, (float) (radius + to * width), 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) (radius + to * width), 10, 0));
		// Runs whatever the drag posted to the main thread, such as label updates and the seek.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Save opens the sound dialog and OK on it starts the export. The started service's intent is
	 * returned, or null if none was started.
	 */
	static Intent saveAndConfirm(ActivityTrimmerNew trimmer) {
		trimmer.findViewById(R.id.btSave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		return shadowOf(trimmer).getNextStartedService();
	}

	@Test
	public void opensTheWholeClipAndMeasuresItsFrameRate() throws Exception {
		ActivityTrimmerNew trimmer = open(clip);

		View frame = trimmer.findViewById(R.id.frmLayout);
		// The preview frame is made square, with a side equal to the smaller of the screen's width
		// and height.
		int side = Math.min(trimmer.getResources().getDisplayMetrics().widthPixels, trimmer.getResources().getDisplayMetrics().heightPixels);
		assertEquals(side, frame.getLayoutParams().width);
		assertEquals(side, frame.getLayoutParams().height);
		// dialogOld is read by reflection and must be closed once loading is done.
		assertFalse(((Dialog) ReflectionHelpers.getField(trimmer, "dialogOld")).isShowing());
		assertTrue(((ViewGroup) trimmer.findViewById(R.id.seekLayout)).getChildAt(0) instanceof RangeSeekBar);
		assertEquals("00:00", text(trimmer, R.id.left_pointer));
		assertEquals("00:04", text(trimmer, R.id.right_pointer));
		// The middle label shows the selected length, end minus start: 4 s - 0 s = 00:04.
		assertEquals("00:04", text(trimmer, R.id.mid_pointer));

		// The frame rate is measured on frameRateThread, so the test waits up to 20 s before
		// reading the AppFlags values it sets.
		trimmer.frameRateThread.join(20000);
		assertEquals(TestMedia.FPS, AppFlags.frameValue, 0.01);
		assertEquals(TestMedia.FPS, AppFlags.originalframeValue, 0.01);

		File shortClip = TestMedia.video("short.mp4", 4, false);
		// The file itself lasts 4 s, but the player reports 500 ms. The screen goes by the
		// player's figure, so it shows the under-one-second toast and closes.
		register(shortClip, 500);
		ActivityTrimmerNew closed = open(shortClip);
		assertEquals("Video should be more than 1 second.Try Again", ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
		// This thread is joined so that it can't write the shared AppFlags value after the reset
		// below.
		closed.frameRateThread.join(20000);

		// A clip shorter than the 3 s sampling window is measured over the time it spans.
		File twoSeconds = TestMedia.video("two.mp4", 2, false);
		register(twoSeconds, 2000);
		// frameValue is cleared so that the 25 checked next can only come from the 2 s clip's own
		// measurement.
		AppFlags.frameValue = 0;
		ActivityTrimmerNew shortOne = open(twoSeconds);
		shortOne.frameRateThread.join(20000);
		assertEquals(TestMedia.FPS, AppFlags.frameValue, 0.01);

		// A file the grabber can't open ends the count.
		File broken = TestMedia.broken("broken.mp4");
		// A normal duration gets this file past the length check, so only the grabber fails on it.
		register(broken, 4000);
		ActivityTrimmerNew unreadable = open(broken);
		unreadable.frameRateThread.join(20000);
		// The thread has ended rather than hung.
		assertFalse(unreadable.frameRateThread.isAlive());
	}

	@Test
	public void movingTheStartThumbUpdatesLabelsSnapsAndSeeks() {
		ActivityTrimmerNew trimmer = open(clip);
		// mMediaPlayer is the player that android.widget.VideoView keeps in a private field.
		MediaPlayer player = ReflectionHelpers.getField(trimmer.findViewById(R.id.addcutsvideoview), "mMediaPlayer");

		drag(trimmer, 0, 0.5);
		assertEquals("00:02", text(trimmer, R.id.left_pointer));
		assertEquals("00:04", text(trimmer, R.id.right_pointer));
		assertEquals("00:02", text(trimmer, R.id.mid_pointer));
		// 0.5 of 4000 ms is 2000, so the player seeks to the new start, give or take 20 ms for
		// pixel rounding.
		assertEquals(2000, player.getCurrentPosition(), 20);

		// The start thumb stops at the end thumb.
		drag(trimmer, 0.5, 1.2);
		assertEquals("00:04", text(trimmer, R.id.left_pointer));
		assertEquals("00:00", text(trimmer, R.id.mid_pointer));

		// With both thumbs at the end, a drag from 0.9 to 0.1 points at 400 ms. Yet the start and
		// the seek come out at 0, and save then sends min 0.
		drag(trimmer, 0.9, 0.1);
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0L, saveAndConfirm(trimmer).getLongExtra("min", -1));
	}

	@Test
	public void blurSliderSetsTheRadiusByItsRule() {
		ActivityTrimmerNew trimmer = open(clip);
		SeekBar slider = trimmer.findViewById(R.id.blurSeekValue);
		// setProgress from code does not call onStopTrackingTouch, so the test calls it by hand
		// after each value.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		// Worked cases: progress 15 keeps radius 15, while 0 and 25 both give radius 1.
		float[] expected = {15f, 1f, 1f};
		int[] progress = {15, 0, 25};
		for (int i = 0; i < progress.length; i++) {
			slider.setProgress(progress[i]);
			listener.onStopTrackingTouch(slider);
			assertEquals(expected[i], (float) ReflectionHelpers.getField(trimmer, "blurRadius"), 0f);
		}
	}

	@Test
	public void saveRefusesAShortRangeAndStartsTheExport() {
		ActivityTrimmerNew trimmer = open(clip);
		// A start at 0.9 of the clip is 3600 ms, which leaves 400 ms before the 4000 ms end. Save
		// refuses this with the toast and starts no service.
		drag(trimmer, 0, 0.9);
		trimmer.findViewById(R.id.btSave).performClick();
		assertEquals("Video should be more than 1 second.Try Again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(trimmer).getNextStartedService());

		// Moving the start to 0.25 gives 1000 ms, a 3000 ms range that save accepts.
		drag(trimmer, 0.9, 0.25);
		// Mute picked and the dialog closed: the next save starts from the original sound again.
		trimmer.findViewById(R.id.btSave).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radio_mute).performClick();
		ShadowDialog.getLatestDialog().cancel();
		Intent export = saveAndConfirm(trimmer);
		assertEquals(ServiceVideoProcessing.class.getName(), export.getComponent().getClassName());
		assertEquals(clip.getPath(), export.getStringExtra("videoUri"));
		// The start is 0.25 of 4000 ms, allowed 20 ms either way because the drag is given in
		// pixels.
		assertEquals(1000L, export.getLongExtra("min", -1), 20);
		assertEquals(4000L, export.getLongExtra("max", -1));
		assertEquals(0, export.getIntExtra("rotation", -1));
		assertTrue(export.getBooleanExtra("isOrignalSound", false));
		// The slider was never touched, so the radius sent is 10.
		assertEquals(10f, export.getFloatExtra("blurRadius", 0), 0f);
		// No audioUri is sent while the original sound is kept.
		assertNull(export.getStringExtra("audioUri"));
		// The screen sets RESULT_OK and finishes once the export has started.
		assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
		assertTrue(trimmer.isFinishing());
	}

	@Test
	public void pickedTrackIsShownAndSentAndACancelledPickKeepsTheOriginalSound() {
		ActivityTrimmerNew trimmer = open(clip);
		trimmer.findViewById(R.id.btSave).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Choosing the custom radio opens ActivitySelectAudio for a result.
		dialog.findViewById(R.id.radio_custom).performClick();
		Intent pick = shadowOf(trimmer).getNextStartedActivity();
		assertEquals(ActivitySelectAudio.class.getName(), pick.getComponent().getClassName());
		// When the pick is cancelled, the dialog goes back to the original radio and keeps the
		// track row hidden.
		shadowOf(trimmer).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(((RadioButton) dialog.findViewById(R.id.radio_original)).isChecked());
		assertEquals(View.GONE, dialog.findViewById(R.id.musicSeekLayout).getVisibility());

		dialog.findViewById(R.id.radio_custom).performClick();
		String path = "/sdcard/Music/A_very_long_name_of_a_song_track.mp3";
		shadowOf(trimmer).receiveResult(shadowOf(trimmer).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("path", path).putExtra("minTime", 65000));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.musicSeekLayout).getVisibility());
		// Only the part after the last slash is shown. That 36-character name keeps its first 18
		// and last 7 characters around "...".
		assertEquals("Song Name=A_very_long_name_o...ack.mp3", ((TextView) dialog.findViewById(R.id.musicName)).getText().toString());
		// 65000 ms is 65 s, shown as 01:05.
		assertEquals("Start Position= 01:05", ((TextView) dialog.findViewById(R.id.musicPos)).getText().toString());

		// With a track picked, OK starts the export. The intent sends the track path and its start
		// as musicPosition, with isOrignalSound false.
		dialog.findViewById(R.id.btn_ok).performClick();
		Intent export = shadowOf(trimmer).getNextStartedService();
		assertEquals(path, export.getStringExtra("audioUri"));
		assertEquals(65000, export.getIntExtra("musicPosition", 0));
		assertFalse(export.getBooleanExtra("isOrignalSound", true));
	}
}
