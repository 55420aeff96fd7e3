// Stand-in for the Google Mobile Ads interstitial, which no registry here serves: loading marks it
// loaded at once and show() only counts, with no network and no ad.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

  public int shows;
  private boolean loaded;

  public InterstitialAd(Context context) {}

  public void loadAd(AdRequest request) {
    loaded = true;
  }

  public boolean isLoaded() {
    return loaded;
  }

  /**
   * Counts even before loadAd; the real ad shows nothing unloaded.
   */
  public void show() {
    shows++;
  }
}
