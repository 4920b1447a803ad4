/*
 * Holds the shared endpoints and JSON parser for RPC calls. Both base URLs are read once from
 * CustomParams when the class loads. The API, file and print paths are appended straight to the
 * service URL, so that URL must end with a slash.
 */
package com.fenvilix.torvoza.api.rpc;

import com.fenvilix.torvoza.api.CustomParams;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.google.gson.JsonParser;

import info.fastpace.utils.Observable;

public class HTTPUtils {

    /**
     * Invoker passes each parsed error response to these observers before throwing it.
     */
    public static final Observable<TorvozaException> EXCEPTION_OBSERVABLE = new Observable<TorvozaException>();

    private static String SERVICE_URL = CustomParams.getServiceUrl();

    private static String AUTH_URL = CustomParams.getServiceUrlAuth();

    /**
     * A single Gson parser shared by all callers, such as ProgressCreator.
     */
    public static final JsonParser parser = new JsonParser();
                                                                 
    /**
     * For example, a service URL ending in "/" gives that URL followed by svc/api/.
     */
    public static String getApiBaseUrl() {
        return getServiceUrl() + "svc/api/";
    }

    public static String getAuthApiBaseUrl() {
        return getAuthUrl();
    }

    public static String getAuthUrl() {
        return AUTH_URL;
    }

    public static String getFileBaseUrl() {
        return getServiceUrl() + "svc/files/";
    }

    public static String getPrintBaseUrl() {
        return getServiceUrl() + "svc/print/";
    }

    public static String getServiceUrl() {
        return SERVICE_URL;
    }

}
