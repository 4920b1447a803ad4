/*
 * Shows the user a random four-digit pairing code, then on a background thread starts a
 * BackupServer and advertises it over mDNS with JmDNS under a service type that embeds the code.
 * The server's observer receives each request path and updates the UI: a files request changes the
 * status text, and a done request shows a toast and closes the screen. The server, multicast lock
 * and JmDNS instance are fields set on the background thread and released in onDestroy, in that
 * order.
 */
package com.torvoza.android.upload.functionality;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torvoza.android.Application;
import com.torvoza.android.R;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.DialogUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.Observer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.SecureRandom;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

@SuppressLint("NewApi")
public class Peer2PeerBackupActivity extends Activity
{

	protected BackupServer backupServer;
	private WifiManager.MulticastLock multicastLock;
	private JmDNS jmdns;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		bindActionbarLogo();
		
		
		// nextInt(9000) returns 0 to 8999, so adding 1000 gives 1000 to 9999; for example 0
		// becomes "1000" and 8999 becomes "9999".
		int code = new SecureRandom().nextInt(9000) + 1000;
		String codeAsString = Integer.toString(code);
		if (codeAsString.length() > 5)
		{
			codeAsString = codeAsString.substring(1);
		}
		
		// A final copy is needed because codeAsString may be reassigned above, and the anonymous
		// Runnable below can only capture effectively final locals.
		final String codeAsStringFinal = codeAsString;

		TextView textView = (TextView) findViewById(com.bezeq.cloud.android.R.id.backup_p2p_code_instructions);
		textView.setText(getString(com.bezeq.cloud.android.R.string.backup_p2p_code_instructions, codeAsString));
		
		Button button = (Button) findViewById(com.bezeq.cloud.android.R.id.button);
		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Setup runs off the UI thread because Android rejects network work such as creating JmDNS
		// on the main thread.
		info.fastpace.utils.Thread.runInNewThread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					boolean test = false;
					try
					{
						if (test)
						{
							backupServer = new BackupServer(4444);
						}
						else
						{
							backupServer = new BackupServer();
						}
						// The observer is attached before start() so no request the server reports
						// is missed, and it is called off the UI thread, which is why each branch
						// posts its view work through Application.runOnUiThread.
						backupServer.setObserver(new Observer<String>()
						{

							@Override
							public void update(String rpc)
							{
								// Request paths arrive with a leading slash, so a path such as
								// "/getFiles" followed by anything matches this prefix.
								if (rpc.startsWith("/" + PeerToPeerMigrate.GET_FILES))
								{
									Application.runOnUiThread(new Runnable()
									{

										@Override
										public void run()
										{
											TextView t = (TextView) findViewById(com.bezeq.cloud.android.R.id.status);
											t.setText(com.bezeq.cloud.android.R.string.sending_to_new_phone);
										}
									});
								}
								else if (rpc.startsWith("/" + PeerToPeerMigrate.DONE))
								{
									Application.runOnUiThread(new Runnable()
									{

										@Override
										public void run()
										{
											DialogUtils.showToast(Peer2PeerBackupActivity.this, getString(com.bezeq.cloud.android.R.string.backup_finished_successfuly), Toast.LENGTH_LONG);
											finish();
										}
									});
								}
							}
						});
						backupServer.start();

						/** WiFi setup **/
						if (!test)
						{
							WifiManager wifi = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
							// Wi-Fi filters multicast packets unless a multicast lock is held, and
							// mDNS announcements and queries are multicast.
							multicastLock = wifi.createMulticastLock("lock");
							// With reference counting each acquire needs a matching release; this
							// one acquire is balanced by the release in onDestroy.
							multicastLock.setReferenceCounted(true);
							multicastLock.acquire();

							/** Setup JmDNS **/
							final InetAddress addr = Inet4Address.getByName(DeviceUtils.getIp());
							jmdns = JmDNS.create(addr);

							// ANDROID_ID becomes the service instance name, with a fixed fallback
							// so registration still works when it is null.
							String androidId = Settings.Secure.getString(Application.get().getContentResolver(), Settings.Secure.ANDROID_ID);
							if (androidId == null)
								androidId = "Torvoza Android";

							int port = backupServer.getListeningPort();
							// A peer only discovers this service if it browses the same type, so
							// the type built from the code pairs the two phones, and the port
							// tells it where the server listens.
							ServiceInfo serviceInfo = ServiceInfo.create(PeerToPeerMigrate.buildType(codeAsStringFinal), androidId, port, "");
							jmdns.registerService(serviceInfo);
						}
					}
					catch (Exception e)
					{
						// Any setup failure logs, tells the user and closes the screen; fields
						// already set are still cleaned up in onDestroy.
						Log.e("", e);
						Application.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								DialogUtils.showToast(Peer2PeerBackupActivity.this, getString(com.bezeq.cloud.android.R.string.error_initiating_phone_swap), Toast.LENGTH_LONG);
								finish();
							}
						});
					}
				}
				finally
				{
					// Runs whether setup succeeded or failed, so any progress dialog is always
					// dismissed.
					DialogUtils.dismissProgressDialog();
				}
			}
		});
	}

	protected void bindActionbarLogo()
	{
		// getActionBar returns null when the theme has no action bar, so the title and icon are
		// skipped then.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(com.bezeq.cloud.android.R.string.swap_phones_title);
			actionBar.setIcon(com.torvoza.android.R.drawable.actionbar_button_pressed);
		}
	}

	/**
	 * Leaves only the button, a done request or a setup error able to close the screen.
	 */
	@Override
	public void onBackPressed()
	{
		// don't close this activity with back button
	}

	@Override
	protected void onDestroy()
	{
		// backupServer, multicastLock and jmdns are assigned on the background thread, so they can
		// still be null if the activity is destroyed before setup gets that far.
		if (backupServer != null)
		{
			backupServer.stop();
			backupServer = null;
		}
		// Releasing a reference-counted MulticastLock that is not held throws, so isHeld guards
		// the case where setup never acquired it.
		if (multicastLock != null && multicastLock.isHeld())
		{
			multicastLock.release();
		}
		if (jmdns != null)
		{
			// Closing unregisters the service and sends its goodbye over the network, so off the UI thread.
			final JmDNS closing = jmdns;
			// Clearing the field first means a later pass through this method cannot close the
			// same instance again.
			jmdns = null;
			info.fastpace.utils.Thread.runInNewThread(new Runnable()
			{

				@Override
				public void run()
				{
					try
					{
						closing.close();
					}
					catch (Exception e)
					{
						Log.e("", e);
					}
				}
			});
		}
		super.onDestroy();
	}

	/**
	 * Fixes the target class, so callers start this screen with startActivity(new
	 * Peer2PeerBackupActivity.Intent(context)).
	 */
	public static class Intent extends android.content.Intent
	{

		public Intent(Context packageContext)
		{
			super(packageContext, Peer2PeerBackupActivity.class);
		}
	}
}
