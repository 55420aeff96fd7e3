/*
 * Runs a sound player screen in which the user picks a sound by dialog, swipe or buttons, and a
 * bound SoundPlayerService plays it. A zero-based index into sounds_array is mapped to raw
 * resource "s<n>" and background drawable "d<n>", where n is the index plus one. positionInList is
 * the state that every path updates, and openSound keeps the resource id, title and background in
 * step with it. Receivers for a wallpaper broadcast, audio becoming noisy and phone state change
 * the selection or stop playback. Menu actions copy the current sound to public storage and
 * register it in MediaStore as the default alarm or ringtone.
 */
package tech.velnovel.babyquran;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * pref, adView, adRequest, nSoundService, countDownTimer, the timer dialog fields and constants
 * such as SOUND_POSITION are not declared here, so they come from AbstractActivity.
 */
public class MainActivity extends AbstractActivity {

  private ImageButton playButton;
  private ImageButton openButton;
  private ImageButton forwardButton;
  private ImageButton backwardButton;
  private SeekBar volumeSeekBar;

  private AudioManager audioManager;
  private IntentFilter filter;
  private BroadcastReceiver receiver;

  private RelativeLayout layout;

  /**
   * True means repeat and false means shuffle, and the flag is passed to every playCommand call.
   * It is never read from preferences, so each new instance starts in repeat mode.
   */
  private boolean isRepeat = true;
  private ImageButton shuffleButton;
  /**
   * Only the ServiceConnection callbacks change this flag. The play, shuffle, dialog and openSound
   * paths call the service only while it is true.
   */
  private boolean isBound = false;
  /**
   * Zero-based index into sounds_array. onCreate restores it from pref and onDestroy saves it
   * back.
   */
  private int positionInList = 0;
  /**
   * Raw resource id of "s<positionInList+1>", later copied by the alarm and ringtone actions.
   * getIdentifier yields 0 when no resource of that name exists.
   */
  private int currentResId = 0;
  /**
   * Counts calls to openSound and is never reset. With 10 sounds, the interstitial is shown on the
   * 10th change only, because the counter then passes the length and the equality test never holds
   * again.
   */
  private int interstitialCounter = 0;
  private String currentSoundTitle = "";
  private IntentFilter wallpaperFilter;

