/*
 * Stand-in for the railway operator's backend, for tests and local runs: one request as the stand-in
 * reads it (the query and a form body merged, in order; values decoded leniently as the app sends them
 * half-encoded; the session id taken from the Cookie header).
 */
package gr.peldero.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Req {
    final String method;
    final String path;
    /** Parameters in the order they came: query first, then body. */
    final List<String[]> params = new ArrayList<>();
    final List<String> sessionIds = new ArrayList<>();

    Req(HttpExchange ex, byte[] body) {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        parse(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            Pattern p = Pattern.compile("PHPSESSID=([^;\\s,]+)");
            for (String c : cookies) {
                Matcher m = p.matcher(c);
                while (m.find()) sessionIds.add(m.group(1));
            }
        }
    }

    private void parse(String s) {
        if (s == null) return;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            params.add(new String[]{decode(k), decode(v)});
        }
    }

    /** Decodes %XX and '+' where they are valid; anything else is kept as it is. */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < raw.length; i++) {
            byte b = raw[i];
            if (b == '+') {
                out.write(' ');
            } else if (b == '%' && i + 2 < raw.length && hex(raw[i + 1]) >= 0 && hex(raw[i + 2]) >= 0) {
                out.write(hex(raw[i + 1]) * 16 + hex(raw[i + 2]));
                i += 2;
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        if (b >= '0' && b <= '9') return b - '0';
        if (b >= 'a' && b <= 'f') return b - 'a' + 10;
        if (b >= 'A' && b <= 'F') return b - 'A' + 10;
        return -1;
    }

    /** The last value of a parameter (the body wins over the query), or "". */
    String param(String key) {
        String v = null;
        for (String[] p : params) if (p[0].equals(key)) v = p[1];
        return v == null ? "" : v.trim();
    }

    boolean has(String key) {
        for (String[] p : params) if (p[0].equals(key)) return true;
        return false;
    }

    List<String> all(String key) {
        List<String> out = new ArrayList<>();
        for (String[] p : params) if (p[0].equals(key)) out.add(p[1].trim());
        return out;
    }

    int intParam(String key, int def) {
        try {
            return Integer.parseInt(param(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    String lang() {
        return param("lang").equals("el") ? "el" : "en";
    }
}
