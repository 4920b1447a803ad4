/*
 * Keeps one lazily created player that holds the playlist, the current song index, shuffle history
 * and repeat mode, and exposes it through static methods that delegate to private instance
 * methods. MultiPlayer wraps a MediaPlayer with load, prepare and buffer flags and reports each
 * change to StateChangeObserver. Each change re-arms a five-minute idle teardown, refreshes the
 * notification and notifies outside observers. Song completion advances through nextP under the
 * repeat rules. destroyService releases the player, wake lock, receiver and notification, and the
 * next static call that uses getInstance builds a fresh service.
 */
package com.torvoza.android.music.functionality;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.music.ui.PlaybackActivity;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.util.KeepAliveService;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.NotificationManager;

import info.fastpace.utils.Observable;
import info.fastpace.utils.Observer;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * MusicService: A singleton class that encapsulates all fields necessary for active music
 * playback. Start playback with MusicService.play(...) and end playback of all music with
 * MusicService.destroyService();
 */
public class MusicService {
	/**
	 * None stops automatic advance after the last song, All wraps around, and Once replays the
	 * current song on completion; setShuffle and setRepeat keep Once and shuffle from being on
	 * together.
	 */
	public enum Repeat {
		None, All, Once
	};

	/**
	 * volatile so the double-checked reads in getInstance and destroyService see either a fully
	 * built instance or null.
	 */
	private static volatile MusicService INSTANCE;
	private static final Object INIT_LOCK = new Object();

	/**
	 * Stays -1 until play(int, List) sets it; getLoadedP reads it only when the playlist is
	 * non-empty, and does not range-check it.
	 */
	private int songIndex = -1;
	private List<AbstractFile> playlist = new LinkedList<AbstractFile>();

	private Observable<Object> stateChangeObservable = new Observable<Object>();

	private boolean shuffle = false;
	/**
	 * Shuffle history in play order; prevP pops from its end and nextP recycles from its front.
	 */
	private final List<Integer> shuffleList = new LinkedList<Integer>();
	/**
	 * Mirrors shuffleList for fast membership checks in random() and for the played count in
	 * isInLastSong.
	 */
	private final Set<Integer> shuffleSet = new HashSet<Integer>();
	private Repeat repeat = Repeat.None;

