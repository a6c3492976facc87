/*
 * Encodes values into a compact big-endian byte format and decodes them back, with each Byter set
 * to write or to read when it is constructed. Every public write or parse call goes through
 * internalProxyForWrite or internalProxyForRead, which pick the private worker by enum, track
 * nesting depth for indented log lines and log size or read-count changes. Writes go into
 * internalBos or a caller-supplied stream through the shared 8-byte writeBuff, and finishWriting
 * freezes them into iBar plus a meta prefix. Reads pull exact byte counts from an InputStream into
 * the reusable readBuff, advance parseRead and feed each byte to a base64 collector. Nested
 * ByteAble values are handled by a fresh child Byter through SerializationUtil, and in both
 * directions an optional debug stream mirrors the raw bytes.
 */
package com.me.dmj.core.serialize;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;

/**
 * The {@code Byter} class aggregates methods for parsing byte streams and writing into byte streams.
 * It keeps track of the relevant parse and write buffers as it interacts with the byte streams.
 *
 * <p>
 * The serializing and de-serializing of object fields happens by using an incoming
 * {@code Byter} object, and finishes with either returning the parsed data in the case of de-serializing,
 * or with creating a {@code Byter} object containing the serialized version of the object data
 * for later retrieval via the {@code getBytes} method.
 */
@SuppressWarnings({"SameParameterValue", "UnusedReturnValue"})
public final class Byter {

    // Write mode gets an 8-byte scratch buffer and an internal output stream; read mode instead
    // gets a base64 encoder with a collecting stream, and parse methods need that branch because
    // readIntoBuff writes every byte into base64OsForRead.
    public Byter(final boolean write) {
        this.write = write;

        // Pre-sized to MSG_MAX_LEN characters, so every Byter reserves this capacity, including
        // each child Byter created for a nested object.
        this.logBuilder = new StringBuilder(MSG_MAX_LEN);
        if (write) {
            SerializationUtil.debugLog(Level.INFO, _S_CLASS_NAME, "Byter", "byter created in write mode");
            // Sized to Long.BYTES so one buffer can hold the widest value put into it: a byte, an
            // int or a long.
            this.writeBuff = ByteBuffer.allocate(Long.BYTES);
            this.internalBos = new ByteArrayOutputStream(BYTE_ARRAY_INITIAL_LEN);
        }
        else {
            SerializationUtil.debugLog(Level.INFO, _S_CLASS_NAME, "Byter", "byter created in parse read mode");
            this.writeBuff = null;
            this.internalBos = null;
            // Every byte consumed by readIntoBuff passes through this encoder, so base64OsCollect
            // gathers the base64 text of all input parsed by this Byter; parseByteAble0 reads a
            // child's collection from it.
            this.base64OsCollect = new ByteArrayOutputStream();
            this.base64OsForRead = Base64.getEncoder().wrap(this.base64OsCollect);
        }
        this.parseRead = 0;
        this.debugBos = null;
    }

    // DEFAULT_WRITE_BYTER is false, so the no-argument form builds a read-mode Byter.
    public Byter() {
        this(DEFAULT_WRITE_BYTER);
    }

    // Once started, each worker that writes to a stream or reads through readIntoBuff also copies
    // its bytes into debugBos, until a later call swaps in an empty stream and drops what was
    // gathered.
    void startDebugCollection() {
        //closes a previous collection, if any, before starting a new one
        try {
            if (this.debugBos != null) {
                this.debugBos.close();
            }
        }
        catch (Exception e) {
            SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
        }
        finally {
            this.debugBos = null;
        }
        this.debugBos = new ByteArrayOutputStream(BYTE_ARRAY_INITIAL_LEN);
    }

    // Takes a snapshot into debugBuff but leaves debugBos in place, so mirroring goes on and a
    // later call replaces the snapshot with a longer one; with no collection started, debugBuff
    // keeps its earlier value.
    void stopDebugCollection() {
        if (this.debugBos != null) {
            this.debugBuff = debugBos.toByteArray();
        }
    }

    // Holds the last snapshot from stopDebugCollection, or null if none has been taken.
    byte[] getDebugCollection() {
        return debugBuff;
    }

    // Selects which private write worker internalProxyForWrite runs; the constant name also
    // appears in its start and end log lines.
    private enum WriteSerializationType {
        WRITE_OBJ_NULL_STATUS, WRITE_INT_NATIVE, WRITE_STRING, WRITE_BOOLEAN_WRAPPER, WRITE_LONG_NATIVE, WRITE_LIST,
        WRITE_BYTEABLE, WRITE_LONG_WRAPPER, WRITE_INT_WRAPPER, WRITE_BYTEABLE_CLASS, WRITE_BOOLEAN_NATIVE,
        WRITE_BYTE, WRITE_BYTE_ARRAY
    }

    // Selects which private parse worker internalProxyForRead runs and labels its log lines.
    private enum ReadDeSerializationType {
        PARSE_INT_NATIVE, PARSE_STRING, PARSE_LONG_NATIVE, PARSE_LIST,
        PARSE_BYTEABLE, PARSE_OBJ_NULL_STATUS, PARSE_BOOLEAN_WRAPPER, PARSE_BOOLEAN_NATIVE,
        PARSE_LONG_WRAPPER, PARSE_INT_WRAPPER, PARSE_BYTEABLE_CLASS,
        PARSE_BYTE, PARSE_BYTE_ARRAY
    }

    private static final String _S_CLASS_NAME = "Byter";

    private final static boolean DEFAULT_WRITE_BYTER = false;
    // Limit in characters for logBuilder; appendToLogBuilder empties the builder before a message
    // would reach it.
    private static final int MSG_MAX_LEN= 128000;
    // Depth of nested proxy calls; it starts at -1 so the outermost call, after its increment, is
    // level 0 with no indent.
    private int logIndent = -1;
    // indentStr caches the current indent, and indentBuilder holds the two-space levels built so
    // far; getLogMsgIndent reuses both across calls.
    private String indentStr;
    private StringBuilder indentBuilder;

