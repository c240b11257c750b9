/*
 * Full-screen activity that shows one cross-promotion, either a still image or a video, described
 * entirely by intent extras. onCreate reads the extras, records the screen size and picks a layout
 * path. The video path borrows the MediaPlayer already prepared by the current VideoLoader and, at
 * the same time, downloads header, logo and play-button images through a PhotoLoader, whose
 * results arrive in onPhotoLoaded. Both paths size a centered content box to 92% of the screen,
 * shrunk to the media's aspect ratio. Tapping the media opens the store for the promoted package,
 * and the close button or back fades the activity out; all three notify the static closed
 * callback, and onDestroy releases the players and deletes the cached image files.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PromotionActivity extends Activity implements  PhotoLoader.Listener
{
    private PhotoLoader photoLoader;
    private MediaPlayer mediaPlayer;
    private String packageName;
    private String imageUrl;
    private String headerImageUrl;
    private String logoImageUrl;
    private String playImageUrl;
    private String videoUrl;
    /**
     * Local file path of the image prepared before launch; it is the image promotion's source and
     * is deleted in onDestroy.
     */
    private String tmpImagePath;
    private int widthPixel;
    private int heightPixel;
    /**
     * Files to delete in onDestroy: the pre-launch temporary image plus every file PhotoLoader
     * delivers.
     */
    private List<String> cachedImages = new ArrayList<String>();

    /**
     * Static, so one listener is shared by every instance; it is invoked on store tap, close
     * button and back, and may be null.
     */
    public static PromotionClosedCallback onPromotionClosedCallback;

    private static final String TAG = PromotionActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.promotion);

        Intent i = getIntent();
        tmpImagePath = i.getStringExtra(Promotion.EXTRA_TMP_IMAGE_PATH);
        packageName = i.getStringExtra(Promotion.EXTRA_PACKAGE_NAME);
        imageUrl = i.getStringExtra(Promotion.EXTRA_IMAGE_URL);
        videoUrl = i.getStringExtra(Promotion.EXTRA_VIDEO_URL);
        headerImageUrl = i.getStringExtra(Promotion.EXTRA_HEADER_IMAGE_PATH);
        logoImageUrl = i.getStringExtra(Promotion.EXTRA_LOGO_IMAGE_PATH);
        playImageUrl = i.getStringExtra(Promotion.EXTRA_PLAY_IMAGE_PATH);
        // A missing extra defaults to 0, mapped by FromInt; a type that is neither image nor video
        // reaches the error log below, and then no content is shown and layoutContentView is never
        // called.
        int typeValue = i.getIntExtra(Promotion.EXTRA_PROMOTION_TYPE, 0);
        Promotion.PromotionType promotionType = Promotion.PromotionType.FromInt(typeValue);

        // Getting screen height and width
        Display display = getWindowManager().getDefaultDisplay();
        // Both show*Promotion methods take 92% of these pixel dimensions as the content box.
        widthPixel = display.getWidth();
        heightPixel = display.getHeight();

        // Registered first, so the temporary image is deleted on destroy even when it is never
        // shown.
        if (null != tmpImagePath)
            cachedImages.add(tmpImagePath);

        if(promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO)
        {
            // Overlay images are fetched only for video promotions; each finished download calls
            // onPhotoLoaded on this activity.
            photoLoader = new PhotoLoader(this, 2, this);

            if (headerImageUrl != null) {
                photoLoader.load(headerImageUrl);
            }
            if (logoImageUrl != null) {
                photoLoader.load(logoImageUrl);
            }
            if (playImageUrl != null) {
                photoLoader.load(playImageUrl);
            }
        }

        if(promotionType == Promotion.PromotionType.PROMOTION_TYPE_IMAGE )
        {
            showImagePromotion(tmpImagePath);
        }
        else if( promotionType == Promotion.PromotionType.PROMOTION_TYPE_VIDEO )
        {
            showVideoPromotion();
        }
        else
        {
            Log.e(TAG, "Unknown promotion type " + promotionType);
        }
    }

    /**
     * Shows the promotion when it is a video
     */
    private void showVideoPromotion()
    {
        // The video must already be prepared by a VideoLoader; without one, or without its player,
        // the activity closes at once and shows nothing.
        if(VideoLoader.getCurrentInstance() == null)
        {
            finish();
            return;
        }
        mediaPlayer = VideoLoader.getCurrentInstance().getMediaPlayer();
        if(null == mediaPlayer)
        {
            finish();
            return;
        }

        // Displaying surfaceView
        SurfaceView surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openStore();
                if(null != onPromotionClosedCallback) onPromotionClosedCallback.OnCallback();
            }
        });
        // Playback starts only once the surface exists; when the surface is destroyed the player
        // is detached and paused, and a newly created surface reattaches it and resumes.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mediaPlayer.setDisplay(surfaceHolder);
                if(!mediaPlayer.isPlaying())
                    mediaPlayer.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.e(TAG, "Surface destroyed");
                if(mediaPlayer != null){
                    mediaPlayer.setDisplay(null);
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                    }
                }
            }
        });
        // Hiding image view
        findViewById(R.id.banner_image).setVisibility(View.INVISIBLE);
        // Fits the video into the 92% box keeping its aspect ratio. Example: a 1080x1920 screen
        // gives a 993x1766 box (ratio 0.562); the default 720x1080 video (0.667) is wider, so the
        // width stays 993 and the height becomes 993/720*1080 = 1489.
        int videoWidth = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_WIDTH, 720);
        int videoHeight = getIntent().getIntExtra(Promotion.EXTRA_VIDEO_HEIGHT, 1080);
        int newW = (int) (0.92 * widthPixel);
        int newH = (int) (0.92 * heightPixel);
        if (videoWidth / (float) videoHeight > newW / (float) newH) {
            newH = (int) (newW / (float) videoWidth * videoHeight);
        } else {
            newW = (int) (newH / (float) videoHeight * videoWidth);
        }
        layoutContentView(newW, newH);
    }

    /**
     * Shows the bitmap at imagePath, sized like the video; if the file cannot be decoded the box
     * keeps the full 92% size with no image set.
     */
    private void showImagePromotion(String imagePath)
    {
        // hiding video stuffs
        findViewById(R.id.video_view).setVisibility(View.INVISIBLE);
        ImageView imageView = (ImageView)findViewById(R.id.banner_image);

        int newW =(int)(0.92 * widthPixel);
        int newH =(int)(0.92 * heightPixel);

        Bitmap bitmap = Utils.getBitmap(imagePath);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (bitmap != null)
        {
            // Compares the height the bitmap would need at full box width with the box height.
            // Example: a 600x400 bitmap in a 993x1766 box needs 662, which fits, so newH becomes
            // 662 and newW stays 993.
            if ((float)newW * bitmap.getHeight() / bitmap.getWidth() < newH)
            {
                newH = (int) (newW * (float)bitmap.getHeight() / bitmap.getWidth());
            }
            else {
                newW = (int) (newH * (float)bitmap.getWidth() / bitmap.getHeight());
            }
        }

        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openStore();
                if(null != onPromotionClosedCallback) onPromotionClosedCallback.OnCallback();
            }
        });
        layoutContentView(newW, newH);
    }

    /**
     * Applies the computed size to the content view, centered in its parent, and wires the close
     * button; the cast requires content_view's layout params to be FrameLayout params.
     */
    private void layoutContentView(int newW, int newH) {
        RelativeLayout imageLayout = (RelativeLayout) findViewById(R.id.content_view);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageLayout.getLayoutParams();
        layoutParams.width = newW;
        layoutParams.height = newH;
        layoutParams.gravity = Gravity.CENTER;
        imageLayout.setLayoutParams(layoutParams);

        ImageView imageView = (ImageView) findViewById(R.id.closeBtn);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    /**
     * Loads a local bitmap into the ImageView with the given id and makes it visible; bg sets it
     * as the view's background instead of its image. A file that fails to decode leaves the view
     * untouched.
     */
    private void displayImage(int id, String localPath, boolean bg)
    {
        Bitmap bitmap;
        bitmap = Utils.getBitmap(localPath);
        if(bitmap != null)
        {
            ImageView view = (ImageView)findViewById(id);
            view.setVisibility(View.VISIBLE);
            if (bg) {
                view.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            } else {
                view.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onPhotoLoaded(String url, String path)
    {
        // Each url is compared with all three overlay urls, so a url used for more than one slot
        // fills every matching view.
        cachedImages.add(path);
        if (url.equals(headerImageUrl)) {
            displayImage(R.id.ivHeader, path, false);
        }
        if (url.equals(logoImageUrl)) {
            displayImage(R.id.ivLogo, path, true
            );
        }
        if (url.equals(playImageUrl)) {
            displayImage(R.id.ivPlay, path, false);
        }
    }

    /**
     * finish runs right after launching the store, so the promotion does not remain underneath it.
     */
    private void openStore(){
        Utils.openStore(this, packageName);
        finish();
    }

    private void back(){
        finish();
        // Replaces the default exit animation with a fade-out; it is called after finish so that
        // it applies to this exit.
        overridePendingTransition(0, R.anim.fade_out);
        if(null != onPromotionClosedCallback) onPromotionClosedCallback.OnCallback();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the player taken from VideoLoader first, then stops the image loader, then
        // releases the VideoLoader itself.
        if (null != mediaPlayer)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(null != photoLoader) photoLoader.shutdown();

        VideoLoader v = VideoLoader.getCurrentInstance();
        if(v != null) // May be already deleted
            v.release();
        // Deletes the temporary and downloaded overlay files; failed deletions are ignored.
        for (String path : cachedImages) {
            new File(path).delete();
        }
    }

    /**
     * Failed overlay downloads are ignored, leaving that view as the layout defines it.
     */
    @Override
    public void onPhotoFailedToLoad(String url, int error) {

    }

    /**
     * Same fade-out and closed notification as the close button, but through the default back
     * handling.
     */
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(0, R.anim.fade_out);
        if(null != onPromotionClosedCallback) onPromotionClosedCallback.OnCallback();
    }

    public static interface PromotionClosedCallback
    {
        void OnCallback();
    }

    public void finish()
    {
        super.finish();
    }

}
