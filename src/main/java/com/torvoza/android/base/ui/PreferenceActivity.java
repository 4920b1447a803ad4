/*
 * Base preference screen that checks for a session right after the platform onCreate. Without a
 * session the app is restarted; otherwise subclasses set themselves up in onCreateSpecific.
 */
package com.torvoza.android.base.ui;

import android.os.Bundle;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.torvoza.android.Application;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity
{
	@Override
	final protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (SessionProvider.getSession() == null) {
			Application.restart(this);
		} else {
			onCreateSpecific(savedInstanceState);
		}
	}

    protected void onCreateSpecific(final Bundle savedInstanceState)
    {

    }
}
