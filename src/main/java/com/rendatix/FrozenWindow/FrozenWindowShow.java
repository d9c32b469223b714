/*
 * Runs a live wallpaper that draws a background picture with a frost layer over it. Touches wipe
 * holes into the frost, and a frame counter then thins it further and later repaints it.
 * StarFieldsEngine loads the bitmaps, reacts to preferences, touches, scrolling and the
 * accelerometer and proximity sensors, and drives a Handler loop. The loop redraws the screen and
 * advances the counter `tick`. The engine and the outer class share static and instance fields:
 * the background, the pristine and working frost bitmaps, the brushes, the offsets and the `lock`
 * flag. The engine's onCreate must run before any drawing, because it builds those bitmaps.
 */
package com.rendatix.FrozenWindow;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Live wallpaper that draws a background image behind a frozen window;
 * touches melt the ice and it freezes over again with time.
 */
public class FrozenWindowShow extends WallpaperService {

	/**
	 * Set to the base context in the engine's onCreate; getContext returns it, so it is null
	 * before any engine has been created.
	 */
	private static Context CONTEXT;

	public static final String SHARED_PREFS_NAME="FrozenSettings";

	/**
	 * Melt-speed choice read from the SPEEDFREEZ preference; "1" maps to SLOW, "3" to FAST, "4" to
	 * VERYFAST and anything else to a multiplier of 1.
	 */
	public static String sMF;//speed Melting
	
	/**
	 * Default for both the SPEEDFREEZ and FPS preferences.
	 */
	static final String sMFreez = "2";//freezing speed
	
	/**
	 * Multipliers for every tick threshold in the melt/freeze cycle, so a smaller value gives
	 * shorter phases; with 0.3 the thinning runs over ticks 90 to 120 instead of 300 to 400.
	 */
	static final double VERYFAST = 0.3;
    static final double FAST = 0.6;
    static final double SLOW = 2;
    
    /**
     * Filled from myBitmap's size once a background has been loaded in onCreate.
     */
    public static int aBitWidth, aBitHeight;//parameters background image
	
	static final boolean dPic = false;
	
	static final boolean e3D = false;
	static final boolean IBMenu  = false;
	
	private final Handler mHandler = new Handler();
	boolean iMove = true;
	boolean iMove3D = true;
	private boolean iLic;
	private float ofs_old;
	/**
	 * Last xOffset seen by onOffsetsChanged, used to detect scrolling between two calls.
	 */
	private float ofs_old2;

	public static String sFP;

	// Store occurance (in frames) of certain effects
	long tick;
	/**
	 * Raw FPS preference; onSharedPreferenceChanged turns "1" to "4" into frame_delay values.
	 */
	private String fps = "2";
	/**
	 * Post delay in ms used while tick is 0; onAccelerationChanged grows and resets it.
	 */
	public int delay3D = 20;
	/**
	 * Horizontal shift of the background from tilt, x²/2 with the sign of x; drawScreen forces it
	 * to 0 when iMove3D is off.
	 */
	public int offset3D = 0;
	public int offset3D_old = 0;
	public int allMelt = 1;// amount of meltings
	public int sostTouch; // state of touch event: 1 - down; 2 - dragging; 3 - up;    
    
    @Override
    public Engine onCreateEngine() {
        return new StarFieldsEngine();
    }

	private int sign (int x) {
		return (x > 0) ? 1 : (x < 0) ? -1 : 0;
	}

