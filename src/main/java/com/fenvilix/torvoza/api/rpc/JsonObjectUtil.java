/*
 * Reads JSON values leniently into Java types, returning a default instead of failing. The numeric
 * readers treat null, JSON null and an empty string as missing. They log and swallow any parse
 * exception, so a caller cannot tell a missing field from one whose value equals the default.
 */
package com.fenvilix.torvoza.api.rpc;

import com.google.gson.JsonElement;

import info.fastpace.utils.Config;

public class JsonObjectUtil {

    /**
     * Defaults to Integer.MIN_VALUE. For example, a field holding "abc" logs a warning and returns
     * that value.
     */
    public static int getAsInt(JsonElement json) {
        return getAsInt(json, Integer.MIN_VALUE);
    }

    public static int getAsInt(JsonElement json, Integer defaultValue) {
        try {
            if (json != null && !json.isJsonNull() && json.getAsString() != null && !json.getAsString().equals(""))
                return json.getAsInt();
        } catch (Exception e) {
            Config.getLog().w("", e);
        }
        return defaultValue;
    }

    /**
     * Defaults to Long.MIN_VALUE, with the same handling as getAsInt.
     */
    public static long getAsLong(JsonElement json) {
        return getAsLong(json, Long.MIN_VALUE);
    }

    public static long getAsLong(JsonElement json, Long defaultValue) {
        try {
            if (json != null && !json.isJsonNull() && json.getAsString() != null && !json.getAsString().equals(""))
                return json.getAsLong();
        } catch (Exception e) {
            Config.getLog().w("", e);
        }
        return defaultValue;
    }

    public static String getAsString(JsonElement json) {
        return getAsString(json, "");
    }

    /**
     * Unlike the numeric readers, this returns an empty string as it is. Nothing is caught here,
     * so a JSON object passed in makes getAsString throw.
     */
    public static String getAsString(JsonElement json, String defaultValue) {
        String string = defaultValue;
        if (json != null && !json.isJsonNull() && json.getAsString() != null)
            string = json.getAsString();
        return string;
    }

}
