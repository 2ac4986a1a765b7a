/*
 * Runs the export service end to end on a clip made by TestMedia.video and checks the written file
 * with FFmpegFrameGrabber. Each test builds the intent the trim screen would send, then runs the
 * service's looper on a worker thread through export. Shared AppFlags carry the frame rate in and
 * the output path and progress out, so export sets frameValue first and reads strname last. The
 * checks cover size, length, audio channels, colours at chosen points, the media scan and the
 * notifications.
 */
package com.fenrevel.squareblurvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingTest {

	File clip;

	@Before
	public void setUp() throws Exception {
		clip = TestMedia.video("sound.mp4", 4, true);
	}

	/**
	 * The intent that the trim screen sends for 1 s to 3 s of the clip.
	 */
	Intent exportIntent(int rotation, boolean originalSound) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
		intent.putExtra("isOrignalSound", originalSound);
		intent.putExtra("videoUri", clip.getPath());
		// min and max are milliseconds of the source, so the output should last 3000 - 1000 = 2000
		// ms. The first test checks this as 2.0 s within 0.3.
		intent.putExtra("min", 1000L);
		intent.putExtra("max", 3000L);
		intent.putExtra("rotation", rotation);
		intent.putExtra("blurRadius", 10f);
		return intent;
	}

	/**
	 * Runs the service as the phone would, waits a minute at most for it to end, and returns the
	 * file it wrote.
	 */
	static File export(Intent intent) throws InterruptedException {
		AppFlags.frameValue = TestMedia.FPS;
		// The command is posted to the service's looper, held in the field mServiceLooper. The
		// worker idles that looper to run the export.
		ServiceVideoProcessing service = Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1).get();
		Thread worker = new Thread(() -> shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle());
		worker.start();
		// The one-minute cap keeps a stuck export from blocking the run, and the assertion then
		// fails the test.
		worker.join(60000);
		assertFalse("the export ends", worker.isAlive());
		// strname is read after the run, so it names this export's file even when none was
		// written, as in the last test.
		return new File(AppFlags.strname);
	}

	static String lastNotice() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
	}

	/**
	 * BGR of the output's first video frame at (x, y).
	 */
	static int[] pixel(FFmpegFrameGrabber grabber, int x, int y) throws Exception {
		// grabImage returns the next frame, so callers rewind with setTimestamp(0) between reads
		// to sample the first frame again.
		Frame frame = grabber.grabImage();
		ByteBuffer image = (ByteBuffer) frame.image[0];
		// Rows are imageStride bytes apart and each pixel takes three bytes. So (270, 270) with a
		// stride of 1620 starts at 270 × 1620 + 810 = 438210.
		int at = y * frame.imageStride + x * 3;
		return new int[]{image.get(at) & 0xff, image.get(at + 1) & 0xff, image.get(at + 2) & 0xff};
	}

	@Test
	public void exportsSquareOverBlurWithOriginalSoundAndNotifies() throws Exception {
		File output = export(exportIntent(0, true));

		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_SquareBlurVideo");
		assertEquals(dir, output.getParentFile());
		assertTrue(output.getName().matches("My_Video_\\d+\\.mp4"));
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(output);
		grabber.start();
		assertEquals(540, grabber.getImageWidth());
		assertEquals(540, grabber.getImageHeight());
		// getLengthInTime is in microseconds, hence the division by 1e6.
		assertEquals(2.0, grabber.getLengthInTime() / 1e6, 0.3);
		// Keeping the original sound gives the output one audio channel.
		assertEquals(1, grabber.getAudioChannels());
		int[] centre = pixel(grabber, 270, 270);
		grabber.setTimestamp(0);
		int[] padding = pixel(grabber, 270, 20);
		grabber.stop();
		// Red in the middle; the padding shows the blurred red and green frame, not black.
		assertTrue(centre[2] > 200 && centre[1] < 60 && centre[0] < 60);
		assertTrue(padding[1] + padding[2] > 150);
		// progressVal is not reset when the export ends, so the value reached, at least 90, can be
		// checked afterwards.
		assertTrue(AppFlags.progressVal >= 90);
		// The finished file's path is passed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));

		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 4531 opens the progress screen. Notification 1 carries the final text, and
		// its PendingIntent holds a stack of intents from the launcher to the list of exports.
		Intent tap = shadowOf(shadowOf(manager).getNotification(4531).contentIntent).getSavedIntent();
		assertEquals(ActivityProgressShow.class.getName(), tap.getComponent().getClassName());
		Notification done = shadowOf(manager).getNotification(1);
		assertEquals("Export Successful", done.extras.getString(Notification.EXTRA_TEXT));
		// A channel of importance NONE would hide the notice, so the check needs a higher one.
		assertTrue(manager.getNotificationChannel(done.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);
		Intent[] stack = shadowOf(done.contentIntent).getSavedIntents();
		assertEquals(ActivityMainLauncher.class.getName(), stack[0].getComponent().getClassName());
		assertEquals(ActivityMyCreations.class.getName(), stack[stack.length - 1].getComponent().getClassName());
	}

	@Test
	public void rotationOneCropsTheCentre() throws Exception {
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(export(exportIntent(1, false)));
		grabber.start();
		assertEquals(540, grabber.getImageWidth());
		// Mode 1 fills the whole square with the centre of the source instead of padding it with
		// blur.
		int[] edge = pixel(grabber, 5, 270);
		grabber.stop();
		// The green bands at the sides are cut away.
		assertTrue(edge[2] > 200 && edge[1] < 60);
	}

	@Test
	public void rotationMetadataTurnsTheFrameAndModeTwoKeepsIt() throws Exception {
		// Robolectric's metadata shadow reports a 90° rotation for this clip path, and the
		// export's result shows the frame turned by it.
		ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(export(exportIntent(2, false)));
		grabber.start();
		int[] top = pixel(grabber, 270, 5);
		grabber.setTimestamp(0);
		int[] left = pixel(grabber, 5, 270);
		grabber.stop();
		// Turned a quarter, the green side bands lie at the top and bottom of the stretched frame.
		assertTrue(top[1] > 200 && top[2] < 60);
		assertTrue(left[2] > 200 && left[1] < 60);
	}

	@Test
	public void pickedTrackIsLoopedFromItsPositionAndMuteHasNoSound() throws Exception {
		File track = TestMedia.audio("track.m4a", 1);
		Intent intent = exportIntent(0, false);
		intent.putExtra("audioUri", track.getPath());
		intent.putExtra("musicPosition", 500);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(export(intent));
		grabber.start();
		assertEquals(1, grabber.getAudioChannels());
		long samples = 0;
		for (Frame frame; (frame = grabber.grabSamples()) != null; ) {
			// limit() is the number of samples in the single channel's buffer. Dividing the total
			// by the sample rate gives the audio length in seconds.
			samples += frame.samples[0].limit();
		}
		double seconds = samples / (double) grabber.getSampleRate();
		grabber.stop();
		// Half a second of the track a round: about four rounds to cover two seconds.
		assertEquals(2.0, seconds, 0.3);

		grabber = new FFmpegFrameGrabber(export(exportIntent(0, false)));
		grabber.start();
		// With no original sound and no picked track, the output has no audio stream at all.
		assertEquals(0, grabber.getAudioChannels());
		grabber.stop();
	}

	@Test
	public void inputsThatCannotBeExportedEndTheExportAndAreNotReportedAsDone() throws Exception {
		// The export folder can't be made, so the recorder can't start.
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		File blocked = new File(movies, "CE_SquareBlurVideo");
		// A plain file under the folder's name stops the folder from being created. It is deleted
		// afterwards so later exports can write.
		blocked.createNewFile();
		export(exportIntent(0, false));
		assertEquals("Exporting video Cancel", lastNotice());
		blocked.delete();

		// A file with sound and no video frame.
		Intent intent = exportIntent(0, false);
		intent.putExtra("videoUri", TestMedia.audio("tone.m4a", 1).getPath());
		// Only the run's end is checked here, through export's assertion that the worker stops.
		export(intent);

		intent.putExtra("videoUri", TestMedia.broken("broken.mp4").getPath());
		// A broken input leaves no output behind and ends with the same cancel notice.
		assertFalse(export(intent).exists());
		assertEquals("Exporting video Cancel", lastNotice());
	}
}
