/*
 * Stand-in for the railway operator's backend, for tests and local runs: small JSON helpers for the
 * replies (the operator's envelope {"status":..,"data":..,"messageCODE":..}).
 */
package gr.peldero.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Builds reply envelopes as Gson trees (status 1 with data or a message code, status 0 with a code
 * or a seats message), plus helpers that build objects from key-value pairs, read a UTF-8 file,
 * read a field with missing or null as empty, and round to cents.
 */
final class Json {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Json() {
    }

    static JsonElement read(File file) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return com.google.gson.JsonParser.parseReader(r);
        }
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.add("data", data);
        return o;
    }

    static JsonObject okCode(String messageCode) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 1);
        o.addProperty("messageCODE", messageCode);
        return o;
    }

    static JsonObject fail(String messageCode, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.addProperty("messageCODE", messageCode);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    /** status 0 with data.messages.seats = text (the key every payment screen shows). */
    static JsonObject failMessages(String text) {
        JsonObject messages = new JsonObject();
        messages.addProperty("seats", text);
        JsonObject data = new JsonObject();
        data.add("messages", messages);
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.add("data", data);
        return o;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, com.google.gson.JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
