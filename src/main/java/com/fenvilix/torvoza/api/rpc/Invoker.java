/*
 * Sends an Rpc to the server as an HTTP GET and returns the response body. invokeFull builds the
 * URL from the base URL, the output format directory and the method name, then appends the
 * parameters as a query string. It moves the session token and app credentials into headers
 * instead. invoke wraps invokeFull and turns an error response into a thrown TorvozaException
 * after notifying the HTTPUtils observers. Each instance holds only its base URL and format, so
 * one instance can serve many calls.
 */
package com.fenvilix.torvoza.api.rpc;

import com.fenvilix.torvoza.api.CustomParams;
import com.fenvilix.torvoza.api.exception.TorvozaException;
import com.fenvilix.torvoza.api.rpc.Rpc.Param;

import info.fastpace.utils.CharEscapers;
import info.fastpace.utils.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;

public class Invoker {

    public enum Output {
        json, xml;
        /**
         * Defaults a null base to the API base URL, adds a missing trailing slash, then appends
         * the format directory. For example, base/api with json gives base/api/json/, and a null
         * base with xml gives the service URL plus svc/api/xml/.
         */
        public String buildUrl(String baseUrl) {
            baseUrl = baseUrl == null ? HTTPUtils.getApiBaseUrl() : baseUrl;
            baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
            return this.equals(xml) ? baseUrl + "xml/" : baseUrl + "json/";
        }
    }

    public static Invoker JSON_INVOKER = new Invoker(HTTPUtils.getApiBaseUrl(), Output.json);

    private final String apiUrl;
    private final Invoker.Output output;

    public Invoker(String apiUrl, Invoker.Output output) {
        this.apiUrl = apiUrl;
        this.output = output;
    }

    private String escape(String raw) {
        return CharEscapers.escapeUriQuery(raw);
    }

    /**
     * Builds the query string in the map's iteration order: the first parameter written gets '?'
     * and later ones get '&'. Only free-text values are URI-escaped; all other values are appended
     * raw. For example, a token plus parameters a and b yields ?a=...&b=...; the token is skipped
     * and not counted, so the first separator is still '?'.
     */
    private String getParamsInUrl(Rpc rpc) {
        int paramIndex = 0;
        StringBuilder paramsInUrl = new StringBuilder();
        for (Iterator<Entry<Param, String>> iterator = rpc.getParams().entrySet()
                .iterator(); iterator.hasNext();) {
            Entry<Param, String> requestParam = iterator.next();
            Param param = requestParam.getKey();
            // the token and app credentials are sent as headers, not in the query
            if (param.equals(Param.valtoken) || param.equals(Param.AppID) || param.equals (Param.AppPassword))
                continue;
            String value = requestParam.getValue();
            if (param.isFreeText()) {
                value = escape(value);
            }
            char sep = paramIndex == 0 ? '?' : '&';
            paramsInUrl.append(sep).append(param.getKey()).append('=').append(value);
            paramIndex++;
        }
        // When a server log level is configured, includelog is appended last, using '?' if no
        // other parameter was written.
        if (CustomParams.getSERVER_LOG_LEVEL() != null) {
        	paramsInUrl.append(paramIndex == 0 ? '?' : '&').append("includelog").append('=').append(CustomParams.getSERVER_LOG_LEVEL());
        }
        return paramsInUrl.toString();
    }

    /**
     * 
     * @param rpc
     * @return
     * @throws IOException
     * @throws TorvozaException in case the response is an error
     */
    public String invoke(Rpc rpc) throws IOException, TorvozaException {
        Response fullResponse = invokeFull(rpc);
        if (fullResponse.isError()) {
            // The error body is parsed into a TorvozaException, the observers are told, and the
            // exception is then thrown. A success body is returned unchanged.
            TorvozaException pex = TorvozaErrorGenerator.parseError(fullResponse.getText());
            HTTPUtils.EXCEPTION_OBSERVABLE.notifyObservers(pex);
            throw pex;
        } else {
            return fullResponse.getText();
        }
    }

    /**
     * Invokes the http query and gets a Http {@link Response}.
     * It can be used for trying authentication out without receiving an exception
     * 
     * @param rpc
     * @return
     * @throws IOException
     */
    public Response invokeFull(Rpc rpc) throws IOException {
        // Unlike invoke, this returns error responses as data. Only connection and read failures
        // raise IOException.
        InputStream is = null;
        String basePath = apiUrl;
        // When output is null, apiUrl is used as the whole prefix, with no format directory or
        // slash added.
        if (output != null) {
            basePath = output.buildUrl(apiUrl);
        }
        String fullApiUrl = basePath + rpc.getMethod();
        String apiCallWithParams = fullApiUrl + getParamsInUrl(rpc);
        // From here on, output names this local StringWriter, not the format field used above.
        StringWriter output = null;
        try {
            URL url = new URL(apiCallWithParams);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            String userAgent = Config.getUseragent();
            if (userAgent != null)
                urlConn.setRequestProperty("User-Agent", userAgent );
            // Connecting and reading each time out after 30 seconds, which surfaces as an
            // IOException.
            urlConn.setConnectTimeout(30000);
            urlConn.setReadTimeout(30000);
            // The token goes in a Cookie header named by the valtoken key, matching its omission
            // from the query.
            String valtoken = rpc.getParams().get(Param.valtoken);
            if (valtoken != null) {
                urlConn.setRequestProperty("Cookie", Param.valtoken.getKey() + "=" + valtoken);
            }
            // App credentials are sent as headers named by the enum constant names, not by getKey.
            String appId = rpc.getParams().get(Param.AppID);
            if (appId != null) {
                urlConn.addRequestProperty(Param.AppID.name(), appId);
            }
            String appPass = rpc.getParams().get(Param.AppPassword);
            if (appPass != null) {
                urlConn.addRequestProperty(Param.AppPassword.name(), appPass);
            }
            urlConn.connect();
            int responseCode = urlConn.getResponseCode();
            // Any status other than 200 reads the error stream, which may be null; in that case
            // the body is empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = urlConn.getInputStream();
            } else {
                is = urlConn.getErrorStream();
            }
            output = new StringWriter();
            if (is != null)
                IOUtils.copy(is, output);
            // Response keeps the status, the body and the full URL. That URL never holds the token
            // or app credentials, because the query skips them.
            return new Response(responseCode, output.toString(), apiCallWithParams);
        } finally {
            // Both streams are closed even when an exception escapes, and closeQuietly ignores
            // nulls.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(output);
        }
    }

}
