/*
 * Checks licence keys of the form payload.signature, where the signature is a raw 64-byte ECDSA
 * P-256 value over the exact decoded payload bytes. Two key kinds share the stored "code"
 * preference. Offline keys bind a device id and an expiry and are verified only locally by check.
 * Web keys have four fields ending in |WEB; checkWeb verifies them locally and activateOnline and
 * recheck confirm them with the server. evaluate picks the path for a stored key and, for web
 * keys, turns "last_ok" into grace and recheck decisions, with every time taken from now, whose
 * "last_seen" only moves forward.
 */
package ru.jaltario.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Лицензия: ключ = BASE64URL(payload).BASE64URL(rawSig), ECDSA P-256. */
final class Lic {
    private Lic() {}
    /**
     * Thirty-two symbols, so each character base32 emits carries exactly 5 bits; index 28 is 'W'
     * and index 31 is 'Z'.
     */
    private static final String B32 = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /**
     * All stored state lives in this one preference file: "code" (the saved key), "last_ok",
     * "last_seen" and "fallback_id".
     */
    private static final String PREFS = "lic";
    /**
     * Appended to the Android ID before hashing in deviceId and installId, so changing it changes
     * every device id and makes offline keys issued for the old ids fail the device check.
     */
    private static final String SALT = "JaltaRio|v1";

