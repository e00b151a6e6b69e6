package org.evsalia.intent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.evsalia.offline.wordnet.data.R;

/**
 * Searches for the given word in The Free Dictionary applications, displays "Install EvsaLia"/"Upgrade
 * EvsaLia" alert dialog in case of necessity. If the Intent is not supported, displays "Search not
 * available" alert dialog box.
 * 
 * <pre>
 * This class depends on the following string resources:
 * {@link R.string#install_evsalia_title}
 * {@link R.string#install_evsalia_message}
 * {@link R.string#install_button}
 * {@link R.string#cancel_button}
 * {@link R.string#upgrade_evsalia_title}
 * {@link R.string#upgrade_evsalia_message}
 * {@link R.string#upgrade_button}
 * {@link R.string#evsalia_intent_error}
 * {@link R.string#ok_button}
 * {@link R.string#error_dialog_title}
 * 
 * It also depends on the following images:
 * market_icon.png
 * </pre>
 */
public class EvsaLiaIntent
{
	private static final String EVSALIA_INTENT_ACTION = "org.evsalia.MainActivity.ACTION_SEARCH";
	private static final String EVSALIA_MARKET_URI = "http://market.android.com/search?q=pname:org.evsalia";
	private static final String EVSALIA_WEB_URL = "http://www.wordbook.example/external/android/Android-Wordbook-WithoutNoteAndMarket.apk";
	
	/** Minimum version code of the new EvsaLia application that supports the Search Intent mechanism. */
	private static final int EVSALIA_MIN_VERSION_CODE = 21;

	private static final String EVSALIA_PACKAGE_NAME = "org.evsalia";

	/** The context which this instance was created from. */
	private final Context _context;

	/**
	 * A new instance to search for senses of words in the EvsaLia dictionary data.
	 * @param context The context to perform search Intent on, to display dialogs on if necessary, to resolve
	 *        text and image resources from.
	 */
	public EvsaLiaIntent(final Context context)
	{
		if (context == null) {
			throw new NullPointerException("The specified context is null.");
		}
		_context = context;
	}
	
	/**
	 * Get whether the evsalia is installed
	 * @return true - evsalia is installed
	 *         false - evsalia is not installed
	 */    
	public boolean isFDOInstalled(){
		boolean isInstalled = false;
		try {
			PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(EVSALIA_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if (packageInfo.versionCode < EVSALIA_MIN_VERSION_CODE){
				isInstalled = false;
			}
			else{
				isInstalled = true;				
			}
		}
		catch (final NameNotFoundException nameNotFoundException) {
			// This exception occurs when the current application could not find EvsaLia package found on
			// the device
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Launches the EvsaLia application (if available and supported) with the given search word.
	 * Otherwise creates the appropriate alert dialogs to help installing/upgrading the application.
	 */
	public void searchWord(final String word)
	{
		try {
			// Figure out if the EvsaLia application and supported way is found on the device:
			final PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(EVSALIA_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if (packageInfo.versionCode < EVSALIA_MIN_VERSION_CODE) {
				// Older version of the EvsaLia application has been found. Display an alert dialog
				// which says upgrade and takes the user to the Android Market place:
				displayUpgradeDialog(packageInfo.applicationInfo.name);
				return;
			}

		}
		catch (final NameNotFoundException nameNotFoundException) {
			// This exception occurs when the current application could not find EvsaLia package found on
			// the device. Create an alert dialog which says install and takes the user to the Android Market place
			displayInstallDialog();
			return;
		}
		// Prepare the Intent to start the EvsaLia application:
		final Intent intent = new Intent();
		intent.setAction(EVSALIA_INTENT_ACTION);
		intent.putExtra(Intent.EXTRA_TEXT, word);

		try {
			_context.startActivity(intent);  
		}
		catch (final ActivityNotFoundException activityNotFoundException) {
			// This is unlikely to happen because earlier check already covers the same case (not found).
			activityNotFoundException.printStackTrace();

			// Display a neutral error message:
			displayError(R.string.evsalia_intent_error);
		}
	}

	/**
	 * Checks whether a supported EvsaLia application is installed, displaying the install or upgrade
	 * dialog if it is not.
	 * @return true if a supported version is installed.
	 */
	public boolean install()
	{
		try {
			final PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(EVSALIA_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
			if (packageInfo.versionCode < EVSALIA_MIN_VERSION_CODE) {
				displayUpgradeDialog(packageInfo.applicationInfo.name);
				return false;
			}
			else {
				return true;
			}
		}
		catch (final NameNotFoundException nameNotFoundException) {
			// This exception occurs when the current application could not find EvsaLia package found on
			// the device. Create an alert dialog which says install and takes the user to the Android Market place
			displayInstallDialog();
			return false;
		}

	}

	/** Displays an alert dialog that displays a message that the EvsaLia application needs to be installed. */
	private void displayInstallDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.install_evsalia_title);
		builder.setMessage(R.string.install_evsalia_message);
		builder.setIcon(R.drawable.market_icon);

		builder.setNegativeButton(R.string.cancel_button, null);
		builder.setPositiveButton(R.string.install_button, new OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int which)
			{
				dialog.dismiss();
				displayEvsaLiaMarketPage();
			}
		});

		builder.show();
	}
  
	/**
	 * Displays an alert dialog that displays a message that the supported version of the EvsaLia
	 * application needs to be installed.
	 * @param applicationName The title of the EvsaLia application.
	 */
	private void displayUpgradeDialog(final String applicationName)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.upgrade_evsalia_title);
		builder.setMessage(R.string.upgrade_evsalia_message);
		builder.setIcon(R.drawable.market_icon);

