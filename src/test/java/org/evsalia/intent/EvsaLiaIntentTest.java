/*
 * Robolectric tests of how EvsaLiaIntent.searchWord reacts to the state of the org.evsalia
 * dictionary app: it starts the app's search action, shows an error dialog when that start fails,
 * or shows an install dialog. The install dialog's button either opens the market or, when no
 * activity answers the market intent, downloads the package over HTTP from a local WebHost and
 * hands the saved file to a package installer. The shared helper pressInstallOnTheInstallDialog
 * drives that dialog for both install tests.
 */
package org.evsalia.intent;

import static org.evsalia.offline.wordnet.data.WordnetActivityTest.installDictionaryApp;
import static org.evsalia.offline.wordnet.data.WordnetLauncher.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.WebHost;

@RunWith(RobolectricTestRunner.class)
public class EvsaLiaIntentTest
{
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	/**
	 * Needs the dictionary package to be absent so that searchWord shows the install dialog. After
	 * the click it idles the main looper so that work posted by the click runs before the caller
	 * inspects started activities.
	 */
	private void pressInstallOnTheInstallDialog()
	{
		new EvsaLiaIntent(activity).searchWord("tree");
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install the dictionary app", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void searchWordStartsTheSupportedDictionaryAppOrShowsTheError()
	{
		// Version code 21 counts as supported; WordnetActivityTest shows that 20 leads to an
		// upgrade request instead.
		installDictionaryApp(21);
		new EvsaLiaIntent(activity).searchWord("tree");
		final Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals("org.evsalia.MainActivity.ACTION_SEARCH", search.getAction());
		assertEquals("tree", search.getStringExtra(Intent.EXTRA_TEXT));

		// From here on Robolectric refuses any start that resolves to no registered activity, so
		// the same search fails and the error dialog must appear.
		shadowOf(activity.getApplication()).checkActivities(true);
		new EvsaLiaIntent(activity).searchWord("tree");
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void installButtonOpensTheMarket()
	{
		pressInstallOnTheInstallDialog();
		final Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/search?q=pname:org.evsalia", market.getDataString());
		// The market path must not leave a downloaded package behind.
		assertFalse(new File(activity.getFilesDir(), "EvsaLiaOrg.apk").exists());
	}

	@Test
	public void installButtonDownloadsFromTheWebWithoutAMarket() throws Exception
	{
		// The served file sits under the request path, because WebHost maps the URL path onto this
		// folder; its 5000 zero bytes are later compared byte for byte with the saved copy.
		final File folder = Files.createTempDirectory("webhost").toFile();
		final File served = new File(folder, "external/android/Android-Wordbook-WithoutNoteAndMarket.apk");
		served.getParentFile().mkdirs();
		Files.write(served.toPath(), new byte[5000]);
		final HttpServer server = WebHost.start(folder, 0);
		// The proxy settings route the request for the fixed web URL to the local server, which
		// was started on port 0 and so on a free port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			// With activity checking on, the market intent has no handler, which forces the web
			// download; the installer activity is registered with a filter for ACTION_VIEW on the
			// package MIME type so that the final install intent can start.
			shadowOf(activity.getApplication()).checkActivities(true);
			final ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
			final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addDataType("application/vnd.android.package-archive");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);

			pressInstallOnTheInstallDialog();
			// The download runs off the main thread, so the looper is pumped until an activity
			// start shows up; idleUntil fails after 120 seconds.
			idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
			final File apk = new File(activity.getFilesDir(), "EvsaLiaOrg.apk");
			assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(apk.toPath()));
			final Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			assertEquals("application/vnd.android.package-archive", install.getType());
		}
		finally {
			// Clearing the properties and stopping the server keeps later tests from being proxied
			// to a closed port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}
}
