/*
 * Exercises IdAuthorizer's convertStringListToLongAr through a no-op lambda. Long, Integer and
 * numeric String entries should come back as Longs in their original order, and non-numeric text
 * should throw NumberFormatException.
 */
package com.me.dmj.core;

import static org.junit.Assert.assertArrayEquals;

import com.me.dmj.test.DmjStart;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdAuthorizerTest {

    private final IdAuthorizer authorizer = (customer, user, resource, ids) -> { };

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    @Test
    public void convertStringListToLongArTakesLongsIntegersAndNumericText() {
        assertArrayEquals(new Long[] {3L, 4L, 5L}, authorizer.convertStringListToLongAr(Arrays.asList(3L, 4, "5")));
    }

    @Test(expected = NumberFormatException.class)
    public void convertStringListToLongArRefusesOtherText() {
        authorizer.convertStringListToLongAr(Arrays.asList(1L, "x"));
    }
}
