/*
 * Keeps one session-connect attempt and the last attempt's error in static fields that are written
 * on the UI thread. resetAsync cancels any running Connector and starts a new one on a background
 * thread; the Connector logs in through ConnectionUtils, then posts its result to the UI thread,
 * which stores the error and either saves the session, clears it when expired, or schedules a
 * retry. handleSessionState lets callers wait for the current attempt and receive its error, null
 * meaning success.
 */
package com.torvoza.android.login.functionality;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.NotAuthorizedException;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.user.UserCached;
import com.torvoza.android.Application;
import com.torvoza.android.pref.ui.PrivatePreferences;
import com.torvoza.android.upload.functionality.BackupDiscoveryService;
import com.torvoza.android.upload.functionality.UploadService;
import com.torvoza.android.util.Log;
import com.torvoza.android.util.ServiceUtil;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Observer;

import java.util.concurrent.Semaphore;

public class ConnectivityService {

	/**
	 * Non-null only while an attempt is running; the attempt's publishing step or clearState sets
	 * it back to null.
	 */
	private static volatile Connector connecter = null;
	private static volatile Exception error = null;
	private static Observer<TorvozaException> EXCEPTION_OBSERVER = new ExceptionObserver();

	/**
	 * Removes itself on the first NotAuthorizedException, so one rejected request triggers at most
	 * one reset; a successful connect registers it again.
	 */
	private static class ExceptionObserver implements Observer<TorvozaException> {
		@Override
		public void update(final TorvozaException arg) {
			if(arg instanceof NotAuthorizedException) {
				HTTPUtils.EXCEPTION_OBSERVABLE.removeObserver(this);
				if(SessionProvider.getSession() != null) {
					resetAsync(null);
				}
			}
		}
	}

	public static void clearState() {
		UploadService.get().wakeupAsync();
		Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(connecter != null) {
					connecter.cancel();
					connecter = null;
				}
				error = null;

			}
		});
	}

	public static void resetAsync(final String password) {
		Log.i("Reseting session in ConnectivityService");
		Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cancelling the old connector first keeps its pending result from being published
				// over the new attempt's state.
				clearState();

				connecter = new Connector(password);
				new info.fastpace.utils.Thread(connecter).start();
			}
		});
	}

	public static void handleSessionState(final Observer<Exception> observer) {
		Application.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The local copy makes the observer test the connector it was attached to, even if
				// the field is replaced meanwhile.
				final Connector connecter = ConnectivityService.connecter;
				if(connecter == null) {
					observer.update(error);
				} else {
					connecter.addObserver(new Observer<CancelableTask>() {
						@Override
						public void update(CancelableTask arrg) {
							if(connecter.isDone()) {
								observer.update(error);
							}
						}
					});
				}
			}
		});
	}

	private static Runnable RECONNECT = new Runnable() {
		@Override
		public void run() {
			if(!isSessionExpired()) resetAsync(null);
		}
	};

	private static class Connector extends CancelableTask {
		private Exception error = null;
		private TorvozaAPI session = null;
		/**
		 * Starts at zero, so runImpl blocks below until the UI-thread step releases it, and the
		 * task is not done before its state is published.
		 */
		private Semaphore lock = new Semaphore(0);
		private final String password;

		public Connector(final String password) {
			this.password =password;
		}

		@Override
		protected void runImpl() {
			try {
				String valtoken = PrivatePreferences.get().getValtoken();
				session = ConnectionUtils.connect(Application.get(), valtoken,password);
				if(isCanceled()) return;
				final UserCached userCached =(UserCached)session.getUser();
				// The session is saved on finish only if it is still the current one, so a
				// replaced session is not written back.
				userCached.registerFinishObserver(new Observer<TorvozaAPI>() {
					@Override
					public void update(final TorvozaAPI session) {
						Application.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(SessionProvider.getSession() == session) {
                                    PrivatePreferences.get().saveSession(session);
								}
							}
						});

					}
				});
				userCached.init();
			} catch (Exception e) {
				Log.d("Connect error", e);
				error = e;
				session = null;
			}

			if(isCanceled()) return;

			Application.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if(isCanceled()) return;

						connecter = null;
						// Removed before the possible re-add below, so the observer is never
						// registered twice.
						HTTPUtils.EXCEPTION_OBSERVABLE.removeObserver(EXCEPTION_OBSERVER);
						ConnectivityService.error = error;

						Application.getUiThreadHandler().removeCallbacks(ConnectivityService.RECONNECT);

						if(session != null)
						{
						    HTTPUtils.EXCEPTION_OBSERVABLE.addObserver(EXCEPTION_OBSERVER);

                            PrivatePreferences.get().saveSession(session);

							final UserCached userCached = (UserCached) session.getUser();
							userCached.initSecondaryInBackground();

							info.fastpace.utils.Thread.runInNewThread(new Runnable() {
								@Override
								public void run() {
		                            ServiceUtil.initDefaultDestination();
		                            BackupDiscoveryService.resetAsync();
								}
							});

							return;
						}

						// Expired sessions stop all work and clear stored session data; any other
						// failure retries after 2 * 60 * 1000 = 120000 ms.
						if(isSessionExpired()) {
							Application.stopEverything();
                            PrivatePreferences.get().clearSession();
						} else Application.getUiThreadHandler().postDelayed(RECONNECT, 2 * 60 * 1000);
					} finally {
						lock.release();
					}
				}
			});
			lock.acquireUninterruptibly();
		}
	}

	/**
	 * For example, a network failure while a valtoken is stored is not expired, so RECONNECT will
	 * retry.
	 */
	private static boolean isSessionExpired() {
		return error instanceof NotAuthorizedException || PrivatePreferences.get().getValtoken() == null;
	}
}
