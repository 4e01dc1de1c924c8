/*
 * Tests Lic's licence logic under Robolectric against a local HTTP server from LicenceServer,
 * which answers every request with ok:false. Each test starts that server on a free port and
 * points Net.base at it. Keys are built from a payload and a signature of one repeated byte, so
 * none verifies. The tests cover device and install ids, local rejection of keys, stored-key
 * evaluation, server rechecks, and the last_seen clock.
 */
package ru.jaltario.pro;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LicenceServer;

/** No key here is validly signed: the licence check stays in force. */
@RunWith(RobolectricTestRunner.class)
public class LicTest {
    /**
     * Messages Lic returns for a malformed key and for a well-formed key whose signature fails.
     */
    static final String FORMAT = "Ключ повреждён или имеет неверный формат.";
    static final String BAD_SIG = "Ключ недействителен (неверная подпись).";
    static final String LATER = "4102444800"; // 2100-01-01, seconds

    Context c;
    /**
     * Not final, because serve() replaces it with a server that gives fixed replies.
     */
    HttpServer server;

    @Before public void setUp() throws Exception {
        c = RuntimeEnvironment.getApplication();
        server = LicenceServer.start(0);
        // The trailing '/' is needed because Net.post appends "activate" or "check" directly to
        // base.
        Net.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Stops whichever server is current, including one that serve() created.
     */
    @After public void tearDown() { server.stop(0); }

    /**
     * Lic's preferences file; tests seed it and read back the "code", "last_ok", "last_seen" and
     * "fallback_id" entries.
     */
    SharedPreferences prefs() { return c.getSharedPreferences("lic", Context.MODE_PRIVATE); }
    void androidId(String a) { Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, a); }