	/**
	 * Walks the integer line from start to end along the major axis (el steps) and carves alpha1
	 * into the working frost layer with DST_IN at alpha 119 on every 20th point. The first stamp
	 * comes after 19 moves: from (0,0) to (100,40) it lands after moves 19, 39, 59, 79 and 99.
	 * This fills gaps between two touch samples that are far apart.
	 */
	public void drawBresenhamLine(int xstart, int ystart, int xend, int yend) {
		int x, y, dx, dy, incx, incy, pdx, pdy, es, el, err;
		int des=0;
		dx = xend - xstart;
		dy = yend - ystart;
		incx = sign(dx);
		incy = sign(dy);
		
		if (dx<0) dx = -dx;
		if (dy<0) dy = -dy;
		//если штрих пошел в сторону, а не по диагонали, то определить в какую рисовать
		// направление прорисовки по X или по Y?
		if (dx>dy) {
		//горизонтальное отклонение
		pdx = incx; 
		pdy = 0;
		es = dy; 
		el = dx;
		}
		else {
		// вертикальное отклонение
		pdx = 0;
		pdy = incy; 
		es = dx; 
		el = dy;
		}
		// начальные значения
		x = xstart; 
		y = ystart;
		err = el/2;
		des++;
		if (des>=20){
			 Canvas canvas = new Canvas(myBitmapIce2) ;
		        final Paint paint2 = new Paint();
		        paint2.setFilterBitmap(false);
		        paint2.setStyle(Paint.Style.FILL);
		        paint2.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		        paint2.setAlpha(119);
				canvas.drawBitmap(alpha1, x - alpha1.getWidth()/2, y - alpha1.getHeight()/2, paint2);
				des = 0;
			}

		//рисуем остальные точки
		for (int t=0; t<el; t++) {
		// модифицировать ошибку
		err -= es; 
		if (err<0) {
		//двигаемся вбок
		err += el;
		// сдвинуть диагональный элемент
		x += incx; 
		y += incy;
		}
		else {
		// сдвинуть горизонтальный или вертикальный элемент
		x += pdx; 
		y += pdy;
		}
		// нарисовать точку (x,y)
		des++;
		if (des>=20){
			 Canvas canvas = new Canvas(myBitmapIce2) ;
		        final Paint paint2 = new Paint();
		        paint2.setFilterBitmap(false);
		        paint2.setStyle(Paint.Style.FILL);
		        paint2.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		        paint2.setAlpha(119);
				canvas.drawBitmap(alpha1, x - alpha1.getWidth()/2, y - alpha1.getHeight()/2, paint2);
				des = 0;
			}

		}

		}
	
    //wallpaper engine: freezing, melting and 3D shift
	class StarFieldsEngine extends Engine implements 
	SharedPreferences.OnSharedPreferenceChangeListener, AccelerometerListener, ProximityListener {

		private SharedPreferences mPrefs;
		private boolean mVisible;
		
        float sx=1;
        float sy=1;
        /**
         * Longer display side; the frost layer and ice mask are built as scrMax squares so both
         * orientations are covered, and it stays 1 until onCreate measures the screen.
         */
        private int scrMax=1;
        private int scrMin=1;
        
		/**
		 * Starting touch positions before the first ACTION_DOWN; the old values differ by 5 and 7
		 * so the first move is not treated as holding still.
		 */
		float touchX = -160;
		float touchY = -240;
		float oldTouchX = touchX+5;
		float oldTouchY = touchY+7;
		float old2TouchX = touchX-5;
		float old2TouchY = touchY-5;

		int tcolor = 0;
		int rad = 1; //size of alpha-brush when melting

		/**
		 * Half sizes of the three brushes, subtracted so each stamp is centred on the touch point.
		 */
		private int alpha1W;
		private int alpha1H;
		private int alpha2W;
		private int alpha2H;
		private int alpha3W;
		private int alpha3H;
        
		/**
		 * Registers for preference changes and applies the current values once with a null key,
		 * which sets speeds and flags but skips the background reload.
		 */
		StarFieldsEngine () {
			super();
			mPrefs = FrozenWindowShow.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);
		}

