/*
 * Checks how API errors get their messages and how they serialize and compare. Messages are looked
 * up by i18n key in the application resources. A locale with no bundle of its own falls back to
 * the default text, and an unknown key becomes the message itself, with its args formatted in. The
 * JSON form carries the code and both descriptions, and adds the resolution only when one is set.
 * Equality and hash code ignore args, but not the resolution, status or key.
 */
package com.me.dmj.core.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.me.dmj.op.error.DmjOpErr;
import com.me.dmj.test.DmjStart;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DmjApiErrorTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    @Test
    public void messagesComeFromApplicationResources() {
        DmjApiError core = DmjCoreErr.getInstance().invalidDeltaToken;
        assertEquals("The delta token is not valid for this request.", core.getErrorString());
        assertEquals(core.getErrorString(), core.getLocalizedErrorString());
        assertEquals("NAT settings have not been configured.", DmjOpErr.getInstance().natNotConfigured.getLocalizedErrorString());
        // A locale without a bundle of its own falls back to ApplicationResources.
        assertEquals(core.getErrorString(), core.toBuilder().setLocale(Locale.JAPANESE).build().getLocalizedErrorString());
        // An unknown key gives the key, with the args formatted in.
        DmjApiError unknown = DmjApiError.newBuilder().setErrorI18nKey("no.such.key {0}").setArgs(new Object[] {"x"}).build();
        assertEquals("no.such.key x", unknown.getErrorString());
        assertEquals("no.such.key x", unknown.getLocalizedErrorString());
    }

    @Test
    public void toJsonEqualsAndHashCode() {
        DmjApiError bad = DmjCoreErr.getInstance().badRequest;
        JSONObject json = bad.toJSONObject();
        // With no resolution set there are exactly three keys: error_code, error_description and
        // localized_error_description.
        assertEquals(3, json.length());
        assertEquals("COM0014", json.get("error_code"));
        assertEquals(bad.getErrorString(), json.get("error_description"));
        assertEquals(bad.getLocalizedErrorString(), json.get("localized_error_description"));
        assertFalse(json.has("resolution"));
        DmjApiError retry = bad.toBuilder().setErrorResolution("Retry").setArgs(new Object[] {1}).build();
        assertEquals("Retry", retry.toJSONObject().get("resolution"));
        // Args do not count: equal errors have equal hash codes.
        DmjApiError retry2 = bad.toBuilder().setErrorResolution("Retry").setArgs(new Object[] {2}).build();
        assertEquals(retry, retry2);
        assertEquals(retry.hashCode(), retry2.hashCode());
        // A builder copy with nothing changed hashes the same as the original.
        assertEquals(bad.hashCode(), bad.toBuilder().build().hashCode());
        // Each of these differs from badRequest in one part only: the resolution, the error
        // constant, the HTTP status, or the i18n key.
        assertNotEquals(bad, retry);
        assertNotEquals(bad, DmjCoreErr.getInstance().invalidPagingParams);
        assertNotEquals(bad, bad.toBuilder().setHttpStatus(401).build());
        assertNotEquals(bad, bad.toBuilder().setErrorI18nKey("mdm.api.error.unauthorized").build());
    }
}
