/*
 * Covers the screen with a full-screen splash image, then closes itself with RESULT_OK after a
 * fixed delay. onCreate builds the image view in code and restores the stored StationProfile. If
 * the profile has a splash URL, onCreate loads and decodes the image asynchronously. The close
 * timer starts whether or not the image ever arrives. One Handler serves both the image callback
 * and the delayed close, and onDestroy removes the pending close.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Covers the screen with the station's splash image while a screen coming back from background
 * asks for the video interstitial. After BaseAdActivity.START_VIDEO_AD_DELAY it returns RESULT_OK
 * (request 111), and the calling screen shows the video if one arrived.
 */
public class ResumeSplashActivity extends RoboActivity {

    @Inject
    private InterstitialController interstitialController;
    @Inject
    private StorageDAO storageDAO;
    @Inject
    private ImageLoader imageLoader;
    @Inject
    private ImageDecoder imageDecoder;

    /**
     * Created during construction on the main thread, so both the image callback and the close
     * runnable run there.
     */
    private Handler handler = new Handler();

    /**
     * The result is set before finish, so the caller's onActivityResult receives RESULT_OK.
     */
    private Runnable close = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ImageView splashImageView = new ImageView(this);
        splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The background colour fills the screen until a bitmap is decoded. It stays when there is
        // no profile or no splash URL.
        splashImageView.setBackgroundResource(R.color.screen_background);
        setContentView(splashImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        StationProfile profile = (StationProfile) storageDAO.restoreDataWithParam(StationProfile.class, false);
        if (profile != null && !TextUtils.isEmpty(profile.getSplashScreenUlr())) {
            String url = profile.getSplashScreenUlr();
            // The URL, its encoded form and the profile's splash MD5 go to the loader. The result
            // is delivered through handler.
            imageLoader.asyncLoadImage(url, MirabexAppUtils.encodeParameter(url), profile.getSplashScreenMd5(), true,
                    new ImageLoader.LoadedCallback() {
                        @Override
                        public void loaded(ImageLoader.ImageLoaderResult result) {
                            // The isFinishing check skips decoding once the delayed close has
                            // already run, so a slow download does not decode a bitmap nobody will
                            // see.
                            if (result != null && result.getRawImage() != null && !isFinishing()) {
                                Bitmap bitmap = imageDecoder.decode(result.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
                                splashImageView.setImageBitmap(bitmap);
                            }
                        }
                    }, handler);
        }
        // Scheduled whether or not the image loads, so the screen always closes after the same
        // delay.
        handler.postDelayed(close, BaseAdActivity.START_VIDEO_AD_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the splash is in front, no image interstitial is requested over it.
        interstitialController.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending close keeps it from setting a result on an activity that is already
        // destroyed, for example when the user leaves before the delay ends.
        handler.removeCallbacks(close);
        super.onDestroy();
    }
}