    private byte[] debugBuff;
    private final boolean write;
    //writeBuff used for writing ints, longs etc directly into the target stream
    private final ByteBuffer writeBuff;
    //debugBos, if not null, will collect the bytes which are written or read
    private ByteArrayOutputStream debugBos;
    // Set to null by log(), after which appendToLogBuilder ignores every message.
    private StringBuilder logBuilder;
    /*parseRead is the parameter for keeping the read pointer for builds in parse read mode*/
    private int parseRead;
    // Target for writes made without a stream argument; it exists only in write mode, and
    // finishWriting copies its bytes into iBar.
    private final ByteArrayOutputStream internalBos;
    // Snapshot of internalBos taken once by finishWriting; getBytes returns null until then.
    private byte[] iBar = null;
    // Built by finishWriting: the iBar length plus strictness config, a single null byte for a
    // null object, or nothing for an enum.
    private byte[] metaBar = null;
    // Initial capacity for internalBos and debug streams, and also the largest chunk readIntoBuff
    // asks the stream for in one call.
    private final static int BYTE_ARRAY_INITIAL_LEN = 16384;
    // Reusable read target that each parse fills from index 0, so its contents hold only until the
    // next read.
    private byte[] readBuff = null;

    private OutputStream base64OsForRead;
    private ByteArrayOutputStream base64OsCollect;

    // Returns two spaces per logIndent level and reuses the cached string while the depth is
    // unchanged. With fewer levels in the builder than needed, the missing levels are appended and
    // the whole builder is used; with more, a prefix of it is taken.
    String getLogMsgIndent() {
        if (indentBuilder != null) {
            // Each level is two characters, so half the builder length is the number of levels it
            // holds.
            final int indentLen = indentBuilder.length() / 2;
            if (indentLen > logIndent) {
                indentStr = indentBuilder.substring(0, Math.max(0, logIndent));
            }
            else if (indentLen < logIndent) {
                final int diff = logIndent - indentLen;
                appendIndents(diff);
                indentStr = indentBuilder.toString();
            }
            else if (indentBuilder.length() != indentStr.length()) {
                indentStr = indentBuilder.toString();
            }
        }
        else {
            indentBuilder = new StringBuilder();
            appendIndents(logIndent);
            indentStr = indentBuilder.toString();
        }
        return indentStr;
    }

    private void appendIndents(int count) {
        for (int i = 0; i < count; i++) {
            indentBuilder.append("  ");
        }
    }

    // A stream passed by the caller takes precedence; otherwise writes go to internalBos, which
    // only write mode creates.
    private ByteArrayOutputStream getBos(ByteArrayOutputStream bos) {
        return bos != null ? bos : internalBos;
    }

    // Total bytes consumed so far, including those read by child byters in parseByteAble0;
    // parseList0 measures elements by the change in this count.
    int getParseRead() {
        return this.parseRead;
    }

    private Byter internalProxyForWrite(WriteSerializationType internalMethod, Object obj, Object... args) throws IOException {
        return internalProxyForWrite(internalMethod, obj, null, args);
    }

    private Byter internalProxyForWrite(WriteSerializationType internalMethod, Object obj, ByteSerial bs, Object... args) throws IOException {
        return internalProxyForWrite(internalMethod, null, obj, bs, args);
    }

    private Byter internalProxyForWrite(WriteSerializationType internalMethod, ByteArrayOutputStream bos, Object obj, Object... args) throws IOException {
        return internalProxyForWrite(internalMethod, bos, obj, null, args);
    }

    // Every write passes through here: missing stream and ByteSerial arguments arrive as null, the
    // stream is resolved, the worker runs, and the finally block logs how many bytes it added.
    // Nested writes made by a worker re-enter this method, so logIndent rises and their log lines
    // are indented one level deeper.
    private Byter internalProxyForWrite(WriteSerializationType internalMethod, ByteArrayOutputStream bos, Object obj, ByteSerial bs, Object... args) throws IOException {
        logIndent++;
        int lenBeforeWrite = 0;
        String logMsgIndent = null;
        try {
            bos = getBos(bos);
            // Subtracted from the size afterwards; for example, a 4-byte int written into a stream
            // already holding 10 bytes logs len written:4.
            lenBeforeWrite = bos.size();
            logMsgIndent = getLogMsgIndent();
            appendToLogBuilder("{0}---lenBeforeWrite:{1} {2} start---", logMsgIndent, lenBeforeWrite, internalMethod);
            switch (internalMethod) {
                case WRITE_OBJ_NULL_STATUS:
                    this.writeObjNullStatus0(logMsgIndent, bos, obj);
                    return null;
                case WRITE_INT_NATIVE:
                    return this.writeIntNative0(logMsgIndent, bos, (Integer) obj, bs);
                case WRITE_STRING:
                    return this.writeString0(logMsgIndent, bos, (String) obj, bs);
                case WRITE_BOOLEAN_WRAPPER:
                    return this.writeBooleanWrapper0(logMsgIndent, bos, (Boolean) obj);
                case WRITE_LONG_NATIVE:
                    return this.writeLongNative0(logMsgIndent, bos, (Long) obj);
                case WRITE_LIST:
                    return this.writeList0(logMsgIndent, bos, (List<?>) obj, args);
                case WRITE_BYTEABLE:
                    // The field class travels as the first vararg and is passed on to
                    // SerializationUtil.serialize.
                    return this.writeByteAble0(logMsgIndent, bos, (ByteAble) obj, (Class<ByteAble>) args[0]);
                case WRITE_LONG_WRAPPER:
                    return this.writeLongWrapper0(logMsgIndent, bos, (Long) obj);
                case WRITE_INT_WRAPPER:
                    return this.writeIntWrapper0(logMsgIndent, bos, (Integer) obj);
                case WRITE_BOOLEAN_NATIVE:
                    return this.writeBooleanNative0(logMsgIndent, bos, (Boolean) obj);
                case WRITE_BYTE:
                    return this.writeByte0(logMsgIndent, bos, (Byte) obj);
                case WRITE_BYTE_ARRAY:
                    return this.writeByteArray0(logMsgIndent, bos, (byte[]) obj);
                default:
                    return null;
            }
        }
        finally {
            // The end line uses the indent captured on entry, so start and end lines line up
            // whatever logIndent has become.
            logIndent--;
            final int lenAfterWrite = bos.size();
            appendToLogBuilder("{0}---lenAfterWrite:{1}, len written:{2} {3} end---", logMsgIndent, lenAfterWrite, (lenAfterWrite - lenBeforeWrite), internalMethod);
        }
    }