		@Override
		public void onSharedPreferenceChanged (SharedPreferences prefs, String key) {		
			// Reads every setting on each change; only a change of "choosePref" reloads the
			// background, scaled to scrMax.
			FrozenWindow.first = true;
			iBM = prefs.getBoolean("IBACKMENU", IBMenu);
			sMF = prefs.getString("SPEEDFREEZ", sMFreez);
		
			// The FPS values map to postDelayed delays in ms, so a larger number is slower. The
			// default "2" gives 45. Any other value keeps the previous frame_delay, initially 25.
			fps = prefs.getString("FPS", sMFreez);
			// Unknown FPS values leave frame_delay as it was.
			if(fps.equals("1")){
		    	frame_delay = 65;//65   
		    }
			if(fps.equals("2")){
		    	frame_delay = 45;//45    
		    }
		    if(fps.equals("3")){
		    	frame_delay = 33;//33   
		    }
		    if(fps.equals("4")){
		    	frame_delay = 18;//18    
		    }
			
			// Built-in picture number "1" to "4"; any other value loads no built-in picture, and
			// the null checks below then fall back.
			sFP =  prefs.getString("FREEPIC", "1");
			i3D = prefs.getBoolean("I3D",e3D );
			iPic = prefs.getBoolean("choosePref", dPic );
			iMove = prefs.getBoolean("IMOVE", true );
			iMove3D = prefs.getBoolean("IMOVE3D", false);
			iHot  = prefs.getBoolean("HOT", false);

			//reload the background when the picture choice changes
			if(key!=null && key.equals("choosePref"))
			{
				// With a custom picture chosen and a non-empty URI, the URI is loaded and a toast
				// reports failure; otherwise the built-in picture for sFP is used.
				picURI = prefs.getString("PIC", "");
				if(iPic)
				    {
					if(!picURI.equals(""))
					{
						try {
							// On failure myBitmap keeps whatever bitmap it held before.
							myBitmap = loadBitmapUri(scrMax, scrMax, picURI,Bitmap.Config.RGB_565);
						}
						catch (FileNotFoundException ex) {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG).show();
						}   
						catch (IOException ex) {
							Toast.makeText(getBaseContext(), getResources().getString(R.string.IOException), Toast.LENGTH_LONG).show();
						}                            		
					}else
					{
						try {
							if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
							if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
							if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
							if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565); 
						} catch (IOException e) {
							e.printStackTrace();
						}catch (NullPointerException e) {
							e.printStackTrace();
						}
						// The fallbacks below only run while myBitmap is null, so a bitmap left
						// over from an earlier load blocks them.
						if(myBitmap==null) {
							myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
						}
					}
					// Second try with the smaller "_s" variants, through the content resolver.
					if(myBitmap==null) {
						try {
							if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1_s", Bitmap.Config.RGB_565);
							if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3_s", Bitmap.Config.RGB_565);
							if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4_s", Bitmap.Config.RGB_565);
							if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5_s", Bitmap.Config.RGB_565); 
						} catch (IOException e) {
							e.printStackTrace();
						}catch (NullPointerException e) {
							e.printStackTrace();
						}
					}                  	
					// Last resort: wall1_s decoded as a resource and stretched to a scrMax square.
					if(myBitmap==null) {
						myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
					}                
				    }
				else
				    {
					try {
						if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
						if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
						if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
						if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565); 
					} catch (IOException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
					// Fallback for the built-in branch, by the same sFP choice, stretched to a
					// square by loadBitmap.
					if(myBitmap==null) {
						if(sFP.equals("1")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
						if(sFP.equals("2")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
						if(sFP.equals("3")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
						if(sFP.equals("4")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5_s);
						
					}
				}
						
			} 	

		}

		
		/**
		 * Refreezes the working frost layer. It redraws the pristine frost over it, then cuts the
		 * ice mask out with DST_OUT, at an alpha that falls as ticks pass since ofTick. With koof
		 * 1, one tick in gives 254, five ticks in gives 255-24*5/20=249, and at tick 900 it gives
		 * 255-240=15, so the frost comes back more fully each frame.
		 */
		protected void drawIce(int ofTick) {
			double koof = 1;
            // Larger koof lowers the rate the alpha falls, so slow settings refreeze more gently.
            if(sMF.equals("3")) {
                koof = FAST;
                }
            if(sMF.equals("4")) {
                koof = VERYFAST;
                }
            if(sMF.equals("1")) {
                koof = SLOW; 
                }
			Canvas canvas = new Canvas(myBitmapIce2) ;
					
			final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			paint.setStyle(Paint.Style.FILL);
			       
			canvas.drawBitmap(myBitmapIce, 0, 0, null);
						
			if(tick - ofTick == 1){
				paint.setAlpha(254);
			}else 
				if(tick - ofTick <5){
					paint.setAlpha((int) (255-(4/koof)*(tick - ofTick)/20));
				} else {
					paint.setAlpha((int) (255-(24/koof)*(tick - ofTick)/20));
				} 
			paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(ice, 0, 0, paint);
		}

		/**
		 * Thins the frost by cutting the ice mask out with DST_OUT at an alpha that rises with
		 * elapsed ticks. With koof 1 that is 16*50/20=40 at tick 350 and 79 at tick 399. Nothing
		 * is done while lock is set, that is, in the frame after a scroll.
		 */
		protected void drawSrc(int ofTick) {
			if(!lock){
				double koof = 1;
	            if(sMF.equals("3")) {
	                koof = FAST;
	                }
	            if(sMF.equals("4")) {
	                koof = VERYFAST;
	                }
	            if(sMF.equals("1")) {
	                koof = SLOW;
	                }
				Canvas canvas = new Canvas(myBitmapIce2) ;
								
				final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				paint.setStyle(Paint.Style.FILL);
				
				paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OUT));
				paint.setAlpha((int) (16/koof*(tick - ofTick)/20));		
					
				canvas.drawBitmap(ice, 0, 0, paint);
				
			}
		}
                 
		//loading images & scaling
		private int getPowerOfTwoForSampleRatio(double ratio){
	        // Picks the largest power of two not above floor(ratio), as BitmapFactory sample sizes
	        // expect: 3 gives 2, 5 gives 4, and anything under 1 gives 1.
	        int k = Integer.highestOneBit((int)Math.floor(ratio));
	        if(k==0) return 1;
	        else return k;
	    }

		/**
		 * Decodes a drawable resource and stretches it to exactly _xsize by _ysize, ignoring its
		 * aspect ratio; callers pass scrMax twice, so the result is square.
		 */
		private Bitmap loadBitmap(int _xsize, int _ysize,int Bitmap_id) 
	    { 
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        Bitmap _bitmap = BitmapFactory.decodeResource(getResources(), Bitmap_id);
	        
	        int width = _bitmap.getWidth();
	        int height = _bitmap.getHeight();
	        float scaleWidth = ((float) _xsize) / width;
	        float scaleHeight = ((float) _ysize) / height;
	        Matrix matrix = new Matrix();
	        
	        // resize the bit map
	        matrix.postScale(scaleWidth, scaleHeight);
             
	        return Bitmap.createBitmap(_bitmap, 0, 0, width, height, matrix, true);
	    } 
	    
	    /**
	     * Loads an image from a content or android.resource URI in two passes. The first reads
	     * only the bounds, so a subsample factor can be chosen before the full decode. The shorter
	     * side is then scaled to _xsize, keeping the aspect ratio. Returns null when the bounds
	     * could not be read.
	     */
	    private Bitmap loadBitmapUri(int _xsize, int _ysize,String uri,Bitmap.Config config) throws 
	    FileNotFoundException, IOException
	    { 
	        Bitmap _bitmap, resized;
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inPreferredConfig = config;
	        opts.inJustDecodeBounds = true;
	        Uri tmpUri = Uri.parse(uri);
	        InputStream is = getContentResolver().openInputStream(tmpUri);
	        BitmapFactory.decodeStream(is, null, opts);
	        // The stream is consumed by the bounds pass, so it is reopened for the real decode.
	        is.close();
	        
	        
	        int width = opts.outWidth;
	        int height = opts.outHeight;
	        // outWidth and outHeight stay -1 when the bounds pass could not decode the data.
	        if(width != -1 && height != -1){
	                int minWH=height;
	                if(width<height) minWH = width;
	                double sampleRatio=1;    
	                // Integer division: a 4000x3000 image with _xsize 1280 gives 3000/1280=2, so
	                // inSampleSize 2; a 2000-pixel side gives 1, so no subsampling.
	                if(minWH>_xsize) sampleRatio = minWH/_xsize;
	                
	                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	                bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(sampleRatio);
	                bitmapOptions.inDither=true;//optional
	                bitmapOptions.inPreferredConfig = config;
	                        
	                is =  getContentResolver().openInputStream(tmpUri);
	                _bitmap = BitmapFactory.decodeStream(is, null, bitmapOptions);
	                
	               
	                //recalculate actual dim
	                is.close();
	                width = _bitmap.getWidth();
	                height = _bitmap.getHeight();
	                minWH=height; 
	                if(width<height) minWH = width;   
	                // Both factors come from the shorter side, so a decoded 2000x1500 picture with
	                // _xsize 1280 scales by 0.853 to 1706x1280.
	                float scaleWidth = ((float) _xsize) / minWH;
	                float scaleHeight = ((float) _xsize) / minWH;
	                
	                resized = Bitmap.createScaledBitmap(_bitmap, (int)(width*scaleWidth), (int)(height*scaleHeight), true);
	        }else resized = null;
	        return resized;
	    } 
			
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			// Reads the LIC flag, starts the sensors, measures the screen and builds every bitmap
			// the drawing code needs. An exception inside the try skips all remaining loads, and
			// the null checks after it fill those gaps with stretched resource fallbacks.
			super.onCreate(surfaceHolder);
			SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			prefs1.getBoolean("ADS",false);
			iLic = prefs1.getBoolean("LIC",false);
			
			setTouchEventsEnabled(true);
			CONTEXT = getBaseContext();
			
			 if (AccelerometerManager.isSupported()) {
			        AccelerometerManager.startListening(this);                      
			    }
			
			 if (ProximityManager.isSupported()) {
			        ProximityManager.startListening(this);                      
			    }
			 
			try{
				tick = 0;
				DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
	            int scrH=dm.heightPixels;
	            int scrW=dm.widthPixels;
	            // The longer side becomes scrMax, so a 1080x1920 screen gives scrMax 1920 and
	            // scrMin 1080.
	            scrMax=1;
	            scrMin=1;    
	            if(scrH>scrW){
	                scrMax=scrH;
	                scrMin=scrW;
	            }else{
	                scrMax=scrW;
	                scrMin=scrH;
	            }
	            picURI = mPrefs.getString("PIC", "");
	    				
	    		if(iPic)
	                {
	            	if(!picURI.equals(""))
	    			{
	    				try {
	                        myBitmap = loadBitmapUri(scrMax, scrMax, picURI,Bitmap.Config.RGB_565);
	                    }
	                    catch (FileNotFoundException ex) {
	                        Toast.makeText(getBaseContext(), getResources().getString(R.string.FileNotFound), Toast.LENGTH_LONG).show();
	                    }   
	                    catch (IOException ex) {
	                        Toast.makeText(getBaseContext(), getResources().getString(R.string.IOException), Toast.LENGTH_LONG).show();
	                    }                            		
	    			}else
	    			{
	    				if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
	    				if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
	    				if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
	    				if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565);
	    			}
	            
					if(myBitmap==null) {
						if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
	    				if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
	    				if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
	    				if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565);
					}                
	                }
	    		else 
	                {
	            	if(sFP.equals("1")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall1", Bitmap.Config.RGB_565);
					if(sFP.equals("2")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall3", Bitmap.Config.RGB_565);
					if(sFP.equals("3")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall4", Bitmap.Config.RGB_565);
					if(sFP.equals("4")) myBitmap = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall5", Bitmap.Config.RGB_565); 
	                }
	    		// Brush images whose alpha channels are extracted below and used as melt stamps of
	    		// three sizes.
	    		alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
			    alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
			    alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
			    snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow);
			    
			    
				if(scrW>scrH) {
					isVertical = false;
					} else {
						isVertical = true;
					}
				
				if(isVertical){
				    ice = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/ice",Bitmap.Config.ALPHA_8);
				    }else{
				    ice = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/ice",Bitmap.Config.ALPHA_8);
				    }
            
	            alpha1 = alpha1s.extractAlpha();
				alpha2 = alpha2s.extractAlpha();
				alpha3 = alpha3s.extractAlpha();
	            
	            alpha1W = alpha1.getWidth()/2;
				alpha1H = alpha1.getHeight()/2;
				
				alpha2W = alpha2.getWidth()/2;
				alpha2H = alpha2.getHeight()/2;
				
				alpha3W = alpha3.getWidth()/2;
				alpha3H = alpha3.getHeight()/2;
	    			    
			    // The working frost layer starts as a copy of the pristine frost myBitmapIce;
			    // touches and the tick cycle later change only this copy.
			    myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);
	            myBitmapIce = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/wall2", Bitmap.Config.ARGB_8888);
	        	Canvas canvas = new Canvas(myBitmapIce2) ;
	        	canvas.drawBitmap(myBitmapIce, 0, 0, null);
	            
	        	aBitWidth=myBitmap.getWidth();
				aBitHeight=myBitmap.getHeight();
				           
	    	}catch (NumberFormatException e) {
	    		
	    	}catch(IOException e) {
				e.printStackTrace();			
			}
	    	catch(OutOfMemoryError e) {
				e.printStackTrace();
			}    	
	    	catch (NullPointerException e) {
	    		e.printStackTrace();
			}
	    	
			// Fallback for a background that failed to load inside the try.
			if(myBitmap==null) {
				if(sFP.equals("1")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall1_s);
				if(sFP.equals("2")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall3_s);
				if(sFP.equals("3")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall4_s);
				if(sFP.equals("4")) myBitmap = loadBitmap(scrMax, scrMax, R.raw.wall5_s);
			}     
			
			if(ice==null) {
				ice = loadBitmap(scrMax, scrMax, R.raw.ice);
	        }
			
			// If the pristine frost failed, the working layer is recreated too, since touches and
			// drawing need both.
			if(myBitmapIce==null) {
				myBitmapIce = loadBitmap(scrMax, scrMax, R.raw.wall2);
				myBitmapIce2 = Bitmap.createBitmap(scrMax, scrMax, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(myBitmapIce2) ;
				canvas.drawBitmap(myBitmapIce, 0, 0, null);
				aBitWidth=myBitmap.getWidth();
				aBitHeight=myBitmap.getHeight();
				}
			
			// Brushes are decoded again outside the try so they exist even when an earlier
			// exception skipped the first decoding.
			alpha1s = BitmapFactory.decodeResource(getResources(), R.raw.scrb);
		    alpha2s = BitmapFactory.decodeResource(getResources(), R.raw.scrb2);
		    alpha3s = BitmapFactory.decodeResource(getResources(), R.raw.scrb3);
		    snow = BitmapFactory.decodeResource(getResources(), R.raw.scrbsnow);
		    
		    DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
            int scrH=dm.heightPixels;
			int scrW=dm.widthPixels;
			if(scrW>scrH) {
				isVertical = false;
				} else {
					isVertical = true;
				}
            
            alpha1 = alpha1s.extractAlpha();
			alpha2 = alpha2s.extractAlpha();
			alpha3 = alpha3s.extractAlpha();
            
            alpha1W = alpha1.getWidth()/2;
			alpha1H = alpha1.getHeight()/2;
			
			alpha2W = alpha2.getWidth()/2;
			alpha2H = alpha2.getHeight()/2;
			
			alpha3W = alpha3.getWidth()/2;
			alpha3H = alpha3.getHeight()/2;
		    
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Stops the pending frame so the Handler does not call into a destroyed engine.
			mHandler.removeCallbacks(draw_frame);
		}		

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			// Resetting tick ends any running melt/freeze cycle, and showing the wallpaper
			// restores full frost from myBitmapIce.
			tick = 0;
			if (visible) {
				
				Canvas canvas = new Canvas(myBitmapIce2) ;
								
				canvas.drawBitmap(myBitmapIce, 0, 0, null);
				
				if (AccelerometerManager.isSupported()) {
			        AccelerometerManager.startListening(this);                      
			    }
			
			    if (ProximityManager.isSupported()) {
			        ProximityManager.startListening(this);                      
			    }
				
				// Draws one frame at once; drawFrame then keeps posting frames while visible.
				drawFrame(1);
			} else {
				if (AccelerometerManager.isSupported()) {
			        AccelerometerManager.stopListening();
			    }
			
			    if (ProximityManager.isSupported()) {
			        ProximityManager.stopListening();
			    }
				
				mHandler.removeCallbacks(draw_frame);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Same reset as on becoming visible; the new size also decides orientation and the ice
			// mask is reloaded.
			tick = 0;
			
			Canvas canvas = new Canvas(myBitmapIce2) ;
					
			canvas.drawBitmap(myBitmapIce, 0, 0, null);
			
			screen_width = width;
			screen_height = height;
			if(screen_width>screen_height) {
				isVertical = false;
				} else {
					isVertical = true;
				}
			
			if(isVertical){
			    try {
				ice = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/ice",Bitmap.Config.ALPHA_8);
			    } catch (IOException e) {
				e.printStackTrace();
				}
			    }else{
			    try {
				ice = loadBitmapUri( scrMax, scrMax, "android.resource://com.rendatix.FrozenWindow/raw/ice",Bitmap.Config.ALPHA_8);
					} catch (IOException e) {
						e.printStackTrace();
					}
			    }
			
			drawFrame(format);
		
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(draw_frame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			// A change of more than 0.00002 in xOffset since the last call counts as scrolling and
			// sets lock. Lock pauses the tick and drawSrc until drawScreen clears it after one
			// frame.
			float dOfs = Math.abs(xOffset - ofs_old2);
			lock = false;
			if(dOfs>0.00002) {
				lock = true;
			}   else {
				lock = false;			
			}
			ofs_old2 = xOffset;
			if(screen_width>screen_height) {
				isVertical = false;
				} else {
					isVertical = true;
				}
			if(isVertical){
				// In portrait the overflow of the square background is spread over the scroll
				// range: at 1080x1920 and xOffset 0.5, gOffset is 840*0.5=420. In landscape there
				// is no horizontal scroll shift.
				gOffset = (int) ((screen_height - screen_width)*xOffset);
				} else{
					gOffset = 0;
				}
			
		}
		
		/**
		 * removeCallbacks first keeps at most one draw_frame pending. While idle the next frame
		 * waits delay3D, which the accelerometer sets; otherwise it waits frame_delay. Nothing is
		 * posted while hidden, which ends the loop.
		 */
		void drawFrame(int format) {
			
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			// The finally block posts the canvas even if drawScreen throws, so the surface stays
			// unlocked.
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawScreen(c, format);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			mHandler.removeCallbacks(draw_frame);
			if(tick==0) {
				if (mVisible) {
					mHandler.postDelayed(draw_frame, delay3D);
				}
			} else {
				if (mVisible) {
					mHandler.postDelayed(draw_frame, frame_delay);
				}
			}
		}
		
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			// Touches are ignored while tick is between 300 and 700; this window is not scaled by
			// koof.
			if(tick>300   &&   tick<700) {
				//do nothing
			} else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					oldTouchX = event.getX();				
					oldTouchY = event.getY();
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 1;
				}
								
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					old2TouchX = oldTouchX;
					old2TouchY = oldTouchY;
					oldTouchX = touchX;
					oldTouchY = touchY;
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 2;
				}
				
				if (event.getAction() == MotionEvent.ACTION_UP) {
					touchX = event.getX();
					touchY = event.getY();
					sostTouch = 3;
				}
				
				double koof = 1;
	            if(sMF.equals("3")) {
	                koof = FAST;
	                }
	            if(sMF.equals("4")) {
	                koof = VERYFAST;
	                }
	            if(sMF.equals("1")) {
	                koof = SLOW;  
	                }
				// A touch starts a new cycle when idle or past the refreeze start; a touch during
				// the early phase does not restart the counter.
				if(tick==0 | tick>700*koof) {
					tick = 1;
				}
				Canvas canvas = new Canvas(myBitmapIce2) ;
				
				final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		        paint.setStyle(Paint.Style.FILL);
		        paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		        paint.setAlpha(119);
		        int koof3D = 5;
			        // A jump of more than 10 pixels on both axes stamps the large brush and fills
			        // the path with drawBresenhamLine. The x values are shifted by gOffset/5
			        // because the frost layer is drawn at -gOffset/5 on screen.
			        if((Math.abs(oldTouchX - touchX)>10)&&(Math.abs(oldTouchY - touchY)>10)){
						        canvas.drawBitmap(alpha1, touchX - alpha1W + gOffset/koof3D, touchY - alpha1H, paint);
						        drawBresenhamLine((int)(oldTouchX+gOffset/koof3D), (int)oldTouchY, (int)(touchX+gOffset/koof3D), (int)touchY);
			        } else
			        if((Math.abs(oldTouchX - touchX)<3)&&(Math.abs(oldTouchY - touchY)<3)&&(Math.abs(old2TouchX - oldTouchX)<3)&&(Math.abs(old2TouchY - oldTouchY)<3) ){
						        // The finger has stayed within 3 pixels for the last two samples,
						        // so the alpha3 brush is used; any other motion uses alpha2.
						        canvas.drawBitmap(alpha3, touchX - alpha3W + gOffset/koof3D, touchY - alpha3H, paint);
				        } else {
						        canvas.drawBitmap(alpha2, touchX - alpha2W + gOffset/koof3D, touchY - alpha2H, paint);
				        }
			        // Counts handled touch events outside the ignored tick window.
			        allMelt++;
				
			}
		}
		
	
		void drawScreen(Canvas c, int format) {
			c.save();
			// These resets write the shared offsets, so turning the options off also clears the
			// stored values.
			if(!iMove) gOffset = 0;
			if(!iMove3D) offset3D = 0;
							
			if(isVertical){
				// In portrait the square background is centred horizontally, moved by a fifth of
				// the scroll offset and shifted by tilt. At 1080x1920 with gOffset 420 and no
				// tilt, x is -84-420 = -504.
				c.drawBitmap(FrozenWindowShow.myBitmap, -gOffset/5 - (screen_height - screen_width)/2 + offset3D, 0, null);
				} else{
					// In landscape the square background is centred vertically instead.
					c.drawBitmap(FrozenWindowShow.myBitmap, 0, -(screen_width - screen_height)/2, null);
				}
			
			if(isVertical){
					
			    Canvas canvas = new Canvas(myBitmapIce2) ;
			    Paint paint = new Paint();
			    paint.setColor(Color.BLACK);
			    //draw black
			    if(iBM){
			        // The black bar is painted into the working frost layer itself, so it stays
			        // there until the layer is rebuilt from myBitmapIce.
			        canvas.drawRect(0,screen_height - screen_height/10,screen_width + gOffset, screen_height, paint);
			    }
			    } else {
						    	
				    Canvas canvas = new Canvas(myBitmapIce2) ;
			    	Paint paint1 = new Paint();
			    	paint1.setColor(Color.BLACK);
			    		    		    	
					if(iBM){
			    		canvas.drawRect(screen_width-screen_width/10,0,screen_width, screen_height,paint1);
			    	}
				}
				
						
			final Paint paint = new Paint();
	        paint.setFilterBitmap(false);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setAlpha(207);
	        // The frost is drawn at alpha 207 and shifted by the same gOffset/5 that touch
	        // coordinates add back.
	        c.drawBitmap(myBitmapIce2, -gOffset/5, 0, paint);

	        c.restore();
	        
        	// Clearing lock here lets the tick resume on the next frame unless another scroll
        	// event sets it again.
        	if(lock) {
		        lock = false;
			}
        	
		}


		public void onAccelerationChanged(float x, float y, float z) {
			int k = 1;
			//f(x) = x^2/2; 
			if(x<0) k = -1;
			// Truncated toward zero: x=3 gives 4, x=-3 gives -4, and readings under about 1.42 in
			// magnitude give 0.
			offset3D = (int) ((x*x*k)/2);
			if(Math.abs(offset3D - offset3D_old)<1){
				// While readings stay still, the delay grows 5 ms per reading up to four times
				// 1000/frame_delay. With frame_delay 45 that is 22*4 = 88 ms. Any movement resets
				// the delay to frame_delay.
				if(delay3D < (1000/frame_delay)*4) {
					delay3D = delay3D + 5;
				}
			} else {
				delay3D = frame_delay;
			}
			// With 3D motion off the idle delay is fixed at the cap, 88 ms for frame_delay 45 or
			// 220 ms for frame_delay 18.
			if(!iMove3D) delay3D = (1000/frame_delay)*4; 
			offset3D_old  = offset3D;
			
		}


		@Override
		public void onProximityChanged(float x, float y, float z) {
			//if iHot on
			if((iHot)&&(x<0.01)) {
				if((tick>=300)&&(tick<=700)) {
					tick = tick + 50;
				} else {
					tick = 300;
					}
			}
		}
		
		
	    private final Runnable draw_frame = new Runnable() {
			public void run() {
				// tick 0 means idle and is never advanced here; lock pauses counting while
				// scrolling.
				if((tick>=1 )&&(!lock)){
					tick++;
				}
				double koof = 1;
	            if(sMF.equals("3")) {
	                koof = FAST;
	                }
	            if(sMF.equals("4")) {
	                koof = VERYFAST;
	                }
	            if(sMF.equals("1")) {
	                koof = SLOW; 
	                }
				// With koof 1, ticks 301 to 399 thin the frost, 700 to 900 refreeze it, and after
				// 901 the counter returns to idle. Ticks in between change nothing.
				if((tick>300*koof)&&(tick<400*koof)){
					drawSrc((int)(300*koof));
				}
				if((tick>=700*koof)&&(tick<=900*koof)){
					drawIce((int)(700*koof));
				}
				if(tick>901*koof){
					tick=0;
				}

				// Draws and reposts; a tick of 0 selects delay3D for the next post.
				drawFrame(1);
			}
		};
		
	}
    
    /**
     * Background picture shared through static state; every load path writes here and drawScreen
     * draws it.
     */
    public static Bitmap myBitmap;
    public static String picURI;
	/**
	 * Starting frame delay in ms, kept if the FPS preference is not "1" to "4"; it also feeds the
	 * delay3D bounds.
	 */
	static int frame_delay = 25;
	public static boolean iBM;
	public static int screen_width;
	public static int screen_height;
	public static boolean i3D;
	public static boolean iPic;
	public static boolean iHot;
	public static Random rnd = new Random();
	Bitmap alpha1;
	Bitmap alpha1s;
	Bitmap alpha2;
	Bitmap alpha2s;
	Bitmap alpha3;
	Bitmap alpha3s;
	Bitmap ice;
	Bitmap snow;
	/**
	 * Scroll shift in pixels set by onOffsetsChanged; drawing and touches both use a fifth of it.
	 */
	public static int gOffset = 0;
	public static boolean isVertical = true;
	/**
	 * Set by onOffsetsChanged while scrolling and cleared by drawScreen; while true, tick and
	 * drawSrc are paused.
	 */
	private boolean lock = false;
	/**
	 * Pristine frost image, copied into myBitmapIce2 whenever the frost is reset.
	 */
	Bitmap myBitmapIce;
	/**
	 * Working frost layer changed by touches, drawSrc, drawIce and the black bar, and drawn over
	 * the background each frame.
	 */
	Bitmap myBitmapIce2;

	public static int shir = 20;// определение ширины мазка
	
	/**
	 * Returns the context stored by the engine's onCreate, or null if none has run yet.
	 */
	public static Context getContext() {
		return CONTEXT;
	}

}
