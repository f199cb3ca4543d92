package web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

/**
 * Decodes JSON text with Gson: an object gives a Map<String, Object>, an array a Collection, every
 * number a Double, then String, Boolean or null.
 */
public class JSON {

    private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

    public static Object decode(String text) throws JSONException {
        if (text == null || text.trim().isEmpty()) {
            throw new JSONException(null);
        }
        try {
            return GSON.fromJson(text, Object.class);
        } catch (JsonParseException ex) {
            throw new JSONException(ex);
        }
    }

    public static class JSONException extends Exception {

        public JSONException(Throwable cause) {
            super(cause);
        }
    }
}