    // Each message starts on a new line and is formatted by MessageFormat, with {n} taking the
    // n-th argument. If it would bring the builder to MSG_MAX_LEN or beyond, actuallyLog first
    // empties the builder, so the text restarts with this message.
    public void appendToLogBuilder(String s, Object... args) {
        if (this.logBuilder != null) {
                final String finalMsg = System.lineSeparator() + MessageFormat.format(s, args);
                final int curLength = logBuilder.length();
                if ((curLength + finalMsg.length()) >= MSG_MAX_LEN) {
                        actuallyLog();
                }
                logBuilder.append(finalMsg);
        }
    }

    // Read counterpart of internalProxyForWrite: each case expects its ByteSerial or class
    // arguments at fixed vararg positions, and parseRead before and after the call shows in the
    // log how many bytes were consumed. Primitive results come back boxed, and the public methods
    // cast them back.
    private Object internalProxyForRead(ReadDeSerializationType internalMethod, InputStream is, Object... args) throws IOException {
        logIndent++;
        String logMsgIndent = null;
        final int parseReadBefore = this.parseRead;
        try {
            logMsgIndent = getLogMsgIndent();
            appendToLogBuilder("{0}--- begin -> parseReadBefore:{1} {2} ---", logMsgIndent, parseReadBefore, internalMethod);
            switch (internalMethod) {
                case PARSE_INT_NATIVE:
                    return this.parseIntNative0(logMsgIndent, is, (ByteSerial) args[0]);
                case PARSE_STRING:
                    return this.parseString0(logMsgIndent, is, (ByteSerial) args[0]);
                case PARSE_LONG_NATIVE:
                    return this.parseLongNative0(logMsgIndent, is);
                case PARSE_LIST:
                    return this.parseList0(logMsgIndent, is, (Class<?>) args[0], (ByteSerial) args[1]);
                case PARSE_BYTEABLE:
                    return this.parseByteAble0(logMsgIndent, is, (Class<ByteAble>) args[0]);
                case PARSE_BOOLEAN_WRAPPER:
                    return this.parseBooleanWrapper0(logMsgIndent, is);
                case PARSE_BOOLEAN_NATIVE:
                    return this.parseBooleanNative0(logMsgIndent, is);
                case PARSE_OBJ_NULL_STATUS:
                    return this.parseObjNullStatus0(logMsgIndent, is);
                case PARSE_LONG_WRAPPER:
                    return this.parseLongWrapper0(logMsgIndent, is);
                case PARSE_INT_WRAPPER:
                    return this.parseIntWrapper0(logMsgIndent, is);
                case PARSE_BYTE:
                    return this.parseByte0(logMsgIndent, is);
                case PARSE_BYTE_ARRAY:
                    return this.parseByteArray0(logMsgIndent, is, (ByteSerial) args[0]);
                default:
                    return null;
            }
        }
        finally {
            final int parseReadAfter = this.parseRead;
            appendToLogBuilder("{0}--- end -> parseReadAfter:{1} len read:{2} {3} ---", logMsgIndent, parseReadAfter, (parseReadAfter - parseReadBefore), internalMethod);
            logIndent--;
        }
    }

    /**
     * a buffer array is ensured to be lengthy enough to read directly the no. of subsequent bytes in lenToBeRead from the stream. Then
     * it is read, and according checks are done to see the whether the correct no. of bytes have been read afterwards.
     *
     * This method also writes the bytes read into the debugBos, if the Byter instance already has it existing, and into
     * the base64 collecting stream.
     *
     * It is finally returned. The buffer array may have been resized if it was not big enough already.
     *
     * @param off  offset for this read
     * @param lenToBeRead no. of len to be read
     * @param is the source input stream
     * @param buff buffer array, preferably not null
     * @return buffer array which is returned back, maybe not the same array that was given if it had to by resized within this methd
     * @throws IOException if the stream ends before lenToBeRead bytes are read or the length is negative
     */
    private byte[] readIntoBuff(int off, int lenToBeRead, InputStream is, byte[] buff) throws IOException {
        // Reads in chunks of at most BYTE_ARRAY_INITIAL_LEN bytes and grows buff only ahead of
        // each chunk, so a huge length from corrupt data does not allocate its full size before
        // any data arrives. For example, 40000 bytes read into an empty buffer arrive as 16384,
        // 16384 and 7232 bytes while the array grows to 16384, 32768 and then exactly 40000.
        if (lenToBeRead > 0) {
            int lenReadActually = 0;
            while (lenReadActually < lenToBeRead) {
                final int pos = off + lenReadActually;
                final int remaining = lenToBeRead - lenReadActually;
                final int chunkLen = Math.min(remaining, BYTE_ARRAY_INITIAL_LEN);
                buff = growForRead(buff, pos, chunkLen, remaining);
                // InputStream.read may return fewer bytes than asked for, so the loop continues
                // from the new position until the full length is in or the stream ends.
                final int chunkRead = is.read(buff, pos, chunkLen);
                if (chunkRead == -1) {
                    // End of stream before any byte raises EOFException; an end after some bytes
                    // leaves the loop, and the length check below raises StreamCorruptedException.
                    if (lenReadActually == 0) {
                        throw new EOFException("stream end reached");
                    }
                    break;
                }
                if (this.debugBos != null) {
                    this.debugBos.write(buff, pos, chunkRead);
                }
                this.base64OsForRead.write(buff, pos, chunkRead);
                lenReadActually += chunkRead;
            }
            if (lenToBeRead != lenReadActually) {
                throw new StreamCorruptedException(MessageFormat.format("lenToBeRead:{0} lenReadActually:{1} do not match", lenToBeRead, lenReadActually));
            }
            // A completed read advances parseRead by exactly lenToBeRead, which the list parser
            // relies on to size elements.
            if (this.parseRead != -1) {
                this.parseRead += lenReadActually;
            }
        }
        else if (lenToBeRead == 0) {
            // Nothing is read and buff comes back unchanged, so parseByteArray0 returns its empty
            // starting array for a zero length.
            SerializationUtil.LOGGER.log(Level.WARNING, "len to be read bis 0, so not reading anything");
        }
        else{
            // Negative lengths, such as a corrupt length prefix, are rejected before anything is
            // read.
            throw new StreamCorruptedException(MessageFormat.format("parseRead:{0} , lenToBeRead:{1} , parseRead + lenToBeRead :{2}", this.parseRead, lenToBeRead, (this.parseRead + lenToBeRead)));

        }
        return buff;
    }

