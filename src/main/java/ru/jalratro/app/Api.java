/*
 * Sends one HTTP request to the configured base URL plus a path and returns the response body
 * parsed as a JSON object. Each call adds the app version code as a header. It adds a bearer token
 * only when the token is non-empty, and writes a UTF-8 JSON body only when one is given. A body
 * that does not parse as JSON becomes a generic exception that names the status code. A status of
 * 400 or above becomes an ApiError whose message is taken from the "detail" field. The connection
 * is disconnected on every exit path.
 */
package ru.jalratro.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Api {
    /**
     * Carries the HTTP status and the "detail" value when it is a JSON object; detail is null when
     * the server sent a string or no detail.
     */
    static class ApiError extends Exception {
        final int code;
        final JSONObject detail;
        ApiError(int code, String message, JSONObject detail) { super(message); this.code = code; this.detail = detail; }
    }

    /** Запрос к API → JSONObject. Бросает ApiError с текстом detail. */
    static JSONObject request(String path, String method, JSONObject body, String token) throws Exception {
        // The path is appended verbatim, so "/app-status" lands directly after the base URL.
        URL url = new URL(BuildConfig.API_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("X-App-Version-Code", String.valueOf(BuildConfig.VERSION_CODE));
        conn.setRequestMethod(method);
        // Connecting may take up to 12 s, and each read may wait up to 20 s.
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            String text = "";
            // Error statuses are read from the error stream, which can be null; the null check
            // below then leaves the text empty.
            try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                 ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
                if (is != null) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) != -1) bout.write(buf, 0, n);
                }
                text = bout.toString("UTF-8");
            }
            JSONObject json;
            try {
                // An empty body or a non-JSON page fails here, even on a 2xx status.
                json = new JSONObject(text);
            } catch (Exception e) {
                throw new Exception("Сервер недоступен (" + code + "). Попробуйте ещё раз.");
            }
            if (code >= 400) {
                String detail;
                Object d = json.opt("detail");
                // A string detail becomes the message as is; otherwise the object's "message" is
                // used, with a fixed fallback text.
                if (d instanceof String) detail = json.optString("detail");
                else {
                    // detail может прийти объектом с полем message
                    JSONObject dobj = json.optJSONObject("detail");
                    detail = dobj != null ? dobj.optString("message", "Проверьте заполнение полей")
                            : "Проверьте заполнение полей";
                }
                throw new ApiError(code, detail, json.optJSONObject("detail"));
            }
            return json;
        } finally {
            // Runs after both the return and any throw, so no connection is left open.
            conn.disconnect();
        }
    }
}
