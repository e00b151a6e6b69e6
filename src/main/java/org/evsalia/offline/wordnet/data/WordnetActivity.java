/*
 * Copies the WordNet data files, stored as assets and partly split into numbered pieces, onto
 * external storage, then hands over to the EvsaLia application and offers to uninstall this one.
 * onCreate checks the storage state, a worker thread copies and joins the assets, and
 * mUpdateDisplayRunnable is posted back to the UI thread to update the layout and run fdoCheck.
 * fdoCheck either asks for uninstall at once or polls every 3 seconds until a supported EvsaLia is
 * installed. Confirming the uninstall dialog notifies EvsaLia and then launches the system
 * uninstall screen. copyFailed is written on the worker thread and read only in the posted
 * runnable.
 */
package org.evsalia.offline.wordnet.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evsalia.intent.EvsaLiaIntent;

/**
 * Copies the large files into the directory
 * /sdcard/freedict/wordnet/
 * in order to avoid slowing down the Android installation of the application.
 * Optionally, if the user confirms, it automatically uninstalls the application.
 */

public class WordnetActivity extends Activity {
	
	private ProgressBar copyingProgress;
	private ImageView copyingOK;
	
	private RelativeLayout fdoCheckLayout;
	private ImageView fdoCheckOK;
	private ProgressBar fdoCheckProgress;
	
	private RelativeLayout uninstallLayout;

	private AssetManager assetManager;
	/** Set when an asset could be opened but not copied, e.g. the storage is full. */
	private boolean copyFailed;

	private SharedPreferences sharedPreferences;
	/**
	 * Both paths are appended to the external storage directory; the trailing slash on the data
	 * directory is needed because prepareFiles appends the file name directly.
	 */
	private static final String DATA_WORDNET_DIRECTORY = "/freedict/wordnet/";
	private static final String DATA_WORDNET_ROOT_DIRECTORY = "/freedict";
	private static final String EVSALIA_PACKAGE_NAME = "org.evsalia";
	/**
	 * Minimum version code of the EvsaLia application that supports the ACTION_ADD_OFFLINE_DB
	 * mechanism.
	 */
	private static final int EVSALIA_MIN_VERSION_CODE = 20;
	/**
	 * Sent by notifyFDO with NOTIFY_FDO_TEXT_DIRECTORY_DESC as EXTRA_TEXT.
	 */
	private static final String EVSALIA_INTENT_ACTION = "org.evsalia.MainActivity.ACTION_ADD_OFFLINE_DB";
	/** The description of the installed offline text files of the EvsaLia database. */
	private static final String NOTIFY_FDO_TEXT_DIRECTORY_DESC = "wordnet|Wordnet 3.0";

	/**
	 * IDs passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_UNINSTALL = 1;
	private static final int DIALOG_NO_EXTERNAL_STORAGE = 2;
	/** The name for the shared preferences file which stores application private state. */
	public static final String PREFS_PRIVATE = "PREFS_PRIVATE";
	public static final String KEY_PRIVATE = "KEY_PRIVATE";

	private EvsaLiaIntent _evsaLiaIntent;
	
	/**
	 * Created while the activity is constructed, so it posts to the UI thread; worker threads use
	 * it to get back there.
	 */
	private final Handler mHandler = new Handler();
	
	  // Create runnable for posting
	  private final Runnable mUpdateDisplayRunnable = new Runnable() {
	    public void run() {
	      // The copy can finish after the user has left, so nothing is shown on a finishing
	      // activity.
	      if (isFinishing())
	        return;
	      // A failed copy reuses the no-storage dialog, whose button starts the whole copy again.
	      if (copyFailed)
	        showDialog(DIALOG_NO_EXTERNAL_STORAGE);
	      else
	        updateDisplay();
	    }
	  };
	  
	  /**
	   * Runs only on the UI thread, after every prepareFiles call has returned without setting
	   * copyFailed.
	   */
	  private void updateDisplay() {
			copyingProgress.setVisibility(View.INVISIBLE);
			copyingOK.setVisibility(View.VISIBLE);
			// fdoCheck
			fdoCheckLayout.setVisibility(View.VISIBLE);
			fdoCheck();
	  }

