/*
 * Robolectric tests that walk WordnetActivity through its steps: copying the WordNet files to
 * external storage, checking for the dictionary app, and uninstalling this pack. Storage state and
 * the installed dictionary version are set before or during each test to pick a branch. The copy
 * runs off the main thread, so the tests use WordnetLauncher's startCopied, waitForCopy and
 * idleUntil, which pump the main looper until the copy tick or a dialog appears. The static
 * helpers installDictionaryApp, latestDialogTitle and visible are shared with EvsaLiaIntentTest.
 */
package org.evsalia.offline.wordnet.data;

import static org.evsalia.offline.wordnet.data.WordnetLauncher.idleUntil;
import static org.evsalia.offline.wordnet.data.WordnetLauncher.startCopied;
import static org.evsalia.offline.wordnet.data.WordnetLauncher.waitForCopy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WordnetActivityTest
{
	/**
	 * Registers an org.evsalia package with the given version code in the application's shadow
	 * package manager. Tests use 21 as a supported version and 20 as an older one. Calling it in
	 * the middle of a test makes the app appear while the activity is running.
	 */
	public static void installDictionaryApp(final int versionCode)
	{
		final PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = "org.evsalia";
		packageInfo.versionCode = versionCode;
		packageInfo.applicationInfo = new ApplicationInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
	}

	static String latestDialogTitle()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Fails for both INVISIBLE and GONE.
	 */
	static void visible(final WordnetActivity activity, final int id)
	{
		assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}

	@Test
	public void copiesTheDatabaseThenShowsTheCheckStep() throws Exception
	{
		final WordnetActivity activity = startCopied();
		final File directory = new File(Environment.getExternalStorageDirectory(), "freedict/wordnet");
		// Files.mismatch returns -1 only when the files are equal, so the copied data.noun must
		// match the host's /usr/share/wordnet copy byte for byte; the test therefore needs WordNet
		// installed on the machine running it.
		assertEquals(-1, Files.mismatch(new File(directory, "data.noun").toPath(), new File("/usr/share/wordnet/data.noun").toPath()));
		assertTrue(new File(directory, "adj.exc").isFile());
		// INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.copyingProgress).getVisibility());
		visible(activity, R.id.fdoCheckLayout);
	}

	@Test
	public void failedCopyAsksForStorageAgainInsteadOfGoingOn() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A folder in the place of data.verb makes its copy fail.
		new File(Environment.getExternalStorageDirectory(), "freedict/wordnet/data.verb").mkdirs();
		final WordnetActivity activity = Robolectric.setupActivity(WordnetActivity.class);
		// The failure is reported from the copy thread, so the looper is pumped until a dialog
		// exists.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No external storage", latestDialogTitle());
		// A failed copy must never show the copy tick.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.copyingOK).getVisibility());
	}

	@Test
	public void noStorageDialogChecksAgainWhenItsButtonIsPressed() throws Exception
	{
		// No storage state is set here, so the dialog is expected right after setup without
		// pumping the looper.
		final WordnetActivity activity = Robolectric.setupActivity(WordnetActivity.class);
		assertEquals("No external storage", latestDialogTitle());
		// A read-only mount still counts as no storage, so pressing the button must replace the
		// first dialog with a new, showing one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		final AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(second != first && second.isShowing() && !first.isShowing());
		// Once storage is writable, the same button starts the copy; without that, waitForCopy
		// would time out.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForCopy(activity);
	}

	@Test
	public void supportedDictionaryAppLeadsToTheUninstallDialog() throws Exception
	{
		installDictionaryApp(21);
		final WordnetActivity activity = startCopied();
		visible(activity, R.id.fdoCheckOK);
		visible(activity, R.id.uninstallLayout);
		assertEquals("Database installed", latestDialogTitle());
	}

	@Test
	public void olderDictionaryAppAsksForTheUpgrade() throws Exception
	{
		installDictionaryApp(20);
		startCopied();
		assertEquals("Upgrade the dictionary app", latestDialogTitle());
	}

	@Test
	public void missingDictionaryAppIsPolledUntilInstalled() throws Exception
	{
		final WordnetActivity activity = startCopied();
		assertEquals("Install the dictionary app", latestDialogTitle());
		// Three seconds of looper time is enough for at least one poll; with no app installed, the
		// uninstall step stays hidden.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.uninstallLayout).getVisibility());
		installDictionaryApp(21);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		visible(activity, R.id.uninstallLayout);
		assertEquals("Database installed", latestDialogTitle());
	}

	@Test
	public void closedActivityStopsPolling() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final ActivityController<WordnetActivity> controller = Robolectric.buildActivity(WordnetActivity.class).setup();
		waitForCopy(controller.get());
		// Destroying the activity must end the polling, so the install that follows is never
		// noticed and the uninstall step stays hidden.
		controller.pause().stop().destroy();
		installDictionaryApp(21);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.uninstallLayout).getVisibility());
	}

	@Test
	public void uninstallButtonNotifiesTheDictionaryAppThenDeletesThePack() throws Exception
	{
		installDictionaryApp(21);
		final WordnetActivity activity = startCopied();
		// Presses the positive button of the "Database installed" dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Robolectric hands back the latest start first: the uninstall, then the notice before it.
		final IntentForResult delete = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		// The uninstall targets this data pack's own package, not the dictionary app.
		assertEquals("package:org.evsalia.offline.wordnet.data", delete.intent.getDataString());
		final IntentForResult notice = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("org.evsalia.MainActivity.ACTION_ADD_OFFLINE_DB", notice.intent.getAction());
		assertEquals("wordnet|Wordnet 3.0", notice.intent.getStringExtra(Intent.EXTRA_TEXT));
		// The notice goes out through startActivityForResult with a non-negative code, since a
		// negative code would start it without a result.
		assertTrue(notice.requestCode >= 0);
	}
}