    private static SharedPreferences prefs(Context c){ return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** Device id = SHA-256 от Android ID с солью, первые 10 байт
     *  в base32 Crockford, по 4 символа через дефис. */
    static String deviceId(Context c){
        // Any failure reading ANDROID_ID leaves null, which falls into the fallback branch below
        // instead of aborting.
        String a = null; try { a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); } catch(Exception e){}
        // Пустой или заглушечный Android ID дал бы одинаковый device id у многих устройств.
        // Для таких берём UUID, сохранённый в prefs, — он уникален и переживает рестарты.
        if (a == null || a.length()==0 || "9774d56d682e549c".equals(a)) {
            SharedPreferences p = prefs(c);
            a = p.getString("fallback_id", null);
            // The UUID is generated once and saved, so later calls read the same value back and
            // return the same device id.
            if (a == null) { a = UUID.randomUUID().toString(); p.edit().putString("fallback_id", a).apply(); }
        }
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((a + "|" + SALT).getBytes("UTF-8"));
            // Ten bytes are 80 bits, which base32 turns into exactly 16 symbols with no leftover;
            // groups then gives four blocks of four, 19 characters in all.
            return groups(base32(d, 10));   // SHA-256, первые 10 байт = 16 символов base32
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /* ── Защита от отката часов ───────────────────────────────────────────
       Берём max(текущее системное время, последняя увиденная дата) и запоминаем её.
       Если часы откатили — время продолжает идти от последней известной точки, и ключ
       с прошедшим сроком откатом системных часов не реанимировать. */
    static final long CHECK_EVERY_MS = 12L * 3600000L;  // доп. проверка статуса раз в 12 часов
    /**
     * Compared in evaluate with the time since the last server confirmation; past this a web key
     * is reported as NEED_ONLINE even when its signature and expiry are fine.
     */
    static final long GRACE_MS = 30L * 86400000L;       // без подтверждения сервером можно работать до 30 дней

    private static long now(Context c) {
        SharedPreferences p = prefs(c);
        // A missing "last_seen" reads as 0, so the first call simply stores the current clock.
        long last = p.getLong("last_seen", 0L);
        // Example: last_seen 1000 and clock 900 gives 1000, so a clock set back never makes the
        // returned time go backwards.
        long now = Math.max(System.currentTimeMillis(), last);
        // Writing only when the value grows avoids a preference write on calls where the clock is
        // behind or unchanged.
        if (now > last) p.edit().putLong("last_seen", now).apply();
        return now;
    }

    /**
     * Returns an empty string rather than null when nothing is saved, and isWebKey rejects that.
     */
    static String storedKey(Context c) { return prefs(c).getString("code", ""); }

    /* ── Веб-ключ (онлайн) ────────────────────────────────────────────────
       Payload веб-ключа состоит из 4 полей через '|' и оканчивается на |WEB. */
    static boolean isWebKey(String key) {
        try {
            // Whitespace is removed before splitting, the same form activate and activateOnline
            // store; the key must split into exactly two dot-separated parts.
            String[] parts = key.replaceAll("\\s+", "").split("\\.");
            if (parts.length != 2) return false;
            String payload = new String(b64(parts[0]), "UTF-8");
            // Only the payload shape is tested here, not the signature, so a key that passes may
            // still fail in checkWeb.
            return payload.endsWith("|WEB") && payload.split("\\|").length == 4;
        } catch (Exception e) { return false; }
    }

    /** Install-id для сервера лицензий: "A" и hex SHA-256 от ANDROID_ID с солью и суффиксом |online,
        всего 32 символа. */
    static String installId(Context c) {
        try {
            String a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            // With no usable ANDROID_ID, the device id, itself built from the stored fallback
            // UUID, becomes the hash input instead.
            if (a == null || a.length()==0 || "9774d56d682e549c".equals(a)) a = deviceId(c);
            byte[] d = MessageDigest.getInstance("SHA-256").digest((a + "|" + SALT + "|online").getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder("A");
            // Sixteen bytes give 32 hex digits, so with the leading "A" the builder holds 33
            // characters and substring keeps "A" plus the first 31 digits.
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", d[i] & 0xff));
            // Any failure, including reading ANDROID_ID, is rethrown unchecked, so request fails
            // and its callers handle it like a network failure.
            return sb.substring(0, 32);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Оффлайн-проверка веб-ключа: подпись, версия, срок. */
    private static void checkWeb(String key, Result r, long now) {
        try {
            // The part count is not checked here; a key without a dot makes parts[1] throw, and
            // the catch turns that into state 4.
            String[] parts = key.replaceAll("\\s+", "").split("\\.");
            byte[] payloadRaw = b64(parts[0]);
            byte[] sig = b64(parts[1]);
            // The raw signature is r and s as two 32-byte values; toDer rewraps them in the DER
            // form that Signature verifies.
            if (sig.length != 64) throw new IllegalArgumentException();
            Signature sv = Signature.getInstance("SHA256withECDSA");
            sv.initVerify(publicKey());
            // The verifier gets the decoded payload bytes, not a re-encoded string, so the
            // signature holds only over exactly what was issued.
            sv.update(payloadRaw);
            if (!sv.verify(toDer(sig))) {
                r.state = 4; r.message = "Ключ недействителен (неверная подпись)."; return;
            }
            // Fields are read by position: f[1] is the expiry in seconds and f[2] the product; a
            // payload with fewer than three fields throws and ends in state 4.
            String[] f = new String(payloadRaw, "UTF-8").split("\\|");
            String ver = f[2];
            // A product mismatch reuses state 3 (WRONG_DEVICE), as check does.
            if (!ver.equalsIgnoreCase(K.PRODUCT)) {
                r.state = 3;
                r.message = "Этот ключ выдан для версии " + title(ver) + ", а это " + title(K.PRODUCT)
                          + ". Нужен ключ для " + title(K.PRODUCT) + ".";
                return;
            }
            // Example: f[1] = "100" gives 100000 ms; an expiry equal to now already counts as
            // expired.
            r.expiryMs = Long.parseLong(f[1]) * 1000L;
            if (r.expiryMs <= now) { r.state = 2; r.message = "Срок действия ключа истёк."; return; }
            r.state = 0; r.message = "Активировано.";
        } catch (Exception e) { r.state = 4; r.message = "Ключ повреждён или имеет неверный формат."; }
    }

    /**
     * Builds the JSON body sent to the licence server; any exception from installId or Net.post
     * propagates to the caller.
     */
    private static JSONObject request(Context c, String path, String key) throws Exception {
        JSONObject o = new JSONObject();
        o.put("key", key);
        o.put("install", installId(c));
        // Taken from K.PRODUCT, so the server sees the same product code checkWeb accepted
        // locally.
        o.put("product", K.PRODUCT);       // сборка шлёт свой продукт
        o.put("platform", "android");
        return Net.post(path, o);
    }

    // Коды, по которым сервер однозначно отклоняет ключ. Только на них фоновая проверка
    // стирает сохранённый ключ.
    private static final Set<String> FATAL = new HashSet<String>(Arrays.asList(
        "revoked", "moved", "expired", "bad_key", "wrong_product", "busy", "demo_used"));

    /** Фоновая проверка сохранённого веб-ключа: check, а если сервер ключ не знает — activate.
        При успехе обновляем last_ok. Ключ стираем только по FATAL-кодам и возвращаем причину,
        чтобы показать её пользователю; в остальных случаях возвращаем null.
        Оффлайн-ключ (не веб) не трогаем. */
    static String recheck(Context c) {
        String key = storedKey(c);
        // Offline keys and an empty store return here without any network call.
        if (!isWebKey(key)) return null;
        try {
            JSONObject j = request(c, "check", key);
            // A check answered with code "unknown" is retried once as activate, and the second
            // reply replaces the first for every decision below.
            if (!j.optBoolean("ok") && "unknown".equals(j.optString("code")))
                j = request(c, "activate", key);
            if (j.optBoolean("ok")) {
                // Uses now(c) rather than the raw clock, so the confirmation stamp never lags
                // behind last_seen.
                prefs(c).edit().putLong("last_ok", now(c)).apply();
                return null;
            }
            if (FATAL.contains(j.optString("code"))) {
                // Both the key and the stamp are removed, so the next evaluate reports
                // NOT_ACTIVATED.
                prefs(c).edit().remove("code").remove("last_ok").apply();
                // The server's own "error" text is preferred; the fixed message is used only when
                // the reply has none.
                return j.optString("error", "Лицензия на этом устройстве больше не действует.");
            }
        } catch (Exception ignore) { /* нет связи — попробуем в следующий раз */ }
        // Reached on a non-fatal refusal or any exception; null tells the caller there is nothing
        // to show.
        return null;
    }

    /** Активация ВЕБ-ключа онлайн. Простое условие: принял сервер = активировано;
        не принял / сети нет = НЕ активировано (не сохраняем). Без грейса
        для свежего ключа. Сохраняем (и last_ok) только при успехе сервера. */
    static Result activateOnline(Context c, String rawKey) {
        Result r = new Result();
        // A null key becomes empty, which checkWeb fails with state 4 before any network call.
        String key = rawKey == null ? "" : rawKey.replaceAll("\\s+", "");
        // Локально отсеиваем заведомо негодный ключ (не тот продукт / битая подпись / срок),
        // чтобы не обращаться к серверу зря.
        checkWeb(key, r, now(c));
        // A local rejection skips the server; r already carries the state and message from
        // checkWeb.
        if (r.state != 0) return r;
        JSONObject j;
        // If the server cannot be reached the result is state 4 and nothing is saved, so a web key
        // is only stored after the server accepts it.
        try { j = request(c, "activate", key); }
        catch (Exception e) { r.state = 4; r.message = "Нет связи с сервером лицензий. Для активации нужен интернет — проверьте его и попробуйте ещё раз."; return r; }
        if (!j.optBoolean("ok")) {
            r.state = 4;
            r.message = j.optString("error", "Сервер не принял ключ.");
            return r;
        }
        // On success r.state is still 0 and expiryMs is the value checkWeb parsed; the
        // whitespace-free key is stored in the form evaluate reads.
        prefs(c).edit().putString("code", key).putLong("last_ok", now(c)).apply();
        r.message = "Активировано."; return r;
    }

    /** Проверить сохранённый ключ. #needsCheck=true → прошло больше CHECK_EVERY_MS с последнего
        подтверждения сервером, стоит проверить статус онлайн. Если подтверждения не было
        дольше GRACE_MS — ключ требует подтверждения (NEED_ONLINE). */
    static Result evaluate(Context c) {
        Result r = new Result();
        // Unlike storedKey, a missing key reads as null here; both null and empty mean not
        // activated.
        String key = prefs(c).getString("code", null);
        if (key == null || key.length()==0) {
            r.state = NOT_ACTIVATED;
            r.message = "Приложение не активировано.";
            return r;
        }
        if (isWebKey(key)) {
            // The offline checks run first, so an expired or badly signed web key is reported as
            // such even if the server confirmed it recently.
            checkWeb(key, r, now(c));          // подпись+срок локально
            if (r.state != 0) return r;        // просрочен/неверная версия/битый
            // A web key with no "last_ok" reads 0, so sinceOk equals the whole current time,
            // exceeds GRACE_MS and gives NEED_ONLINE until a confirmation is stored.
            long sinceOk = now(c) - prefs(c).getLong("last_ok", 0L);
            if (sinceOk > GRACE_MS) {
                r.state = 5;
                r.message = "Лицензию нужно подтвердить: подключите интернет и нажмите «Активировать».";
                return r;
            }
            // Example: a confirmation 13 hours ago sets needsCheck and one 11 hours ago does not;
            // the state stays ACTIVE either way.
            r.needsCheck = sinceOk > CHECK_EVERY_MS;   // стоит проверить онлайн
            return r;
        }
        // Offline keys never set needsCheck and never depend on last_ok.
        check(c, key, r);                      // офлайн-ключ: подпись+срок+устройство локально
        return r;
    }

    // Состояния: 0=активен, 1=не активирован, 2=просрочен, 3=чужое устройство или версия, 4=невалид,
    // 5=нужно подтвердить онлайн.
    static final int ACTIVE=0, NOT_ACTIVATED=1, EXPIRED=2, WRONG_DEVICE=3, INVALID=4, NEED_ONLINE=5;
    /**
     * Outcome of one check: state is one of the constants above, and a fresh Result reads as
     * ACTIVE until a check assigns it; expiryMs is epoch milliseconds once parsed, otherwise 0;
     * needsCheck is set only by evaluate for web keys.
     */
    static final class Result {
        int state; long expiryMs; String message; boolean needsCheck;
    }

    /** Активация офлайн-ключа: подпись + продукт + устройство + срок; при успехе ключ сохраняется. */
    static Result activate(Context c, String rawKey) {
        Result r = new Result();
        String key = rawKey == null ? "" : rawKey.replaceAll("\\s+", "");
        // Empty input is rejected before check, so the user sees a prompt rather than a format
        // error.
        if (key.length()==0) { r.state = 4; r.message = "Введите ключ активации."; return r; }
        check(c, key, r);
        // Only a key that passed every check is saved, without whitespace; no last_ok is written
        // because offline keys do not use it.
        if (r.state == 0) prefs(c).edit().putString("code", key).apply();
        return r;
    }

    private static void check(Context c, String rawKey, Result r) {
        try {
            String[] parts = rawKey.trim().split("\\.");
            // Any shape error jumps to the catch and ends as INVALID with the format message.
            if (parts.length != 2) throw new IllegalArgumentException();
            byte[] payloadRaw = b64(parts[0]);          // точные байты, ими же проверяем подпись
            byte[] sig = b64(parts[1]);
            if (sig.length != 64) throw new IllegalArgumentException();

            Signature sv = Signature.getInstance("SHA256withECDSA");
            sv.initVerify(publicKey());
            sv.update(payloadRaw);
            if (!sv.verify(toDer(sig))) {
                r.state = INVALID; r.message = "Ключ недействителен (неверная подпись)."; return;
            }

            String[] f = new String(payloadRaw, "UTF-8").split("\\|");
            // An offline payload has two or three fields: device id, expiry in seconds and an
            // optional product; a four-field web payload is rejected here as a format error.
            if (f.length != 2 && f.length != 3) throw new IllegalArgumentException();
            // Без третьего поля ключ считается ключом для PRO.
            String ver = f.length == 3 ? f[2] : "PRO";
            // Product is tested before device, so a key for another product gets the product
            // message even if its device id matches; case is ignored.
            if (!ver.equalsIgnoreCase("PRO")) {
                r.state = WRONG_DEVICE;
                r.message = "Этот ключ выдан для версии " + title(ver) + ", а это " + title("PRO") + ". Нужен ключ для " + title("PRO") + ".";
                return;
            }
            // The id is recomputed on each call and includes its hyphens; ignoring case lets a
            // lower-case copy of the id still match.
            if (!f[0].equalsIgnoreCase(deviceId(c))) {
                r.state = WRONG_DEVICE;
                r.message = "Этот ключ выдан для другого устройства или для другой версии приложения (Pro / Lite).";
                return;
            }
            // Seconds become milliseconds as in checkWeb; a non-numeric field throws into the
            // catch.
            r.expiryMs = Long.parseLong(f[1]) * 1000L;
            if (r.expiryMs <= now(c)) { r.state = EXPIRED; r.message = "Срок действия ключа истёк."; return; }
            r.state = ACTIVE; r.message = "Активировано.";
        } catch (Exception e) {
            r.state = INVALID; r.message = "Ключ повреждён или имеет неверный формат.";
        }
    }

    /** Человеческое название продукта: LITE→Lite, PRO→Pro, остальное — как есть. */
    private static String title(String ver) {
        // Case is ignored on input, so "lite" also maps to "Lite"; unknown products are shown
        // unchanged.
        if ("LITE".equalsIgnoreCase(ver)) return "Lite";
        if ("PRO".equalsIgnoreCase(ver)) return "Pro";
        return ver;
    }

    private static PublicKey publicKey() throws Exception {
        // The fixed prefix, the 0x04 byte and both decoded coordinates form one X.509 key encoding
        // for KeyFactory; the key is rebuilt on every call.
        byte[] prefix = hex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
        byte[] x = Base64.decode(K.PX, Base64.DEFAULT);
        byte[] y = Base64.decode(K.PY, Base64.DEFAULT);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(prefix); o.write(0x04); o.write(x); o.write(y);
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(o.toByteArray()));
    }

    private static byte[] toDer(byte[] raw) {
        // r comes from bytes 0–31 of the raw signature and s from bytes 32–63.
        byte[] r = derInt(raw, 0), s = derInt(raw, 32);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The length counts two tag bytes and two length bytes plus both integers; at most 33+33+4
        // = 70, so one length byte is enough.
        o.write(0x30); o.write(r.length + 4 + s.length);
        o.write(0x02); o.write(r.length); o.write(r, 0, r.length);
        o.write(0x02); o.write(s.length); o.write(s, 0, s.length);
        return o.toByteArray();
    }
    private static byte[] derInt(byte[] raw, int off) {
        int i = 0;
        while (i < 31 && raw[off + i] == 0) i++;
        // A set top bit would make the DER integer negative, so a 0x00 goes in front; a first byte
        // 0x85 with no leading zeros gives 33 bytes.
        boolean pad = (raw[off + i] & 0x80) != 0;
        byte[] out = new byte[32 - i + (pad ? 1 : 0)];
        System.arraycopy(raw, off + i, out, pad ? 1 : 0, 32 - i);
        return out;
    }

    /**
     * Keys use URL-safe Base64 with no padding or line breaks, while publicKey decodes K.PX and
     * K.PY with the default alphabet.
     */
    private static byte[] b64(String s) { return Base64.decode(s, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    private static byte[] hex(String h) {
        byte[] o = new byte[h.length() / 2];
        // Two hex digits per byte; a trailing odd digit would be ignored because the length is
        // halved down.
        for (int i = 0; i < o.length; i++) o[i] = (byte) Integer.parseInt(h.substring(2*i, 2*i+2), 16);
        return o;
    }
    private static String base32(byte[] d, int len) {
        StringBuilder sb = new StringBuilder(); int buf = 0, bits = 0;
        // Each input byte adds 8 bits to buf, and whole 5-bit groups are taken from the top of the
        // pending bits.
        for (int i = 0; i < len; i++) { buf = (buf << 8) | (d[i] & 0xFF); bits += 8;
            // buf is never cleared, so old bits move past the top of the int, but only the lowest
            // bits plus 5 are read and those stay intact.
            while (bits >= 5) { bits -= 5; sb.append(B32.charAt((buf >> bits) & 31)); } }
        // Leftover bits are padded with zeros on the right; example: one byte 0xFF gives 'Z' from
        // its top five bits, then 'W' from 111 followed by two zeros.
        if (bits > 0) sb.append(B32.charAt((buf << (5 - bits)) & 31));
        return sb.toString();
    }
    private static String groups(String s) {
        StringBuilder sb = new StringBuilder();
        // Example: "ABCDEFGH" becomes "ABCD-EFGH"; no hyphen is added at the end.
        for (int i = 0; i < s.length(); i++) { if (i > 0 && i % 4 == 0) sb.append('-'); sb.append(s.charAt(i)); }
        return sb.toString();
    }
}
