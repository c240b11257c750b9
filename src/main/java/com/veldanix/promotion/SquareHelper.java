/*
 * Process-wide singleton that owns at most one Square and forwards fetch, show, transform and
 * destroy requests to it on the activity's UI thread. SetActivity must be called first; until then
 * every public method logs an error and returns. FetchSquare queues the release of the current
 * square before it queues the creation of the new one, so the old window is removed first.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class SquareHelper
{
	private static SquareHelper instance = null;
	private Square square = null;
	private Activity activity = null;
	
	public static SquareHelper GetInstance()
	{
		if(instance == null)
			instance = new SquareHelper();
		
		return instance;
	}
	
	public void SetActivity(Activity _activity)
	{
		this.activity = _activity;
	}
	
	public boolean CheckActivity()
	{
		if(activity == null)
		{
			Log.e("VeldanixNativeSDK", "Activity not set !");
			return false;
		}
		return true;
	}
	
	public void FetchSquare(final Context c, final Square.OnSquareLoadedCallback callback)
	{
		if(!CheckActivity())
			return;
		
		ReleaseCurrentSquare();
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The new Square adds its own hidden window right away; it appears only after
				// ShowSquare.
				square = new Square(activity);
		    	square.LoadSquare(callback);
			}
		});
	}
	
	public void ShowSquare()
	{	
		if(!CheckActivity())
			return;
		
		if(square == null)
		{
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked again inside the runnable because a queued release may have cleared the
				// square in between.
				if(square != null)
					square.Show();
			}
		});
	}
	
	public void SetSquareTransform(final float x, final float y, final int width, final int height, final float rotation, final boolean useNormalizedPosition)
	{	
		if(!CheckActivity())
			return;
		
		if(square == null)
		{
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(square != null)
					square.SetTransform(x, y, width, height, rotation, useNormalizedPosition);
			}
		});
	}
	
	public void DestroySquare()
	{
		if(!CheckActivity())
			return;
		
		if(square == null)
		{
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(square != null)
					square.Hide();
				// Hide pauses playback before Destroy removes the window.
				ReleaseCurrentSquare();
			}
		});
	}
	
	private void ReleaseCurrentSquare(){
		if(!CheckActivity())
			return;
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(square != null){
					square.Destroy();
				}
				square = null;
			}
		});
	}
}
