// Stand-in for the AdMarvel SDK's AdMarvelVideoActivity: the screen the SDK opens to play a video
// interstitial ad. The stand-in network has no ads, so it is never opened.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
