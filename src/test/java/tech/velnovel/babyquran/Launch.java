/*
 * Shared launcher for the Robolectric tests: start() prepares the host, builds MainActivity
 * through its whole startup and runs the main looper until idle, and background() names the
 * drawable a view shows, which tests compare with names such as d1 or media_play. show() starts
 * the app and prints its visible state.
 */
package tech.velnovel.babyquran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in Robolectric, its host here, and prints the main screen:
 * mvn -q test -Dtest=Launch. The tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  /** How long each sound plays; Robolectric's looping media posts ever more events past its end. */
  static final int SOUND_SECONDS = 120;

  /** The host's part: mounted storage, sounds that play, the service to bind. */
  static ActivityController<MainActivity> start() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every sound reports a 120000 ms length and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(
        source -> new ShadowMediaPlayer.MediaInfo(SOUND_SECONDS * 1000, 0));
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric creates no service on bindService; registering this binder lets the bind succeed
    // and hands MainActivity a SoundPlayerService made by setupService.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, SoundPlayerService.class),
        Robolectric.setupService(SoundPlayerService.class).onBind(null));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Runs the callbacks the startup posted, such as onServiceConnected, so nSoundService is set
    // on return.
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** The name of the drawable that a view shows as its background. */
  static String background(View view) {
    // Works only for a background inflated or set from a resource, whose id Robolectric records.
    return view.getResources().getResourceEntryName(
        shadowOf(view.getBackground()).getCreatedFromResId());
  }

  @Test
  public void show() {
    MainActivity activity = start().get();
    SeekBar volume = activity.findViewById(R.id.seekingBar_volume);
    System.out.println("title: " + activity.getTitle()
        + "\nbackground: " + background(activity.findViewById(R.id.main_layout))
        + "\nplay button: " + background(activity.findViewById(R.id.button_play))
        + "\nshuffle button: " + background(activity.findViewById(R.id.button_shuffle))
        + "\nvolume bar: " + volume.getProgress() + " of " + volume.getMax()
        + "\nsounds: " + activity.getResources().getStringArray(R.array.sounds_array).length
        + "\nservice bound: " + !shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
  }
}
