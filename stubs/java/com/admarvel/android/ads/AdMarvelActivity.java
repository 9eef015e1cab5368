// Stand-in for the AdMarvel SDK's AdMarvelActivity: the screen the SDK opens to show an
// interstitial ad. The stand-in network has no ads, so it is never opened.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
