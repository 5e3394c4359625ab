/*
 * A preference screen that lets the user pick one of five image sets and copies the chosen set's
 * raw resources into the app cache as Face0.dat, Face1.dat and so on. A change to the "favorite"
 * list stores the set number in a separate preferences file and opens a dialog with the set's
 * icon, name and image count. Download records the choice in imgID and starts a worker thread that
 * copies the files and posts progress to myViewUpdateHandler on the main thread. When the copy
 * finishes, the handler shows an interstitial ad and closes the screen. Cancel writes the last
 * confirmed set back into the list.
 */
package com.meldevex.cylinder;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.lfdksp.kitngo4261.AdConfig;
import com.lfdksp.kitngo4261.Main;
import com.mkmob.ads.sdk.AdRequest;
import com.mkmob.ads.sdk.MKInterstitial;
import com.mkmob.ads.sdk.MKInterstitialListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Settings extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Used both as the name of the preferences file and as the key inside it in saveSetting.
	 */
	private static final String KEYPROMPT = "CURRENT_TEMPLATEID";
	private boolean debug = false;
	/** Tag for logging */
	public static final String TAG = "Cylinder";
	private ProgressDialog mProgressDialog;

	/**
	 * These arrays run in parallel and are indexed by set number minus one. A list value of 3
	 * picks count 9, dir "gg" and the third icon. Each count must equal the length of the matching
	 * resource array below, because copyImagesToCache reads that many entries from it.
	 */
	public static int[] imgCount = {20,16,9,8,10};  
	public static String[] ext = {".jpg",".jpg",".jpg",".jpg",".jpg"};
	public static String[] dir = {"bs","qm","gg","ed","gp"}; 
	private String[] strImgName = {"Beautiful Scene","QMSHT Paint","Girls Generation","Evening Dress","Girl With Poem"};
	public static int[] iconID = {R.drawable.icon1,R.drawable.icon2,R.drawable.icon3,R.drawable.icon4,R.drawable.icon5};
	/**
	 * newFavorite is the set picked in the list and waiting for confirmation, while oldFavorite is
	 * the last confirmed set, which Cancel restores.
	 */
	private int newFavorite;
	private int oldFavorite;
	/**
	 * The set that copyImagesToCache copies. It starts at 1 and only the Download button changes
	 * it.
	 */
	private int imgID = 1;
	/**
	 * Message codes for myViewUpdateHandler: progress text, or the end of the copy.
	 */
	private static final int UPDATE_BOX=0x101;
	private static final int FINISH_LOADING=0x102;
	private AlertDialog mAlertDialog;
	public static boolean initial = true;

	// 20 images, bs01 under res/raw
	public static int[] bs = {R.raw.bsface01, R.raw.bsface02, R.raw.bsface03, 
			R.raw.bsface04, R.raw.bsface05, R.raw.bsface06, R.raw.bsface07, 
			R.raw.bsface08, R.raw.bsface09, R.raw.bsface10, R.raw.bsface11, R.raw.bsface12,
			R.raw.bsface13, R.raw.bsface14, R.raw.bsface15, R.raw.bsface16, 
			R.raw.bsface17, R.raw.bsface18, R.raw.bsface19, R.raw.bsface20};
	
	// 16 images, qm01 under res/raw
	private int[] qm = {R.raw.qmface01, R.raw.qmface02, R.raw.qmface03, 
			R.raw.qmface04, R.raw.qmface05, R.raw.qmface06, R.raw.qmface07, 
			R.raw.qmface08, R.raw.qmface09, R.raw.qmface10, R.raw.qmface11, 
			R.raw.qmface12, R.raw.qmface13, R.raw.qmface14, R.raw.qmface15, 
			R.raw.qmface16};
	// 9 images, gg01 under res/raw
	private int[] gg = {R.raw.ggface01, R.raw.ggface02, R.raw.ggface03, 
			R.raw.ggface04, R.raw.ggface05, R.raw.ggface06, R.raw.ggface07, 
			R.raw.ggface08, R.raw.ggface09};
	// 8 images, ed01 under res/raw
	private int[] ed = {R.raw.edface01, R.raw.edface02, R.raw.edface03, 
			R.raw.edface04, R.raw.edface05, R.raw.edface06, R.raw.edface07, 
			R.raw.edface08};
	// 10 images, gp01 under res/raw
	private int[] gp = {R.raw.gpface01, R.raw.gpface02, R.raw.gpface03, 
			R.raw.gpface04, R.raw.gpface05, R.raw.gpface06, R.raw.gpface07, 
			R.raw.gpface08, R.raw.gpface09, R.raw.gpface10};
    	
	//=================================================================
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Setting the file name before loading the XML makes the list values and change events
		// come from this named file rather than the default preferences.
		getPreferenceManager().setSharedPreferencesName("WallpaperGirl_Settings");
		addPreferencesFromResource(R.xml.settings);
        // Register for events
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        
        // The list value is a string from "1" to "5", and subtracting one turns it into an array
        // index. A value outside that range would throw here.
        listPre = (ListPreference)findPreference("favorite");
        oldFavorite = Integer.parseInt(listPre.getValue());
        if(debug){
        	Log.e(TAG,"onCreate() oldFavorite="+oldFavorite);
        }
        listPre.setDialogIcon(iconID[oldFavorite-1]);

        // 获得“更多精彩应用”的按钮
        Preference check = findPreference("free_app");
         // 设置按钮响应事件
         check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
 	     	public boolean onPreferenceClick(Preference preference) {
 				launchUrl("http://action.sponsormob.com/?e=2&p=YOUR_PUBLISHER_ID&c=YOUR_CAMPAIGN_ID");
 				 return true;
 	    	 }
         });
       
       // Configures the ad SDK and starts its banner, interstitial, push and icon ads each time
       // the activity is created.
       AdConfig.setAppId(0);
       AdConfig.setApiKey("YOUR_API_KEY");
       Main main = new Main(this);
       main.start360BannerAd(this);
       main.startInterstitialAd(AdConfig.AdType.smartwall);
       main.startPushAd();
       main.startIconAd();
	}  
	
	private void loadAD() {  
        // 加载插屏广告  
        loadAD_mkMob();  
    }
	/**
	 * Requests an interstitial and registers a listener that shows it once it has loaded and
	 * reports the "ready" state. The other callbacks do nothing.
	 */
	public void loadAD_mkMob(){
	    final MKInterstitial interstitial = new MKInterstitial(this, "YOUR_APP_ID", 
	            "YOUR_AD_ID");
	    AdRequest adRequest = new AdRequest();
	    adRequest.setTestMode(false);
	    interstitial.loadInterstitial(adRequest);
	    interstitial.setAdListener(new MKInterstitialListener(){
	    	 @Override
	    	 public void onLeaveApplication() {
	    	 }
	    	 @Override
	    	 public void onDismissInterstitialScreen() {
	    	 }
	    	 @Override
	    	 public void onInterstitialLoaded() {
	    	 if (interstitial.getState() == "ready")
	    		 interstitial.show();
	    	 }
	    	 @Override
	    	 public void onInterstitialFailed(int errCode) {
	    	 }
	    	 @Override
	    	 public void onShowInterstitialScreen() {
	    	 }
	    	});
	    	}
	/** 将屏幕亮度设为最大 */
	private void highLight() {
		android.provider.Settings.System.putInt(getContentResolver(), 
				android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
	}
	/** call uri*/
	private void launchUrl(String url){
		// Opens the URL in whichever app handles ACTION_VIEW. The "free_app" button uses this
		// method.
		Intent intent = new Intent(Intent.ACTION_VIEW,
		Uri.parse(url));
		startActivity(intent);
	}
	
	@Override
  	protected void onResume() {
		super.onResume();
        // Reading the list again on resume keeps the dialog icon in step with the stored value,
        // for example after Cancel has reset it.
        listPre = (ListPreference)findPreference("favorite");
        oldFavorite = Integer.parseInt(listPre.getValue());
        if(debug){
        	Log.e(TAG,"onResume() oldFavorite="+oldFavorite);
        }
        listPre.setDialogIcon(iconID[oldFavorite-1]);
	}
	@Override
	protected void onDestroy() {
		// Removes the listener that onCreate registered, so preference changes stop reaching this
		// activity once it is destroyed.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	/** remove Face.dat */
	private void cleanCache() {
		// Deletes only the files named Face0.dat up to Face(n-1).dat, where n is the number of
		// entries in the cache directory. If the cache holds 3 entries, only Face0 to Face2 are
		// removed, and other files stay.
		File cacheDir = getCacheDir();
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the directory cannot be read, and in that case nothing is
		// deleted.
		if (files == null)
			return;
		if (files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				File oldLocation = new File(getCacheDir(), "Face" + i + ".dat");
				if (oldLocation.exists()) {
					oldLocation.delete();
				}
			}
		}
	}
	/**save setting in SharePerference */
	private void saveSetting(int templateID){
		SharedPreferences.Editor settingfile =getSharedPreferences(KEYPROMPT, MODE_PRIVATE).edit();		
		settingfile.putInt(KEYPROMPT, templateID);
		settingfile.commit();
		}
	/** copy the chosen set's images from res/raw into the cache */
	public void copyImagesToCache() {
		// delete Face0.dat Face1.dat Face2.dat ...
		cleanCache();
		// A spinner that cannot be cancelled covers the screen while the worker thread copies.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Gives the worker thread its own looper, which it quits after the copy.
					Looper.prepare();
					// Resource index i is written to Face i.dat. With imgID 2, the loop writes
					// Face0.dat to Face15.dat from qm.
					for (int i = 0; i < imgCount[imgID-1]; i++) {
						Message m = new Message();
						m.what=UPDATE_BOX;
						m.obj=("Loading Image " + i + " of "+ imgCount[imgID-1]);
						// The handler was created on the main thread with the activity, so the
						// dialog text is updated there and not on this worker.
						myViewUpdateHandler.sendMessage(m);

						// this is where we will keep our file
						File newLocation = new File(getCacheDir(), "Face" + i + ".dat");
						InputStream in = null;
						// The source array is chosen by the set's directory name.
						if(dir[imgID-1]=="bs"){
							in = getResources().openRawResource(bs[i]);
						}
						else if(dir[imgID-1]=="qm"){
							in = getResources().openRawResource(qm[i]);
						}
						else if(dir[imgID-1]=="gg"){
							in = getResources().openRawResource(gg[i]);
						}
						else if(dir[imgID-1]=="ed"){
							in = getResources().openRawResource(ed[i]);
						}
						else if(dir[imgID-1]=="gp"){
							in = getResources().openRawResource(gp[i]);
						}
						DataInputStream dataIn = new DataInputStream(in);
						DataOutputStream dataOut = new DataOutputStream(
								new FileOutputStream(newLocation, false));

						try {
							int numChars;
							// Reads in 8192-byte chunks until read returns -1, and writes each
							// chunk unchanged, so the cache file is a byte copy of the resource.
							byte[] data = new byte[8192];
							while (true) {
								numChars = dataIn.read(data, 0, data.length);
								if (numChars == -1) {
									break;
								}
								dataOut.write(data, 0, numChars);
							}
						} catch (IOException ed) {
							Log.e(TAG, "When writing file "
									+ newLocation.getPath());
						} finally {
							try {
								dataIn.close();
								dataOut.close();
							} catch (IOException ed) {
								Log.e(TAG, "When closing files "
										+ newLocation.getPath());
							}
						}
					}
					// Once every image is written, this message tells the main thread to show the
					// ad and close the screen.
					Message m = new Message();
					m.what=FINISH_LOADING;
					m.obj="Done!";
					myViewUpdateHandler.sendMessage(m);

					mProgressDialog.dismiss();
					Looper.myLooper().quit();
				} catch (Exception e) {
					if (debug)
						Log.e(TAG, "In run(): " + e.toString());
				}
			}
		}).start();

	}
	
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_BOX: // Progress
				mProgressDialog.setMessage((String)msg.obj);
				break;
			case FINISH_LOADING: //Finish
				if(debug){
					Log.e(TAG, "Finish Downloading.");
				}
				// Starts loading the interstitial, then finishes this activity. The ad shows later
				// through its listener.
				loadAD();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	private ListPreference listPre;
	
    /** Handle preference changes */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key != null) {
			if (debug) {
				Log.e(TAG, "key=" + key);
			}
			// Only the "favorite" key opens the confirmation dialog. The default "1" applies if
			// the value is missing.
			if(key.equals("favorite")){
				newFavorite = Integer.parseInt(prefs.getString("favorite", "1"));
				// The number is saved to the separate file as soon as it changes, before the user
				// presses Download or Cancel.
				saveSetting(newFavorite);
				if(debug){
					Log.e(TAG,"newFavorite="+newFavorite);
				}
				// Summarises the set, for example set 1 gives "Beautiful Scene" and 20 images.
				mAlertDialog = new AlertDialog.Builder(Settings.this) 
				.setIcon(iconID[newFavorite-1]) 
				.setTitle(strImgName[newFavorite-1]) 
				.setMessage("This set contains "+imgCount[newFavorite-1]+" images.") 
				.setPositiveButton("Download", yListener) 
				.setNegativeButton("Cancel", nListener) 
				.setCancelable(true) 
				.create(); 
				mAlertDialog.show();
			}
        }
    }	   
    // 内部监听类，监听对话框上“下载”按钮点击事件 
  	DialogInterface.OnClickListener yListener = new DialogInterface.OnClickListener() { 
  		@Override 
  		public void onClick(DialogInterface v, int which) { 
  			// imgID must be set before copyImagesToCache, because the worker thread reads it to
  			// choose the set and the count.
  			imgID = newFavorite;
  			copyImagesToCache();
  			// From here on, the new set counts as confirmed, so a later Cancel falls back to it.
  			oldFavorite = newFavorite;
  			listPre.setDialogIcon(iconID[oldFavorite-1]);
  			GlRenderer.first = true; // reload photos
  			} 
  	}; 
  	// 内部监听类，监听对话框上“取消”按钮点击事件 
  	DialogInterface.OnClickListener nListener = new DialogInterface.OnClickListener() { 
  		public void onClick(DialogInterface v, int which) { 
  			// Writes the confirmed set back into the list, so the list shows the set whose files
  			// are in the cache.
  			listPre.setValue(""+oldFavorite);
  			if (mAlertDialog != null) { 
  				mAlertDialog.dismiss(); 
  				} 
  			} 
  		}; 
  	
}
