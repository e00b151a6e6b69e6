package org.evsalia.offline.wordnet.data;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts WordnetActivity on Robolectric's device with external storage mounted, waits until the copy is
 * over and prints what a person would see. Run: mvn -q test -Dtest=WordnetLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class WordnetLauncher
{
	/** Runs the main looper until the condition holds, while the activity's threads work. */
	public static void idleUntil(final BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 120000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Waits until the activity's copy step is over: its tick shows. */
	public static void waitForCopy(final WordnetActivity activity) throws InterruptedException
	{
		idleUntil(() -> activity.findViewById(R.id.copyingOK).getVisibility() == View.VISIBLE);
	}

	/** Mounts external storage, starts the activity and waits until the copy step is over. */
	public static WordnetActivity startCopied() throws InterruptedException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final WordnetActivity activity = Robolectric.setupActivity(WordnetActivity.class);
		waitForCopy(activity);
		return activity;
	}

	@Test
	public void start() throws InterruptedException
	{
		final WordnetActivity activity = startCopied();
		System.out.println(((TextView) activity.findViewById(R.id.title)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.subtitle)).getText());
		for (final int[] step : new int[][] { { R.id.copyingLayout, R.id.copyingOK }, { R.id.fdoCheckLayout, R.id.fdoCheckOK },
				{ R.id.uninstallLayout, 0 } }) {
			final ViewGroup layout = (ViewGroup) activity.findViewById(step[0]);
			final View tick = activity.findViewById(step[1]);
			System.out.println("  " + ((TextView) layout.getChildAt(0)).getText() + ": " + (layout.getVisibility() != View.VISIBLE
					? "hidden" : tick != null && tick.getVisibility() == View.VISIBLE ? "done (tick)" : "in progress"));
		}
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage() + " ["
					+ dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
		final File[] files = new File(Environment.getExternalStorageDirectory(), "freedict/wordnet").listFiles();
		Arrays.sort(files);
		System.out.println("<external storage>/freedict/wordnet: " + files.length + " files");
		for (final File file : files) {
			System.out.println("  " + file.getName() + " " + file.length());
		}
	}
}
