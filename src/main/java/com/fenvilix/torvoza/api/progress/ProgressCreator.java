/*
 * Fetches a transfer's current state from the server and wraps it in a Progress. It builds a
 * TransferProgressRpc from the session token and the file's device and service ids, then invokes
 * it as JSON against the given url. The reply is parsed as a single JSON object, and each field is
 * read by name.
 */
package com.fenvilix.torvoza.api.progress;

import com.fenvilix.torvoza.api.entity.SessionProvider;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.fs.AbstractFile;
import com.fenvilix.torvoza.api.rpc.HTTPUtils;
import com.fenvilix.torvoza.api.rpc.Invoker;
import com.fenvilix.torvoza.api.rpc.JsonObjectUtil;
import com.fenvilix.torvoza.api.rpc.TransferProgressRpc;
import com.google.gson.JsonElement;

import java.io.IOException;

public class ProgressCreator {

    /**
     * Missing or empty numeric fields become Integer.MIN_VALUE or Long.MIN_VALUE, and a missing
     * name becomes the empty string, as JsonObjectUtil does. A reply that is not a JSON object
     * makes getAsJsonObject throw.
     */
    public static Progress getProgress(String url, AbstractFile f, String progressid) throws IOException, TorvozaException {
         TransferProgressRpc rpc = new TransferProgressRpc(SessionProvider.getSession().getValtoken(), f.getDeviceId(), f.getServiceId(), progressid);
        // invoke throws TorvozaException when the response is an error, so the parsing below only
        // sees successful replies.
        String json = new Invoker(url, Invoker.Output.json).invoke(rpc);
        JsonElement element = HTTPUtils.parser.parse(json);
        int fileindex = JsonObjectUtil.getAsInt(element.getAsJsonObject().get("fileindex"));
        int filecount = JsonObjectUtil.getAsInt(element.getAsJsonObject().get("filecount"));
        String name = JsonObjectUtil.getAsString(element.getAsJsonObject().get("name"));
        long offset = JsonObjectUtil.getAsLong(element.getAsJsonObject().get("offset"));
        long length = JsonObjectUtil.getAsLong(element.getAsJsonObject().get("length"));
        long copiedsize = JsonObjectUtil.getAsLong(element.getAsJsonObject().get("copiedsize"));
        long totalsize = JsonObjectUtil.getAsLong(element.getAsJsonObject().get("totalsize"));
        // done is true only when the field parses to exactly 1. Zero, any other number, or a
        // missing field (read as Integer.MIN_VALUE) gives false.
        boolean done = JsonObjectUtil.getAsInt(element.getAsJsonObject().get("done")) == 1 ? true : false;
        return new Progress(
                progressid,
                f,
                fileindex,
                filecount,
                name,
                offset,
                length, 
                copiedsize,
                totalsize,
                done);
    }
}