  private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT")) {
        Bundle b = intent.getExtras();
        if (b != null) {
          // The index also replaces positionInList and currentResId, so later play, next,
          // previous, alarm and ringtone actions start from the wallpaper's index; the title is
          // left unchanged.
          positionInList = b.getInt(WALLPAPER_POSITION);
          currentResId = getResources().getIdentifier("s" + (positionInList + 1),
                                      "raw", getPackageName());
          // The broadcast index is zero-based and drawables are one-based, so position 2 loads
          // "d3". This also overwrites positionInList and currentResId, so later play, next,
          // previous, alarm and ringtone start from the wallpaper's index.
          layout.setBackgroundResource(getResources().getIdentifier(
              "d" + (positionInList + 1), "drawable",
              getPackageName()));
        }
      }
    }
  };

  /**
   * Because onCreate sets the bar's maximum to the stream's maximum volume, progress maps directly
   * to a volume index. Flag 0 sets the volume without showing the system volume UI.
   */
  private OnSeekBarChangeListener seekBarChangeListenerOn =
                                     new OnSeekBarChangeListener() {
                                       public void onProgressChanged(SeekBar seekBar,
                                           int progress, boolean fromUser) {
                                         audioManager.setStreamVolume(
                                           AudioManager.STREAM_MUSIC,
                                           progress, 0);
                                       }
                                       public void onStartTrackingTouch(SeekBar seekBar) {}
                                       public void onStopTrackingTouch(SeekBar seekBar) {}
                                     };


  /**
   * Tapping the background opens the context menu that onCreate registered for the layout.
   */
  private OnClickListener clickListener = new OnClickListener() {
    public void onClick(View v) {
      openContextMenu(v);
    }
  };

  private OnClickListener forwardButtonListener = new OnClickListener() {
    public void onClick(View v) {
      nextSound();
    }
  };


  private OnClickListener backwardButtonListener = new OnClickListener() {
    public void onClick(View v) {
      previousSound();
    }
  };

  /**
   * Toggles playback. The icon shows the action the next tap will take, pause while playing and
   * play while stopped. While the service is unbound, a tap only reloads the ad.
   */
  private OnClickListener playButtonListener = new OnClickListener() {
    public void onClick(View v) {
      adView.loadAd(adRequest);
      if (isBound) {
        if (nSoundService.isMediaPlayerPlaying()) {
          playButton.setBackgroundResource(R.drawable.media_play);
          nSoundService.stopCommand();
        } else {
          playButton.setBackgroundResource(R.drawable.media_pause);
          nSoundService.playCommand(positionInList, isRepeat);
        }
      }
    }
  };

  /**
   * Flips between repeat and shuffle and updates the icon and toast. If a sound is playing, it is
   * restarted at the same index in the new mode; otherwise the mode waits for the next play.
   */
  private OnClickListener shuffleButtonListener = new OnClickListener() {
    public void onClick(View v) {
      adView.loadAd(adRequest);
      if (isRepeat) {
        isRepeat = false;
        shuffleButton.setBackgroundResource(R.drawable.media_shuffle);
        Toast.makeText(getApplicationContext(),
                       getResources().getString(R.string.set_shuffle), Toast.LENGTH_LONG).show();
      } else {
        isRepeat = true;
        shuffleButton.setBackgroundResource(R.drawable.media_repeat);
        Toast.makeText(getApplicationContext(),
                       getResources().getString(R.string.set_repeat), Toast.LENGTH_LONG).show();
      }
      if (isBound) {
        if (nSoundService.isMediaPlayerPlaying()) {
          nSoundService.playCommand(positionInList, isRepeat);
        }
      }
    }
  };

  /**
   * Shows the sound list with the current index preselected. Picking an item repeats openSound's
   * updates, but it does not advance interstitialCounter.
   */
  private OnClickListener openButtonListener = new OnClickListener() {
    public void onClick(View v) {
      adView.loadAd(adRequest);
      String[] items = getResources().getStringArray(R.array.sounds_array);
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
      builder.setSingleChoiceItems(items, positionInList, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int pos) {
          dialog.dismiss();
          positionInList = pos;
          currentResId = getResources().getIdentifier("s" + (pos + 1),
                                      "raw", getPackageName());
          currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[pos];
          setTitle(currentSoundTitle);
          layout.setBackgroundResource(getResources().getIdentifier("d" + (positionInList + 1),
                                       "drawable", getPackageName()));
          if (isBound) {
            if (nSoundService.isMediaPlayerPlaying()) {
              nSoundService.playCommand(positionInList, isRepeat);
            }
          }
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  };


  /**
   * Handles the timer dialog's negative button. It cancels a running timer and puts the current
   * sound's name back as the title; with no timer it does nothing.
   */
  private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      if (countDownTimer != null) {
        countDownTimer.cancel();
        setTitle(getResources().getStringArray(R.array.sounds_array)[positionInList]);
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // super.onCreate runs first because pref and the ad fields used below are set up by the
    // superclass.
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // The index must be restored before ids are derived; a saved 2 selects "s3" and "d3", and a
    // first launch selects "s1".
    positionInList = pref.getInt(SOUND_POSITION, 0);
    currentResId = getResources().getIdentifier("s" + (positionInList + 1),
                                "raw", getPackageName());

    playButton = (ImageButton) findViewById(R.id.button_play);
    playButton.setOnClickListener(playButtonListener);

    shuffleButton = (ImageButton) findViewById(R.id.button_shuffle);
    shuffleButton.setOnClickListener(shuffleButtonListener);
    if (isRepeat) {
      shuffleButton.setBackgroundResource(R.drawable.media_repeat);
    } else {
      shuffleButton.setBackgroundResource(R.drawable.media_shuffle);
    }

    openButton = (ImageButton) findViewById(R.id.button_open);
    openButton.setOnClickListener(openButtonListener);
    forwardButton = (ImageButton) findViewById(R.id.button_forward);
    forwardButton.setOnClickListener(forwardButtonListener);
    backwardButton = (ImageButton) findViewById(R.id.button_backward);
    backwardButton.setOnClickListener(backwardButtonListener);
    layout = (RelativeLayout) findViewById(R.id.main_layout);
    layout.setBackgroundResource(getResources().getIdentifier("d" + (positionInList + 1),
                                 "drawable", getPackageName()));
    // Swiping right moves to the previous sound and swiping left to the next, both through
    // openSound.
    layout.setOnTouchListener(new OnSwipeTouchListener() {

    @Override
    public void onSwipeRight() {
      previousSound();
    }
    @Override
    public void onSwipeLeft() {
      nextSound();
    }
    });
    layout.setOnClickListener(clickListener);
    registerForContextMenu(layout);

    // set up volume bar
    audioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
    volumeSeekBar = (SeekBar) findViewById(R.id.seekingBar_volume);
    volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    // The initial volume is set before the listener is attached, so it does not call
    // setStreamVolume.
    volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    volumeSeekBar.setOnSeekBarChangeListener(seekBarChangeListenerOn);

    wallpaperFilter = new IntentFilter("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT");
    wallpaperFilter.setPriority(5);
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    filter = new IntentFilter();
    filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // On a phone-state broadcast, the receiver starts listening for call-state changes.
    filter.addAction("android.intent.action.PHONE_STATE");
    receiver = new MyMusicIntentReceiver();
    registerReceiver(receiver, filter);

    Intent intentBind = new Intent(this, SoundPlayerService.class);
    // BIND_AUTO_CREATE creates the service if needed. isBound turns true only when
    // onServiceConnected is later called back.
    bindService(intentBind, mConnection, Context.BIND_AUTO_CREATE);

    if (isBound) {
      if (nSoundService.isMediaPlayerPlaying()) {
        playButton.setBackgroundResource(R.drawable.media_pause);
      }
    }
  }

  /**
   * Teardown saves the index synchronously with commit, stops playback before unbinding so sound
   * does not outlive the screen, and unregisters both receivers registered in onCreate.
   */
  @Override
  protected void onDestroy() {
    adView.destroy();
    super.onDestroy();
    pref.edit().putInt(SOUND_POSITION, positionInList).commit();
    if (isBound) {
      nSoundService.stopCommand();
      unbindService(mConnection);
      isBound = false;
    }
    if (layout.getBackground() != null) {
      // Clearing the callback releases the background drawable's link back to the layout view.
      layout.getBackground().setCallback(null);
    }
    layout.removeAllViews();

    unregisterReceiver(wallpaperReceiver);
    unregisterReceiver(receiver);
    // The call-state listener that a PHONE_STATE broadcast registered goes with the receiver.
    ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
        ((MyMusicIntentReceiver) receiver).phoneListener, PhoneStateListener.LISTEN_NONE);
  }

  /**
   * The binder is cast to SoundPlayerService.LocalBinder, so the service must run in this process;
   * the returned service object is then called directly.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder binder) {
      SoundPlayerService.LocalBinder myLocalBinder = (SoundPlayerService.LocalBinder) binder;
      nSoundService = myLocalBinder.getService();
      isBound = true;
    }
    public void onServiceDisconnected(ComponentName arg0) {
      isBound = false;
    }
  };

  /**
   * Advances with wrap-around: with 5 sounds, index 4 becomes 5 and is reset to 0.
   */
  private void nextSound() {
    adView.loadAd(adRequest);
    positionInList++;
    if (positionInList >= getResources().getStringArray(R.array.sounds_array).length) {
      positionInList = 0;
    }
    openSound();
  }

  /**
   * Steps back with wrap-around: with 5 sounds, index 0 becomes -1 and is set to 4.
   */
  private void previousSound() {
    adView.loadAd(adRequest);
    positionInList--;
    if (positionInList < 0) {
      positionInList = getResources().getStringArray(R.array.sounds_array).length - 1;
    }
    openSound();
  }

  /**
   * Applies positionInList to the resource id, title and background. Playback switches only if
   * something is already playing, so browsing while stopped stays silent.
   */
  private void openSound() {
    currentResId = getResources().getIdentifier("s" + (positionInList + 1),
                                "raw", getPackageName());
    currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[positionInList];
    setTitle(currentSoundTitle);

    layout.setBackgroundResource(getResources().getIdentifier("d" + (positionInList + 1),
                                 "drawable", getPackageName()));

    if (isBound) {
      // if sound is playing, then just start the next one automatically
      if (nSoundService.isMediaPlayerPlaying()) {
        nSoundService.playCommand(positionInList, isRepeat);
      }
    }
    interstitialCounter++;
    if (interstitialCounter == getResources().getStringArray(R.array.sounds_array).length) {
      displayInterstitial();
    }
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  /**
   * Handled items return true; any other id goes to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_timer) {
      showTimerDialog();
    } else if (id == R.id.action_alarm) {
      setAsAlarm();
    } else if (id == R.id.action_ringtone) {
      setAsRingtone();
    } else if (id == R.id.action_remove_ads) {
      Intent i = new Intent(MainActivity.this, ParentsActivity.class);
      startActivity(i);
    } else if (id == R.id.action_games) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      String app_link = this.getResources().getString(R.string.leadboltads_app_link_1);
      i.setData(Uri.parse(app_link));
      startActivity(i);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Store links are built as base link plus app id plus a tracking suffix, all from string
   * resources. The drawer closes and true is returned for every item, including ids that match no
   * branch.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.nav_app1) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_rate_link) +
                          getString(R.string.market_app1) + getString(R.string.utm_link)));
      startActivity(i);
    } else if (id == R.id.nav_app2) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_rate_link) +
                          getString(R.string.market_app2) + getString(R.string.utm_link)));
      startActivity(i);
    } else if (id == R.id.nav_app3) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_rate_link) +
                          getString(R.string.market_app3) + getString(R.string.utm_link)));
      startActivity(i);
    } else if (id == R.id.nav_app4) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_rate_link) +
                          getString(R.string.market_app4) + getString(R.string.utm_link)));
      startActivity(i);
    } else if (id == R.id.nav_remove_ads) {
      Intent i = new Intent(MainActivity.this, ParentsActivity.class);
      startActivity(i);
    } else if (id == R.id.nav_share) {
      doShare();
    } else if (id == R.id.nav_rate) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_rate_link) + getPackageName()));
      startActivity(i);
    } else if (id == R.id.nav_all_apps) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(getString(R.string.market_all_apps_link)));
      startActivity(i);
    }
    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }


  /**
   * Only runs while external storage is mounted. The current sound is copied as "<title>.mp3" into
   * the public Alarms directory and registered as the default alarm.
   */
  private void setAsAlarm() {
    String state = Environment.getExternalStorageState();
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[positionInList];
      File file = copySoundToSD(currentSoundTitle + DOT + FILE_EXT_MP3, currentResId,
                                Environment.DIRECTORY_ALARMS);
      setAlarmOrRingtone(currentSoundTitle, file, false, true, false, RingtoneManager.TYPE_ALARM);
    } else {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_as_sdcard_text),
                     Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Same as setAsAlarm, but the copy goes to the public Ringtones directory and is flagged and set
   * as the default ringtone.
   */
  private void setAsRingtone() {
    String state = Environment.getExternalStorageState();
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[positionInList];
      File file = copySoundToSD(currentSoundTitle + DOT + FILE_EXT_MP3, currentResId,
                                Environment.DIRECTORY_RINGTONES);
      setAlarmOrRingtone(currentSoundTitle, file, true, false, false, RingtoneManager.TYPE_RINGTONE);
    } else {
      Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_as_sdcard_text),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Registers the file in MediaStore with the given type flags and makes the new entry the default
   * sound for the given RingtoneManager type.
   */
  private void setAlarmOrRingtone(String title, File newSoundFile,
                                  boolean isRingtone, boolean isAlarm, boolean isNotification, int type) {
    // A copy that failed has already been reported, so nothing is registered.
    if (newSoundFile == null) {
      return;
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
    values.put(MediaStore.MediaColumns.TITLE, title);
    values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
    values.put(MediaStore.MediaColumns.MIME_TYPE, MIME_TYPE_MP3);
    values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
    values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);

    Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
    // Any earlier row for the same path is deleted first, so repeated use does not leave duplicate
    // entries for one file.
    getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                                new String[] {newSoundFile.getAbsolutePath()});
    // The insert returns the new row's URI, which becomes the system default for this type.
    Uri newUri = getContentResolver().insert(uri, values);
    RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

    // The toast picks alarm text when isAlarm is set and ringtone text otherwise.
    if (isAlarm) {
      Toast.makeText(getApplicationContext(),
                     "\"" + title + "\"" + getResources().getString(R.string.set_as_alarm_text),
                     Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(getApplicationContext(),
                     "\"" + title + "\"" + getResources().getString(R.string.set_as_ringtone_text),
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Copies the raw resource into the public directory as "<title>.<ext>", overwriting a file of
   * the same name. When the copy fails, the partial file is removed and null is returned.
   */
  private File copySoundToSD(String fileName, int resId, String location) {
    // The target is a shared public directory, for example Alarms or Ringtones, and mkdirs creates
    // it below if it is absent.
    File file = Environment.getExternalStoragePublicDirectory(location);
    File newSoundFile = new File(file, fileName);

    // Builds an android.resource URI from the numeric resource id, so the raw sound can be opened
    // as an asset descriptor.
    Uri mUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
    ContentResolver mCr = this.getContentResolver();
    AssetFileDescriptor soundFile = null;
    try {
      soundFile = mCr.openAssetFileDescriptor(mUri, "r");
    } catch (FileNotFoundException e) {
    }

    try {
      file.mkdirs();
      int read;
      // Copies in 1024-byte chunks until read returns -1. try-with-resources closes both streams
      // even when a write fails.
      byte[] buffer = new byte[1024];
      try (FileInputStream in = soundFile.createInputStream();
           FileOutputStream out = new FileOutputStream(newSoundFile)) {
        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }

    } catch (IOException io) {
      io.printStackTrace();
      Toast.makeText(getApplicationContext(), io.getMessage(), Toast.LENGTH_SHORT).show();
      // The partly written file is deleted before null is returned, so no truncated sound is left
      // in the public directory.
      newSoundFile.delete();
      return null;
    }
    return newSoundFile;
  }


  /**
   * Only id 0 builds a dialog, a 24-hour time picker starting at mHour:mMinute; any other id
   * returns null. The dialog handles its own positive button, and cancelListener handles the
   * negative one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case 0:
      timePickerDialog = new MyTimePickerDialog(this, mTimeSetListener,
                                                mHour, mMinute, true);
      timePickerDialog.setTitle(R.string.set_timer);
      timePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                 getResources().getString(R.string.button_start_timer), timePickerDialog);
      timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                 getResources().getString(R.string.button_stop_timer), cancelListener);
      timePickerDialog.setCanceledOnTouchOutside(true);
      dialog = timePickerDialog;
      break;
    }
    return dialog;
  }

  /**
   * An inner class so it can reach playButton and nSoundService of the enclosing activity.
   */
  public class MyMusicIntentReceiver extends BroadcastReceiver {
    /**
     * When the phone rings, the play icon is reset and playback stops. Exceptions are swallowed,
     * so a call that arrives before the service is bound does no harm. Off-hook and idle do
     * nothing, so playback does not resume after a call.
     */
    private final PhoneStateListener phoneListener = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
          try {
            playButton.setBackgroundResource(R.drawable.media_play);
            nSoundService.stopCommand();
          } catch (Exception e) {
          }
          break;
        case TelephonyManager.CALL_STATE_OFFHOOK:
          break;
        case TelephonyManager.CALL_STATE_IDLE:
          break;
        }
      }
    };
    @Override
    public void onReceive(Context ctx, Intent intent) {
      // Audio becoming noisy, for example when headphones are unplugged, stops playback so sound
      // does not switch to the speaker.
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        playButton.setBackgroundResource(R.drawable.media_play);
        nSoundService.stopCommand();
      }
      if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Activity.TELEPHONY_SERVICE);
        // Call-state changes then reach phoneListener until onDestroy calls listen with
        // LISTEN_NONE.
        telManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
      }
    }
  }
}
