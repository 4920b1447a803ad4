/*
 * Shows the track currently loaded in MusicService, with transport buttons, a seekbar, elapsed and
 * total time labels, album art and a connectivity notice. Button clicks and user seeks go straight
 * to MusicService's static calls. The widgets are redrawn by resetUi whenever the service reports
 * a state change, through an observer that is registered in onResume and unregistered in onPause.
 * While the screen is resumed, a SeekbarUpdater reposts itself on the UI thread handler about once
 * a second to advance the seekbar and time label. If nothing is loaded when the screen resumes,
 * the activity finishes.
 */
package com.torvoza.android.music.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.Binder;
import com.torvoza.android.base.ui.EntityActivity;
import com.torvoza.android.base.ui.TorvozaBinder;
import com.torvoza.android.login.functionality.ConnectionUtils;
import com.torvoza.android.music.functionality.MusicService;
import com.torvoza.android.util.BitmapLoader;
import com.torvoza.android.util.CheckableImageView;
import com.torvoza.android.util.ImageViewAsyncNew;
import com.torvoza.android.util.ImageViewAsyncRemoteHelper;
import com.torvoza.android.util.ImageViewTriState;

import info.fastpace.utils.Observer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PlaybackActivity extends EntityActivity<AbstractFile> {

  /**
   * Jump size for the back button; it is applied to the whole-second position, so 25,700 ms
   * becomes 25 s and seeks to 15,000 ms.
   */
  private static final int SKIP_TIME_SECONDS = 10;

  /**
   * Used by formatTime for durations under one hour; from 3,600,000 ms on, the hour form is used
   * instead.
   */
  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat TIME_FORMAT_MIN = new SimpleDateFormat(
      "mm:ss");
  @SuppressLint("SimpleDateFormat")
  private static final SimpleDateFormat TIME_FORMAT_HOUR = new SimpleDateFormat(
      "HH:mm:ss");

  static {
    // Both formats are pinned to UTC, so a millisecond count formatted as a Date reads as
    // elapsed time and is not shifted by the device's zone offset, e.g. 3,725,000 ms gives
    // "01:02:05".
    TIME_FORMAT_MIN.setTimeZone(TimeZone.getTimeZone("UTC"));
    TIME_FORMAT_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Identity token for the running update loop: an updater keeps reposting itself only while this
   * field still refers to it, so nulling or replacing the field ends the old loop at its next
   * tick.
   */
  private volatile SeekbarUpdater seekbarUpdater;
  /**
   * Held so the exact instance passed to registerToStateChange can be unregistered in onPause; it
   * is null while the activity is paused.
   */
  private Observer<Object> stateChangeObserver;

  @Override
  protected Binder<AbstractFile> createBinder() {
    return new TorvozaBinder<AbstractFile>() {

      @Override
      public int getContentViewLayoutId() {
        return R.layout.sprint_upgrade;
      };

      @Override
      protected void customTitle() {
        PlaybackActivity.this.resetActionbar();
      }

      // Once the file being shown is deleted, the service is torn down so playback does not carry
      // on with the removed file.
      @Override
      protected void onSuccessDelete(AbstractFile deletedEntity) {
        super.onSuccessDelete(deletedEntity);
        MusicService.destroyService();
      };
    };
  }

  /**
   * Titles the action bar with the song title and turns on marquee scrolling; does nothing when
   * there is no entity or no action bar.
   */
  protected void resetActionbar() {
    final AbstractFile entity = getEntity();
    if (entity != null) {
      String songName = entity.getTitle();
      ActionBar actionBar = getActionBar();
      if (actionBar != null) {
        actionBar.setTitle(songName);
        setActionbarTitleMarquee();
      }
    }
  };

  @Override
  protected void onCreateSpecific(Bundle savedInstanceState) {
    // Requested before super.onCreateSpecific because Android accepts window features only before
    // content is set; toggleRefreshIcon later shows or hides this spinner.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    super.onCreateSpecific(savedInstanceState);

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.play);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          MusicService.playOrPause();
        }
      });
    }

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.next);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          MusicService.next();
        }
      });
    }

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.prev);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          MusicService.prev();
        }
      });
    }

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.shuffle);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          MusicService.setShuffle(((CheckableImageView) v).isChecked());
        }
      });
    }

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.repeat);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          // Maps the tri-state button to a repeat mode by ordinal, so ImageViewTriState.State and
          // MusicService.Repeat must declare their values in the same order; resetRepeatButton
          // maps back the same way.
          ImageViewTriState button = (ImageViewTriState) v;
          MusicService.setRepeat(MusicService.Repeat.values()[button.getState().ordinal()]);
        }
      });
    }

    {
      ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.ten_sec_back);
      button.setOnClickListener(new OnClickListener() {

        public void onClick(View v) {
          int milis = MusicService.getCurrentPosition();
          // Drops the sub-second part before subtracting, then refreshes the time label at once
          // instead of waiting up to a second for the next updater tick.
          int sec = milis / 1000;
          MusicService.seekTo((sec - SKIP_TIME_SECONDS) * 1000);
          resetPlayTimeTextView();
        }
      });

      // A long press explains the button with a toast; returning true consumes the press so the
      // click does not also fire.
      button.setOnLongClickListener(new OnLongClickListener() {

        public boolean onLongClick(View v) {
          Toast.makeText(PlaybackActivity.this, com.bezeq.cloud.android.R.string.ten_sec_back,
              Toast.LENGTH_SHORT).show();
          return true;
        }
      });
    }

    {
      SeekBar seekBar = (SeekBar) findViewById(com.bezeq.cloud.android.R.id.seekbar);
      seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {
          // ignore
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
          // ignore
        }

        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          // resetSeekbar's setProgress calls also land here with fromUser false, so only drags by
          // the user seek; progress is in milliseconds because the max is the track duration.
          if (fromUser) {
            MusicService.seekTo(progress);
            resetPlayTimeTextView();
          }
        }
      });
    }
  }

  @Override
  protected void onPause() {
    // Unregistering before nulling stops resetUi calls from reaching the paused screen, and
    // clearing the updater field ends the tick loop.
    MusicService.unregisterToStateChange(stateChangeObserver);
    stateChangeObserver = null;
    stopSeekbarUpdate();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!isFinishing()) {

      // With nothing loaded there is no track to show, so the screen closes.
      if (MusicService.getLoaded() == null) {
        finish();
      } else {

        stateChangeObserver = new Observer<Object>() {
          public void update(Object object) {
            resetUi();
          }
        };

        // One immediate refresh shows the current state; later changes arrive through the observer
        // registered next.
        resetUi();
        MusicService.registerToStateChange(stateChangeObserver);
        startSeekbarUpdate();
        resetNoConnectivityMessage();
      }

    }
  }

  private void startSeekbarUpdate() {
    // Starts only when no loop is running, so repeated resumes never run loops in parallel; the
    // first run happens now and schedules the later ticks.
    if (seekbarUpdater == null && isActive()) {
      seekbarUpdater = new SeekbarUpdater();
      seekbarUpdater.run();
    }
  }

  private void stopSeekbarUpdate() {
    // The pending run sees that the field no longer points to it and does not repost.
    seekbarUpdater = null;
  }

  private void resetNoConnectivityMessage() {
    TextView textView = (TextView) findViewById(com.bezeq.cloud.android.R.id.empty_folder_text);
    // The notice is shown only while there is no internet connection and is hidden again once the
    // next check finds one.
    if (ConnectionUtils.isInetAvailable()) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setVisibility(View.VISIBLE);
      textView.setText(com.torvoza.android.R.id.text);
    }
  }

  private void resetUi() {
    // The binder is pointed at the service's loaded file and rebound first, then every widget is
    // re-read from the service, ending with the title and connectivity notice.
    final TorvozaBinder<AbstractFile> binder = (TorvozaBinder<AbstractFile>) getBinder();
    binder.setEntity(MusicService.getLoaded());
    binder.rebind();
    resetPlayButton();
    resetShuffleButton();
    resetRepeatButton();
    resetLoadingIndicator();
    resetAlbumArt();
    resetSeekbar();
    resetPlayTimeTextView();
    resetDurationTextView();
    resetActionbar();
    resetNoConnectivityMessage();
  }

  /**
   * 
   * @return current playback position in milliseconds
   */
  private int resetPlayTimeTextView() {
    TextView view = (TextView) findViewById(com.bezeq.cloud.android.R.id.playTimeTextView);
    int time = MusicService.getCurrentPosition();
    if (time < 0) {
      time = 0;
    }
    view.setText(formatTime(time));
    return time;
  }

  private void resetDurationTextView() {
    TextView view = (TextView) findViewById(com.bezeq.cloud.android.R.id.durationTextView);
    int dur = MusicService.getDuration();
    // A negative duration is shown as "00:00".
    if (dur < 0) {
      dur = 0;
    }
    view.setText(formatTime(dur));
  }

  /**
   * Lengths under an hour use mm:ss, e.g. 125,000 ms gives "02:05"; 3,600,000 ms and more use
   * HH:mm:ss.
   */
  private static String formatTime(int dur) {
    SimpleDateFormat format = TIME_FORMAT_MIN;
    if (dur >= 60 * 60 * 1000) {
      format = TIME_FORMAT_HOUR;
    }
    String res = format.format(new Date(dur));
    return res;
  }

  /**
   * Loads the remote preview of the loaded file. It compares helpers so that resetUi calls for the
   * same file do not restart the image load. The placeholder is set before new data is given, and
   * a file with no preview URL clears the data and keeps the placeholder.
   */
  private void resetAlbumArt() {
    final AbstractFile nowPlaying = MusicService.getLoaded();
    ImageViewAsyncNew view = (ImageViewAsyncNew) findViewById(com.bezeq.cloud.android.R.id.image);
    if (nowPlaying != null && nowPlaying.getPreviewUrl() != null) {
      final ImageViewAsyncNew.Helper<?> existingHelper = view.getHelper();
      final ImageViewAsyncRemoteHelper newHelper = new ImageViewAsyncRemoteHelper(
          nowPlaying, BitmapLoader.Type.PV);
      if (!newHelper.equals(existingHelper)) {
        view.setImageResource(R.drawable.music_pause);
        view.setData(newHelper);
      }
    } else {
      view.setData(null);
      view.setImageResource(R.drawable.music_pause);
    }
  }

  protected void toggleRefreshIcon(boolean show) {
    setProgressBarIndeterminateVisibility(show);
  }

  /**
   * The spinner follows the service's buffering flag.
   */
  private void resetLoadingIndicator() {
    toggleRefreshIcon(MusicService.isBuffering());
  }

  private void resetShuffleButton() {
    CheckableImageView shuffle = (CheckableImageView) findViewById(com.bezeq.cloud.android.R.id.shuffle);
    shuffle.setChecked(MusicService.isShuffle());
  }

  private void resetRepeatButton() {
    ImageViewTriState button = (ImageViewTriState) findViewById(com.bezeq.cloud.android.R.id.repeat);
    // Inverse of the ordinal mapping used by the repeat click handler.
    button.setState(ImageViewTriState.State.values()[MusicService
        .getRepeatState().ordinal()]);
  }

  private void resetPlayButton() {
    ImageView button = (ImageView) findViewById(com.bezeq.cloud.android.R.id.play);
    // The play button image is chosen on every refresh from whether the service is playing.
    if (MusicService.isPlaying()) {
      button.setImageResource(R.drawable.music_play_enabled);
    } else {
      button.setImageResource(R.drawable.music_prev_disabled);
    }
  }

  private void resetSeekbar() {
    SeekBar seekBar = (SeekBar) findViewById(com.bezeq.cloud.android.R.id.seekbar);
    // The bar works in milliseconds, with max as the duration and progress as the position. It is
    // disabled and zeroed when no file is loaded or the service is still preparing.
    if ((MusicService.getLoaded() != null) && (!MusicService.isPreparing())) {
      seekBar.setEnabled(true);
      int max = MusicService.getDuration();
      seekBar.setMax(max);
      int i = MusicService.getCurrentPosition();
      seekBar.setProgress(i);
    } else {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
    }
  }

  /**
   * Runnable reposted on the UI thread handler; the loop ends once the activity's seekbarUpdater
   * field refers to another instance or to null.
   */
  private class SeekbarUpdater implements Runnable {

    /**
     * Tick interval in milliseconds.
     */
    private static final int WAKEUP_TIME = 1000;

    public void run() {
      /*
       * run only if still active
       */
      if (seekbarUpdater == this) {
        if (MusicService.isPlaying()) {
          resetSeekbar();
          int time = resetPlayTimeTextView();
          // The fractional part of the position sets the delay, e.g. at 12,340 ms it is 340, so
          // the next tick comes after 660 ms, near 13,000, when the label's second changes.
          final int millisec = time - (time / 1000) * 1000;
          Application.getUiThreadHandler().postDelayed(this,
              WAKEUP_TIME - millisec);
        } else {
          // When not playing, it keeps polling each second without redrawing, so updates pick up
          // again once playback resumes.
          Application.getUiThreadHandler().postDelayed(this, WAKEUP_TIME);
        }
      }
    }

  }

  public static class Intent extends EntityActivity.Intent<AbstractFile> {
    public Intent(Context packageContext) {
      // No entity is passed because the screen takes its file from MusicService when it resumes.
      super(packageContext, null, null, PlaybackActivity.class);
    }

    private Intent(android.content.Intent original) {
      super(original);
    }

  }

  @Override
  public com.torvoza.android.music.ui.PlaybackActivity.Intent getIntent() {
    {
      // Wraps the platform intent in the typed Intent on first call and stores it, so later calls
      // return the stored wrapper.
      if (!(super.getOriginalIntent() instanceof Intent)) {
        setIntent(new Intent(super.getOriginalIntent()));
      }
      return (Intent) super.getOriginalIntent();
    }
  }

}
