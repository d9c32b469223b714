/*
 * Acts as the wallpaper's preference screen and loads the image that FrozenWindowShow.myBitmap
 * holds for drawing. It loads the preference XML into the shared preferences file named
 * FrozenWindowShow.SHARED_PREFS_NAME and registers itself as the change listener for that file, so
 * each stored change runs onSharedPreferenceChanged. Those changes load one of the built-in
 * pictures, set FrozenWindowShow.frame_delay from the FPS value and enable or disable the picture
 * chooser. Picking a gallery image returns through onActivityResult, which stores the image URI
 * and decodes it to fit the screen. The static flag FrozenWindow.first is cleared in onDestroy,
 * which decides whether the next opening launches TestAds.
 */
package com.rendatix.FrozenWindow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The settings for the wallpaper application.
 */
public class FrozenSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	//declare variables
	boolean iAd;
	//on create 
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// TestAds is started only while the static flag FrozenWindow.first is still true;
		// onDestroy clears it, so later openings in the same process skip it.
		if (FrozenWindow.first){
		Intent adsActivity = new Intent(getBaseContext(), TestAds.class);
		startActivity(adsActivity);
		}
		//set name & preferences
		getPreferenceManager().setSharedPreferencesName(FrozenWindowShow.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.frozensettings);
		// Registration must follow setSharedPreferencesName, so the listener is attached to the
		// same file the screen writes to. onDestroy unregisters it.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        //get preference & open the full version in the market when clicked
        Preference customPref = findPreference("fullFW");
        // Returning true marks the click as handled, so the preference does no default action
        // after the store page opens.
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            		//go to google play url
            		 Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
            		  Uri.parse("http://market.android.com/details?id=com.rendatix.FrozenWindowFull"));
            		 startActivity(marketIntent);
            		 //return
                	return true;
            }
        });
        //open the gallery when choosePicture is clicked; onActivityResult takes the picked image
        findPreference("choosePicture").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            		 // Request code 583 must match the case in onActivityResult, or the picked
            		 // image is never loaded.
            		 startActivityForResult(new Intent(Intent.ACTION_PICK,
            		  android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 583);
                	return true;
            }
        });
	}
	//on destroy
	protected void onDestroy() {
		//unregister preferences
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// The static first flag is cleared after the listener is removed, so any later opening of
		// this screen skips the ad activity.
		super.onDestroy();
		//set first running as FALSE 
		FrozenWindow.first = false;
	}
	
	/**
	 * Rounds the ratio down to a power of two for inSampleSize. For example, 3.7 floors to 3 and
	 * highestOneBit gives 2, while any ratio below 1 floors to 0 and returns 1, so the image is
	 * never enlarged here.
	 */
	private int getPowerOfTwoForSampleRatio(double ratio){
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	}
	//load bitmap
	private Bitmap loadBitmap(int _xsize, int _ysize, int Bitmap_id){
		//new options
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		//get the resource
		Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), Bitmap_id);
		//get width & height
		int width = _bitmap.getWidth();
	    int height = _bitmap.getHeight();
	    //get scale
		float scaleWidth = ((float) _xsize) / width;
		float scaleHeight = ((float) _ysize) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		//set scale & create scaled bitmap
	    matrix.postScale(scaleWidth, scaleHeight);	
	    // Stretches the decoded resource to exactly _xsize by _ysize without keeping its aspect
	    // ratio. For example, 800x600 into 1920x1920 scales by 2.4 and 3.2.
	    return Bitmap.createBitmap(_bitmap, 0, 0, width, height, matrix, true);
	}
	// load bitmap from URI
	private Bitmap loadBitmapUri(int _xsize, int _ysize, String uri, Bitmap.Config config) throws FileNotFoundException, IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inPreferredConfig = config;
	    // With inJustDecodeBounds set, the first decode reads only outWidth and outHeight and
	    // allocates no pixels.
	    opts.inJustDecodeBounds = true;
	    //get URI & get inputstream
	    Uri tmpUri = Uri.parse(uri);
	    InputStream is = getContentResolver().openInputStream(tmpUri);
	    BitmapFactory.decodeStream(is, null, opts);
	    is.close();
	    //get width & height from options
	    int width = opts.outWidth;
	    int height = opts.outHeight;
	    //get min size 
	    if (width != -1 && height != -1) {
	        // The shorter side drives the sampling and the final size, so the longer side ends up
	        // at least _xsize.
	        int minWH = (width < height) ? width : height;
	
	        double sampleRatio = 1.0f;
	        // Sampling applies only when the shorter side exceeds the target. For example, a
	        // 6000x4000 image with _xsize 1920 gives 4000/1920 ≈ 2.08 and a sample size of 2.
	        if (minWH > _xsize) {
	            sampleRatio = (double) minWH / _xsize;
	        }
	        // A fresh Options object is used so that inJustDecodeBounds is no longer set and the
	        // second decode returns real pixels.
	        opts = new BitmapFactory.Options();
	        opts.inSampleSize = getPowerOfTwoForSampleRatio(sampleRatio);
	        opts.inDither =true;
	        //get bmp from real opts
	        opts.inPreferredConfig = config;
	        is = getContentResolver().openInputStream(tmpUri);
	        // The stream is opened again because the bounds pass already read and closed the first
	        // one.
	        Bitmap _bitmap = BitmapFactory.decodeStream(is, null, opts);
	        is.close();
	
	        width = _bitmap.getWidth();
	        height = _bitmap.getHeight();
	        minWH = (width < height) ? width : height;
	        
	        // Both factors are equal, so the aspect ratio is kept. Continuing the example, the
	        // 3000x2000 sampled bitmap scales by 1920/2000 = 0.96 to 2880x1920.
	        float scaleWidth = ((float)_xsize)/minWH;
	        float scaleHeight = ((float)_xsize)/minWH ;
	        
	        return Bitmap.createScaledBitmap(_bitmap, 
	        (int)(width*scaleWidth),(int)(height*scaleHeight), true);
	    }
		// Reached when the bounds pass reports -1 for either size, which happens when the stream
		// could not be decoded as an image.
		return null;
	}
	//on activityResult
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (583) :
                if (resultCode == Activity.RESULT_OK) {
                    // The content URI is kept as a string, so the same value can be stored under
                    // PIC and parsed again by loadBitmapUri.
                    String selectedImage = data.getData().toString();
		            SharedPreferences prefs1 = getPreferenceManager().getSharedPreferences();
					// Kept in the "FrozenSettings" file, where the engine reads PIC.
					prefs1.edit().putString("PIC", selectedImage).commit();
					DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
					int scrH = dm.heightPixels;
					int scrW = dm.widthPixels;
					int scrMax;
					// The image is sized by the longer screen side. For example, a 1080x1920
					// display gives scrMax 1920 in either orientation.
					if (scrH>scrW){
						scrMax = scrH;
					}
					else{
						scrMax = scrW;
					}
                	// A non-empty URI is decoded directly, and a failure only shows a toast. An
                	// empty one falls back to the packaged wall1 image.
                	if (!selectedImage.equals("")) {
						try {
							FrozenWindowShow.myBitmap = loadBitmapUri(scrMax,scrMax,
									selectedImage, Bitmap.Config.RGB_565);
						} catch (FileNotFoundException e) {
							Toast.makeText(
									getBaseContext(),
									getResources().getString(
											R.string.FileNotFound),
									Toast.LENGTH_LONG).show();
						} catch (IOException e) {
							Toast.makeText(
									getBaseContext(),
									getResources().getString(R.string.IOException),
									Toast.LENGTH_LONG).show();
						}
					} else {
						try {
							FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax,
									"android.resource://com.rendatix.FrozenWindowFull/raw/wall1",
									Bitmap.Config.RGB_565);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}

						// If the URI-based load of the built-in image fails, the image is decoded
						// again from the raw resource wall1_s.
						if (FrozenWindowShow.myBitmap == null) {

							FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
						}
					}
					// These last checks run for both branches, so a failed user pick still ends
					// with a built-in image whenever one can be decoded.
					if (FrozenWindowShow.myBitmap == null) {

						try {
							FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax,
									"android.resource://com.rendatix.FrozenWindowFull/raw/wall1",
									Bitmap.Config.RGB_565);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					if (FrozenWindowShow.myBitmap == null) {
						FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
					}

                }
                break;
        }
    }
	//on shared preferences changed
	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences,  String  key) {
		//check key & make set speed
		if( key.equals( "SPEEDFREEZ" ) ) {
			// The summary shows the label for the stored value "1" to "4". Any other value keeps
			// the generic Speed text.
			ListPreference tmpTextPref = (ListPreference)findPreference("SPEEDFREEZ");
			String tmpS = getResources().getString(R.string.Speed);	
			if (tmpTextPref.getValue().equals("1"))
				tmpS = getResources().getString(R.string.Slow);
			else if (tmpTextPref.getValue().equals("2"))
				tmpS = getResources().getString(R.string.Normal);
			else if (tmpTextPref.getValue().equals("3"))
				tmpS = getResources().getString(R.string.Fast);
			else if (tmpTextPref.getValue().equals("4"))
				tmpS = getResources().getString(R.string.VeryFast);
			tmpTextPref.setSummary(tmpS);
			}
		//check key & set pic
		if( key.equals( "FREEPIC" ) ) {
			// Each value from "1" to "4" passes the matching index to SetFreePic. Other values
			// leave the current bitmap untouched.
			ListPreference tmpTextPref = (ListPreference)findPreference("FREEPIC");
			if (tmpTextPref.getValue().equals("1"))
				SetFreePic(1);
			if (tmpTextPref.getValue().equals("2"))
				SetFreePic(2);
			if (tmpTextPref.getValue().equals("3"))
				SetFreePic(3);
			if (tmpTextPref.getValue().equals("4"))
				SetFreePic(4);
			}
        //set frame delay from FPS setting
        String fps = sharedPreferences.getString("FPS", "2");
        // This block runs on every preference change, whatever the key. The default "2" gives a 45
        // ms delay, and values outside "1" to "4" keep the previous delay.
        if (fps.equals("1"))
        {
        	FrozenWindowShow.frame_delay = 65;
        }
        if (fps.equals("2"))
        {
        	FrozenWindowShow.frame_delay = 45;
        }
        if (fps.equals("3"))
        {
        	FrozenWindowShow.frame_delay = 33;
        }
        if (fps.equals("4"))
        {
        	FrozenWindowShow.frame_delay = 18;
        }
        //get pref
        boolean checkpic= sharedPreferences.getBoolean("choosePref", false);
        Preference customPref = findPreference("choosePicture");
        // The picture chooser can be used only while choosePref is true, and it defaults to
        // disabled when the key is missing.
        if (checkpic) {
        	customPref.setEnabled(true);
        } else {
          	customPref.setEnabled(false);
        }
    }
	//set pic
	private void SetFreePic(int index ) {
		
		// Uses the same longer-side target as onActivityResult, so built-in and picked images are
		// decoded to one size.
		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		int scrH = dm.heightPixels;
		int scrW = dm.widthPixels;
		int scrMax;
		if (scrH>scrW){
			scrMax = scrH;
		}
		else{
			scrMax = scrW;
		}
    	try {
    		// Clearing the bitmap first means the null checks below detect a failure of this call
    		// rather than seeing the previous picture.
    		FrozenWindowShow.myBitmap = null;
    		
    		// Index 1 maps to wall1, 2 to wall3, 3 to wall4 and 4 to wall5. Any other index loads
    		// nothing and leaves the bitmap null.
    		if (index==1) {
    			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
    		}
    		if (index==2) {
    			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
    		}
    		if (index==3) {
    			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
    		}
    		if (index==4) {
    			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565);
    		}
    		 
  		} catch (IOException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
  		
  		 // If the URI decode threw or returned null, the same picture is loaded from its smaller
  		 // _s raw resource through loadBitmap instead.
  		 if (FrozenWindowShow.myBitmap==null)
  		 {
  			 if (index==1) {
  			 FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
  			 }
  			 if (index==2) {
  	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
  	    		}
  	    		if (index==3) {
  	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
  	    		}
  	    		if (index==4) {
  	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5_s);
  	    		}
  		 }
  		 // The URI route is tried once more if the resource fallback also produced no bitmap.
  		 if (FrozenWindowShow.myBitmap==null)
  		 {
  	    		try{
  	    			if (index==1) {
  	     			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.FrozenWindow/raw/wall1",Bitmap.Config.RGB_565);
  	     			}
  	    			if (index==2) {
  	  	     			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.FrozenWindow/raw/wall3",Bitmap.Config.RGB_565);
  	  	     		}
  	    			if (index==3) {
  	  	     			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.FrozenWindow/raw/wall4",Bitmap.Config.RGB_565);
  	  	     		}
  	    			if (index==4) {
  	  	     			FrozenWindowShow.myBitmap = loadBitmapUri(scrMax,scrMax,"android.resource://com.rendatix.FrozenWindow/raw/wall5",Bitmap.Config.RGB_565);
  	  	     		}
  	    		}catch (IOException e) {
  					e.printStackTrace();
  				}catch (NullPointerException e) {
  					e.printStackTrace();
  				}
  		 }
  		 // A final resource-based attempt for the same index leaves myBitmap null only if every
  		 // route failed.
  		 if (FrozenWindowShow.myBitmap==null)
  		 {
  			 {
  	 			 if (index==1) {
  	 			 FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
  	 			 }
  	 			 if (index==2) {
  	 	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
  	 	    		}
  	 	    		if (index==3) {
  	 	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
  	 	    		}
  	 	    		if (index==4) {
  	 	    			FrozenWindowShow.myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5_s);
  	 	    		}
  	 		 }
  		 }
	}
}
