/*
 * Uploads a local file by HTTP PUT to the destination file's URL, sending the session valtoken as
 * a cookie, and reports progress from the entity being streamed. runImpl builds a client with
 * 60-second timeouts and no retries and stores its connection manager, so cancelImpl can shut the
 * connection down mid-transfer. Any status other than 200 raises a TorvozaException. Separately,
 * progress() asks the register URL over RPC for the offset the server holds for the destination.
 */
package com.fenvilix.torvoza.api.upload;

import com.fenvilix.torvoza.api.TorvozaAPI;
import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.UploadProgressRpc;
import com.google.gson.JsonObject;

import info.fastpace.utils.CancelableTask;
import info.fastpace.utils.Config;
import info.fastpace.utils.FileEntity;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class UploadProgress extends CancelableTask {
	private String url;
	private File file;
	private AbstractFile dest;
	private String contentType;
	private TorvozaAPI session;
	private ClientConnectionManager connectionManager;
	private FileEntity entity;
	private String urlSuffix;
	
	
	/**
	 * The register URL is kept only for progress(); the optional urlSuffix is appended to the
	 * destination's file URL in runImpl.
	 */
	public UploadProgress(final String registerURL, final File file, final AbstractFile dest, String contentType, String urlSuffix, boolean deleteOnCancel){
		this.file = file;
		this.dest = dest;
		this.contentType = contentType;
		this.url = registerURL;
		this.urlSuffix = urlSuffix;
	}

	public UploadProgress(final String registerURL, final File file, final AbstractFile dest, String contentType, boolean deleteOnCancel){
		this(registerURL, file, dest, contentType, null,deleteOnCancel);
	}
	
	@Override
	protected void cancelImpl() {
		// connectionManager is set only once runImpl has built the client, so a cancel before that
		// point has nothing to shut down.
		if (connectionManager != null)
			connectionManager.shutdown();
	}

	@Override
	public int getProgress() {
		// entity stays null until runImpl builds the request; until then the value already held by
		// the superclass is returned unchanged.
		if (entity != null)
			progress.compareAndSet(progress.get(), entity.getProgress()); 

		return super.getProgress();
	}
	
	/**
	 * Needs a current session for its valtoken; the reply's "offset" field is returned as a long.
	 */
	public long progress() throws IOException, TorvozaException{
		final UploadProgressRpc rpc = new UploadProgressRpc(SessionProvider.getSession().getValtoken(), dest.getDeviceId(), dest.getServiceId(), dest.getId());
		Invoker invoker = new Invoker(url, Invoker.Output.json);
		String jsonRsp = invoker.invoke(rpc);
		JsonObject jo = HTTPUtils.parser.parse(jsonRsp).getAsJsonObject();
		long offset = JsonObjectUtil.getAsLong(jo.get("offset"));
		return offset;
	}
	
	@Override
	protected void runImpl() throws Exception {
		// This local url shadows the field: a destination URL ".../f" with suffix "part" becomes
		// ".../f/part", while the field stays the register URL.
		String url = dest.getFileUrl();
		if (urlSuffix != null){
			url = url + "/" + urlSuffix;
		}
		
		try {	
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// set http user agent
			String useragent = Config.getUseragent();
			if (useragent != null)
				httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, useragent);
			// Set timeout for socket & connection
			httpclient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
			httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			// Zero retries, with sent-request retry off, so a failed PUT is never resent with the
			// file body.
			httpclient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));			
			// Stored before the cancel check, so a cancel from here on can close the connection.
			connectionManager = httpclient.getConnectionManager();
			
			// If the task was already canceled it returns before sending; the finally block still
			// shuts the manager down.
			if (isCanceled())
				return;
			
			HttpPut httpPUT = new HttpPut(url);
			httpPUT.addHeader("Cookie", "valtoken=" + SessionProvider.getSession().getValtoken());
			httpPUT.addHeader("X-SQClientType", "256; purpose=import");
			
			// Kept in the field so getProgress can read bytes sent while execute blocks.
			entity = new FileEntity(file, contentType);
			httpPUT.setEntity(entity);

			
			final HttpResponse response = httpclient.execute(httpPUT);
			final int statusCode = response.getStatusLine().getStatusCode();
			
			// Only 200 counts as success; for example 201 or 204 also throw.
			if (statusCode != HttpStatus.SC_OK){
				throw new TorvozaException("Upload failed with status code: " + statusCode);				
			}
		} catch (Exception e) {
			// Logs the target URL and rethrows the same exception.
			Config.getLog().d("Error uploading file to the following URL: "+url);
			throw e;
		} finally {
			// Runs on success, failure and early return, so the client's connections are released
			// each time.
			if (connectionManager != null)
				connectionManager.shutdown();
		}
	}
	
	/**
	 * Runs the task through the superclass's runUnsafe; declared to throw Exception so failures
	 * from the PUT can reach the caller.
	 */
	public void upload() throws Exception {
		runUnsafe();
	}
	

}
