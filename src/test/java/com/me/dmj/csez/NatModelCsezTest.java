/*
 * In Csez mode, checks which HTTPS port the NAT model takes when no NAT address is set, for
 * combinations of product flags and server.https.port. All six properties are cleared first and
 * put back afterwards. The model is reset for each case and at the end.
 */
package com.me.dmj.csez;

import static org.junit.Assert.assertEquals;

import com.me.dmj.core.util.DmjUtil;

import org.junit.BeforeClass;
import org.junit.Test;

public class NatModelCsezTest {

    @BeforeClass
    public static void start() throws Exception {
        CsezStart.start();
    }

    @Test
    public void unsetPortTakesTheProductDefault() {
        // Only the first five keys are set per case; nat.address stays cleared throughout.
        String[] keys = {"product.sas", "product.mdmp", "product.dc", "product.msp", "server.https.port", "nat.address"};
        // sas, mdmp, dc, msp, server.https.port, then the port expected
        String[][] cases = {{"true", "true", "true", null, null, "443"}, {null, "true", null, "true", null, "9343"},
                {null, "true", null, null, null, "9383"}, {null, null, "true", "true", null, "8041"},
                {null, "true", "true", null, null, "8383"}, {null, null, null, null, null, "-1"},
                {"true", null, null, null, "1234", "1234"}};
        String[] old = new String[keys.length];
        for (int k = 0; k < keys.length; k++) {
            old[k] = System.clearProperty(keys[k]);
        }
        try {
            // For example, mdmp with msp gives 9343, no flags at all gives -1, and an explicit
            // server.https.port of 1234 wins over the sas flag.
            for (String[] c : cases) {
                for (int k = 0; k < 5; k++) {
                    set(keys[k], c[k]);
                }
                DmjUtil.resetNatModel();
                // The message lists the case's values, so a failure shows which row broke.
                assertEquals(String.join(",", c), Integer.parseInt(c[5]), DmjUtil.getNatModel().getHttpsPort());
            }
        } finally {
            for (int k = 0; k < keys.length; k++) {
                set(keys[k], old[k]);
            }
            DmjUtil.resetNatModel();
        }
    }

    private static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