	  // Polls every 3 seconds until the EvsaLia application is installed
	  private final Runnable mUpdateCheckFDOInstalled = new Runnable() {
		    public void run() {
				// Reschedules itself every 3000 ms until the check passes; onDestroy removes any
				// pending run so polling stops with the activity.
				if (!_evsaLiaIntent.isFDOInstalled()){
					mHandler.postDelayed(mUpdateCheckFDOInstalled, 3000);
					Log.e("WordnetActivity - mUpdateCheckFDOInstalled", "mHandler.postDelayed(mUpdateCheckFDOInstalled, 3000)");
				}
				else{
				      // Not rescheduled on this branch, so the uninstall prompt appears only once
				      // per polling chain.
				      actionUninstall();
				      Log.e("WordnetActivity - mUpdateCheckFDOInstalled", "actionUninstall()");
				}
		    }
		  };

	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _evsaLiaIntent = new EvsaLiaIntent(this);
        // The layout must be set before findViewById, and the views bound before the copy starts,
        // because the posted runnable uses them.
        setContentView(R.layout.main);
        
    	copyingOK = (ImageView)findViewById(R.id.copyingOK);
    	copyingProgress = (ProgressBar)findViewById(R.id.copyingProgress);
        fdoCheckOK = (ImageView)findViewById(R.id.fdoCheckOK);
        fdoCheckProgress = (ProgressBar)findViewById(R.id.fdoCheckProgress);
        fdoCheckLayout = (RelativeLayout)findViewById(R.id.fdoCheckLayout);
        uninstallLayout = (RelativeLayout)findViewById(R.id.uninstallLayout);
        
        // Only the time to start the worker thread is measured, since the copy itself runs on that
        // thread.
        final long start = System.currentTimeMillis();
        
