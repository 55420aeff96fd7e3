/*
 * Base of the main screen: onCreate sets the layout, opens this activity's private preferences,
 * listens to the drawer and loads the banner and the interstitial with one shared request. The
 * sleep timer runs through mTimeSetListener, which replaces any running CountDownTimer, shows the
 * time left in the title each second and, at zero, stops the sound and resets the play button. The
 * context menu reuses the options-menu handler, so both menus share one set of item ids.
 */
package tech.velnovel.babyquran;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * What MainActivity builds on: the main screen with its drawer and ads, the saved preferences, the
 * context menu, the sleep timer and sharing.
 */
public abstract class AbstractActivity extends AppCompatActivity
    implements NavigationView.OnNavigationItemSelectedListener {

  public static final String SOUND_POSITION = "SOUND_POSITION";
  /**
   * Intent extra holding the zero-based sound position that SoundPlayerService broadcasts after a
   * shuffle.
   */
  public static final String WALLPAPER_POSITION = "WALLPAPER_POSITION";
  public static final String DOT = ".";
  public static final String FILE_EXT_MP3 = "mp3";
  public static final String MIME_TYPE_MP3 = "audio/mpeg";

  protected SharedPreferences pref;
  protected AdView adView;
  protected AdRequest adRequest;
  protected InterstitialAd interstitial;
  /**
   * Null until the subclass binds the service, which is why onFinish checks it.
   */
  protected SoundPlayerService nSoundService;
  protected CountDownTimer countDownTimer;
  protected MyTimePickerDialog timePickerDialog;
  protected int mHour;
  protected int mMinute;

  protected TimePickerDialog.OnTimeSetListener mTimeSetListener =
      new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
          mHour = hourOfDay;
          mMinute = minute;
          // Only one countdown may run: without the cancel, an older timer would keep rewriting
          // the title and stop the sound at its own time.
          if (countDownTimer != null) {
            countDownTimer.cancel();
          }
          // The title before the countdown, put back when it ends.
          final CharSequence title = getTitle();
          // Milliseconds from the picked hours and minutes, ticking once a second: 0 h 1 min gives
          // 60000 ms, 1 h 30 min gives 5400000 ms.
          countDownTimer = new CountDownTimer((hourOfDay * 60 + minute) * 60000L, 1000) {
            public void onTick(long millisUntilFinished) {
              // Whole seconds left, rounded down: 59000 ms shows as 00:59.
              setTitle(DateUtils.formatElapsedTime(millisUntilFinished / 1000));
            }

            public void onFinish() {
              if (nSoundService != null) {
                nSoundService.stopCommand();
              }
              findViewById(R.id.button_play).setBackgroundResource(R.drawable.media_play);
              setTitle(title);
            }
          }.start();
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    pref = getPreferences(MODE_PRIVATE);
    ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    adView = (AdView) findViewById(R.id.adView);
    adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    interstitial = new InterstitialAd(this);
    interstitial.loadAd(adRequest);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    getMenuInflater().inflate(R.menu.main, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return onOptionsItemSelected(item);
  }

  protected void displayInterstitial() {
    if (interstitial.isLoaded()) {
      interstitial.show();
    }
  }

  protected void showTimerDialog() {
    // Dialog id 0 goes through Activity's managed dialogs, which call onCreateDialog the first
    // time and reuse that dialog afterwards.
    showDialog(0);
  }

  protected void doShare() {
    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " "
        + getString(R.string.market_rate_link) + getPackageName());
    startActivity(Intent.createChooser(i, getString(R.string.nav_share)));
  }
}
