/*
 * A floating promotion tile added as its own application window through WindowManager, layered
 * from a fixed base image, a rounded video surface and, for image campaigns, an extra image view.
 * It starts off screen and invisible. LoadSquare fetches a campaign through a Promotion, waiting
 * and retrying while the static Promotion.promotion is in use, and SetListeners turns the result
 * into either a looping MediaPlayer bound to the video surface or a decoded image, reporting the
 * outcome through OnSquareLoadedCallback. SetTransform sizes and positions the window, Show and
 * Hide move it on or off screen and start or pause playback, and Destroy releases the player and
 * removes the window. SquareHelper calls all of these on the UI thread.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.veldanix.promotion.SquareVideo.VideoSurfaceView;

import java.io.IOException;

public class Square extends ViewGroup
{
	private static final String TAG = Square.class.getSimpleName();
	private SquareVideo.VideoSurfaceView videoView;
	private Context context = null;
	private WindowManager windowManager = null;
	private android.app.Activity activity = null;
	private Promotion promotionSquare = null;
	/**
	 * Player created by SetListeners for video campaigns; this view releases it in Destroy.
	 */
	private MediaPlayer mediaPlayer;
	private Handler mHandler = new Handler();
	private Rect layoutRect = new Rect();
	/**
	 * Kept so the retry runnable can reuse the caller's callback once the shared promotion is
	 * free.
	 */
	private OnSquareLoadedCallback onSquareLoadedCallback;
	/**
	 * Number of 5-second waits so far while another Promotion is active.
	 */
	private int retry = 0;
	
	/**
	 * Polls every 5 s until the static Promotion.promotion is null, then loads the campaign. retry
	 * is incremented before each repost, so after the sixth wait (about 30 s) the next run sees 6
	 * > 5 and destroys the whole square, removing its window.
	 */
	private Runnable squareRunnable = new Runnable() {
	    public void run() {
	       if(retry > 5){
	    	   Log.e("Square", "Failed to load square promotion after " + retry + " retries");
	    	   Destroy();
	    	   retry = 0;
	    	   return;
	       }
	       if(Promotion.promotion != null){
	    	   retry++;
	    	   Log.e("Square", "Reloading square promotion for " + retry + " time");
	    	   mHandler.postDelayed(this, 5000);
	       }
	       else {
	    	   Log.e("Square", "Promotion is free now. After " + retry + " retries");
	    	   promotionSquare = new Promotion(activity, Promotion.DEFAULT_VIDEO_PREPARE_TIME_OUT);
	    	   String url = "http://crosspromo.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity);
	    	   promotionSquare.loadCampaign(url);
	    	   SetListeners(onSquareLoadedCallback);
	       }
	    }
	};
	
	public Square(Context c)
	{
		super(c);

		context = c;
        // The cast requires the context to be an Activity; it is used for runOnUiThread, the
        // package name and opening the store.
        activity = (Activity)c;
		ImageView im = new ImageView(context);
		im.setX(0);
		im.setY(0);
		im.setScaleType(ImageView.ScaleType.FIT_XY); 
		im.setImageResource(R.drawable.square_base);
		im.setZ(1.0f);
		this.addView(im);

		videoView = new VideoSurfaceView(context);
		videoView.setCornerRadius(60f);
		// Only teardown is handled here: when the surface goes away the player is detached from it
		// and paused.
		videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.e(TAG, "Surface destroyed");
				if(mediaPlayer != null){
					mediaPlayer.setDisplay(null);
					if(mediaPlayer.isPlaying()){
						mediaPlayer.pause();
					}
				}
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				
			}
		});
		this.addView(videoView);

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The initial window is 350x350 at (-350,-350) from the top-left, entirely past the screen
		// edge. FLAG_NOT_FOCUSABLE keeps key input going to the window underneath.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, PixelFormat.TRANSLUCENT);

		params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		params.gravity = Gravity.TOP | Gravity.LEFT;
		//we will hide it
		params.x = -350;
		params.y = -350;
		params.width = 350;
		params.height = 350;

		params.softInputMode = android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		params.type = android.view.WindowManager.LayoutParams.TYPE_APPLICATION;

		this.setRotation(0);
		this.setScaleX(1.f);
		this.setScaleY(1.f);

		// Opens the store for the loaded campaign's package; before a campaign loads, taps do
		// nothing.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(promotionSquare != null)
					Utils.openStore(activity, promotionSquare.getPackageName());
			}
		});

		// The window exists from construction on, so Destroy is needed to remove it; the view also
		// sits at -9999 and invisible until Show.
		windowManager.addView(this, params);
		this.setX(-9999);
		this.setY(-9999);
		this.setVisibility(android.view.View.INVISIBLE);
	}

    /**
     * Rebuilds the window layout params. width and height both 0 select a default square of screen
     * width / 3.5 (a 1080 px wide screen gives 308x308). With useNormalizedPosition, x and y
     * become margins as fractions of the container's width and height; otherwise they are pixel
     * offsets from the top-left.
     */
    public void SetTransform(float x, float y, int width, int height, float rotation, boolean useNormalizedPosition)
    {    	
    	WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, PixelFormat.TRANSLUCENT);
        params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        params.gravity = Gravity.TOP | Gravity.LEFT;
      if(width == 0 && height == 0){
    	  params.width = (int)(getScreenWidth(context) / 3.5f);
          params.height = (int)(getScreenWidth(context) / 3.5f);
      }
      else
      {
          params.width = width;
          params.height = height;
      }
      
      if(useNormalizedPosition)
      {
    	  params.horizontalMargin = x;
    	  params.verticalMargin = y;
      }
      else
      {
    	  params.x = (int)x;
          params.y = (int)y;
      }
      
      if(width == 0 && height == 0){
    	  params.width = (int)(getScreenWidth(context) / 3.5f);
          params.height = (int)(getScreenWidth(context) / 3.5f);
      }
      else
      {
          params.width = width;
          params.height = height;
      }

      params.softInputMode = android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
      params.type = android.view.WindowManager.LayoutParams.TYPE_APPLICATION;
      // Clears the -9999 offset left by construction or Hide; visibility is still left to Show.
      this.setX(0);
      this.setY(0);
  	  rotation %= 90f;
	  rotation = Math.abs(rotation - 45f);
	  rotation = 45f - rotation;
	  rotation *= 1.0f/45f;
	  rotation = (float)Math.sqrt(rotation);
	  this.setLayoutParams(params);
	  windowManager.updateViewLayout(this, params);
      Log.e("VeldanixNativeSDK", "Set Transform.");
      this.invalidate();
    }

	/**
	 * Moves the view back on screen and, for video campaigns with a player, starts playback and
	 * counts one display on every call.
	 */
	public void Show()
	{
		this.setX(0);
		this.setY(0);
		this.setVisibility(android.view.View.VISIBLE);
		if (promotionSquare != null && promotionSquare.videoLoader != null)
		{
			if (mediaPlayer != null) {
				mediaPlayer.start();
				this.promotionSquare.increaseDisplayCount();
			}
		}
	}

	/**
	 * Moves off screen and pauses video; the window and the player stay alive for a later Show.
	 */
	public void Hide()
	{
		this.setX(-9999);
		this.setY(-9999);
		this.setVisibility(android.view.View.INVISIBLE);
		if (promotionSquare != null && promotionSquare.videoLoader != null)
		{
			if (mediaPlayer != null && mediaPlayer.isPlaying())
				mediaPlayer.pause();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Every child that is not GONE gets the same rectangle, so the layers stack on top of each
		// other.
		final int count = getChildCount();

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);

			if (child.getVisibility() == GONE)
			{
				continue;
			}

			// every visible child fills the whole square
			layoutRect.left = left;
			layoutRect.right = right;
			layoutRect.top = top;
			layoutRect.bottom = bottom;
			child.layout(layoutRect.left, layoutRect.top,
					layoutRect.right, layoutRect.bottom);
		}
	}

	/**
	 * Pauses the player held by the campaign's VideoLoader, releases the local player, cancels any
	 * pending retry, clears the campaign and callback, and finally removes this view's window.
	 */
	public void Destroy()
	{
		if(this.promotionSquare != null && this.promotionSquare.videoLoader != null)
		{
			MediaPlayer mP = this.promotionSquare.videoLoader.getMediaPlayer();
			if(mP != null)
			{
				mP.setDisplay(null);
				if(mP.isPlaying()){
					mP.pause();
				}
			}

		}
		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mHandler.removeCallbacks(squareRunnable);
		promotionSquare = null;
		onSquareLoadedCallback = null;
		if(this.windowManager != null)
			this.windowManager.removeView(this);
	}

	/**
	 * Does nothing if a campaign is already loaded. With no connection it reports LOAD_FAILED at
	 * once. If another Promotion is active it reports LOAD_FAILED and starts the retry runnable,
	 * so the same callback may later receive LOAD_VIDEO or LOAD_IMAGE after that failure.
	 */
	public void LoadSquare(final OnSquareLoadedCallback callback)
	{
		this.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(promotionSquare != null)
					return;

		        onSquareLoadedCallback = callback;
				
				ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected())
				{
					String url = "http://crosspromo.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(activity);
					if(Promotion.promotion != null)
					{
						Log.e("Square", "Another promo is on progress. Please wait...");
						if(callback != null)
			            	callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
						mHandler.postDelayed(squareRunnable, 0);
						return;
					}
			        promotionSquare = new Promotion(activity, Promotion.DEFAULT_VIDEO_PREPARE_TIME_OUT);
			        promotionSquare.loadCampaign(url);
			        SetListeners(callback);
				}
				else
				{
					Log.e("VeldanixNativeSDK", "Promotion failed to load.");
					if(callback != null)
	                	callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
				}
			}
		});
    }
	
	/**
	 * Returns the default display's width in pixels.
	 */
	private static float getScreenWidth(Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
	    Display display = wm.getDefaultDisplay();
	    display.getMetrics(dm);
	    return dm.widthPixels;
	}
	
	/**
	 * Converts px to dp (px divided by densityDpi/160), then divides by the screen width or height
	 * in dp, so the result is a fraction of the screen. Example: densityDpi 320 (density 2) and
	 * widthPixels 1080 make 270 px equal 135 dp out of 540 dp, returning 0.25.
	 */
	public static float convertPixelsToDp(float px, boolean width, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dpi = metrics.densityDpi / 160f;
	    return (px / dpi) / ((width ? metrics.widthPixels : metrics.heightPixels) / metrics.density);
	}

	public static interface OnSquareLoadedCallback
    {
		/**
		 * LOAD_IMAGE and LOAD_VIDEO say which kind of campaign is ready. LOAD_FAILED covers no
		 * network, a busy shared promotion, an empty campaign, a video source that cannot be set
		 * and a load error.
		 */
		public enum SquareLoadResult
		{
			LOAD_IMAGE,
			LOAD_VIDEO,
			LOAD_FAILED
		}

    	public void OnSquareLoaded(SquareLoadResult r);
    } 
	
	/**
	 * Installs the listener that turns the campaign result into content. An empty campaign, a
	 * failed load or a video source that cannot be set clears promotionSquare, so a later
	 * LoadSquare can try again.
	 */
	private void SetListeners(final OnSquareLoadedCallback callback){
		promotionSquare.setListener(new Promotion.Listener()
		{
			@Override
			public void onPromotionLoaded(Promotion promotion)
			{
				if(!promotion.hasPromotion())
				{
					Log.wtf("VeldanixNativeSDK", "No promotion ?");
					promotionSquare = null;
					if(callback != null)
						callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
					return;
				}

				promotionSquare = promotion;
				if(promotion.promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO)
				{
					// video promotion square
					mediaPlayer = new MediaPlayer();
					if(promotionSquare != null)
					{
						mediaPlayer.setLooping(true);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

						try{
							mediaPlayer.setDataSource(promotionSquare.getApp().getVideoUrl());
						}
						catch(IOException e){
							Log.e("Square", "Showing SquareError =" + e);
							promotionSquare = null;
							if(callback != null)
								callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
							return;
						}
						videoView.setMediaPlayer(mediaPlayer);
						mediaPlayer.prepareAsync();

						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								if(callback != null)
									callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_VIDEO);
							}
						});
					}
				}
				else
				{
					// image promotion square
					String localPath = promotion.getImagePromotionPath();
					// Added above the existing children and scaled to 95% around its center,
					// leaving a border of the base image visible.
					ImageView im = new ImageView(context);
					im.setX(0);
					im.setY(0);
					im.setScaleX(0.95f);
					im.setScaleY(0.95f);
					im.setScaleType(ImageView.ScaleType.FIT_XY);
					Bitmap bitmap = Utils.getBitmap(localPath);
					if(bitmap != null)
					{
						im.setImageBitmap(bitmap);
					}
					else
					{
						Log.e("VeldanixNativeSDK", "Could not load image at : " + localPath);
					}
					Square.this.addView(im);

					// LOAD_IMAGE is reported even when the bitmap failed to decode; only a log
					// line marks that case.
					if(callback != null)
						callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_IMAGE);
				}
			}

			@Override
			public void onPromotionFailedToLoad(Promotion promotion, Promotion.PromotionLoadCallback.PromotionLoadError error)
			{
				Log.e("VeldanixNativeSDK", "Promotion failed to load.");
				promotionSquare = null;
				if(callback != null)
					callback.OnSquareLoaded(OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED);
			}
		});
	}
}