	/**
	 * If playback is still going it re-arms itself; otherwise an idle service tears itself down
	 * completely.
	 */
	private Runnable destroyCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (isPlayingP()) {
				rescheduleDestroyCheck();
			} else {
				destroyService();
			}
		}
	};
	/**
	 * Publishes the finished state first, then advances with isManualTrigger false so the repeat
	 * rules apply.
	 */
	private MultiPlayer player = new MultiPlayer(new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			handleStateChange(player);
			nextP(false);
		}
	});

	private PowerManager.WakeLock wakeLock;

	private BroadcastReceiver noisyAudioReceiver;

	@SuppressWarnings("deprecation")
	private MusicService() {
		// Shuffle survives across service instances through preferences; repeat does not and
		// starts at None.
		shuffle = PrivatePreferences.get().isShuffle();
		PowerManager pm = (PowerManager) Application.get().getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Not reference counted, so the single release in destroy drops it whatever number of
		// acquires happened.
		wakeLock.setReferenceCounted(false);
		resetNotification();
		// Armed at creation, so a service that is created but never plays is destroyed after five
		// minutes.
		rescheduleDestroyCheck();
		player.addStateChangeObserver(new StateChangeObserver());
		// Pauses when output is about to become noisy, such as headphones being unplugged; destroy
		// unregisters it.
		IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		noisyAudioReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pauseP();
			}
		};
		Application.get().registerReceiver(noisyAudioReceiver, intentFilter);
		KeepAliveService.ping(MusicService.class);
	}

	private static MusicService getInstance() {
		// Most static methods go through here, so calling play or seekTo after destroyService
		// creates a new service.
		if (INSTANCE == null) {
			synchronized (INIT_LOCK) {
				if (INSTANCE == null) {
					INSTANCE = new MusicService();
				}
			}
		}
		return INSTANCE;
	}

	private void registerToStateChangeP(Observer<Object> observer) {
		stateChangeObservable.addObserver(observer);
	}

	public static void registerToStateChange(Observer<Object> observer) {
		getInstance().registerToStateChangeP(observer);
	}

	private void unregisterToStateChangeP(Observer<Object> observer) {
		stateChangeObservable.removeObserver(observer);
	}

	/**
	 * Checks INSTANCE first so unregistering after teardown doesn't build a new service.
	 */
	public static void unregisterToStateChange(Observer<Object> observer) {
		if (INSTANCE != null) {
			getInstance().unregisterToStateChangeP(observer);
		}
	}

	private class StateChangeObserver implements Observer<MultiPlayer> {

		@Override
		public void update(MultiPlayer mediaPlayer) {
			handleStateChange(mediaPlayer);
		}

	}

	/**
	 * Observers receive null and must re-read state through the static getters.
	 */
	private void handleStateChange(MultiPlayer mediaPlayer) {
		rescheduleDestroyCheck();
		resetNotification();
		stateChangeObservable.notifyObservers(null);
	}

	private void rescheduleDestroyCheck() {
		Application.getUiThreadHandler().removeCallbacks(destroyCheckRunnable);
		// removeCallbacks first keeps at most one pending check; 5 * 60 * 1000 = 300000 ms.
		Application.getUiThreadHandler().postDelayed(destroyCheckRunnable, 5 * 60 * 1000); // 5
																							// minutes
	}

	/**
	 * With no loaded song the notification is cancelled; otherwise it shows the song title, is
	 * marked ongoing only while playing, and opens PlaybackActivity, with FLAG_CANCEL_CURRENT
	 * replacing any earlier PendingIntent.
	 */
	private void resetNotification() {
		AbstractFile nowPlaying = getLoadedP();
		if (nowPlaying == null) {
			NotificationManager.cancel(R.id.full_list_item_image);
		} else {
			Notification notification = new Notification(R.drawable.repeat_on, null, System.currentTimeMillis());
			if (isPlayingP()) {
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
			} else {
				notification.flags = 0;
			}
			Intent notificationIntent = new PlaybackActivity.Intent(Application.get());
			PendingIntent contentIntent = PendingIntent.getActivity(Application.get(), 0, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(Application.get(),
					Application.get().getString(com.bezeq.cloud.android.R.string.jukebox),
					nowPlaying.getTitle(), contentIntent);
			NotificationManager.notify(R.id.full_list_item_image, notification);
		}
	}

	public static void destroyService() {
		if (INSTANCE != null) {
			synchronized (INIT_LOCK) {
				if (INSTANCE != null) {
					// destroy runs under the lock and INSTANCE is cleared afterwards, so guarded
					// getters then return their defaults.
					INSTANCE.destroy();
					INSTANCE = null;
				}
			}
		}
	}

	private void destroy() {
		player.release();
		player = null;
		Application.getUiThreadHandler().removeCallbacks(destroyCheckRunnable);
		// The playlist must be empty before resetNotification, so getLoadedP returns null and the
		// notification is cancelled without touching the nulled player.
		playlist = new LinkedList<AbstractFile>();
		shuffleList.clear();
		shuffleSet.clear();
		stateChangeObservable.clearObservers();
		resetNotification();
		wakeLock.release();
		Application.get().unregisterReceiver(noisyAudioReceiver);
		KeepAliveService.destroyService(MusicService.class);
	}

	private int getCurrentPositionP() {
		return player.getCurrentPosition();
	}

	public static int getCurrentPosition() {
		// -1 here means no service; MultiPlayer also returns -1 when nothing is loaded.
		return INSTANCE == null ? -1 : getInstance().getCurrentPositionP();
	}

	private int getDurationP() {
		return player.getDuration();
	}

	public static int getDuration() {
		return INSTANCE == null ? -1 : getInstance().getDurationP();
	}

	private void seekToP(int msec) {
		player.seekTo(msec);
	}

	public static void seekTo(int msec) {
		getInstance().seekToP(msec);
	}

	private void playOrPauseP() {
		if (isPlayingP()) {
			pauseP();
		} else {
			playP();
		}
	}

	public static void playOrPause() {
		getInstance().playOrPauseP();
	}

	/**
	 * When nothing is loaded (never loaded, or reset after an error) the current entry is
	 * reloaded, and playback starts once preparation ends because setDataSource sets
	 * playRequested.
	 */
	private void playP() {
		if (player.isLoaded()) {
			player.play();
		} else {
			playLoaded();
		}
	}

	public static void play() {
		getInstance().playP();
	}

	private void pauseP() {
		player.pause();
	}

	public static void pause() {
		getInstance().pauseP();
	}

	/**
	 * Shuffle history is cleared because its indexes refer to the old list; lst is kept by
	 * reference and song must be a valid index in it.
	 */
	private void playP(int song, List<AbstractFile> lst) {
		songIndex = song;
		playlist = lst;
		shuffleSet.clear();
		shuffleList.clear();
		playLoaded();
	}

	public static void play(int song, List<AbstractFile> lst) {
		getInstance().playP(song, lst);
	}

	public static boolean isShuffle() {
		return INSTANCE == null ? false : getInstance().shuffle;
	}

	public static void setShuffle(boolean shuffle) {
		getInstance().shuffle = shuffle;
		PrivatePreferences.get().setShuffle(shuffle);
		// Enabling shuffle turns Repeat.Once into All; setRepeat notifies too, so observers may
		// hear twice.
		if (shuffle && getInstance().repeat.equals(Repeat.Once)) {
			setRepeat(Repeat.All);
		}
		if (shuffle == false) {
			getInstance().shuffleList.clear();
			getInstance().shuffleSet.clear();
		}
		getInstance().stateChangeObservable.notifyObservers(null);
	}

	public static void setRepeat(Repeat repeat) {
		getInstance().repeat = repeat;
		// repeat is already Once when setShuffle(false) runs, so its own Once check fails and the
		// two calls don't recurse.
		if (repeat.equals(Repeat.Once) && getInstance().shuffle) {
			setShuffle(false); // will notify that state has changed
		}
		getInstance().stateChangeObservable.notifyObservers(null);
	}

	public static Repeat getRepeatState() {
		return getInstance().repeat;
	}

	/**
	 * Only starts asynchronous preparation; the prepared callback starts playback.
	 */
	private void playLoaded() {
		AbstractFile loaded = getLoadedP();
		if (loaded == null) {
			Log.w("MusicService: playLoaded invoked but loaded is NULL.");
		} else {
			player.setDataSource(loaded.getFileUrl());
		}
	}

	private AbstractFile getLoadedP() {
		return playlist.isEmpty() ? null : playlist.get(songIndex);
	}

	public static AbstractFile getLoaded() {
		return INSTANCE == null ? null : getInstance().getLoadedP();
	}

	public static boolean isPreparing() {
		return INSTANCE == null ? false : getInstance().player.isPreparing;
	}

	public static boolean isBuffering() {
		return INSTANCE == null ? false : getInstance().player.isBuffering || getInstance().player.isPreparing;
	}

	private boolean isPlayingP() {
		return player.isPlaying();
	}

	public static boolean isPlaying() {
		return INSTANCE == null ? false : getInstance().isPlayingP();
	}

	private boolean isInLastSong() {
		boolean isInLast = false;
		if (shuffle) {
			// The current song isn't in shuffleSet yet, so with 4 songs and 3 already played the
			// current one is the last.
			isInLast = shuffleSet.size() + 1 == playlist.size();
		} else {
			isInLast = songIndex + 1 == playlist.size();
		}
		return isInLast;
	}

	/**
	 * Automatic advance honours repeat; a manual skip ignores it and always moves on.
	 */
	private void nextP(boolean isManualTrigger) {
		if (!isManualTrigger) {
			if (repeat.equals(Repeat.Once)) {
				// The track is still loaded after completion, so it restarts from zero without
				// reloading.
				seekToP(0);
				playP();
				return;
			} else if (repeat.equals(Repeat.None) && isInLastSong()) {
				return;// end of playlist.
			}
		}

		if (playlist.isEmpty()) {
			return;
		}
		// The current song joins the history; once history covers the whole list, its oldest entry
		// is replayed and dropped. With 3 songs, history [2,0] and current 1: add gives [2,0,1],
		// full, so 2 plays and history becomes [0,1]; the next advance plays 0, repeating the
		// earlier order.
		if (shuffle) {
			shuffleList.add(songIndex);
			shuffleSet.add(songIndex);
			if (playlist.size() == shuffleList.size()) {
				// All tracks have been played.
				songIndex = shuffleList.remove(0);
				shuffleSet.remove(songIndex);
			} else {
				songIndex = random();
			}
		} else {
			// Wraps, so index 4 of 5 goes to 0; automatically this only happens with Repeat.All,
			// since None returned earlier.
			songIndex = (songIndex + 1) % playlist.size();
		}
		playLoaded();
	}

	/**
	 * Starts at a random index and probes forward, wrapping, to the first index not in shuffleSet;
	 * callers must leave at least one index free or the loop never ends.
	 */
	private int random() {
		final int size = playlist.size();
		int i = new Random().nextInt(size);
		// find first available index
		while (shuffleSet.contains(i)) {
			i = (i + 1) % size;
		}
		return i;
	}

	public static void next() {
		getInstance().nextP(true); // user triggered skip, always supposed to
									// work.
	}

	private void prevP() {
		// More than 5000 ms in restarts the song; earlier, or when nothing is loaded (position
		// -1), it moves back.
		if (getCurrentPositionP() >= 5000) {
			seekToP(0);
		} else if (!playlist.isEmpty()) {
			if (shuffle) {
				if (shuffleSet.size() > 0) {
					// Steps back through the shuffle history, newest first; with no history a
					// random song is picked.
					songIndex = shuffleList.remove(shuffleList.size() - 1);
					shuffleSet.remove(songIndex);
				} else {
					songIndex = random();
				}
			} else {
				songIndex--;
				// Stepping back from the first song wraps to the last.
				if (songIndex == -1) {
					songIndex = playlist.size() - 1;
				}
			}
			playLoaded();
		}
	}

	public static void prev() {
		getInstance().prevP();
	}

	public static int getPlaylistSize() {
		return INSTANCE == null ? -1 : getInstance().playlist.size();
	}

	public static int getSongIndex() {
		return INSTANCE == null ? -1 : getInstance().songIndex;
	}

	/**
	 * isLoaded means a source was set and not reset; isPreparing spans prepareAsync to onPrepared;
	 * playRequested says whether to start when prepared.
	 */
	private class MultiPlayer {
		private MediaPlayer mediaPlayer = new MediaPlayer();
		private AudioFocusHelper audioFocusHelper = new AudioFocusHelper();
		private boolean isLoaded = false;
		private boolean isPreparing = false;
		private boolean playRequested = true;
		private boolean isBuffering = false;
		private Observable<MultiPlayer> stateChangeObservable = new Observable<MultiPlayer>();

		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					reset();
					break;
				default:
					Log.w("MultiPlayer Error: " + what + "," + extra);
					reset();
					break;
				}
				// Returning true marks the error handled, so MediaPlayer doesn't also call the
				// completion listener.
				return true;
			}
		};
		private MediaPlayer.OnCompletionListener onCompletionListener;

		public MultiPlayer(MediaPlayer.OnCompletionListener onCompletionListener) {
			this.onCompletionListener = onCompletionListener;
			init();
		}

		private void init() {
			mediaPlayer.setWakeMode(Application.get(), PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setOnCompletionListener(onCompletionListener);
		}

		public void setDataSource(String uri) {
			isLoaded = true;
			isPreparing = true;
			isBuffering = false;
			playRequested = true;
			try {
				mediaPlayer.setOnErrorListener(null);
				mediaPlayer.setOnPreparedListener(null);
				mediaPlayer.setOnInfoListener(null);

				mediaPlayer.reset();
				mediaPlayer.setDataSource(uri);
				mediaPlayer.setOnErrorListener(errorListener);
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == 703) { // MEDIA_INFO_BUFFERING_START
							isBuffering = true;
						} else if (what == 702) { // MEDIA_INFO_BUFFERING_END
							isBuffering = false;
						}
						stateChangeObservable.notifyObservers(MultiPlayer.this);
						return false;
					}
				});
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						isPreparing = false;
						// A pause during preparation clears playRequested, leaving the track
						// prepared but paused.
						if (playRequested) {
							play();
						}
						stateChangeObservable.notifyObservers(MultiPlayer.this);
					}
				});
				mediaPlayer.prepareAsync();
			} catch (Exception ex) {
				// An exception while setting up (for example a bad URI) resets the player, and
				// reset already notifies observers.
				reset();
				return;
			}
			stateChangeObservable.notifyObservers(MultiPlayer.this);
		}

		public boolean isLoaded() {
			return isLoaded;
		}

		public boolean isPlaying() {
			// While preparing it reports the intended state instead of MediaPlayer's, so the UI
			// shows playing at once.
			return !isLoaded ? false : isPreparing ? playRequested : mediaPlayer.isPlaying();
		}

		public int getCurrentPosition() {
			return !isLoaded ? -1 : mediaPlayer.getCurrentPosition();
		}

		public int getDuration() {
			// Duration is unknown until prepared, hence -1.
			return !isLoaded || isPreparing ? -1 : mediaPlayer.getDuration();
		}

		public void seekTo(int miliseconds) {
			if (isLoaded && !isPreparing) {
				mediaPlayer.seekTo(miliseconds);
				stateChangeObservable.notifyObservers(MultiPlayer.this);
			}
		}

		/**
		 * During preparation this only records the intent, and onPrepared starts playback; focus
		 * is requested on every call and its result ignored.
		 */
		private void play() {
			if (isLoaded) {
				if (isPreparing) {
					playRequested = true;
				} else {
					mediaPlayer.start();
				}
				stateChangeObservable.notifyObservers(MultiPlayer.this);
				audioFocusHelper.requestFocus();
			}
		}

		private void stop() {
			mediaPlayer.reset();
			audioFocusHelper.abandonFocus();
			isLoaded = false;
			isPreparing = false;
		}

		public void release() {
			stop();
			mediaPlayer.release();
			stateChangeObservable.notifyObservers(MultiPlayer.this);
			stateChangeObservable.clearObservers();
		}

		/**
		 * A full pause gives up audio focus; pauseKeepingFocus keeps it for transient loss so a
		 * later gain still arrives.
		 */
		private void pause() {
			pauseKeepingFocus();
			if (isLoaded) {
				audioFocusHelper.abandonFocus();
			}
		}

		private void pauseKeepingFocus() {
			if (isLoaded) {
				if (isPreparing) {
					playRequested = false;
				} else {
					mediaPlayer.pause();
				}
				stateChangeObservable.notifyObservers(MultiPlayer.this);
			}
		}

		/**
		 * Swaps in a new MediaPlayer and re-runs init to reattach wake mode and completion
		 * listener; isLoaded false makes the next playP reload the song.
		 */
		private void reset() {
			isLoaded = false;
			isPreparing = false;
			isBuffering = false;
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			init();
			stateChangeObservable.notifyObservers(MultiPlayer.this);
		}

		public void addStateChangeObserver(Observer<MultiPlayer> observer) {
			stateChangeObservable.addObserver(observer);
		}
	}

	private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private AudioManager audioManager;

		public AudioFocusHelper() {
			audioManager = (AudioManager) Application.get().getSystemService(Context.AUDIO_SERVICE);
		}

		public boolean requestFocus() {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
					AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}

		public boolean abandonFocus() {
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
		}

		// AudioManager.OnAudioFocusChangeListener
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Both permanent and transient loss pause; transient loss keeps focus, so a later gain
			// resumes through play().
			switch (focusChange) {
			// play() and pause() here resolve to the outer static methods, which act through
			// getInstance.
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				play();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// player is null once destroy has run.
				if (player != null) {
					player.pauseKeepingFocus();
				}
				break;
			}
		}
	};

}