    /**
     * Builds "base64url(payload).base64url(signature)" without padding. For example, a signature
     * of 64 bytes of 0x11 becomes 86 characters, because 512 bits need 85⅓ six-bit digits.
     */
    static String key(String payload, int sigByte, int sigLen) {
        byte[] sig = new byte[sigLen];
        Arrays.fill(sig, (byte) sigByte);
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        return e.encodeToString(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "." + e.encodeToString(sig);
    }
    /**
     * Four fields ending in WEB, with no device id.
     */
    static String webKey() { return key("W1|" + LATER + "|PRO|WEB", 0x11, 64); }
    /**
     * Three fields bound to this device's id. The signature byte is left to the caller.
     */
    String offlineKey(int sigByte) { return key(Lic.deviceId(c) + "|" + LATER + "|PRO", sigByte, 64); }

    @Test public void deviceIdIsStableCrockfordGroupsHashedFromAndroidIdOrFallback() {
        String id = Lic.deviceId(c);
        // Four groups of four Crockford base32 characters, which excludes I, L, O and U.
        assertTrue(id, id.matches("[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){3}"));
        assertEquals(id, Lic.deviceId(c));

        androidId("0123456789abcdef");
        // Fixed expected ids tie the hashing to exact output, so any change to it fails here.
        assertEquals("RHBK-N5QD-F23Y-F6C0", Lic.deviceId(c));

        // With this Android ID the expected value comes from the stored fallback_id, not from the
        // Android ID.
        androidId("9774d56d682e549c");
        prefs().edit().putString("fallback_id", "00000000-0000-4000-8000-000000000001").commit();
        assertEquals("P59B-4X57-R2MF-NQ23", Lic.deviceId(c));
    }

    @Test public void installIdIsAAnd31HexDigitsAndStable() {
        String id = Lic.installId(c);
        // "A" plus 31 lowercase hex digits, 32 characters in all.
        assertTrue(id, id.matches("A[0-9a-f]{31}"));
        assertEquals(id, Lic.installId(c));
        androidId("0123456789abcdef");
        assertEquals("A423e6898d0554dfdb73dc0d7dce47b0", Lic.installId(c));
    }

    @Test public void activateRejectsEmptyMalformedAndBadlySignedKeysAndStoresNothing() {
        // Whitespace-only input gets the same "enter a key" message as null and empty input.
        for (String k : new String[] {null, "", " \n "}) {
            Lic.Result r = Lic.activate(c, k);
            assertEquals(Lic.INVALID, r.state);
            assertEquals("Введите ключ активации.", r.message);
        }
        // Inputs with no dot, with two dots, and with a two-field payload and a 63-byte signature
        // all fail the format check before any signature check.
        for (String k : new String[] {"abc", "a.b.c", key(Lic.deviceId(c) + "|" + LATER, 0x11, 63)}) {
            Lic.Result r = Lic.activate(c, k);
            assertEquals(k, Lic.INVALID, r.state);
            assertEquals(FORMAT, r.message);
        }
        // 0x85 sets the top bit of r and s, which toDer must pad to stay positive.
        for (int b : new int[] {0x11, 0x85}) {
            Lic.Result r = Lic.activate(c, offlineKey(b));
            assertEquals(Lic.INVALID, r.state);
            assertEquals(BAD_SIG, r.message);
        }
        // No rejected key may be stored.
        assertFalse(prefs().contains("code"));
    }

    @Test public void activateOnlineRejectsLocallyWithoutTheServerAndStoresNothing() {
        server.stop(0); // a contacted server would give "no connection" instead
        for (String k : new String[] {null, "garbage"}) {
            Lic.Result r = Lic.activateOnline(c, k);
            assertEquals(Lic.INVALID, r.state);
            assertEquals(FORMAT, r.message);
        }
        // The bad signature is caught before any network call. Otherwise the stopped server would
        // produce a connection result.
        Lic.Result r = Lic.activateOnline(c, webKey());
        assertEquals(Lic.INVALID, r.state);
        assertEquals(BAD_SIG, r.message);
        assertFalse(prefs().contains("code"));
        assertFalse(prefs().contains("last_ok"));
    }

    @Test public void evaluateReportsNotActivatedOrInvalid() {
        assertEquals(Lic.NOT_ACTIVATED, Lic.evaluate(c).state);
        for (String k : new String[] {offlineKey(0x85), webKey()}) {
            prefs().edit().putString("code", k).commit();
            Lic.Result r = Lic.evaluate(c);
            assertEquals(Lic.INVALID, r.state);
            assertEquals(BAD_SIG, r.message);
            // An invalid stored key does not ask for a server check.
            assertFalse(r.needsCheck);
        }
    }

    @Test public void recheckLeavesNonWebKeysAlone() {
        assertNull(Lic.recheck(c));
        prefs().edit().putString("code", offlineKey(0x11)).putLong("last_ok", 5L).commit();
        // A copy is taken so the comparison after recheck sees any change to the preferences.
        Map<String, ?> before = new HashMap<>(prefs().getAll());
        assertNull(Lic.recheck(c));
        assertEquals(before, prefs().getAll());
    }

    @Test public void recheckWipesAWebKeyTheServerRefuses() {
        prefs().edit().putString("code", webKey()).putLong("last_ok", 5L).commit();
        // LicenceServer refuses every key. The stored code and last_ok are then cleared, so
        // evaluate falls back to NOT_ACTIVATED.
        assertEquals("Сервер лицензий не знает этот ключ.", Lic.recheck(c));
        assertFalse(prefs().contains("code"));
        assertFalse(prefs().contains("last_ok"));
        assertEquals(Lic.NOT_ACTIVATED, Lic.evaluate(c).state);
    }

    /** Points Net at a server that gives every POST this status and body. */
    void serve(int status, String body) throws Exception {
        server.stop(0);
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Ignores the request path and body, so /activate and /check get the same reply.
        server.createContext("/", x -> {
            byte[] b = body.getBytes("UTF-8");
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        Net.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Test public void recheckWipesOnlyOnAFatalCodeAlsoUnderAnHttpError() throws Exception {
        // An HTML body fails JSON parsing in Net and counts as no connection. The 503 reply is
        // read from the error stream, but "later" is not a code that removes the key.
        String[][] replies = {{"200", "<html>busy</html>"}, {"503", "{\"ok\":false,\"code\":\"later\"}"}};
        for (String[] reply : replies) {
            serve(Integer.parseInt(reply[0]), reply[1]);
            prefs().edit().putString("code", webKey()).commit();
            assertNull(reply[1], Lic.recheck(c));
            assertEquals(webKey(), Lic.storedKey(c));
        }
        // Net reads the 403 body from the error stream, so Lic sees "revoked" and returns the
        // server's error text.
        serve(403, "{\"ok\":false,\"code\":\"revoked\",\"error\":\"Ключ отозван.\"}");
        assertEquals("Ключ отозван.", Lic.recheck(c));
        assertFalse(prefs().contains("code"));
    }

    @Test public void recheckKeepsTheKeyWhenTheServerIsUnreachable() {
        server.stop(0);
        prefs().edit().putString("code", webKey()).putLong("last_ok", 5L).commit();
        // With the server unreachable, both the key and last_ok stay untouched.
        assertNull(Lic.recheck(c));
        assertEquals(webKey(), Lic.storedKey(c));
        assertEquals(5L, prefs().getLong("last_ok", 0L));
    }

    @Test public void isWebKeyWantsFourFieldsEndingInWeb() {
        assertTrue(Lic.isWebKey(webKey()));
        String k = webKey();
        // Surrounding spaces and a newline inside the key are ignored.
        assertTrue(Lic.isWebKey(" " + k.substring(0, 5) + "\n" + k.substring(5) + " "));
        assertFalse(Lic.isWebKey(key("W1|" + LATER + "|WEB", 0x11, 64)));
        assertFalse(Lic.isWebKey(k.replace(".", "")));
        // '@' is not base64url, so the payload cannot be decoded.
        assertFalse(Lic.isWebKey("@@@@." + k.split("\\.")[1]));
        assertFalse(Lic.isWebKey(Lic.storedKey(c)));
    }

    @Test public void clockOnlyMovesForward() {
        long future = System.currentTimeMillis() + 86400000L;
        prefs().edit().putLong("last_seen", future).commit();
        // Both activations fail on the signature, yet last_seen is still updated. A value one day
        // ahead is kept, while an earlier value of 1000 is raised to at least the current time.
        Lic.activateOnline(c, webKey());
        assertEquals(future, prefs().getLong("last_seen", 0L));

        prefs().edit().putLong("last_seen", 1000L).commit();
        long before = System.currentTimeMillis();
        Lic.activateOnline(c, webKey());
        assertTrue(prefs().getLong("last_seen", 0L) >= before);
    }
}
