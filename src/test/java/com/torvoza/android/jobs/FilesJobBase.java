package com.torvoza.android.jobs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvoza.android.AndroidServiceIntents;
import com.torvoza.android.JobTest;
import com.torvoza.android.R;
import com.torvoza.android.base.ui.FragmentBase;
import com.torvoza.android.base.ui.ListBinderBase;
import com.torvoza.android.base.ui.MenuActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** Shared steps of the Files, Favorites and Search job tests: server-side data, list rows, options. */
@Config(shadows = { AndroidServiceIntents.class, FragmentBack.class })
public abstract class FilesJobBase extends JobTest {

	/** A server call as the given user (valtoken cookie), "key", "value", ... as query. */
	protected static JsonObject rpc(String token, String method, String... kv) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			q.append(i == 0 ? "?" : "&").append(kv[i]).append('=')
					.append(URLEncoder.encode(kv[i + 1], "UTF-8").replace("+", "%20"));
		String base = method.equals("LogIn") ? "svc/auth/json/" : "svc/api/json/";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + base + method + q).openConnection();
		if (token != null)
			c.setRequestProperty("Cookie", "valtoken=" + token);
		int code = c.getResponseCode();
		try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
			JsonObject r = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			if (code != 200)
				throw new AssertionError(method + ": " + r);
			return r;
		}
	}

	/** A session of a user on the server, with its device and service ids. */
	protected static class Cloud {
		final String token, dev, svc;

		Cloud(String email, String password) throws Exception {
			token = rpc(null, "LogIn", "UserName", email, "UserPassword", password).get("valtoken").getAsString();
			JsonObject d = rpc(token, "listDevices").getAsJsonArray("devices").get(0).getAsJsonObject();
			dev = d.get("deviceid").getAsString();
			svc = d.getAsJsonArray("services").get(0).getAsJsonObject().get("serviceid").getAsString();
		}

		/** Creates a folder (type 1) or file (type 0) under parent ("0" = root) and returns its id. */
		String create(String parent, String name, int type, String mimetype, long mtime) throws Exception {
			return rpc(token, "createFile", "deviceid", dev, "serviceid", svc, "parentid", parent, "filename", name,
					"type", String.valueOf(type), "mimetype", mimetype, "mtime", String.valueOf(mtime))
					.getAsJsonObject("file").get("fileid").getAsString();
		}

		String folder(String parent, String name) throws Exception {
			return create(parent, name, 1, "", System.currentTimeMillis());
		}

		/** A file with these bytes (upload by PUT, as the app does). */
		String file(String parent, String name, String mimetype, long mtime, byte[] content) throws Exception {
			String id = create(parent, name, 0, mimetype, mtime);
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/svc/files/" + token + "/" + dev
					+ "/" + svc + "/" + id).openConnection();
			c.setRequestMethod("PUT");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(content);
			}
			c.getInputStream().close();
			return id;
		}
	}

	/** The content fragment MenuActivity shows now (for a tabbed screen, its shown tab). */
	protected Fragment content() {
		MenuActivity menu = (MenuActivity) current;
		Fragment f = menu.getFragmentManager().findFragmentByTag(menu.getLastFragTag());
		if (f != null && f.getView() == null && menu.getActionBar().getSelectedTab() != null)
			f = menu.getFragmentManager().findFragmentByTag((String) menu.getActionBar().getSelectedTab().getTag());
		return f;
	}

	/** The entity list of the screen shown (the content fragment inside the menu, else the activity). */
	protected AbsListView list() {
		View root = current instanceof MenuActivity ? content().getView() : current.getWindow().getDecorView();
		assertNotNull("screen shown", root);
		return (AbsListView) root.findViewById(R.id.list);
	}

	/** The rows' names as the app draws them (every row, not only those on screen). */
	protected List<String> rows() {
		List<String> names = new ArrayList<>();
		ListAdapter a = list().getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			names.add(row(i));
		return names;
	}

	protected String row(int i) {
		AbsListView list = list();
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.list_item_primary)).getText().toString();
	}

	/** Waits until the shown list has loaded with these rows in this order. */
	protected void waitForRows(String what, String... names) throws Exception {
		try {
			waitFor(what, () -> rows().equals(List.of(names)));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ": " + List.of(names) + " expected, shown " + rows());
		}
	}

	/** Taps the row with this name. */
	protected void tapRow(String name) throws Exception {
		waitFor(name + " listed", () -> rows().contains(name));
		AbsListView list = list();
		int i = rows().indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** Long-presses the row with this name (starts or extends the multi-select mode). */
	protected void longPressRow(String name) throws Exception {
		waitFor(name + " listed", () -> rows().contains(name));
		AbsListView list = list();
		int i = rows().indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/** The action-bar options the screen offers now, as the app builds them. */
	protected RoboMenu options() {
		RoboMenu menu = new RoboMenu(current);
		current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Taps the action-bar option with this title. */
	protected void option(int titleId) {
		MenuItem item = options().findMenuItem(string(titleId));
		assertNotNull("option " + string(titleId), item);
		((org.robolectric.fakes.RoboMenuItem) item).click();
		idle();
	}

	/** The multi-select (action mode) menu the list shows now. */
	protected Menu selection() throws Exception {
		Object adapter = ((ListBinderBase<?, ?>) ((FragmentBase<?>) content()).getBinder()).getListBinderAdapter().getActionModeListAdapter();
		Field f = adapter.getClass().getDeclaredField("actionMode");
		f.setAccessible(true);
		ActionMode mode = (ActionMode) f.get(adapter);
		assertNotNull("selection mode started", mode);
		return mode.getMenu();
	}

	/** Taps the multi-select option with this title. */
	protected void selectionOption(int titleId) throws Exception {
		Menu menu = selection();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(string(titleId))) {
				((MenuItemImpl) menu.getItem(i)).invoke();
				idle();
				return;
			}
		throw new AssertionError("no option " + string(titleId));
	}

	/** The text field of the dialog shown. */
	protected static EditText dialogField() {
		return (EditText) find(dialog().getWindow().getDecorView(), EditText.class);
	}

	protected static View find(View v, Class<?> cls) {
		if (cls.isInstance(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), cls);
			if (r != null)
				return r;
		}
		return null;
	}

	protected static Button dialogButton(int which) {
		return ((AlertDialog) dialog()).getButton(which);
	}

	protected static String screenText(Activity a) {
		return text(a.getWindow().getDecorView());
	}
}
