/*
 * Checks DmjUtil's static helpers inside a program started once for the class. The helpers covered
 * are the NAT model and HTTPS URL built from system properties, JSON pretty-printing and
 * conversion, text, hash and collection helpers, product links, and debug logging switched on per
 * feature. Cases change system properties only through with, which writes the given keys and puts
 * the earlier values back even when an assertion throws, so no case leaks settings into another.
 * Cases that read the NAT model reset it before and after.
 */
package com.me.dmj.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.me.dmj.core.NatModel;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.test.DmjStart;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmjUtilTest {

    /**
     * The platform line separator; the expected text for itrToString and append is built with it
     * so those asserts hold on any OS.
     */
    private static final String NL = System.lineSeparator();

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before any case; DmjStart starts the program only on its first call, so other
        // test classes calling it share that start.
        DmjStart.start();
    }

    /** Runs the case with the settings kv (key, value; null clears) and restores them after. */
    private static void with(Runnable run, String... kv) {
        // old is as long as kv, but only its even slots are used: old[i] holds the value key kv[i]
        // had before, as returned by set.
        String[] old = new String[kv.length];
        // kv must have an even length, since an odd one makes kv[i + 1] throw
        // ArrayIndexOutOfBoundsException before run is called. Example: with(r, "a", "1", "b",
        // null) sets a to 1, clears b, and keeps their earlier values in old[0] and old[2].
        for (int i = 0; i < kv.length; i += 2) {
            old[i] = set(kv[i], kv[i + 1]);
        }
        try {
            run.run();
        } finally {
            // Restoring in finally puts each key back even when the case fails; a key that had no
            // value gets null back and so is cleared again.
            for (int i = 0; i < kv.length; i += 2) {
                set(kv[i], old[i]);
            }
        }
    }

    private static String set(String key, String value) {
        // System.setProperty and System.clearProperty both return the previous value, or null if
        // there was none, which is what with keeps in order to restore.
        return value == null ? System.clearProperty(key) : System.setProperty(key, value);
    }

    @Test
    public void natModelAndServerHttpsUrl() throws Exception {
        // With no NAT address set, the expected URL and machine name use this local host name.
        String host = InetAddress.getLocalHost().getHostName();
        try {
            with(() -> {
                // Reset before reading, so the model reflects the properties set for this case
                // rather than a model built earlier.
                DmjUtil.resetNatModel();
                assertEquals("https://nat.example:9443", DmjUtil.getServerHttpsUrl());
            }, "nat.address", "nat.example", "nat.https.port", "9443");
            with(() -> {
                DmjUtil.resetNatModel();
                assertEquals("https://" + host + ":8443", DmjUtil.getServerHttpsUrl());
                assertEquals(host, DmjUtil.getNatModel().getMachineName());
            }, "nat.address", null, "server.https.port", "8443");
            // A NAT address without a port that is a number: the port stays -1.
            with(() -> {
                DmjUtil.resetNatModel();
                NatModel nat = DmjUtil.getNatModel();
                assertEquals("nat.example", nat.getServer());
                assertEquals(-1, nat.getHttpsPort());
            }, "nat.address", "nat.example", "nat.https.port", null, "server.https.port", "8443");
        } finally {
            // Reset once more so later tests do not see a model built from these temporary
            // properties.
            DmjUtil.resetNatModel();
        }
    }

    @Test
    public void jsonHelpers() {
        // Expected layout: two-space indent, newline breaks, null kept as null and '<' left
        // unescaped.
        String pretty = "{\n  \"a\": null,\n  \"b\": \"<\"\n}";
        assertEquals(pretty, DmjUtil.getPrettyJson("{\"a\":null,\"b\":\"<\"}"));
        assertEquals(pretty, DmjUtil.getPrettyJSON("{\"a\":null,\"b\":\"<\"}"));
        assertEquals("{\n  \"b\": \"<\"\n}", DmjUtil.getPrettyJSON(new JSONObject().put("b", "<")));
        org.json.simple.JSONObject simple = new org.json.simple.JSONObject();
        simple.put("b", "<");
        assertEquals("{\n  \"b\": \"<\"\n}", DmjUtil.getPrettyJSON(simple));
        assertEquals("[\n  1\n]", DmjUtil.getPrettyJSON(new JSONArray().put(1)));
        org.json.simple.JSONArray simpleAr = new org.json.simple.JSONArray();
        simpleAr.add(1);
        assertEquals("[\n  1\n]", DmjUtil.getPrettyJSON(simpleAr));
        // On edge input the two String forms differ: getPrettyJson gives null for null, while
        // getPrettyJSON returns empty text unchanged; each typed overload gives the text "null"
        // for a null argument.
        assertNull(DmjUtil.getPrettyJson(null));
        assertEquals("", DmjUtil.getPrettyJSON(""));
        assertEquals("null", DmjUtil.getPrettyJSON((JSONObject) null));
        assertEquals("null", DmjUtil.getPrettyJSON((JSONArray) null));
        assertEquals("null", DmjUtil.getPrettyJSON((org.json.simple.JSONObject) null));
        assertEquals("null", DmjUtil.getPrettyJSON((org.json.simple.JSONArray) null));

        JSONObject json = new JSONObject();
        // The three-argument form keeps 0. The four-argument form with false skips every value in
        // the loop: zero, negative, blank, empty-object text, an empty array, the text
        // formatDurationMS gives for 0, and null. So only zero and one end up in the object.
        DmjUtil.safeAddToJson(json, "zero", 0);
        for (Object empty : new Object[] {0, -1, " ", "{}", new JSONArray(), DmjUtil.formatDurationMS(0), null}) {
            DmjUtil.safeAddToJson(json, "empty", empty, false);
        }
        DmjUtil.safeAddToJson(json, "one", 1, false);
        // similar compares by content regardless of key order; the message prints the actual
        // object if the assert fails.
        assertTrue(json.toString(), json.similar(new JSONObject("{\"zero\":0,\"one\":1}")));

        // Property values keep their type: the String "1" stays a string and the Integer 2 stays a
        // number in the JSON.
        Properties props = new Properties();
        props.put("a", "1");
        props.put("b", 2);
        assertTrue(DmjUtil.convertPropertiesToJSONObject(props).similar(new JSONObject("{\"a\":\"1\",\"b\":2}")));
        JSONObject nested = new JSONObject().put("n", new JSONArray().put(1)).put("s", "v");
        // Only the top level is converted: each key becomes a map entry, and the nested JSONArray
        // is the same instance, not a copy.
        HashMap map = DmjUtil.convertJsonToHashMap(nested);
        assertEquals(2, map.size());
        assertEquals("v", map.get("s"));
        assertSame(nested.get("n"), map.get("n"));
        // Each lambda stands for a JsonType that returns its own object; toJsonAr keeps the list
        // order.
        JSONArray ar = JsonType.toJsonAr(Arrays.<JsonType>asList(() -> new JSONObject().put("i", 1), () -> new JSONObject().put("i", 2)));
        assertEquals("[{\"i\":1},{\"i\":2}]", ar.toString());
    }

    @Test
    public void textHelpers() {
        // Mixed case, dots, plus tags and multi-part domains are accepted; a domain without a dot
        // and blank text are rejected.
        assertTrue(DmjUtil.isValidEmail("Jo.Doe+x@Mail.Example.co.uk"));
        assertFalse(DmjUtil.isValidEmail("jo@example"));
        assertFalse(DmjUtil.isValidEmail(" "));
        // getIntVal gives null for empty or null text but throws NumberFormatException for text
        // that is not a number.
        assertEquals(Integer.valueOf(42), DmjUtil.getIntVal("42"));
        assertNull(DmjUtil.getIntVal(""));
        assertNull(DmjUtil.getIntVal(null));
        try {
            DmjUtil.getIntVal("4x");
            fail();
        } catch (NumberFormatException expected) {
        }
        // 65432 ms is 1 minute, 5 seconds and 432 ms, written as ":1M:5S:.432ms".
        assertEquals(":1M:5S:.432ms", DmjUtil.formatDurationMS(65432));
        assertEquals("", DmjUtil.longDateToString(null));
        // Only the year and the milliseconds .123 are checked, not the whole text, so the assert
        // holds in any time zone.
        String date = DmjUtil.longDateToString(1500000000123L);
        assertTrue(date, date.contains(" 2017 ") && date.contains(".123 "));
        // With true, getHashCode equals Arrays.deepHashCode of its arguments, nested arrays and
        // nulls included; with false, a null argument throws NullPointerException.
        assertEquals(Arrays.deepHashCode(new Object[] {"a", new Object[] {1, null}}), DmjUtil.getHashCode(true, "a", new Object[] {1, null}));
        try {
            DmjUtil.getHashCode(false, 1, null);
            fail();
        } catch (NullPointerException expected) {
        }
        // Items are joined with the platform line separator; an empty iterator gives null, not
        // empty text.
        assertEquals("a" + NL + "b", DmjUtil.itrToString(Arrays.asList("a", "b").iterator()));
        assertNull(DmjUtil.itrToString(Collections.emptyIterator()));
        assertTrue(DmjUtil.isUnmodifiableCollection(Collections.unmodifiableList(new ArrayList<>())));
        assertFalse(DmjUtil.isUnmodifiableCollection(new ArrayList<>()));
        // Two nulls count as equal; one null against a value is unequal, in either order.
        assertTrue(DmjUtil.areObjectsEqual(null, null) && DmjUtil.areObjectsEqual("a", "a"));
        assertFalse(DmjUtil.areObjectsEqual(null, "a") || DmjUtil.areObjectsEqual("a", null));
        List<String> a = Arrays.asList("a");
        List<String> b = Arrays.asList("b");
        // Both lists given yields a new joined list; one null returns the other list itself; both
        // null returns null.
        assertEquals(Arrays.asList("a", "b"), DmjUtil.concatLists(a, b));
        assertSame(a, DmjUtil.concatLists(a, null));
        assertSame(b, DmjUtil.concatLists(null, b));
        assertNull(DmjUtil.concatLists(null, null));
        // A {0} placeholder is filled from the arguments; a pattern with an unclosed brace comes
        // back unchanged.
        assertEquals("x items", DmjUtil.getErrLogMsgWithArgs("{0} items", "x"));
        assertEquals("{0 items", DmjUtil.getErrLogMsgWithArgs("{0 items", "x"));
        // After the four-argument append the builder holds s, a line break, then a:1; the
        // six-argument call with false, false adds |b:2 with no line break.
        StringBuilder sb = new StringBuilder("s");
        DmjUtil.append(sb, "a", 1);
        DmjUtil.append(sb, "b", 2, false, false);
        assertEquals("s" + NL + "a:1|b:2", sb.toString());
        // A known key resolves to its message text; an unknown key comes back as the key itself.
        assertEquals("The request is not valid.", DmjUtil.getI18NMsg("mdm.api.error.bad_request"));
        assertEquals("no.such.key", DmjUtil.getI18NMsg("no.such.key"));
    }

    @Test
    public void productBasedLink() {
        // Each link is the producturl.buy base plus the path, with the tracking code and
        // server.did as query parts, and the two flags choose which parts go in. With only the
        // device id, '?' is followed directly by '&'.
        with(() -> {
            assertEquals("https://p.example/buy?tc=1&did=D1", DmjUtil.getProductBasedLink("buy", "/buy"));
            assertEquals("https://p.example/buy?&did=D1", DmjUtil.getProductBasedLink("buy", "/buy", false, true));
            assertEquals("https://p.example/buy?tc=1", DmjUtil.getProductBasedLink("buy", "/buy", true, false));
            assertEquals("https://p.example/buy", DmjUtil.getProductBasedLink("buy", "/buy", false, false));
        }, "producturl.buy", "https://p.example", "producturl.trackingcode", "tc=1", "server.did", "D1");
    }

    @Test
    public void debugLogFollowsOpSettingsAndSecureLogLogs() throws Exception {
        // Records go to a handler on this logger so the test can read the level and formatted
        // message of each record in order.
        Logger logger = Logger.getLogger(DmjUtilTest.class.getName());
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // formatMessage fills {0}-style parameters, so "on {0}" with x is recorded as "on
                // x".
                logged.add(r.getLevel() + " " + new SimpleFormatter().formatMessage(r));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // A config with one feature on and one off; framework.config names it only inside the with
        // block below.
        File config = File.createTempFile("framework", ".json");
        Files.write(config.toPath(), "{\"opSettings\":{\"featOn\":true,\"featOff\":false}}".getBytes());
        logger.addHandler(handler);
        try {
            // Under this config each featOn call first logs a WARNING that debug logging is on,
            // then its message. featOff and featNone log nothing. The secure call made at WARNING
            // is recorded at INFO, as the expected list shows.
            with(() -> {
                DmjUtil.debugLog("featOn", logger, Level.INFO, "C", "m", "on {0}", false, "x");
                DmjUtil.debugLog("featOn", logger, Level.WARNING, "C", "m", "secure", true);
                DmjUtil.debugLog("featOff", logger, Level.INFO, "C", "m", "off", false);
                DmjUtil.debugLog("featNone", logger, Level.INFO, "C", "m", "none", false);
            }, "framework.config", config.getPath());
            // Here framework.config has its earlier value again, and this call is expected to log
            // nothing.
            DmjUtil.debugLog("featOn", logger, Level.INFO, "C", "m", "no config", false);
            // secureLog at FINE and secureInfoLog are both recorded at INFO with their parameters
            // filled.
            DmjUtil.secureLog(logger, Level.FINE, "C", "m", "sec {0}", "p");
            DmjUtil.secureInfoLog(logger, "C", "m", "info {0}", "q");
        } finally {
            // The handler is removed and the temp file deleted even when logging throws, so the
            // logger is left as it was.
            logger.removeHandler(handler);
            config.delete();
        }
        // Exactly six records are expected, and each featOn warning comes just before its own
        // message.
        assertEquals(Arrays.asList("WARNING featOn DebugLog is enabled", "INFO on x", "WARNING featOn DebugLog is enabled",
                "INFO secure", "INFO sec p", "INFO info q"), logged);
    }
}
