/*
 * Robolectric tests of the main screen through its views, menus, broadcasts and lifecycle: each
 * test gets a fresh, started MainActivity from Launch.start(), acts on it with clicks, swipes and
 * menu items, then runs the main looper with idle so that posted work, timers and sound endings
 * happen. Playing state is read from the bound SoundPlayerService and the latest MediaPlayer,
 * backgrounds by drawable name and launched screens from the intents the activity started.
 */
package tech.velnovel.babyquran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
  /**
   * The latest MediaPlayer created anywhere, so after a switch of sound it is the new player.
   */
  private MediaPlayer player;

  @Before
  public void setUp() {
    // Set before the launch so even the first player is caught.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    controller = Launch.start();
    activity = controller.get();
  }

  private void idle(int seconds) {
    // Moves Robolectric's clock forward and runs every task due by then; this is what makes
    // countdowns tick and sounds end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    // idle(0) runs what the click posted without moving the clock.
    idle(0);
  }

  /**
   * Down, move and up at y 100 over 100 ms: from 300 to 50 is 250 px at about 2500 px/s, a left
   * swipe; equal ends make a tap.
   */
  private void touch(float fromX, float toX) {
    View layout = activity.findViewById(R.id.main_layout);
    long time = SystemClock.uptimeMillis();
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
    layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, toX, 100, 0));
    idle(0);
  }

  private String background(int id) {
    return Launch.background(activity.findViewById(id));
  }

  private String title() {
    return activity.getTitle().toString();
  }

  private String sound(int position) {
    return activity.getResources().getStringArray(R.array.sounds_array)[position];
  }

  /**
   * Same mapping as SoundPlayerService: position 1 is raw s2.
   */
  private int raw(int position) {
    return activity.getResources().getIdentifier("s" + (position + 1), "raw", activity.getPackageName());
  }

  private boolean playing() {
    return activity.nSoundService.isMediaPlayerPlaying();
  }

  private Intent started() {
    // Each call takes the next launched intent off a queue, so calls must follow the order of
    // launches.
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Forward then play leaves position 1 playing; closing must stop it, unbind once and drop every
   * receiver, and the next launch must show d2, read the volume set in between and load its banner
   * once.
   */
  @Test
  public void closingSavesThePositionAndReleasesAllAndOpeningRestoresIt() {
    assertEquals("d1", background(R.id.main_layout));
    click(R.id.button_forward);
    click(R.id.button_play);
    SoundPlayerService service = activity.nSoundService;
    controller.pause().stop().destroy();
    assertFalse(service.isMediaPlayerPlaying());
    assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

    // Set while no activity runs, so the new volume bar can only get 7 from the audio manager.
    activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
    activity = Launch.start().get();
    assertEquals("d2", background(R.id.main_layout));
    assertEquals(7, ((SeekBar) activity.findViewById(R.id.seekingBar_volume)).getProgress());
    assertNotNull(activity.nSoundService);
    assertEquals(1, activity.adView.loads);
  }

  @Test
  public void playStartsTheCurrentSoundAndTappedAgainStops() {
    click(R.id.button_forward);
    click(R.id.button_play);
    assertTrue(playing());
    assertEquals(raw(1), shadowOf(player).getSourceResId());
    assertEquals("media_pause", background(R.id.button_play));
    click(R.id.button_play);
    assertFalse(playing());
    assertEquals("media_play", background(R.id.button_play));
  }

  @Test
  public void repeatLoopsAndShufflePlaysARandomSoundWithItsBackground() {
    click(R.id.button_play);
    // Repeat is the starting mode, so the first sound loops.
    assertTrue(player.isLooping());
    click(R.id.button_shuffle);
    assertEquals("media_shuffle", background(R.id.button_shuffle));
    assertEquals(activity.getString(R.string.set_shuffle), ShadowToast.getTextOfLatestToast());
    // Switching to shuffle changes the player that is already playing.
    assertFalse(player.isLooping());

    // One full sound length, so the non-looping sound ends and its completion picks, broadcasts
    // and plays a random next one.
    idle(Launch.SOUND_SECONDS);
    List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
    // The last broadcast carries the position now playing; -1 would fail the checks below.
    int position = sent.get(sent.size() - 1).getIntExtra(AbstractActivity.WALLPAPER_POSITION, -1);
    assertEquals("d" + (position + 1), background(R.id.main_layout));
    assertEquals(raw(position), shadowOf(player).getSourceResId());
    assertTrue(playing());

    click(R.id.button_shuffle);
    assertEquals("media_repeat", background(R.id.button_shuffle));
    assertEquals(activity.getString(R.string.set_repeat), ShadowToast.getTextOfLatestToast());
    assertTrue(player.isLooping());
  }

  @Test
  public void choosingASoundSetsTitleBackgroundAndSwitchesThePlayingTrack() {
    click(R.id.button_play);
    click(R.id.button_open);
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // Ten sounds, with the current one, position 0, checked.
    assertEquals(10, list.getCount());
    assertEquals(0, list.getCheckedItemPosition());
    // Choosing position 4 while playing moves title, background and player to it at once.
    shadowOf(list).performItemClick(4);
    idle(0);
    assertEquals(sound(4), title());
    assertEquals("d5", background(R.id.main_layout));
    assertEquals(raw(4), shadowOf(player).getSourceResId());
  }

  @Test
  public void nextAndPreviousWrapAndTheTenthChangeShowsTheInterstitial() {
    // Backward from position 0 wraps to 9, and forward from 9 back to 0.
    click(R.id.button_backward);
    assertEquals(sound(9), title());
    assertEquals("d10", background(R.id.main_layout));
    click(R.id.button_forward);
    assertEquals("d1", background(R.id.main_layout));
    // A left swipe is next and a right swipe previous.
    touch(300, 50);
    assertEquals(sound(1), title());
    touch(50, 300);
    assertEquals(sound(0), title());
    // No swipe opened the menu dialog.
    assertNull(ShadowDialog.getLatestDialog());
    // Changes so far: backward, forward and two swipes make 4; five more make 9, and the tenth
    // shows the interstitial, which here is loaded as soon as loadAd runs.
    for (int i = 0; i < 5; i++) {
      click(R.id.button_forward);
    }
    assertEquals(0, activity.interstitial.shows);
    click(R.id.button_forward);
    assertEquals(1, activity.interstitial.shows);
  }

  /**
   * The bar's listener writes its progress to the music stream.
   */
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
    // 0 h 1 min is 60000 ms: after 1 s the title shows 00:59, and after 61 s in all the timer has
    // finished.
    dialog.updateTime(0, 1);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(1);
    assertEquals("00:59", title());
    idle(60);
    assertFalse(playing());
    assertEquals("media_play", background(R.id.button_play));
    assertEquals(activity.getString(R.string.app_name), title());

    click(R.id.button_play);
    shadowOf(activity).clickMenuItem(R.id.action_timer);
    // Showing dialog id 0 again reuses the same picker, still set to 1 minute; cancel right after
    // must undo the new timer, so the sound plays on and the title keeps the sound's name.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(61);
    assertEquals(sound(0), title());
    assertTrue(playing());
  }

  /**
   * Checks that the sound was copied byte for byte to the public folder under its name, that the
   * resolver saw exactly a delete then an insert of that path with the flag true, and that the
   * system setting was written.
   */
  private void assertSetAsDefault(String folder, int position, String setting, String flag) throws Exception {
    File file = new File(Environment.getExternalStoragePublicDirectory(folder), sound(position) + ".mp3");
    assertArrayEquals(activity.getResources().openRawResource(raw(position)).readAllBytes(),
                      Files.readAllBytes(file.toPath()));
    List<ShadowContentResolver.Statement> statements = shadowOf(activity.getContentResolver()).getStatements();
    assertEquals(2, statements.size());
    assertTrue(statements.get(0) instanceof ShadowContentResolver.DeleteStatement);
    ContentValues values = ((ShadowContentResolver.InsertStatement) statements.get(1)).getContentValues();
    assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
    assertTrue(values.getAsBoolean(flag));
    assertNotNull(Settings.System.getString(activity.getContentResolver(), setting));
  }

  @Test
  public void setAsAlarmCopiesTheSoundToAlarmsAndMakesItTheDefault() throws Exception {
    shadowOf(activity).clickMenuItem(R.id.action_alarm);
    assertSetAsDefault(Environment.DIRECTORY_ALARMS, 0, Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM);
  }

  @Test
  public void aSoundThatCannotBeWrittenIsNotMadeTheDefault() throws Exception {
    File alarms = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
    // A directory at the file's path makes the copy fail, and then neither the resolver nor the
    // setting may be touched.
    assertTrue(new File(alarms, sound(0) + ".mp3").mkdirs());
    shadowOf(activity).clickMenuItem(R.id.action_alarm);
    assertTrue(shadowOf(activity.getContentResolver()).getStatements().isEmpty());
    assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
  }

  @Test
  public void setAsRingtoneAfterAShuffleEventTakesTheNewSound() throws Exception {
    // The same broadcast SoundPlayerService sends, making position 4 current without playing.
    activity.sendBroadcast(new Intent("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT")
                           .putExtra(AbstractActivity.WALLPAPER_POSITION, 4));
    idle(0);
    shadowOf(activity).clickMenuItem(R.id.action_ringtone);
    assertSetAsDefault(Environment.DIRECTORY_RINGTONES, 4, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
  }

  @Test
  public void withoutMountedStorageAlarmAndRingtoneOnlyShowAMessage() {
    // Unmounted storage: both items only toast, with no resolver statement.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    for (int item : new int[] {R.id.action_alarm, R.id.action_ringtone}) {
      shadowOf(activity).clickMenuItem(item);
      assertEquals(activity.getString(R.string.set_as_sdcard_text), ShadowToast.getTextOfLatestToast());
    }
    assertTrue(shadowOf(activity.getContentResolver()).getStatements().isEmpty());
  }

  @Test
  public void tappingTheBackgroundOpensTheMenuAsAContextMenu() {
    // No movement, so a tap, which must open the five-item menu as a framework AlertDialog; its
    // fifth item opens a link.
    touch(100, 100);
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(5, items.getCount());
    shadowOf(items).performItemClick(4);
    assertEquals(Uri.parse(activity.getString(R.string.leadboltads_app_link_1)), started().getData());
  }

  @Test
  public void removeAdsOpensTheParentsGateThatOnlyTheRightSumPasses() {
    shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
    // Built from the intent MainActivity started, so it runs as launched.
    ParentsActivity parents = Robolectric.buildActivity(ParentsActivity.class, started()).setup().get();
    // Keeps the digit runs of the question; the first two are the numbers to add.
    String[] numbers = ((TextView) parents.findViewById(R.id.parents_question)).getText().toString()
        .replaceAll("[^0-9]+", " ").trim().split(" ");
    int sum = Integer.parseInt(numbers[0]) + Integer.parseInt(numbers[1]);
    EditText answer = parents.findViewById(R.id.parents_answer);
    // An empty answer and a wrong sum both toast and leave the gate open.
    for (String wrong : new String[] {"", String.valueOf(sum + 1)}) {
      answer.setText(wrong);
      parents.findViewById(R.id.parents_button).performClick();
      assertEquals(parents.getString(R.string.parents_wrong), ShadowToast.getTextOfLatestToast());
      assertFalse(parents.isFinishing());
    }
    answer.setText(String.valueOf(sum));
    parents.findViewById(R.id.parents_button).performClick();
    assertEquals(Uri.parse("market://details?id=tech.velnovel.babyquran.noads&referrer=utm_source%3Dbabyquran"),
                 shadowOf(parents).getNextStartedActivity().getData());
    assertTrue(parents.isFinishing());
  }

  private boolean isOpen(DrawerLayout drawer) {
    // One second lets the drawer's animation run.
    idle(1);
    drawer.computeScroll(); // Robolectric draws no frames: this one ends the drawer's slide
    idle(0);
    return drawer.isDrawerOpen(GravityCompat.START);
  }

  @Test
  public void drawerItemsOpenTheirLinksAndCloseItAndBackClosesItFirst() {
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    String rate = "market://details?id=";
    String[] links = {"babysounds", "babylullabies", "babyanimals", "babycolors"};
    // The first four drawer items open store links in this order.
    for (int i = 0; i < 4; i++) {
      menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
      assertEquals(Uri.parse(rate + "tech.velnovel." + links[i] + activity.getString(R.string.utm_link)),
                   started().getData());
    }
    menu.performIdentifierAction(R.id.nav_remove_ads, 0);
    assertEquals(ParentsActivity.class.getName(), started().getComponent().getClassName());
    menu.performIdentifierAction(R.id.nav_share, 0);
    // Share goes through a chooser, which carries the send intent as EXTRA_INTENT.
    Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(rate + "tech.velnovel.babyquran"));
    menu.performIdentifierAction(R.id.nav_rate, 0);
    assertEquals(Uri.parse(rate + "tech.velnovel.babyquran"), started().getData());
    // Opened without animation; choosing an item must close it.
    drawer.openDrawer(GravityCompat.START, false);
    menu.performIdentifierAction(R.id.nav_all_apps, 0);
    assertEquals(Uri.parse(activity.getString(R.string.market_all_apps_link)), started().getData());
    assertFalse(isOpen(drawer));

    drawer.openDrawer(GravityCompat.START, false);
    // With the drawer open, back only closes it; the second back finishes the activity.
    activity.onBackPressed();
    assertFalse(isOpen(drawer));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void unpluggedHeadphonesAndARingingPhoneStopTheSound() {
    click(R.id.button_play);
    activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle(0);
    assertFalse(playing());
    assertEquals("media_play", background(R.id.button_play));

    click(R.id.button_play);
    // A phone-state broadcast alone keeps the sound playing; only a ringing state, set next, stops
    // it, with no idle needed.
    activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    idle(0);
    assertTrue(playing());
    shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertFalse(playing());
  }
}
