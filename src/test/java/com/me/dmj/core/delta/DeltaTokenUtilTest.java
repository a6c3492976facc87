/*
 * Checks that a delta token made for a request path is accepted only when it is read back against
 * that same path, and that a token for another path or in a malformed form is refused with the
 * invalid-delta-token error. The query string is not part of the check: a token made with limit=5
 * reads back with offset=2 and gives the same request timestamp. The application is started once
 * before the tests.
 */
package com.me.dmj.core.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.test.DmjStart;

import java.net.URLDecoder;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeltaTokenUtilTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    /**
     * Gives the URL-decoded token for a path, in the form the two-argument constructor takes.
     */
    private static String token(String url) throws Exception {
        return URLDecoder.decode(new DeltaTokenUtil(url).getDeltaToken(), "UTF-8");
    }

    @Test
    public void tokenReadsBackForTheSamePath() throws Exception {
        DeltaTokenUtil made = new DeltaTokenUtil("/api/x?limit=5");
        // The token travels URL-encoded; the REST layer decodes the query parameter.
        String token = URLDecoder.decode(made.getDeltaToken(), "UTF-8");
        assertEquals(made.getRequestTimestamp(), new DeltaTokenUtil(token, "/api/x?offset=2").getRequestTimestamp());
    }

    @Test
    public void otherPathOrMalformedTokenIsRefused() throws Exception {
        // Three refusals: a token made for /api/x read against /api/y, the bare Base64 of the
        // path, and a token made for /api/x::1 read against /api/x.
        String[][] cases = {{token("/api/x"), "/api/y"}, {Base64.toBase64String("/api/x".getBytes()), "/api/x"},
                {token("/api/x::1"), "/api/x"}};
        for (String[] c : cases) {
            try {
                new DeltaTokenUtil(c[0], c[1]);
                fail(c[0]);
            } catch (DmjAPIException e) {
                assertSame(DmjCoreErr.getInstance().invalidDeltaToken, e.getDmjApiError());
            }
        }
    }
}