		updateExternalStorageState();
        final long end = System.currentTimeMillis();
        long executionTime = end - start;
        Log.v("Execution Time(Copy asset files)", ""+executionTime);
    }

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mUpdateCheckFDOInstalled);
		super.onDestroy();
	}

    /** Uninstalls the application from the device. */
    private void uninstallApp()
    {
    	// Notifies EvsaLia first so it learns of the database before this package is removed.
    	notifyFDO();
    	final Uri packageURI = Uri.parse("package:org.evsalia.offline.wordnet.data");
    	// ACTION_DELETE with a package: URI asks the system to show its uninstall screen for that
    	// package.
    	final Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
    	startActivity(uninstallIntent);
    }
	
	/**
	 * Notifies The Free Dictionary application that the offline WordNet database has been added, if that
	 * application is installed.
	 */
	public void notifyFDO(){
		// Figure out if the EvsaLia application is found on the device:
		try {

			// Only presence is checked here, not the version; if the package is absent the method
			// returns without sending anything.
			getPackageManager().getPackageInfo(EVSALIA_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
		}
		catch (final NameNotFoundException nameNotFoundException) {
			Log.e("WordnetActivity", nameNotFoundException.toString());
			return;
		}
		// Prepare the Intent to start the EvsaLia application:
		final Intent intent = new Intent();
		intent.setAction(EVSALIA_INTENT_ACTION);
		intent.putExtra(Intent.EXTRA_TEXT, NOTIFY_FDO_TEXT_DIRECTORY_DESC);

		try {
			// Request code 0; the result arrives in onActivityResult, which only logs RESULT_OK.
			startActivityForResult(intent,0);  
		}
		catch (final ActivityNotFoundException activityNotFoundException) {
			// This is unlikely to happen because earlier check already covers the same case (not found).
			activityNotFoundException.printStackTrace();
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
			if(resultCode == Activity.RESULT_OK){
				Log.e("WordnetActivity", ""+resultCode);
			}
	}
	
	private void fdoCheck(){
		
		// install() shows the install or upgrade dialog itself and returns true only when the
		// installed version code is at least 21.
		final boolean isFDOInstalled = _evsaLiaIntent.install();
		if (!isFDOInstalled){
			        // The thread only posts the polling runnable, so the first check and each
			        // later one run on the UI thread.
			        new Thread(new Runnable() {
			        public void run() {
			          mHandler.post(mUpdateCheckFDOInstalled);
			        }
			      }).start();
		}
				
		else
			actionUninstall();
	}
	
	private void actionUninstall(){
		fdoCheckProgress.setVisibility(View.INVISIBLE);
		fdoCheckOK.setVisibility(View.VISIBLE);
		
		// uninstalling 
		uninstallLayout.setVisibility(View.VISIBLE);

		// Finally we should uninstall the application from the device:
		showDialog(DIALOG_UNINSTALL);
	}

	void updateExternalStorageState() {
		
	    // Only a read-write mount starts the copy; read-only and every other state show the
	    // no-storage dialog.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
			Log.e("updateExternalStorageState", "MEDIA_MOUNTED");
			// We can read and write the media

	    	new Thread(new Runnable() {
        public void run() {
          copyAssets(DATA_WORDNET_DIRECTORY);
          mHandler.post(mUpdateDisplayRunnable);
        }
      }).start();
	    } 
	    
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
			Log.e("updateExternalStorageState", "MEDIA_MOUNTED_READ_ONLY");
			showDialog(DIALOG_NO_EXTERNAL_STORAGE);
	    }
	    else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
				Log.e("updateExternalStorageState", state);
	        showDialog(DIALOG_NO_EXTERNAL_STORAGE);
	    }		
	}
	
	private void copyAssets(String dataDirectory) {
		// Reset on each run so a retry from the no-storage dialog starts clean.
		copyFailed = false;
		// Create the data directory if it does not exist
		File freedictionaryrootdirectory = new File(Environment.getExternalStorageDirectory() + DATA_WORDNET_ROOT_DIRECTORY);
		File freedictionarydirectory = new File(Environment.getExternalStorageDirectory() + DATA_WORDNET_DIRECTORY);
		// The parent must exist first because mkdir creates one level only; a false result from
		// mkdir is not checked.
		if (!freedictionaryrootdirectory.exists()) 
			freedictionaryrootdirectory.mkdir();
		
		if (!freedictionarydirectory.exists()) 
			freedictionarydirectory.mkdir();

		 
	    // Must be assigned before any prepareFiles call, which reads this field.
	    assetManager = getAssets();
	    try {
	        // The listing is discarded; only an IOException is logged.
	        assetManager.list("");
	    } catch (IOException e) {
	        Log.e("copyAssets", e.getMessage());
	    }
	    
		String dataWordnetDirectory = Environment.getExternalStorageDirectory() + dataDirectory;
		
		// Split assets are appended back into a single file
		prepareFiles("adj.exc", "adj.exc", dataWordnetDirectory, false);
		prepareFiles("adv.exc", "adv.exc", dataWordnetDirectory, false);
		prepareFiles("data.adj.00", "data.adj", dataWordnetDirectory, false);
		prepareFiles("data.adj.01", "data.adj", dataWordnetDirectory, true);
		prepareFiles("data.adj.02", "data.adj", dataWordnetDirectory, true);
		prepareFiles("data.adj.03", "data.adj", dataWordnetDirectory, true);
		prepareFiles("data.adv", "data.adv", dataWordnetDirectory, false);
		prepareFiles("data.noun.00", "data.noun", dataWordnetDirectory, false);
		prepareFiles("data.noun.01", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.02", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.03", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.04", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.05", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.06", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.07", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.08", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.09", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.10", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.11", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.12", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.13", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.noun.14", "data.noun", dataWordnetDirectory, true);
		prepareFiles("data.verb.00", "data.verb", dataWordnetDirectory, false);
		prepareFiles("data.verb.01", "data.verb", dataWordnetDirectory, true);
		prepareFiles("data.verb.02", "data.verb", dataWordnetDirectory, true);
		prepareFiles("frames.vrb", "frames.vrb", dataWordnetDirectory, false);
		prepareFiles("index.adj", "index.adj", dataWordnetDirectory, false);
		prepareFiles("index.adv", "index.adv", dataWordnetDirectory, false);
		prepareFiles("index.noun.00", "index.noun", dataWordnetDirectory, false);
		prepareFiles("index.noun.01", "index.noun", dataWordnetDirectory, true);
		prepareFiles("index.noun.02", "index.noun", dataWordnetDirectory, true);
		prepareFiles("index.noun.03", "index.noun", dataWordnetDirectory, true);
		prepareFiles("index.noun.04", "index.noun", dataWordnetDirectory, true);
		prepareFiles("index.sense.00", "index.sense", dataWordnetDirectory, false);
		prepareFiles("index.sense.01", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.sense.02", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.sense.03", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.sense.04", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.sense.05", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.sense.06", "index.sense", dataWordnetDirectory, true);
		prepareFiles("index.verb", "index.verb", dataWordnetDirectory, false);
		prepareFiles("lexnames", "lexnames", dataWordnetDirectory, false);
		prepareFiles("noun.exc", "noun.exc", dataWordnetDirectory, false);
		prepareFiles("sentidx.vrb", "sentidx.vrb", dataWordnetDirectory, false);
		prepareFiles("sents.vrb", "sents.vrb", dataWordnetDirectory, false);
		prepareFiles("verb.exc", "verb.exc", dataWordnetDirectory, false);
		prepareFiles("verb.Framestext", "verb.Framestext", dataWordnetDirectory, false);
		prepareFiles("words.fdi.00", "words.fdi", dataWordnetDirectory, false);
		prepareFiles("words.fdi.01", "words.fdi", dataWordnetDirectory, true);
	}
	/**
	 * Copies one asset to dataWordnetDirectory plus fileNameToReplace, truncating or appending as
	 * asked.
	 */
	private void prepareFiles(String fileName, String fileNameToReplace, String dataWordnetDirectory, boolean append) {
		
		InputStream in = null;
		try {
			in = assetManager.open(fileName );
			// Opened only after the asset opened, so an asset that cannot be opened leaves the
			// target untouched.
			OutputStream out = new FileOutputStream(dataWordnetDirectory +  fileNameToReplace, append);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
			Log.e("copyAssets SUCCESS", fileName + " - " + fileNameToReplace);
		} catch(Exception e) {
			Log.e("copyAssets Exception", fileName + " - " + fileNameToReplace + " - " + e);
			// Sets the flag only when the asset was opened, so a missing asset is logged and
			// skipped while a write or copy failure fails the run; once set, the flag stays set
			// for the rest of copyAssets.
			copyFailed |= in != null;
		}
	}
	/**
	 * Moves the stream in 1024-byte chunks until read returns -1; closing both streams is left to
	 * the caller.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
		  out.write(buffer, 0, read);
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Dialogs made here are cached by showDialog and reused for the same ID; an unknown ID
	    // returns null.
	    Dialog dialog = null;
	    switch(id) {
	    case DIALOG_UNINSTALL:
	        dialog = new AlertDialog.Builder(WordnetActivity.this)
	        .setTitle(R.string.uninstallDialogTitle)
	        .setMessage(R.string.uninstallDialogText)
	        .setPositiveButton(R.string.dialogPositiveButton, new DialogInterface.OnClickListener() {
	            // The uninstall dialog has only this button, so the flow continues only through
	            // uninstallApp.
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	uninstallApp();
	            }
	        })
	        .create();
	        break;
	        
	    case DIALOG_NO_EXTERNAL_STORAGE:
	        dialog = new AlertDialog.Builder(WordnetActivity.this)
	        .setTitle(R.string.dialogNoExternalStorageTitle)
	        .setMessage(R.string.dialogNoExternalStorageText)
	        .setPositiveButton(R.string.dialogPositiveButton, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// Removed rather than dismissed so the next failure builds a fresh dialog,
	            	// then the storage check and copy run again.
	            	removeDialog(DIALOG_NO_EXTERNAL_STORAGE);
	            	updateExternalStorageState();
	            }
	        })
	        .create();
	        break;
	    }
	    return dialog;
	}

}
