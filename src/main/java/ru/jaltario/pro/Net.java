/*
 * Talks to the licence server for Lic: POSTs a JSON body to base + path ("activate" or "check")
 * and returns the JSON reply. No connection, a time-out or a reply that is not JSON throws, which
 * Lic treats as "no connection".
 */
package ru.jaltario.pro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class Net {
    private Net() {}
    /** Адрес сервера лицензий с завершающим '/'; задаёт сборка (в тестах — заглушка на 127.0.0.1). */
    static String base;
    static final int TIMEOUT_MS = 15000;

    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            h.setConnectTimeout(TIMEOUT_MS); h.setReadTimeout(TIMEOUT_MS);
            h.setRequestMethod("POST"); h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = h.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            // Ответ с кодом ошибки HTTP тоже читаем: сервер объясняет отказ в JSON.
            InputStream in = h.getResponseCode() < 400 ? h.getInputStream() : h.getErrorStream();
            if (in == null) throw new java.io.IOException("HTTP " + h.getResponseCode());
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[4096];
            try (InputStream i = in) { for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n); }
            return new JSONObject(b.toString("UTF-8"));
        } finally { h.disconnect(); }
    }
}
