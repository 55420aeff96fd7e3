/*
 * Bound service holding at most one MediaPlayer: playCommand always releases the previous one
 * before creating the next, and stopCommand and onDestroy release it too. The LocalBinder hands
 * out the service object itself, so the bound activity calls these methods directly. In shuffle
 * mode each finished sound starts a random one and announces its position by broadcast.
 */
package tech.velnovel.babyquran;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.util.Random;

/**
 * Plays raw "s1".."s10" for MainActivity. Repeat loops the sound; shuffle plays a random one when a
 * sound ends and broadcasts its position so that MainActivity changes the background.
 */
public class SoundPlayerService extends Service {

  private final IBinder binder = new LocalBinder();
  private final Random random = new Random();
  private MediaPlayer mediaPlayer;

  public class LocalBinder extends Binder {
    SoundPlayerService getService() {
      return SoundPlayerService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void playCommand(int position, boolean isRepeat) {
    stopCommand();
    // Positions are zero-based and the sounds one-based, so position 0 plays "s1".
    mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("s" + (position + 1),
                                     "raw", getPackageName()));
    // A looping player never completes, so the listener that chains the next sound is set only
    // when not repeating.
    mediaPlayer.setLooping(isRepeat);
    if (!isRepeat) {
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
          // Random index over sounds_array, so that array must have one entry per raw sound; it
          // may pick the sound that just ended.
          int next = random.nextInt(getResources().getStringArray(R.array.sounds_array).length);
          Intent intent = new Intent("tech.velnovel.babyquran.WALLPAPER_UPDATE_EVENT");
          intent.putExtra(AbstractActivity.WALLPAPER_POSITION, next);
          sendBroadcast(intent);
          playCommand(next, false);
        }
      });
    }
    mediaPlayer.start();
  }

  public void stopCommand() {
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  public boolean isMediaPlayerPlaying() {
    return mediaPlayer != null && mediaPlayer.isPlaying();
  }

  @Override
  public void onDestroy() {
    stopCommand();
    super.onDestroy();
  }
}