    // Fills the buffer from index 0, overwriting what it held.
    private byte[] readIntoBuff(int lenToBeRead, InputStream is, byte[] buff) throws IOException {
        return readIntoBuff(0, lenToBeRead, is , buff);
    }

    // Returns buff when it already fits the next chunk; otherwise it grows to at least double its
    // length, capped at pos + remaining, the end of the whole read, so growth is geometric and the
    // last step ends at exactly the requested size. ensureCapacity carries over only the first pos
    // bytes, which are the ones already read.
    private static byte[] growForRead(byte[] buff, int pos, int chunkLen, int remaining) {
        final int needed = pos + chunkLen;
        if (buff != null && buff.length >= needed) {
            return buff;
        }
        final int current = buff == null ? 0 : buff.length;
        final int target = (int) Math.min((long) pos + remaining, Math.max((long) needed, 2L * current));
        return ensureCapacity(buff, pos, target - pos);
    }

    private void readIntoBuff(int lenToBeRead, InputStream is) throws IOException {
        // Stores the possibly reallocated array back so later parses reuse the grown buffer.
        this.readBuff = readIntoBuff(lenToBeRead, is, this.readBuff);
    }

    public void writeObjNullStatus(Object obj) throws IOException {
        internalProxyForWrite(WriteSerializationType.WRITE_OBJ_NULL_STATUS, obj);
    }

    public void writeObjNullStatus(Object obj, ByteArrayOutputStream bos) throws IOException {
        internalProxyForWrite(WriteSerializationType.WRITE_OBJ_NULL_STATUS, bos, obj);
    }

    private void writeObjNullStatus0(String logMsgIndent, ByteArrayOutputStream bos, Object obj) throws IOException {
        // obj != null is never null, so the byte is 1 for a present object and -1 for null, never
        // 0.
        final byte boolByte = getBoolByteInByte(obj != null);
        appendToLogBuilder("{0}obj {1}null", logMsgIndent, boolByte == 1? "not " : "");
        writeByte(boolByte, bos);
    }

    public boolean parseObjNullStatus(InputStream is) throws IOException {
        return (boolean) internalProxyForRead(ReadDeSerializationType.PARSE_OBJ_NULL_STATUS, is);
    }

    // Only -1 means null; any other byte, 0 included, counts as present.
    private boolean parseObjNullStatus0(String logMsgIndent, InputStream is) throws IOException {
        final byte boolByte = parseByte(is);
        final boolean isNull = boolByte == -1;
        appendToLogBuilder("{0}obj {1}null", logMsgIndent, boolByte == -1? "" : "not ");
        return isNull;
    }

    /**
     * write the str into the builder
     *
     * @param str        string argument, may be null
     * @return the build for further interaction
     * @throws IOException
     */
    public Byter writeString(String str) throws IOException {
        return writeString(str, (ByteSerial) null);
    }

