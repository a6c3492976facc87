/*
 * Exercises the ByteAble serializer across its field kinds: full and one-byte ints (signed and
 * unsigned), longs, bytes, strings, booleans, boxed values, byte arrays, lists, nested objects and
 * a ByteAble enum, each tagged with a ByteSerial id. An object must come back through raw bytes,
 * Base64 and a slow stream with the same bytes and the same JSON. A truncated input must fail with
 * IOException.
 */
package com.me.dmj.core.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.me.dmj.test.DmjStart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ByteAbleTest {

    @BeforeClass
    public static void start() throws Exception {
        DmjStart.start();
    }

    public enum Kind implements ByteAble {
        A, B;

        @Override
        public byte getStrictnessConfig(Class<? extends ByteAble> baseClass) {
            return (byte) ordinal();
        }

        public static Kind get(byte b) {
            return values()[b];
        }
    }

    static final class Item implements ByteAble {
        @ByteSerial(id = 1) int i = -7;
        /**
         * As one-byte ints, -100 fits a signed byte, while 200 fits only as unsigned. That is why
         * usmall reads back as 200 rather than -56.
         */
        @ByteSerial(id = 2, oneByteInt = true) int small = -100;
        @ByteSerial(id = 3, oneByteInt = true, unsigned = true) int usmall = 200;
        @ByteSerial(id = 4) long l = 1L << 40;
        @ByteSerial(id = 5) byte b = -3;
        @ByteSerial(id = 6) String s = "héllo";
        /**
         * 127 x characters, the largest count a signed byte holds; the test checks the whole
         * string comes back.
         */
        @ByteSerial(id = 7, oneByteInt = true) String shortS = new String(new char[127]).replace('\0', 'x');
        @ByteSerial(id = 8) boolean z;
        @ByteSerial(id = 9) Boolean zw = true;
        @ByteSerial(id = 10) Integer iw = 5;
        @ByteSerial(id = 11) Long lw = -9L;
        @ByteSerial(id = 12) byte[] bytes = {1, 2};
        @ByteSerial(id = 13) java.util.List<Item> items;
        @ByteSerial(id = 14) java.util.List<Long> longs = Arrays.asList(4L, 5L);
        @ByteSerial(id = 15) Item nested;
        @ByteSerial(id = 16) Kind kind = Kind.B;
    }

    static final class Box<T> implements ByteAble {
        @ByteSerial(id = 1) Long n;
    }

    /** A generic ByteAble field and a list whose element type the serializer does not write. */
    static final class Odd implements ByteAble {
        @ByteSerial(id = 1) Box<String> box = new Box<>();
        @ByteSerial(id = 2) java.util.List<String> names = Arrays.asList("a", null);
        @ByteSerial(id = 3) int after;
    }

    private static Item full() {
        Item item = new Item();
        // empty leaves every nullable field null, so nulls are written for the strings, wrappers,
        // array, lists, nested object and enum. It is used both as the nested object and as a list
        // element.
        Item empty = new Item();
        empty.s = empty.shortS = null;
        empty.zw = null;
        empty.iw = null;
        empty.lw = null;
        empty.bytes = null;
        empty.longs = null;
        empty.kind = null;
        item.nested = empty;
        item.items = Arrays.asList(empty, new Item());
        return item;
    }

    @Test
    public void everyFieldKindComesBackThroughBytesAndBase64() throws Exception {
        Item item = full();
        byte[] bytes = item.byteObj().getBytes();
        Item back = ByteAble.deByteObj(bytes, Item.class);
        Item back64 = ByteAble.deByteBase64Obj(new String(item.base64ByteObj()), Item.class);
        JSONObject json = item.toJson();
        for (Item copy : new Item[] {back, back64}) {
            // Writing each copy again must give identical bytes, which checks every field, not
            // just those asserted below.
            assertArrayEquals(bytes, copy.byteObj().getBytes());
            assertTrue(json.similar(copy.toJson()));
        }
        assertEquals(item.shortS, back.shortS);
        assertEquals(200, back.usmall);
        assertEquals(Kind.B, back.kind);
        assertNull(back.nested.kind);
        assertEquals(200, json.getInt("usmall"));
        assertEquals("B", json.getString("kind"));
        assertEquals(2, json.getJSONArray("items").length());
        assertEquals(2, json.getJSONArray("longs").length());
        // Byte arrays appear in the JSON as Base64, so {1, 2} becomes AQI=.
        assertEquals("AQI=", json.getString("bytes"));
        assertEquals(JSONObject.NULL, json.getJSONObject("nested").opt("iw"));
    }

    @Test
    public void aStreamThatHandsOverOneByteAtATimeIsReadWhole() throws Exception {
        byte[] bytes = full().byteObj().getBytes();
        InputStream trickle = new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read call hands over at most one byte, so a reader must keep reading until
                // it has all the bytes it needs.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(bytes, ByteAble.deByteObj(trickle, Item.class).byteObj().getBytes());
    }

    /**
     * The timeout turns a read that never finishes into a test failure.
     */
    @Test(timeout = 20000)
    public void fieldsAfterAGenericByteAbleAndANullInAnUnwrittenListAreReadInPlace() throws Exception {
        Odd odd = new Odd();
        odd.box.n = 42L;
        odd.after = 7;
        Odd back = ByteAble.deByteObj(odd.byteObj().getBytes(), Odd.class);
        // box.n and after coming back as 42 and 7 show that the two fields before after are read
        // exactly up to where the next field begins.
        assertEquals(Long.valueOf(42), back.box.n);
        assertEquals(7, back.after);
    }

    @Test
    public void truncatedStreamFailsWithIOException() throws Exception {
        byte[] bytes = full().byteObj().getBytes();
        // Inputs cut by one byte, cut to 40 bytes, and empty are each refused with IOException
        // instead of yielding an object.
        for (int len : new int[] {bytes.length - 1, 40, 0}) {
            assertThrows(IOException.class, () -> ByteAble.deByteObj(Arrays.copyOf(bytes, len), Item.class));
        }
    }
}