		builder.setNegativeButton(R.string.cancel_button, null);

		builder.setPositiveButton(R.string.upgrade_button, new OnClickListener() {
			public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int which)
			{
				displayEvsaLiaMarketPage();
			}
		});

		builder.show();
	}
	
	// Displays free dictionary page on market
	// If not found the market on the device then download apk from web
	private void displayEvsaLiaMarketPage() 
	{
		// Setup the Android Market place URI for the EvsaLia app
		try {
			final Uri marketUri = Uri.parse(EVSALIA_MARKET_URI);
			final Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
			_context.startActivity(intent);
		}
		catch (final ActivityNotFoundException activityNotFoundException) {
			// The device does not ship with a Market place
			activityNotFoundException.printStackTrace();

			// Install from web 
			downloadAndInstallEvsaLiaFromWeb();
		}
		
	}
		
	private void downloadAndInstallEvsaLiaFromWeb(){
			new ProgressTask(_context).execute();
	}
	
	public void installEvsaLiaOrgApp(){
		String fileName = "EvsaLiaOrg.apk";
		Log.e("downloadAndInstallEvsaLiaFromWeb", "After downloadFileFromWeb");		
		try {
			File apkFile = new File(_context.getFilesDir(), fileName);
			Log.e("downloadAndInstallEvsaLiaFromWeb - apkFile.exists():", ""+apkFile.exists() );

			if (apkFile.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
				Log.e("downloadAndInstallEvsaLiaFromWeb", "Before _context.startActivity(intent)");
				_context.startActivity(intent);
				Log.e("downloadAndInstallEvsaLiaFromWeb", "After _context.startActivity(intent)");
			}
		}
		catch (Exception e) {
			Log.e("downloadAndInstallEvsaLiaFromWeb - Exception", ""+e.toString() );
			e.printStackTrace();
		}
	}
	/**
	 * Displays an error alert dialog with the given error message text resource ID.
	 * 
	 * @param messageTextResourceId The message string resource ID of the error to display.
	 */
	private void displayError(final int messageTextResourceId)
	{
	new AlertDialog.Builder(_context)
	.setIcon(android.R.drawable.ic_dialog_alert)
	.setTitle(R.string.error_dialog_title)
	.setMessage(messageTextResourceId)
	.setPositiveButton(_context.getString(R.string.ok_button), null)
	.show();
	}
	
	private class ProgressTask extends AsyncTask<String, Void, Boolean>{
	    List<Message> titles;
	    private ProgressDialog dialog;
	    private Context _context;
	 	private Context context;

			    
	    public ProgressTask(Context context){    
			_context = context;
	        dialog = new ProgressDialog(_context);
	        dialog.setTitle(R.string.dialogDownloadFromWebTitle);
	        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    }

	    @Override
	    protected void onPreExecute() {   
	    	dialog.setMessage("Progress start");
	    	dialog.show();
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {   
	    	dialog.dismiss();
	    	if (success)
	    		installEvsaLiaOrgApp();
	    }

		@Override
		protected Boolean doInBackground(final String... args) {
		     String fileName = "EvsaLiaOrg.apk";
	
		try {
		URL url = new URL(EVSALIA_WEB_URL);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod("GET");
		c.setDoOutput(false);
		c.connect();
		
		final int lenghtOfFile = c.getContentLength();
		dialog.setMax(lenghtOfFile);
			
			// The package installer needs to read the downloaded file
			final FileOutputStream fos = _context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);

			final InputStream inputStream = c.getInputStream();
			final byte buf[] = new byte[1024];
			int total = 0;
			do {
				final int numread = inputStream.read(buf);
				if (numread <= 0) {
					break;
				}
		        total += numread;
				fos.write(buf, 0, numread);
				dialog.incrementProgressBy(numread);
			}
			while (true);
			fos.close();
			inputStream.close();
			return true;
			}
			catch (Exception e) {
				e.printStackTrace();
		}
		return false;
	 }
	 
	 } // end of progress
	
}