    // bs decides whether the length prefix is one byte or four, and the reader must pass a
    // ByteSerial with the same oneByteInt setting.
    public Byter writeString(String str, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_STRING, str, bs);
    }

     public Byter writeString(String str, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_STRING, bos, str);
    }

    // A non-null string becomes a length prefix followed by its UTF-8 bytes, and null becomes the
    // single byte -1. With oneByteInt the prefix is length - 128, so lengths 0 to 255 map to -128
    // to 127; a 10-byte string gets -118.
    private Byter writeString0(String logMsgIndent, ByteArrayOutputStream bos, String str, ByteSerial bs) throws IOException {
        int sBarLen = -1;
        byte[] sBar = null;
        final boolean oneByteInt = bs != null && bs.oneByteInt();
        if (str != null) {
            appendToLogBuilder("{0}writing string:{1}", logMsgIndent, str);
            sBar = str.getBytes(StandardCharsets.UTF_8);
            sBarLen = sBar.length;
            //a length of 127 would be written as the null status byte -1, so the string is prefixed
            if (oneByteInt && sBarLen == Byte.MAX_VALUE) {
                // The 16-character prefix turns a 127-byte string into 143 bytes, whose prefix
                // byte is 15.
                final String newSafeStr = "_|_DMJ_PREFIX_|_" + str;
                appendToLogBuilder("{0}writing new Safe string:{1}", logMsgIndent, newSafeStr);
                sBar = newSafeStr.getBytes(StandardCharsets.UTF_8);
                sBarLen = sBar.length;
            }
        }
        if (str != null) {
            if (oneByteInt) {
                // Lengths above 255 do not fit the one-byte prefix and fail before anything is
                // written.
                if(sBarLen < 0 || sBarLen > 255) {
                    throw new IOException("oneByteInt, but sBarLen for Str is " + sBarLen);
                }
                final byte b = (byte) (sBarLen - 128);
                this.writeByte(b, bos);
            }
            else {
                // Four-byte big-endian length; for lengths below 2^24 its first byte is 0, which
                // the reader's null check treats as present.
                this.writeIntNative(sBarLen, bos);
            }
            // Only the body is mirrored here, because the nested writeByte or writeIntNative call
            // already mirrored the prefix.
            bos.write(sBar, 0, sBarLen);
            if (this.debugBos != null) {
                this.debugBos.write(sBar, 0, sBarLen);
            }
        }
        else {
            // str is null here, so this writes the -1 marker that getObjNullStatusOrLen
            // recognises.
            this.writeObjNullStatus(str, bos);
        }
        return this;
    }

    public String parseString(InputStream is) throws IOException {
        return parseString(is, null);
    }

    public String parseString(InputStream is, ByteSerial bs) throws IOException {
        return (String) internalProxyForRead(ReadDeSerializationType.PARSE_STRING, is, bs);
    }

    // Reads the length through getObjNullStatusOrLen, then exactly that many bytes into readBuff,
    // which are decoded as UTF-8. With oneByteInt, String.replace removes every occurrence of the
    // prefix from the result.
    private String parseString0(String logMsgIndent, InputStream is, ByteSerial bs) throws IOException {
        String result = null;
        try {
            int len = getObjNullStatusOrLen(is, bs);
            if (len != -1) {
                readIntoBuff(len, is);
                result = new String(this.readBuff, 0, len, StandardCharsets.UTF_8);
                if (bs != null && bs.oneByteInt()) {
                    appendToLogBuilder("{0}got new safe string string : {1}", logMsgIndent, result);
                    result = result.replace("_|_DMJ_PREFIX_|_", "");
                }
            }
        }
        finally {
            appendToLogBuilder("{0}parsed string : {1}", logMsgIndent, result);
        }
        return result;
    }

    /**
     * Returns either a nullable status -1 if the object whose serial commence here is a null object, or returns
     * the length of the serialized part for the object if it isn't null
     */
    private int getObjNullStatusOrLen(InputStream is, ByteSerial bs) throws IOException {
        // The first byte, read through parseByte into readBuff[0], is -1 for null. Otherwise, with
        // oneByteInt it is the length offset by 128, so -118 gives 10; without it, three more
        // bytes fill readBuff[1..3] and indices 0 to 3 hold a big-endian int, so 0, 0, 1, 4 gives
        // 260.
        int len = -1;
        try {
            final byte b = parseByte(is);
            if (b != -1) {
                boolean oneByteInt = false;
                if (bs != null) {
                    oneByteInt = bs.oneByteInt();
                }
                if (oneByteInt) {
                    len = b + 128;
                }
                else {
                    // Offset 1 keeps the first byte where it is, and if the buffer must grow,
                    // ensureCapacity copies that byte into the new array.
                    this.readBuff = readIntoBuff(1, 3, is, this.readBuff);
                    len = ByteBuffer.wrap(this.readBuff, 0, Integer.BYTES).getInt();
                }
            }
        }
        finally {
            appendToLogBuilder("getObjNullStatusOrLen:{0}", len);
        }
        return len;
    }

    // true maps to 1, false to -1 and null to 0, the same bytes the boolean parsers accept.
    private byte getBoolByteInByte(Boolean bool) {
        final byte boolByte;
        if (bool == null) {
            boolByte = 0;
        }
        else {
            boolByte = (byte) (bool? 1 : -1);
        }
        return boolByte;
    }

    public Byter writeBooleanWrapper(Boolean bool) throws IOException {
        return this.internalProxyForWrite(WriteSerializationType.WRITE_BOOLEAN_WRAPPER, bool);
    }

    private Byter writeBooleanWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Boolean bool) throws IOException {
        final byte boolByte = getBoolByteInByte(bool);
        writeByte(boolByte, bos);
        return this;
    }

    public Boolean parseBooleanWrapper(InputStream is) throws IOException {
        return (Boolean)internalProxyForRead(ReadDeSerializationType.PARSE_BOOLEAN_WRAPPER, is);
    }

    // Three-state decoding: 0 is null, 1 true and -1 false; any other byte means the reader is out
    // of step with the data.
    private Boolean parseBooleanWrapper0(String logMsgIndent, InputStream is) throws IOException {
        final byte boolByte = parseByte(is);
        if (boolByte == 0) {
            return null;
        }
        if (boolByte == 1) {
            return true;
        }
        if (boolByte == -1) {
            return false;
        }
        throw new IOException("corrupted boolean data");
    }

    public Byter writeBooleanNative(boolean bool) throws IOException {
        return this.internalProxyForWrite(WriteSerializationType.WRITE_BOOLEAN_NATIVE, bool);
    }

    private Byter writeBooleanNative0(String logMsgIndent, ByteArrayOutputStream bos, boolean bool) throws IOException {
        final byte boolByte = getBoolByteInByte(bool);
        writeByte(boolByte, bos);
        return this;
    }

    public boolean parseBooleanNative(InputStream is) throws IOException {
        return (boolean) internalProxyForRead(ReadDeSerializationType.PARSE_BOOLEAN_NATIVE, is);
    }

    // Unlike the wrapper form, 0 is rejected because a primitive has no null state.
    private boolean parseBooleanNative0(String logMsgIndent, InputStream is) throws IOException {
        final byte boolByte = parseByte(is);
        if (boolByte == 1) {
            return true;
        }
        if (boolByte == -1) {
            return false;
        }
        throw new IOException("corrupted boolean data");
    }

    public Byter writeIntNative(int i) throws IOException {
        return writeIntNative(i, (ByteSerial)null);
    }

    public Byter writeIntNative(int i, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_NATIVE, i, bs);
    }

    public Byter writeIntNative(int i, ByteArrayOutputStream bos) throws IOException {
        return writeIntNative(i, bos, null);
    }

    public Byter writeIntNative(int i, ByteArrayOutputStream bos, ByteSerial bs) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_NATIVE, bos, i, bs);
    }

    // Signed oneByteInt writes the value as is within -128..127; unsigned stores i - 128 so 0..255
    // fits, for example 200 is written as 72. Without oneByteInt four big-endian bytes are
    // written.
    private Byter writeIntNative0(String logMsgIndent, ByteArrayOutputStream bos, int i, ByteSerial bs) throws IOException {
        appendToLogBuilder("{0}writeInt:{1}", logMsgIndent, i);
        boolean oneByteInt = false;
        boolean unsigned = false;
        if (bs != null) {
            unsigned = bs.unsigned();
            oneByteInt = bs.oneByteInt();
        }
        if (oneByteInt) {
            final byte b;
            if (!unsigned) {
                if (i < Byte.MIN_VALUE || i > Byte.MAX_VALUE) {
                    throw new IOException("oneByteInt, but sBarLen for int is " + i);
                }
                b = (byte) i;
            }
            else {
                if(i < 0 || i > 255) {
                    throw new IOException("unsigned oneByteInt, but sBarLen for int is " + i);
                }
                b = (byte) (i - 128);
            }
            this.writeByte(b, bos);
        }
        else {
            // ByteBuffer is big-endian by default; clear resets the position to 0, without which
            // the 8-byte shared buffer would throw BufferOverflowException within a few writes.
            bos.write(writeBuff.putInt(i).array(), 0, Integer.BYTES);
            this.writeBuff.clear();
            if (this.debugBos != null) {
                // The debug copy re-puts the value and clears again, so writeBuff is back at
                // position 0 for the next caller.
                this.debugBos.write(writeBuff.putInt(i).array(), 0, Integer.BYTES);
                this.writeBuff.clear();
            }
        }
        return this;
    }


    public int parseIntNative(InputStream is) throws IOException {
        return parseIntNative(is, null);
    }

    public int parseIntNative(InputStream is, ByteSerial bs) throws IOException {
        return (int) this.internalProxyForRead(ReadDeSerializationType.PARSE_INT_NATIVE, is, bs);
    }

    /**
     * Reads a single byte (offset by 128 if unsigned) when bs asks for a one byte int, otherwise a four byte int.
     */
    private int parseIntNative0(String logMsgIndent, InputStream is, ByteSerial bs) throws IOException {
        // -1 is only what the log shows if reading fails; a successful read replaces it.
        int result = -1;
        try {
            boolean oneByteInt = false;
            boolean unsigned = false;
            if (bs != null) {
                unsigned = bs.unsigned();
                oneByteInt = bs.oneByteInt();
            }
            if (oneByteInt) {
                byte b = this.parseByte(is);
                if(!unsigned) {
                    // The signed byte widens with its sign, so a stored -5 stays -5.
                    result = b;
                }
                else {
                    // Reverses the writer's offset, so a stored 72 gives back 200.
                    result = b + 128;
                }
            }
            else {
                int len = Integer.BYTES;
                this.readIntoBuff(len, is);
                result = ByteBuffer.wrap(this.readBuff, 0, len).getInt();
            }
        }
        finally {
            appendToLogBuilder("{0}parsed Int : {1}", logMsgIndent, result);
        }
        return result;
    }

    public Byter writeByte(byte b) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTE, b);
    }

    public Byter writeByte(byte b, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTE, bos, b);
    }

    // Same writeBuff pattern as the int writer, one byte long.
    private Byter writeByte0(String logMsgIndent, ByteArrayOutputStream bos, byte b) {
        int len = 1;
        appendToLogBuilder("{0}writeByte:{1}", logMsgIndent, b);
        bos.write(writeBuff.put(b).array(), 0, len);
        this.writeBuff.clear();
        if (this.debugBos != null) {
            this.debugBos.write(writeBuff.put(b).array(), 0, len);
            this.writeBuff.clear();
        }
        return this;
    }

    public byte parseByte(InputStream is) throws IOException {
        return (byte) internalProxyForRead(ReadDeSerializationType.PARSE_BYTE , is);
    }

    // The byte lands at readBuff[0], the position getObjNullStatusOrLen depends on.
    private byte parseByte0(String logMsgIndent, InputStream is) throws IOException {
        byte result = -1;
        try{
            int len = 1;
            readIntoBuff(len, is);
            result = ByteBuffer.wrap(this.readBuff, 0, len).get();
        }
        finally {
            appendToLogBuilder("{0}parsed byte : {1}", logMsgIndent, result);
        }
        return result;
    }

    public Byter writeIntWrapper(Integer i) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_INT_WRAPPER, i);
    }

    // Null-status byte, then a four-byte int if the value is present, so a present Integer takes 5
    // bytes and null takes 1.
    private Byter writeIntWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Integer i) throws IOException {
        this.writeObjNullStatus(i, bos);
        if (i != null) {
            writeIntNative(i, bos);
        }
        return this;
    }

    public Integer parseIntWrapper(InputStream is) throws IOException {
        return (Integer) this.internalProxyForRead(ReadDeSerializationType.PARSE_INT_WRAPPER, is);
    }

    // parseObjNullStatus returns true for null, so the int is read only when it returns false, and
    // always as four bytes.
    private Integer parseIntWrapper0(String logMsgIndent, InputStream is) throws IOException {
        final boolean isNull = parseObjNullStatus(is);
        if (!isNull) {
            return parseIntNative(is);
        }
        return null;
    }

    public Byter writeLongNative(long l) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_NATIVE, l);
    }

    public Byter writeLongNative(long l, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_NATIVE, bos, l);
    }

    private Byter writeLongNative0(String logMsgIndent, ByteArrayOutputStream bos, long l) {
        // String.valueOf keeps MessageFormat from applying locale digit grouping to the long.
        appendToLogBuilder("{0}writeLong:{1}", logMsgIndent, String.valueOf(l));
        bos.write(writeBuff.putLong(l).array(), 0, Long.BYTES);
        this.writeBuff.clear();
        if (this.debugBos != null) {
            this.debugBos.write(writeBuff.putLong(l).array(), 0, Long.BYTES);
            this.writeBuff.clear();
        }
        return this;
    }

    public long parseLongNative(InputStream is) throws IOException {
        return (long) internalProxyForRead(ReadDeSerializationType.PARSE_LONG_NATIVE, is);
    }

    private long parseLongNative0(String logMsgIndent, InputStream is) throws IOException {
        long result = -1;
        try {
            int len = Long.BYTES;
            readIntoBuff(len, is);
            result = ByteBuffer.wrap(this.readBuff, 0, len).getLong();
        }
        finally {
            appendToLogBuilder("{0}parsed longNative : {1}", logMsgIndent, String.valueOf(result));
        }
        return result;
    }

    public Byter writeLongWrapper(Long l) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LONG_WRAPPER, l);
    }

    // A present Long takes 9 bytes, the status byte plus eight; null takes 1.
    private Byter writeLongWrapper0(String logMsgIndent, ByteArrayOutputStream bos, Long l) throws IOException {
        this.writeObjNullStatus(l, bos);
        if (l != null) {
            writeLongNative(l, bos);
        }
        return this;
    }

    public Long parseLongWrapper(InputStream is) throws IOException {
        return (Long) this.internalProxyForRead(ReadDeSerializationType.PARSE_LONG_WRAPPER, is);
    }

    private Long parseLongWrapper0(String logMsgIndent, InputStream is) throws IOException {
        final boolean isNull = parseObjNullStatus(is);
        if (!isNull) {
            return parseLongNative(is);
        }
        return null;
    }

    // type must be a Class at runtime because writeList0 casts it; with null or any class other
    // than ByteAble, Integer or Long, each null element is written as -1 and nothing is written
    // for non-null elements.
    public Byter writeList(List<?> list, Type type) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_LIST, list, type);
    }

    // Elements are first encoded into a private stream so their total byte length can precede
    // them: a null list becomes -1, an empty list a four-byte 0, otherwise a four-byte byte count
    // and then the element bytes. ByteAble elements go through their own byteObj serialisation,
    // and Integer and Long elements through the wrapper workers called directly with an empty
    // indent.
    private <T> Byter writeList0(String logMsgIndent, ByteArrayOutputStream bos, List<T> list, Object... args) throws IOException {
        if (list != null) {
            appendToLogBuilder("{0}writeList:{1}", logMsgIndent, Arrays.toString(list.toArray()));
            int listLen = 0;
            Class<?> typeClazz = null;
            ByteArrayOutputStream listInternalBos = null;
            if (!list.isEmpty()) {
                if (args != null && args.length == 1 && args[0] != null) {
                    typeClazz = (Class<?>) args[0];
                }
                listInternalBos = new ByteArrayOutputStream();
                for (T b : list) {
                    if (b == null) {
                        writeObjNullStatus(b, listInternalBos);
                        continue;
                    }
                    if (typeClazz != null) {
                        if (ByteAble.class.isAssignableFrom(typeClazz)) {
                            Byter curByter = ((ByteAble) b).byteObj((Class<ByteAble>) typeClazz);
                            // Only the iBar part from getBytes is copied, not the separate
                            // metaBar.
                            byte[] bar = curByter.getBytes();
                            listInternalBos.write(bar);
                        }
                        else if (Integer.class.isAssignableFrom(typeClazz)) {
                            this.writeIntWrapper0("", listInternalBos, (Integer) b);
                        }
                        else if (Long.class.isAssignableFrom(typeClazz)) {
                            this.writeLongWrapper0("", listInternalBos, (Long) b);
                        }
                    }
                }
                listInternalBos.flush();
                listInternalBos.close();
            }
            byte[] internalBar = null;
            if (listInternalBos != null) {
                internalBar = listInternalBos.toByteArray();
                listLen = internalBar.length;
            }
            appendToLogBuilder("{0}listLen:{1}", logMsgIndent, listLen);
            // Always four bytes, so the reader's ByteSerial must not ask for a one-byte length
            // here.
            writeIntNative(listLen, bos);
            if (listLen > 0) {
                bos.write(internalBar);
            }
        }
        else {
            writeObjNullStatus(list, bos);
        }
        return this;
    }

    public <T> List<T> parseList(InputStream is, Class<T> byteAbleClass, ByteSerial bs) throws IOException {
        return (List<T>) internalProxyForRead(ReadDeSerializationType.PARSE_LIST, is, byteAbleClass, bs);
    }

    // Loops until the byte count from the header is used up, sizing each element by how far
    // parseRead moved, and leaves null elements out of the result. For an Integer list [5, null]
    // the body is the six bytes 1, 0, 0, 0, 5, -1: the first pass consumes 5 and yields 5, the
    // second consumes 1 and yields null, giving [5].
    private <T> List<T> parseList0(String logMsgIndent, InputStream is, Class<T> typeClazz, ByteSerial bs) throws IOException {
        int listLen = getObjNullStatusOrLen(is, bs);
        if (listLen == -1) {
            return null;
        }
        else {
            List<T> byteAbles = new ArrayList<>();
            while (listLen > 0) {
                final int parseReadBefore = parseRead;
                T byteAbleListObj = null;
                // isAssignableFrom throws on a null typeClazz, so callers must pass the element
                // class.
                if (ByteAble.class.isAssignableFrom(typeClazz)) {
                    byteAbleListObj = (T) parseByteAble(is, (Class<ByteAble>)typeClazz);
                }
                else if (Integer.class.isAssignableFrom(typeClazz)) {
                    byteAbleListObj = (T) parseIntWrapper(is);
                }
                else if (Long.class.isAssignableFrom(typeClazz)) {
                    byteAbleListObj = (T) parseLongWrapper(is);
                }
                else {
                    // writeList0 writes only the null marks of other element types.
                    parseObjNullStatus(is);
                }
                if (byteAbleListObj != null) {
                    byteAbles.add(byteAbleListObj);
                }
                final int parseReadAfter = parseRead;
                final int lenRead = parseReadAfter - parseReadBefore;
                // parseByteAble0 adds each child byter's count to parseRead, which keeps this
                // subtraction right for ByteAble elements.
                listLen -= lenRead;
            }
        return byteAbles;
        }
    }

    public Byter writeByteArray(byte[] b) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTE_ARRAY, b);
    }

    // A null array is the single byte -1; otherwise a four-byte length comes before the raw bytes,
    // and an empty array is just the four-byte 0.
    private Byter writeByteArray0(String logMsgIndent, ByteArrayOutputStream bos, byte[] b) throws IOException {
        if (b != null) {
            appendToLogBuilder("{0}writeByteArray:{1}", logMsgIndent, Arrays.toString(b));
            writeIntNative(b.length, bos);
            if (b.length > 0) {
                bos.write(b);
            }
        }
        else {
            writeObjNullStatus(b, bos);
        }
        return this;
    }

    public byte[] parseByteArray(InputStream is, ByteSerial bs) throws IOException {
        return (byte[]) internalProxyForRead(ReadDeSerializationType.PARSE_BYTE_ARRAY, is, bs);
    }

    private byte[] parseByteArray0(String logMsgIndent, InputStream is, ByteSerial bs) throws IOException {
        int listLen = getObjNullStatusOrLen(is, bs);
        if (listLen == -1) {
            return null;
        }
        else {
            // A fresh empty array lets readIntoBuff grow it to exactly listLen bytes, so the
            // result has no spare tail and is not shared with readBuff.
            return readIntoBuff(listLen, is, new byte[0]);
        }
    }

    public Byter writeByteAble(ByteAble byteAble, Class<? extends ByteAble> fieldClass) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTEABLE, byteAble, fieldClass);
    }

    public Byter writeByteAble(ByteAble byteAble, Class<? extends ByteAble> fieldClass, ByteArrayOutputStream bos) throws IOException {
        return internalProxyForWrite(WriteSerializationType.WRITE_BYTEABLE, bos, byteAble, fieldClass);
    }

    // A separate write-mode Byter serialises the object, and only its getBytes result is copied
    // into this stream and, while collecting, into debugBos.
    private Byter writeByteAble0(String logMsgIndent, ByteArrayOutputStream bos, ByteAble byteAble, Class<? extends ByteAble> fieldClass) throws IOException {
        Byter byter = new Byter(true);
        byter = SerializationUtil.serialize(byteAble, byter, fieldClass);
        bos.write(byter.getBytes());
        if (this.debugBos != null) {
            this.debugBos.write(byter.getBytes());
        }
        return this;
    }

    private byte[] getMeta() {
        return metaBar;
    }

    public <T extends ByteAble> T parseByteAble(InputStream is, Class<T> byteAbleClazz) throws IOException {
        return (T) internalProxyForRead(ReadDeSerializationType.PARSE_BYTEABLE, is, byteAbleClazz);
    }

    // The child read-mode Byter reads straight from the same stream, so its byte count is added to
    // this parseRead in finally, failures included; otherwise this Byter would not count the bytes
    // a nested object consumed. While collecting, debugBos receives the child's base64 text, not
    // raw bytes.
    private <T extends ByteAble> T parseByteAble0(String logMsgIndent, InputStream is, Class<T> byteAbleClazz) throws IOException {
        Byter byter = new Byter();
        try {
            return SerializationUtil.deSerialize(is, byteAbleClazz, byter);
        }
        finally {
            if (this.debugBos != null) {
                this.debugBos.write(byter.base64OsCollect.toByteArray());
            }
            this.parseRead += byter.parseRead;
        }

    }

    // Its body runs only once per Byter: the first call snapshots internalBos into iBar and builds
    // metaBar, and later calls change nothing, so bytes written afterwards never reach getBytes.
    // For a non-enum object metaBar holds the four-byte iBar length followed by what
    // writeStrictnessConfig adds; a null object gives the single byte -1.
    public <T extends ByteAble> void finishWriting(T byteAble, Class<? extends ByteAble> fieldClass) throws IOException {
        if (this.iBar == null) {
            this.internalBos.flush();
            // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns its
            // contents.
            this.internalBos.close();
            this.iBar = this.internalBos.toByteArray();

            ByteArrayOutputStream metaBos = new ByteArrayOutputStream(5);
            if (byteAble != null) {
                final Class<? extends ByteAble> clazz = byteAble.getClass();
                if (!clazz.isEnum()) {
                    SerializationUtil.debugLog(Level.INFO, _S_CLASS_NAME, "finishWriting", "obj iBar len:{0}", iBar.length);
                    //enums get neither the iBar len nor the strictness config in their meta
                    writeIntNative(iBar.length, metaBos);
                    SerializationUtil.writeStrictnessConfig(byteAble, fieldClass, this, metaBos);
                }
            }
            else {
                this.writeObjNullStatus(byteAble, metaBos);
            }
            metaBos.flush();
            metaBos.close();
            metaBar = metaBos.toByteArray();
        }
    }

    private void actuallyLog() {
        actuallyLog(false);
    }

    // Empties logBuilder; with isFinal it also sets the builder to null, which makes
    // appendToLogBuilder do nothing from then on.
    private void actuallyLog(boolean isFinal) {
        try {
            if (this.logBuilder != null) {
                this.logBuilder.setLength(0);
            }
        }
        catch (Exception e) {
            SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
        }
        finally {
            if (isFinal) {
                this.logBuilder = null;
            }
        }
    }

    public void log() {
        actuallyLog(true);
    }

    // Returns iBar, which stays null until finishWriting has run.
    public <T extends ByteAble> byte[] getBytes() throws IOException {
        return this.iBar;
    }

    // Keeps tBuff when it already holds off + len bytes; otherwise it allocates exactly that size
    // and copies only the first off bytes. A 4-byte array with off 1 and len 3 is kept, while off
    // 2 and len 8 give a 10-byte array with bytes 0 and 1 copied.
    public static byte[] ensureCapacity(byte[] tBuff, int off, int len) {
        len = off + len;
        if (tBuff == null || tBuff.length < len) {
            byte[] ntBuff = new byte[len];
            if (off > 0) {
                if (tBuff != null) {
                    System.arraycopy(tBuff, 0, ntBuff, 0, off);
                }
            }
            tBuff = ntBuff;
        }
        return tBuff;
    }

    public void close() throws IOException {
        // Closing the base64 encoder flushes its final partial group into base64OsCollect; in
        // write mode both fields are null and safeClose skips them.
        safeClose(this.base64OsForRead);
        safeClose(this.base64OsCollect);
    }

    // Closing failures are logged at SEVERE and swallowed, so cleanup paths need no try block of
    // their own.
    public static void safeClose(InputStream is) {
        if (is != null) {
            try {
                is.close();
            }
            catch (Exception e) {
                SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    public static void safeClose(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            }
            catch (Exception e) {
                SerializationUtil.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

}
