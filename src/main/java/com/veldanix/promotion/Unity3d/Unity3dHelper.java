package com.veldanix.promotion.Unity3d;

import android.util.Log;

import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.Square;
import com.veldanix.promotion.SquareHelper;
import com.veldanix.promotion.Utils;
import com.unity3d.player.UnityPlayer;

/**
 * Static bridge called from Unity; every entry point forwards UnityPlayer.currentActivity to the
 * helper singletons before using them, so they always act on the current Unity activity.
 */
public class Unity3dHelper
{
    /**
     * Callback raised when an exception occurs in the native SDK
     * */
    public interface OnErrorCallback
    {
        /**
         * Receives the composed message, including the stack trace, for any exception caught by
         * this class.
         */
        void OnError(String errorMessage);
    }

    /**
     * Callback to raise when an exception occurs in Java or the package
     * */
    public static OnErrorCallback errorCallback;

    /**
     * Load initial data from the package, then call the given callback
     */
    public static void LoadInitialData(final SimpleCallback initialCallback)
    {
        // The null check sits inside the try, so a null callback is reported through RaiseError
        // and then rethrown like any other failure.
        try
        {
            //Check null parameters
            if(initialCallback == null)
                throw new NullPointerException("You are trying to pass null initialCallback.");

            // Runs synchronously before the callback, so initialCallback is only invoked after
            // getInitialData returned without throwing.
            Unity3dHelper.getInitialData();
            Log.d("VeldanixSDKUnityHelper", "Loading initial data");
            initialCallback.OnCallback();
        }
        catch (Exception ex)
        {
            // Every catch block reports first and then rethrows, so Unity sees the error callback
            // and the exception still reaches the caller.
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));

            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
    *  Launch GDPR window if first launch with GDPR, otherwise load and show the promotion
    */
    public static void ShowPromotion(final IntResultCallback callback, final SimpleCallback promoClosedCallback)
    {
        try
        {
            //Check null parameters
            if(callback == null)
                throw new NullPointerException("You are trying to pass null callback.");
            if(promoClosedCallback == null)
                throw new NullPointerException("You are trying to pass null promoClosedCallback.");

            Log.d("VeldanixSDKUnityHelper", "ShowPromotion called from C#.");
            Log.d("VeldanixSDKUnityHelper", "Is Veldanix Policy Country : "+ (Unity3dHelper.isPolicyWindowEnabled() ? "True" : "False") );
            // This log line queries the consent status, and so sets the activity on GdprHelper,
            // once more before the real check below.
            Log.d("VeldanixSDKUnityHelper", "GDPR Optin status : " + GDPROptInStatus.FromValue(IsVeldanixGdprOptin()).toString() );
            Log.d("VeldanixSDKUnityHelper", "Package name : " + UnityPlayer.currentActivity.getPackageName() + ".promotion");

            //If it's the first launch and we need to call GDPR Window
            if(IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue())
            {
                // On a first launch in a policy country the window replaces the promotion
                // entirely: the early return means no promotion is loaded on that call.
                if(isPolicyWindowEnabled()) //If the window should be opened
                {
                    Unity3dHelper.OpenVeldanixGdprWindow(new BoolResultCallback() {
                        @Override
                        public void OnResult(boolean accepted)
                        {
                            // Accepted or refused, the result code is delivered before
                            // promoClosedCallback, so the caller receives the outcome first and
                            // the close second.
                            if(accepted)
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                            else
                                callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());

                            promoClosedCallback.OnCallback();
                        }
                    });
                    return;
                }
                else //The country is not GDPR
                {
                    // Outside policy countries the status is recorded and a refusal is reported,
                    // then execution falls through and the promotion still loads.
                    Unity3dHelper.SetNotGDPRCountry();
                    callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
            }



            // Reached on any launch that is not a first GDPR launch, and after a non-policy first
            // launch; at most one load result is sent through callback per attempt.
            Promotion.loadAndShow(UnityPlayer.currentActivity, new Promotion.PromotionLoadCallback()
            {
                @Override
                public void OnPromotionLoaded(final boolean isLoadedWithVideo)
                {
                    Log.d("VeldanixSDKUnityHelper", "video loaded " + isLoadedWithVideo);
                    // Maps the loaded flag onto the two distinct loaded result codes.
                    if(!isLoadedWithVideo)
                        callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                    else
                        callback.OnResult(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue());
                }

                @Override
                public void OnPromotionFailedToLoad(final PromotionLoadError error)
                {
                    Log.d("VeldanixSDKUnityHelper", "error " + error);
                    // Only two error values are mapped; any other value sends no result through
                    // callback, but promoClosedCallback still fires below.
                    switch(error)
                    {
                        case UNDEFINED_ERROR :
                            callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                            break;
                        case ALREADY_IN_PROGRESS :
                            callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue());
                            break;
                    }
                    // A failed load counts as closed, so the caller is always notified that the
                    // promotion ended.
                    promoClosedCallback.OnCallback();
                }
            }, new PromotionActivity.PromotionClosedCallback() {
                @Override
                public void OnCallback() {
                    // Forwards the closing of the promotion activity to the caller's close
                    // callback.
                    promoClosedCallback.OnCallback();
                }
            });
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));

            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Force calling as not a GDPR country
     */
    private static void SetNotGDPRCountry()
    {
        try
        {
            //set activity in Helper Android Side
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            GdprHelper.getInstance().SetNotGDPRCountry();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Return the GDPROptInStatus value of the user consent status
     */
    public static int IsVeldanixGdprOptin()
    {
        try
        {
            //set activity in Helper Android Side
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            return GdprHelper.getInstance().IsVeldanixGdprOptin().GetValue();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));

            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Return true if the GDPR policy window is available
     */
    public static boolean isPolicyWindowEnabled()
    {
        // Also used by OpenVeldanixGdprWindow, so any failure here is reported through RaiseError
        // a second time in that caller.
        try
        {
            //set activity in Helper Android Side
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            return GdprHelper.getInstance().IsFirstPopUpAvailable();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Load initial data through the GDPR helper
     */
    public static void getInitialData()
    {
        try
        {
            //We set the activity for the package. It saves the activity from Unity Player class.
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            GdprHelper.getInstance().getInitialData();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Return the GDPR age
     */
    public static int ReturnGDPRAge()
    {
        try
        {
            //set activity in Helper Android Side
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            return GdprHelper.getInstance().ReturnGDPRAge();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     *  Opens the Veldanix GDPR window if the policy window is enabled.
     *  The callback receives whether the user accepted.
     */
    public static void OpenVeldanixGdprWindow(BoolResultCallback callback)
    {
        // Returns silently without calling callback when the window is disabled, so a caller
        // waiting on the result receives nothing.
        try
        {
            //Check null parameters
            if(callback == null)
                throw new NullPointerException("You are trying to pass null callback.");

            //If the window should not be opened
            if(!isPolicyWindowEnabled())
                return;

            //set activity in Helper Android Side
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);

            //Call the method
            GdprHelper.getInstance().OpenVeldanixGdprWindow(callback);
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Fetches the square and calls the callback once it is loaded.
     */
    public static void FetchSquare(final SimpleCallback onLoadCallback)
    {
        try
        {
            //Check null parameters
            if(onLoadCallback == null)
                throw new NullPointerException("You are trying to pass null onLoadCallback.");

            //set Activity in Helper and Square
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);

            // The activity is passed both to the singleton above and to the fetch call itself.
            SquareHelper.GetInstance().FetchSquare(UnityPlayer.currentActivity, new Square.OnSquareLoadedCallback()
            {
                @Override
                public void OnSquareLoaded(SquareLoadResult result)
                {
                    // The callback fires on any result other than LOAD_FAILED; on failure Unity
                    // gets no notification at all.
                    if(result != SquareLoadResult.LOAD_FAILED)//if the ad was loaded
                    {
                        //Call Unity
                        if(onLoadCallback != null)
                            onLoadCallback.OnCallback();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Shows the square and sets its transform
     */
    public static void ShowSquare(float posX, float posY, float width, float height, float rotation, boolean useNormalizedPosition)
    {
        // The square is shown before its transform is set; width and height are truncated toward
        // zero, so for example 99.9 becomes 99.
        try
        {
            //set activity in Helper and Square
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);

            //Show square
            SquareHelper.GetInstance().ShowSquare();

            //Set transform
            SquareHelper.GetInstance().SetSquareTransform(posX, posY, (int)width, (int)height, rotation, useNormalizedPosition);
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Destroys the square
     */
    public static void RemoveSquare()
    {
        try
        {
            //set activity in Helper and Square
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);

            //Destroy square
            SquareHelper.GetInstance().DestroySquare();
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Refresh square position and size
     */
    public static void SetSquareTransform(float posX, float posY, float width, float height, float rotation)
    {
        // Unlike ShowSquare, this always passes false for useNormalizedPosition.
        try
        {
            //set activity in Helper and Square
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);

            //Update parameters
            SquareHelper.GetInstance().SetSquareTransform(posX, posY, (int) width, (int) height, rotation, false);
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Return the URL to use for cross-promotion, appended with bundle name.
     */
    public static String GetCrossPromoURL()
    {
        try
        {
            // The query value is the app package name appended without encoding.
            return "http://www.promo-host.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(UnityPlayer.currentActivity);
        }
        catch (Exception ex)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + ex.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(ex));
            //Rethrow to avoid hiding issues in Android device
            throw ex;
        }
    }

    /**
     * Raise an error for this package through a callback
     */
    private static void RaiseError(final String errorMessage)
    {
        // Always logged, even when no errorCallback is registered.
        Log.e("VeldanixNativeSDK", "Raising Error : " + errorMessage);

        // Optional: with no callback set, the error is only logged, and the caller still rethrows
        // it.
        if(errorCallback != null)
            errorCallback.OnError(errorMessage);
    }
}
