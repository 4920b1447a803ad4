package com.torvoza.android.upload.functionality;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.torvoza.android.pref.ui.BackupContacts;
import com.torvoza.android.util.BitmapLoader;
import com.torvoza.android.util.DeviceUtils;
import com.torvoza.android.util.Log;

import info.fastpace.utils.MimeType;
import info.fastpace.utils.Observer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * The old phone's side of a phone swap. It serves the snapshot of local media and contacts
 * (/getFiles), each file (/getFile), thumbnails (/getTn) and hears when the new phone is done
 * (/done). Every request must carry an Auth-Token made from the caller's address with the same
 * account; any other request is refused with 401.
 */
public class BackupServer extends NanoHTTPD
{

	private volatile Observer<String> observer;

	/**
	 * Listens on a free port; see getListeningPort().
	 */
	public BackupServer()
	{
		this(0);
	}

	/**
	 * Listens on the Wi-Fi address that the mDNS registration advertises, not on every interface.
	 */
	public BackupServer(int port)
	{
		super(DeviceUtils.getIp(), port);
	}

	/**
	 * The observer receives the path of each accepted request, on the server's thread.
	 */
	public void setObserver(Observer<String> observer)
	{
		this.observer = observer;
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		try
		{
			// NanoHTTPD gives header names in lower case.
			Map<String, String> headers = session.getHeaders();
			String token = headers.get(PeerToPeerMigrate.AUTH_TOKEN.toLowerCase(Locale.US));
			if (token == null || !token.equals(PeerToPeerMigrate.getIpHashed(session.getRemoteIpAddress())))
			{
				return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Not authorized");
			}
			String uri = session.getUri();
			Observer<String> observer = this.observer;
			if (observer != null)
			{
				observer.update(uri);
			}
			String filename = headers.get(PeerToPeerMigrate.FILENAME.toLowerCase(Locale.US));
			if (uri.equals("/" + PeerToPeerMigrate.GET_FILES))
			{
				String json = new Gson().toJson(SnapshotBackup.createSnapshot());
				return newFixedLengthResponse(Response.Status.OK, "application/json", json);
			}
			else if (uri.equals("/" + PeerToPeerMigrate.GET_FILE) && PeerToPeerMigrate.TORVOZA_CONTACTS.equals(filename))
			{
				BackupContacts.BackupNowTask contacts = new BackupContacts.BackupNowTask(false, false);
				contacts.runUnsafe();
				return newFileResponse(contacts.getOutputFile(), "text/x-vcard");
			}
			else if (uri.equals("/" + PeerToPeerMigrate.GET_FILE) && isOffered(filename))
			{
				File file = new File(filename);
				return newFileResponse(file, MimeType.getMimeTypeFromFilename(file.getName()).getMimetype());
			}
			else if (uri.equals("/" + PeerToPeerMigrate.GET_TN) && isOffered(filename))
			{
				Bitmap tn = new BitmapLoader.BitmapLoaderFile(new File(filename), BitmapLoader.Type.TN).create();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				tn.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
				tn.recycle();
				return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(bytes.toByteArray()), bytes.size());
			}
			else if (uri.equals("/" + PeerToPeerMigrate.DONE))
			{
				return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, PeerToPeerMigrate.DONE);
			}
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
		}
		catch (Exception e)
		{
			Log.e("", e);
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
		}
	}

	/**
	 * Only media that /getFiles lists may be fetched.
	 */
	private static boolean isOffered(String filename)
	{
		return filename != null && SnapshotBackup.isEligableForBackup(new File(filename));
	}

	/**
	 * NanoHTTPD closes the stream once the response is sent.
	 */
	private static Response newFileResponse(File file, String mimeType) throws Exception
	{
		return newFixedLengthResponse(Response.Status.OK, mimeType, new FileInputStream(file), file.length());
	}
}
