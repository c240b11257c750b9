/*
 * Loads one cross-promotion from a campaign and opens PromotionActivity for it. loadCampaign
 * fetches the campaign through CampaignLoader. onCampaignLoaded then picks the first app still
 * under its display limit and not installed, and either prepares its video through VideoLoader or
 * downloads its image through PhotoLoader, falling back to the image when the video errors or
 * times out. Success sets loaded and promotionType and notifies the Listener, after which show
 * counts a display and starts the activity with the intent extras. The static loadAndShow methods
 * wrap this flow around one in-progress instance held in the static promotion field.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.safedk.android.utils.Logger;

public class Promotion implements VideoLoader.Listener{
    private static final String TAG = Promotion.class.getSimpleName();

    /**
     * The public loadAndShow overloads append the calling app's package name to this campaign URL.
     */
    public static final String CAMPAIGN_LINK = "https://www.sample-studio.example/crosspromo/interstitiel_android.php?app=";

    /**
     * Keys for the extras that show puts on the PromotionActivity intent.
     */
    public static final String EXTRA_PROMOTION_TYPE = "com.veldanix.EXTRA_PROMOTION_TYPE";
    public static final String EXTRA_IMAGE_URL = "com.veldanix.EXTRA_IMAGE_URL";
    public static final String EXTRA_TMP_IMAGE_PATH = "com.veldanix.EXTRA_TMP_IMAGE_PATH";
    public static final String EXTRA_PACKAGE_NAME = "com.veldanix.EXTRA_PACKAGE_NAME";

    public static final String EXTRA_VIDEO_URL = "com.veldanix.EXTRA_VIDEO_URL";
    public static final String EXTRA_VIDEO_WIDTH = "com.veldanix.EXTRA_VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "com.veldanix.EXTRA_VIDEO_HEIGHT";
    public static final String EXTRA_HEADER_IMAGE_PATH = "com.veldanix.EXTRA_HEADER_IMAGE_PATH";
    public static final String EXTRA_LOGO_IMAGE_PATH = "com.veldanix.EXTRA_LOGO_IMAGE_PATH";
    public static final String EXTRA_PLAY_IMAGE_PATH = "com.veldanix.EXTRA_PLAY_IMAGE_PATH";

    /**
     * Timeout handed to VideoLoader when a constructor or loadAndShow is given none.
     */
    public static final long DEFAULT_VIDEO_PREPARE_TIME_OUT = 5000;

    public static final boolean DEBUG_LOG = false;

    public enum PromotionType
    {
        PROMOTION_TYPE_IMAGE(0),
        PROMOTION_TYPE_VIDEO(1);

        private final int value;

        private PromotionType(int value)
        {
            this.value = value;
        }

        public int GetValue()
        {
            return value;
        }

        /**
         * Maps by ordinal, which matches value for both constants (0 and 1); any other int throws
         * ArrayIndexOutOfBoundsException.
         */
        public static PromotionType FromInt(int i)
        {
            return PromotionType.values()[i];
        }
    }

    public interface Listener {
        void onPromotionLoaded(Promotion promotion);
        void onPromotionFailedToLoad(Promotion promotion, PromotionLoadCallback.PromotionLoadError error);

    }

    private Activity activity;
    private Listener listener;

    /**
     * Set only on a finished image download or video preparation; show does nothing until then.
     */
    private boolean loaded;

    private Campaign campaign;
    /**
     * The chosen app. It stays null when no campaign app qualifies, which is what hasPromotion
     * reports.
     */
    private Campaign.App app;
    private CampaignLoader campaignLoader;
    private PhotoLoader photoLoader;
    public VideoLoader videoLoader;

    private String tmpImagePath;

    public PromotionType promotionType;

    private long videoTimeout;


    /**
     * Non-null while a loadAndShow request is running, so that a second request can be rejected.
     */
    static Promotion promotion;

    public Promotion(Activity activity) {
        this(activity, DEFAULT_VIDEO_PREPARE_TIME_OUT);
    }

    public Promotion(Activity activity, long timeout){
        this.activity = activity;
        this.listener = null;
        this.loaded = false;

        this.app = null;
        this.campaignLoader = null;

        this.photoLoader = null;
        this.tmpImagePath = null;

        this.videoTimeout = timeout;
    }

    public String getImagePromotionPath() {
        return tmpImagePath;
    }

    public String getPackageName()
    {
        return app != null ? app.getPackageName() : null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call makes a new CampaignLoader. The field is cleared in both callbacks once the loader
     * reports.
     */
    public void loadCampaign(String campaignUrl) {
        campaignLoader = new CampaignLoader(activity, campaignUrl, new CampaignLoader.Listener() {
            @Override
            public void onCampaignLoaded(Campaign campaign) {
                Promotion.this.onCampaignLoaded(campaign);
                campaignLoader = null;
            }

            @Override
            public void onCampaignFailedToLoad(int statusCode) {
                Log.e(TAG, "Campaign Failed to Load");
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                        }
                    });
                }
                campaignLoader = null;
            }
        });
        campaignLoader.load();
    }

    /**
     * Picks the first app, in list order, whose display count is below its limit and which is not
     * installed. For example, counts of 3/3 then 0/2 choose the second app. When none qualifies,
     * the listener gets UNDEFINED_ERROR on the UI thread.
     */
    private void onCampaignLoaded(Campaign campaign) {
        this.campaign = campaign;

        for (int i = 0; i < campaign.getApps().size(); i++) {
            Campaign.App app = campaign.getApps().get(i);
            if (app.getDisplayCount() < app.getDisplayLimit() && !Utils.isAppInstalled(activity, app.getPackageName())) {
                this.app = app;
                break;
            }
        }

        if (this.app != null) {
            if (this.app.hasVideo()) {
                loadVideoPromotion();
            } else {
                loadImagePromotion();
            }
        } else {
            if (listener != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                    }
                });
            }
        }
    }

    private void loadVideoPromotion() {

        // VideoLoader is created and started on the UI thread. A loader left from an earlier call
        // is reused and started again.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoLoader == null) {
                    videoLoader = new VideoLoader(videoTimeout, app.getVideoUrl());
                    videoLoader.setListener(Promotion.this);
                }
                videoLoader.start();
            }
        });
    }

    /**
     * Also the fallback after a video error or timeout. Each call creates a new one-thread
     * PhotoLoader, whose callbacks arrive on the UI thread.
     */
    private void loadImagePromotion() {
        //Load the promotion image

        photoLoader = new PhotoLoader(activity, 1, new PhotoLoader.Listener() {
            @Override
            public void onPhotoLoaded(String url, String file) {
                Promotion.this.onPhotoLoaded(url, file);
                photoLoader = null;

            }

            @Override
            public void onPhotoFailedToLoad(String url, int statusCode) {
                if (listener != null) {
                    // No runOnUiThread here, as PhotoLoader already posts its callbacks to the UI
                    // thread.
                    listener.onPromotionFailedToLoad(Promotion.this, PromotionLoadCallback.PromotionLoadError.UNDEFINED_ERROR);
                }
                photoLoader = null;
            }
        });
        photoLoader.load(app.getImageUrl());
    }

    private void onPhotoLoaded(String url, String tmpImagePath) {
        loaded = true;
        // Absolute path of the cache file the image was written to.
        this.tmpImagePath = tmpImagePath;

        promotionType = PromotionType.PROMOTION_TYPE_IMAGE;

        if (listener != null) {
            listener.onPromotionLoaded(this);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean hasPromotion() {
        return app != null;
    }

    public Campaign.App getApp() {
        return app;
    }

    /**
     * Needs campaign and app from a finished campaign load; called earlier, campaign is still
     * null.
     */
    public void increaseDisplayCount() {
        campaign.increaseDisplayCount(activity, app);
    }

    /**
     * Returns quietly unless a promotion has loaded and an app was chosen. Each call counts one
     * display before starting the activity. Video extras are added only when the app has a video,
     * while the image path and URL are always sent.
     */
    public void show() {
        if (!loaded) return;
        if (app == null) return;

        campaign.increaseDisplayCount(activity, app);

        Intent intent = new Intent(activity.getApplicationContext(), PromotionActivity.class);
        intent.putExtra(EXTRA_TMP_IMAGE_PATH, tmpImagePath);
        intent.putExtra(EXTRA_IMAGE_URL, app.getImageUrl());
        intent.putExtra(EXTRA_PACKAGE_NAME, app.getPackageName());
        // Sent as the enum's int value; FromInt maps it back.
        intent.putExtra(EXTRA_PROMOTION_TYPE,promotionType.GetValue());

        if(app.hasVideo())
        {
            intent.putExtra(EXTRA_VIDEO_URL,app.getVideoUrl());
            intent.putExtra(EXTRA_VIDEO_WIDTH,app.getVideoWidth());
            intent.putExtra(EXTRA_VIDEO_HEIGHT,app.getVideoHeight());
            intent.putExtra(EXTRA_HEADER_IMAGE_PATH,app.getHeaderImageUrl());
            intent.putExtra(EXTRA_LOGO_IMAGE_PATH,app.getLogoImageUrl());
            intent.putExtra(EXTRA_PLAY_IMAGE_PATH,app.getPlayImageUrl());
        }

        safeStartActivity(activity, intent);
        activity.overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    public void onVideoPrepared(VideoLoader loader) {
        // loaded and promotionType are set on the calling thread, and only the listener call is
        // posted to the UI thread.
        loaded = true;
        promotionType = PromotionType.PROMOTION_TYPE_VIDEO;
        if (listener != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onPromotionLoaded(Promotion.this);
                }
            });

    }

    @Override
    public void onVideoError(VideoLoader loader, int errorCode) {

        // A video error and a timeout both fall back to the image of the same app.
        loadImagePromotion();
    }

    @Override
    public void onVideoTimedOut(VideoLoader loader) {

        loadImagePromotion();
    }

    /**
     * True from the start of a loadAndShow until its load reports success or failure.
     */
    public static boolean isLoadingInProgress()
    {
        return promotion != null;
    }
    private static void loadAndShow(final Activity activity, final long videoPrepareTimeOut,String path, final PromotionLoadCallback callback, PromotionActivity.PromotionClosedCallback onPromotionClosedCallback)
    {
        // A second request while one is running is rejected with ALREADY_IN_PROGRESS and starts no
        // load.
        if(promotion != null) {
            if (callback != null) {
                //There's one Loading already, the call back will say there's an error
                callback.OnPromotionFailedToLoad(PromotionLoadCallback.PromotionLoadError.ALREADY_IN_PROGRESS);
            }
            return;
        }

        promotion = new Promotion(activity,videoPrepareTimeOut);
        promotion.setListener(new Promotion.Listener() {
            @Override
            public void onPromotionLoaded(final Promotion promo) {
                // show is posted to the UI thread and clears the static slot after it runs. The
                // callback fires right after posting, so it can run before show does.
                if(promo.hasPromotion()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promo.show();
                            promotion = null;
                        }
                    });
                }
                else {
                    promotion = null;
                }
                if(callback != null)
                    callback.OnPromotionLoaded(promo.promotionType == PromotionType.PROMOTION_TYPE_VIDEO);
            }

            @Override
            public void onPromotionFailedToLoad(final Promotion promotion, PromotionLoadCallback.PromotionLoadError error) {
                Log.e(Promotion.TAG, "loadAndShow - onPromotionFailedToLoad");
                // Qualified with the class name because the parameter shadows the static field.
                // Clearing the static slot lets a new loadAndShow start.
                Promotion.promotion = null;
                if(callback != null)
                    callback.OnPromotionFailedToLoad(error);
            }
        });
        // Stored in a static field on PromotionActivity, replacing any earlier callback.
        PromotionActivity.onPromotionClosedCallback = onPromotionClosedCallback;
        promotion.loadCampaign(path);
    }

    public static void loadAndShow(final Activity activity, PromotionLoadCallback callback, PromotionActivity.PromotionClosedCallback onPromotionClosedCallback)
    {
        // Uses the default timeout and builds the campaign URL from the calling app's package
        // name.
        loadAndShow(activity,DEFAULT_VIDEO_PREPARE_TIME_OUT,CAMPAIGN_LINK +Utils.getPackageName(activity),callback, onPromotionClosedCallback);
    }

    public static void loadAndShow(final Activity activity,long videoPrepareTimeOut, PromotionLoadCallback callback, PromotionActivity.PromotionClosedCallback onPromotionClosedCallback)
    {
        loadAndShow(activity,videoPrepareTimeOut,CAMPAIGN_LINK +Utils.getPackageName(activity),callback, onPromotionClosedCallback);
    }

    /**
     * Logs a fixed marker line through the imported Logger, then starts the activity; a null
     * intent is ignored.
     */
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public interface PromotionLoadCallback
    {
        void OnPromotionLoaded(boolean isVideo);
        void OnPromotionFailedToLoad(PromotionLoadError error);

        /**
         * UNDEFINED_ERROR covers every failed load; ALREADY_IN_PROGRESS is used only for a
         * rejected second loadAndShow.
         */
        enum PromotionLoadError
        {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS
        }
    }
}
