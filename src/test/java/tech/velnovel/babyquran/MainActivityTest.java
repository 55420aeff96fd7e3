package tech.velnovel.babyquran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.velnovel.babyquran.Launch.background;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private View layout;
  private MediaPlayer player;

  @Before
  public void setUp() {
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    controller = Launch.start();
    activity = controller.get();
    layout = activity.findViewById(R.id.main_layout);
  }

  private void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    idle(0);
  }

  private void touch(float fromX, float toX) {
    long time = SystemClock.uptimeMillis();
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    idle(0);
  }

  private String sound(int position) {
    return activity.getResources().getStringArray(R.array.sounds_array)[position];
  }

  private int raw(int position) {
    return activity.getResources().getIdentifier("s" + (position + 1), "raw", activity.getPackageName());
  }

  private boolean playing() {
    return activity.nSoundService.isMediaPlayerPlaying();
  }

  private Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void opensOnTheSavedSoundWithVolumeServiceAndBanner() {
    assertEquals("d1", background(layout));
    activity.pref.edit().putInt(AbstractActivity.SOUND_POSITION, 3).commit();
    activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

    MainActivity reopened = Launch.start().get();
    assertEquals("d4", background(reopened.findViewById(R.id.main_layout)));
    assertEquals(7, ((SeekBar) reopened.findViewById(R.id.seekingBar_volume)).getProgress());
    assertEquals("media_repeat", background(reopened.findViewById(R.id.button_shuffle)));
    assertTrue(reopened.nSoundService != null);
    assertEquals(1, reopened.adView.loads);
  }

  @Test
  public void playStartsTheCurrentSoundAndTappedAgainStops() {
    click(R.id.button_forward);
    click(R.id.button_play);
    assertTrue(playing());
    assertEquals(raw(1), shadowOf(player).getSourceResId());
    assertEquals("media_pause", background(activity.findViewById(R.id.button_play)));

    click(R.id.button_play);
    assertFalse(playing());
    assertEquals("media_play", background(activity.findViewById(R.id.button_play)));
  }

  @Test
  public void repeatLoopsAndShufflePlaysARandomSoundWithItsBackground() {
    click(R.id.button_play);
    assertTrue(player.isLooping());

    click(R.id.button_shuffle);
    assertEquals("media_shuffle", background(activity.findViewById(R.id.button_shuffle)));
    assertEquals(activity.getString(R.string.set_shuffle), ShadowToast.getTextOfLatestToast());
    assertFalse(player.isLooping());

    idle(Launch.SOUND_SECONDS);
    List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
    Intent event = sent.get(sent.size() - 1);
    assertEquals("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT", event.getAction());
    int position = event.getIntExtra(AbstractActivity.WALLPAPER_POSITION, -1);
    assertEquals("d" + (position + 1), background(layout));
    assertEquals(raw(position), shadowOf(player).getSourceResId());
    assertTrue(playing());

    click(R.id.button_shuffle);
    assertEquals("media_repeat", background(activity.findViewById(R.id.button_shuffle)));
    assertEquals(activity.getString(R.string.set_repeat), ShadowToast.getTextOfLatestToast());
    assertTrue(player.isLooping());
  }

  @Test
  public void choosingASoundSetsTitleBackgroundAndSwitchesThePlayingTrack() {
    click(R.id.button_play);
    click(R.id.button_open);
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(10, list.getCount());
    assertEquals(0, list.getCheckedItemPosition());

    shadowOf(list).performItemClick(4);
    idle(0);
    assertEquals(sound(4), activity.getTitle().toString());
    assertEquals("d5", background(layout));
    assertEquals(raw(4), shadowOf(player).getSourceResId());
    assertTrue(playing());
  }

  @Test
  public void nextAndPreviousWrapAndTheTenthChangeShowsTheInterstitial() {
    click(R.id.button_backward);
    assertEquals(sound(9), activity.getTitle().toString());
    assertEquals("d10", background(layout));
    click(R.id.button_forward);
    assertEquals("d1", background(layout));
    touch(300, 50);
    assertEquals(sound(1), activity.getTitle().toString());
    touch(50, 300);
    assertEquals(sound(0), activity.getTitle().toString());
    assertNull(ShadowDialog.getLatestDialog());

    for (int i = 0; i < 5; i++) {
      click(R.id.button_forward);
    }
    assertEquals(0, activity.interstitial.shows);
    click(R.id.button_forward);
    assertEquals(1, activity.interstitial.shows);
  }

  @Test
  public void movingTheVolumeBarSetsTheMusicVolume() {
    ((SeekBar) activity.findViewById(R.id.seekingBar_volume)).setProgress(5);
    assertEquals(5, activity.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void sleepTimerCountsDownInTheTitleAndStopsTheSound() {
    click(R.id.button_play);
    shadowOf(activity).clickMenuItem(R.id.action_timer);
    TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    dialog.updateTime(0, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(1);
    assertEquals("00:59", activity.getTitle().toString());
    idle(60);
    assertFalse(playing());
    assertEquals("media_play", background(activity.findViewById(R.id.button_play)));
    assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());

    click(R.id.button_play);
    shadowOf(activity).clickMenuItem(R.id.action_timer);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(1);
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertEquals(sound(0), activity.getTitle().toString());
    idle(60);
    assertTrue(playing());
  }

  private void assertSetAsDefault(String folder, int position, String setting, String isType) throws Exception {
    File file = new File(Environment.getExternalStoragePublicDirectory(folder), sound(position) + ".mp3");
    assertArrayEquals(activity.getResources().openRawResource(raw(position)).readAllBytes(),
                      Files.readAllBytes(file.toPath()));
    List<ShadowContentResolver.Statement> statements = shadowOf(activity.getContentResolver()).getStatements();
    assertTrue(statements.get(0) instanceof ShadowContentResolver.DeleteStatement);
    ContentValues values = ((ShadowContentResolver.InsertStatement) statements.get(1)).getContentValues();
    assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
    assertTrue(values.getAsBoolean(isType));
    assertEquals(shadowOf(activity.getContentResolver()).getInsertStatements().size(), 1);
    assertTrue(Settings.System.getString(activity.getContentResolver(), setting) != null);
  }

  @Test
  public void setAsAlarmCopiesTheSoundToAlarmsAndMakesItTheDefault() throws Exception {
    shadowOf(activity).clickMenuItem(R.id.action_alarm);
    assertSetAsDefault(Environment.DIRECTORY_ALARMS, 0, Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM);
  }

  @Test
  public void setAsRingtoneAfterAShuffleEventTakesTheNewSound() throws Exception {
    activity.sendBroadcast(new Intent("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT")
                           .putExtra(AbstractActivity.WALLPAPER_POSITION, 4));
    idle(0);
    shadowOf(activity).clickMenuItem(R.id.action_ringtone);
    assertSetAsDefault(Environment.DIRECTORY_RINGTONES, 4, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
  }

  @Test
  public void withoutMountedStorageAlarmAndRingtoneOnlyShowAMessage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    for (int item : new int[] {R.id.action_alarm, R.id.action_ringtone}) {
      shadowOf(activity).clickMenuItem(item);
      assertEquals(activity.getString(R.string.set_as_sdcard_text), ShadowToast.getTextOfLatestToast());
    }
    assertTrue(shadowOf(activity.getContentResolver()).getStatements().isEmpty());
  }
}
