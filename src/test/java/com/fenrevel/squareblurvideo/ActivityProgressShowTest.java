/*
 * Runs three checks on the screens that follow an export. The first sets AppFlags before the
 * progress screen is created, so the refresh in onResume already shows them. It then clears the
 * running flag and lets the 500 ms repost fire. The second runs the real export service on a
 * worker thread, cancels it from the progress screen and checks that the partial file is gone. The
 * third checks that only the two My_Video files are listed, newest first.
 */
package com.fenrevel.squareblurvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.squareblurvideo.mycreations.ActivityMyCreations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityProgressShowTest {

	@Test
	public void showsTheProgressThenMovesOnToMyCreations() {
		AppFlags.isVideoConversionProgress = true;
		AppFlags.progressVal = 42;
		AppFlags.vidProcess = 1;
		ActivityProgressShow progress = Robolectric.setupActivity(ActivityProgressShow.class);
		assertEquals(42, ((ProgressBar) progress.findViewById(R.id.progressExport)).getProgress());
		assertEquals("Exporting sound 42%", ((TextView) progress.findViewById(R.id.txtProgress)).getText().toString());

		AppFlags.isVideoConversionProgress = false;
		// One second of looper time covers the posted refresh, which now sees the flag cleared and
		// moves on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ActivityMyCreations.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
		assertTrue(progress.isFinishing());
	}

	@Test
	public void cancelStopsTheExportAndDeletesItsFile() throws Exception {
		// Answers the service's delete of the unscanned file as the phone's media store would.
		ShadowContentResolver.registerProviderInternal("media", new TestMedia.MediaProvider(new String[0]));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessing.class);
		intent.putExtra("videoUri", TestMedia.video("sound.mp4", 4, true).getPath());
		intent.putExtra("max", 4000L);
		AppFlags.progressVal = 0;
		ServiceVideoProcessing service = Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1).get();
		// The service handles its command on its own looper. Idling that looper on a separate
		// thread runs the export while this thread watches progressVal.
		Thread worker = new Thread(() -> shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle());
		worker.start();
		// Waits up to 600 × 50 ms, that is 30 s, for 5% progress, so that the output file exists
		// before the cancel.
		for (int i = 0; i < 600 && AppFlags.progressVal < 5; i++) {
			Thread.sleep(50);
		}
		File output = new File(AppFlags.strname);
		assertTrue(output.exists());

		ActivityProgressShow progress = Robolectric.setupActivity(ActivityProgressShow.class);
		progress.findViewById(R.id.btnCancel).performClick();
		assertTrue(progress.isFinishing());
		worker.join(60000);

		assertFalse(output.exists());
		// The cancel leaves this text on notification 1, the same notice that an input unfit for
		// export gives.
		assertEquals("Exporting video Cancel", ServiceVideoProcessingTest.lastNotice());
	}

	@Test
	public void myCreationsListsTheExportsNewestFirst() throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "CE_SquareBlurVideo");
		dir.mkdirs();
		String[] names = {"My_Video_1.mp4", "My_Video_2.mp4", "notes.txt"};
		for (int i = 0; i < names.length; i++) {
			File file = new File(dir, names[i]);
			file.createNewFile();
			// Times of 1, 2 and 3 million ms make My_Video_2 the newer of the two videos, with
			// notes.txt newest of all but filtered out.
			file.setLastModified(1000000L * (i + 1));
		}
		ListView list = Robolectric.setupActivity(ActivityMyCreations.class).findViewById(R.id.creationsList);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("My_Video_2.mp4", list.getAdapter().getItem(0));
		assertEquals("My_Video_1.mp4", list.getAdapter().getItem(1));
	}
}
