// Stand-in for the Google Mobile Ads banner, which no registry here serves: a plain View that
// counts the requests it is given and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

  public int loads;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest request) {
    loads++;
  }

  /**
   * Does nothing; the real banner's destroy frees its ad.
   */
  public void destroy() {}
}
