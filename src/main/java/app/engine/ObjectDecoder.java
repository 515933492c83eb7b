/*
 * Rebuilds a table of objects from a resource stream and keeps them in values. release starts a
 * load at once through readHeader, or queues this decoder in the store's items list. readHeader
 * seeks to this decoder's entry, reads a flag and the counts, then calls readObject once per
 * value. readObject reads a compact tag: 0 decodes a new object whose type byte picks the class, 1
 * means null, and larger tags refer to objects already held by the child decoders or decoded
 * earlier here. Children must be set before loading so that these references resolve.
 */
package app.engine;

import app.core.Glyphs;

public final class ObjectDecoder {
    /**
     * Number of top-level values, and also how many reference numbers this decoder covers when a
     * parent resolves through it.
     */
    private int objectCount;

    /**
     * Size of refs, which holds each inline-decoded object in reading order only while a load
     * runs.
     */
    private int refCount;

    private Object[] values;

    private Object[] refs;

    /**
     * Cursor for sequential access through getValue(-1).
     */
    private int nextIndex;

    private int valueIndex;

    /**
     * refs slot for the next inline object. It is taken before the object's body is read, so an
     * outer object gets a lower slot than the objects nested inside it.
     */
    private int readIndex;

    private ResourceStreamReader input;

    /**
     * Decoders whose values this one can reference, searched in array order.
     */
    private ObjectDecoder[] children;

    private int childCount;

    /**
     * Load state: 0 idle, 1 started, 2 flag set, 3 reading counts, 4 reading values, 6 done.
     */
    private byte state = 0;

    /**
     * Set true in the static block, which makes Runtime.gc run both when a load starts and when it
     * ends.
     */
    private static boolean gcEnabled;

    public Glyphs source;

    public short typeCode;

    static {
        new FixedPoint();
        gcEnabled = true;
    }

    public final void setInput(ResourceStreamReader reader) {
        input = reader;
    }

    public final void setChildCount(int n) {
        childCount = n;
        // Replaces the array and drops any children already set, so call it before setChild.
        children = new ObjectDecoder[childCount];
    }

    public final void setChild(int i, ObjectDecoder child) {
        children[i] = child;
    }

    /**
     * Both paths set state 1, so that readHeader seeks to this decoder's table entry.
     */
    public final void release(boolean deferred) {
        if (gcEnabled) {
            Runtime.getRuntime().gc();
        }
        if (deferred) {
            state = 1;
            MainCanvas.gameController.settings.store.items.addElement(this);
            return;
        }
        state = 1;
        readHeader();
    }

    /**
     * Ignores n and only rewinds the sequential cursor to the first value.
     */
    public final void setFrame(int n) {
        nextIndex = 0;
    }

    public final void clear() {
        // A load that is queued or running is removed from the store queue and reset, and values
        // is left as it is; otherwise values is dropped.
        if (hasData()) {
            EventQueue queue = MainCanvas.gameController.settings.store;
            queue.remove(this);
            state = 0;
            return;
        }
        values = (Object[]) null;
        state = 0;
    }

    public final boolean isDone() {
        return state == 6;
    }

    public final boolean hasData() {
        // True while a load is queued or underway, not once it has finished.
        return state != 6 && state != 0;
    }

    public final Object getValue(int n) {
        if (n == -1) {
            // With -1 the values are read in order: at nextIndex 0 this returns values[0] and
            // leaves nextIndex at 1.
            n = nextIndex++;
        }
        return values[n];
    }

    public final int getInt(int n) {
        Object o = getValue(0);
        return ((Integer) o).intValue();
    }

    /**
     * When flag is true the type byte is read from the stream, replacing param; otherwise param is
     * the type.
     */
    public final Object readObject(byte param, boolean flag, boolean flag2) {
        short i = readShortValue();
        // Tag 0 means the object itself follows in the stream.
        if (i == 0) {
            if (flag) {
                param = readByteValue();
            }
            int j = readIndex++;

            Object obj = null;
            switch (param) {
                case 0x01:
                    obj = new Boolean(readBoolean());
                    break;

                case 0x02:
                    obj = new Byte(readByteValue());
                    break;

                case 0x03:
                    obj = new Short(readShortValue());
                    break;

                case 0x05:
                    obj = new Integer(readIntValue());
                    break;

                case 0x21:    // '!'
                    ByteHolder holder = new ByteHolder();
                    short byteCount = readShortValue();
                    // Reads 4 + 3 bytes per counted item, so a count of 5 reads 19 bytes.
                    holder.data = readBytesValue(4 + byteCount * 3);
                    obj = holder;
                    break;

                case 0x23:    // '#'
                    NullTermString str = new NullTermString();
                    short strLength = readShortValue();
                    str.bytes = null;
                    str.bytes = readBytesValue(strLength);
                    obj = str;
                    break;

                case 0x34:    // '4'
                    ShortTable table = new ShortTable();
                    short tableSize = readShortValue();
                    // Eight compact shorts per entry: a size of 3 reads 24 shorts.
                    table.values = readShortArray(tableSize << 3);
                    obj = table;
                    break;

                case 0x35:    // '5'
                    FrameElement element = new FrameElement();
                    element.readState(this);
                    obj = element;
                    break;

                case 0x44:    // 'D'
                    Container container = new Container();
                    container.readState(this);
                    obj = container;
                    break;

                case 0x47:    // 'G'
                    ParagraphBreaker breaker = new ParagraphBreaker();
                    breaker.readState(this);
                    obj = breaker;
                    break;

                case 0x4c:    // 'L'
                    Collider collider = new Collider();
                    collider.readState(this);
                    obj = collider;
                    break;

                case 0x53:    // 'S'
                    Context soundContext = new Context();
                    String mimeType;
                    // An int code selects the MIME type; codes 2, 9, 11, 12 and any unlisted code
                    // give "Undefined".
                    switch (readIntValue()) {
                        case 0:
                            mimeType = "audio/x-wav";
                            break;

                        case 6:
                            mimeType = "application/x-smaf";
                            break;

                        case 8:
                            mimeType = "audio/mpeg";
                            break;

                        case 1:
                            mimeType = "audio/midi";
                            break;

                        case 7:
                            mimeType = "text/x-imelody";
                            break;

                        case 5:
                            mimeType = "audio/x-tone-seq";
                            break;

                        case 3:
                            mimeType = "audio/vnd.qcelp";
                            break;

                        case 4:
                            mimeType = "audio/aac";
                            break;

                        case 10:
                            mimeType = "audio/amr";
                            break;

                        case 2:
                        case 9:
                        case 11:
                        case 12:
                        default:
                            mimeType = "Undefined";
                            break;
                    }
                    soundContext.clip = new SoundClip();
                    soundContext.clip.contentType = mimeType;
                    // Fills the data holder the new SoundClip already has, using a byte count read
                    // as the int just before the data.
                    ByteHolder2 audioData = soundContext.clip.data;
                    audioData.data = readBytesValue(readIntValue());
                    soundContext.clip.data = audioData;
                    obj = soundContext;
                    break;

                case 0x55:    // 'U'
                    Sequencer sequencer = new Sequencer();
                    sequencer.readState(this);
                    obj = sequencer;
                    break;

                case 0x56:    // 'V'
                    IntervalSet intervals = new IntervalSet();
                    intervals.readState(this);
                    obj = intervals;
                    break;

                case 0x58:    // 'X'
                    AnimatedFrame frame = new AnimatedFrame();
                    frame.readState(this);
                    obj = frame;
                    break;

                case 0x59:    // 'Y'
                    PiecewiseCurve curve = new PiecewiseCurve();
                    obj = curve.load(this);
                    break;

                case 0x5A:    // 'Z'
                    AnimatedSprite sprite = new AnimatedSprite();
                    sprite.readState(this);
                    obj = sprite;
                    break;

                case 0x5B:    // '['
                    ImageAsset image = new ImageAsset();
                    image.readFrom(this);
                    obj = image;
                    break;

                case 0x5D:    // ']'
                    IntBuffer intBuffer = new IntBuffer();
                    intBuffer.count = readIntValue();
                    int count = intBuffer.count;
                    CallCounter.increment();
                    // Four bytes per int, so a count of 3 reads 12 bytes and yields 3 ints.
                    byte[] raw = new byte[count << 2];
                    read(raw, 0, raw.length);
                    int[] ints = new int[count];
                    int src = 0;
                    // big-endian 32-bit values
                    for (int dst = 0; src < raw.length; ) {
                        // The top byte needs no mask, because shifting it by 24 pushes out the
                        // sign-extended bits.
                        int b0 = raw[src++] << 24;
                        int b1 = (raw[src++] & 0xff) << 16;
                        int b2 = (raw[src++] & 0xff) << 8;
                        int b3 = raw[src++] & 0xff;
                        ints[dst++] = b0 | b1 | b2 | b3;
                    }

                    intBuffer.data = ints;
                    obj = intBuffer;
                    break;

                case 0x60:    // '`'
                    SelectionMenu selectionMenu = new SelectionMenu();
                    selectionMenu.readState(this);
                    obj = selectionMenu;
                    break;

                case 0x61:    // 'a'
                    Checkbox checkbox = new Checkbox();
                    checkbox.readState(this);
                    obj = checkbox;
                    break;

                case 0x62:    // 'b'
                    ListMenu listMenu = new ListMenu();
                    listMenu.readState(this);
                    obj = listMenu;
                    break;

                case 0x24:    // '$'
                    TextMeasurer measurer = new TextMeasurer();
                    // Since flag is true, the stream's own type byte picks each nested object's
                    // class, and each may also be null or a reference.
                    measurer.codec = (Renderable) readObject((byte) 112, true, false);
                    measurer.context = (FrameRenderer) readObject((byte) 37, true, false);
                    if (measurer.codec instanceof GlyphLayout) {
                        // A GlyphLayout codec replaces the renderer's frame table with the
                        // layout's font table, and the lookup is built from that table.
                        measurer.context.frames = ((GlyphLayout) measurer.codec).font;
                        short[] frameValues = measurer.context.frames.values;
                        int frameCount = measurer.context.getFrameCount();
                        ((GlyphLayout) measurer.codec).buildLookup(frameValues, frameCount);
                    }
                    obj = measurer;
                    break;

                case 0x25:    // '%'
                    FrameRenderer renderer = new FrameRenderer();
                    // flag is false here, so type 52 ('4') is used and the stream holds no type
                    // byte, only the tag.
                    renderer.frames = (ShortTable) readObject((byte) 52, false, false);
                    renderer.sheet = (Drawable) readObject((byte) 21, true, false);
                    obj = renderer;
                    break;

                case 0x33:    // '3'
                    GlyphLayout layout = new GlyphLayout();
                    layout.readFrom(this);
                    obj = layout;
                    break;

                case 0x2b:    // '+'
                    ByteElement byteElement = new ByteElement();
                    byteElement.readFrom(this);
                    obj = byteElement;
                    break;
            }
            // An unknown type stores and returns null, but it still uses up a refs slot.
            refs[j] = obj;
            return obj;
        }
        if (i == 1) {
            return null;
        }
        // references count through the children's objects first, then this decoder's own
        i -= 2;
        // For example, tag 7 gives i = 5; with children holding 3 and 2 objects, i drops to 2 and
        // then to 0, which returns refs[0]. An index past every range gives null.
        for (int k = 0; k < childCount; k++) {
            ObjectDecoder child = children[k];
            if (child == null) {
                continue;
            }
            if (i < child.objectCount) {
                return child.values[i];
            }
            i -= child.objectCount;
        }

        if (i < refCount) {
            return refs[i];
        }
        return null;
    }

    public final boolean readBoolean() {
        CallCounter.increment();
        CallCounter.increment();
        // Any nonzero byte counts as true.
        if (input.readByte() != 0) {
            return true;
        }
        return false;
    }

    public final FixedPoint readInputStream() {
        return new FixedPoint(input.readInt());
    }

    // variable-length value: the low bit of each byte says whether another byte follows
    private short readCompactShort() {
        int i = readByteValue();
        int j = i >> 1;
        if ((i & 0x1) != 0) {
            byte next = readByteValue();
            // The bytes 0x03 then 0x04 decode as 1 from the first byte's upper seven bits plus 2
            // << 7 from the second, giving 257. Each byte's low bit is masked off, at most three
            // bytes are read, and the last byte's sign extends, so the single byte 0xFE gives -1.
            j = j & 0x7f | next << 6 & 0xffffff80;
            if ((next & 0x1) != 0) {
                next = readByteValue();
                j = j & 0x3fff | next << 13 & 0xffffc000;
            }
        }
        return (short) j;
    }

    public final byte readByteValue() {
        CallCounter.increment();
        CallCounter.increment();
        return input.readByte();
    }

    public final short readShortValue() {
        CallCounter.increment();
        CallCounter.increment();
        int i = readCompactShort();
        return (short) i;
    }

    public final int readIntValue() {
        CallCounter.increment();
        CallCounter.increment();
        return input.readInt();
    }

    /**
     * Reads exactly n raw bytes into a new array.
     */
    public final byte[] readBytesValue(int n) {
        CallCounter.increment();
        byte[] bytes = new byte[n];
        input.readBytes(bytes, 0, n);
        return bytes;
    }

    /**
     * Each element is compact-encoded, so an element may take one to three bytes.
     */
    public final short[] readShortArray(int n) {
        CallCounter.increment();
        short[] shorts = new short[n];
        for (int j = 0; j < n; j++)
            shorts[j] = readCompactShort();

        return shorts;
    }

    public final void readHeader() {
        source.init();
        ResourceStreamReader reader = source.reader;
        if (state == 1) {
            // The seek happens only on a fresh start, placing the stream at this type's entry.
            reader.seek(source.table[typeCode]);
        }
        input = reader;
        if (state == 1) {
            boolean flag = readBoolean();
            // A true flag leaves state 2, and no counts or values are read.
            state = flag ? (byte) 2 : (byte) 3;
        }
        int count = 0;
        if (state == 3) {
            int i = readIntValue();
            // A list of compact shorts, read and then discarded.
            for (int j = 0; j < i; j++) {
                readShortValue();
            }

            count = readIntValue();
            objectCount = count;
            values = new Object[objectCount];
            refCount = readIntValue();
            refs = new Object[refCount];
            readIndex = 0;
            valueIndex = 0;
            state = 4;
        }
        if (state == 4) {
            for (; valueIndex < count; valueIndex++) {
                Object obj = readObject((byte) 0, true, true);
                values[valueIndex] = obj;
            }
            nextIndex = 0;
            // Reference slots are needed only while loading, so they are dropped once every value
            // is read.
            refs = null;
            state = 6;
        }
        // The reader is released, so reading again requires readHeader or setInput.
        input = null;
        if (gcEnabled) {
            Runtime.getRuntime().gc();
        }
    }

    public final int read(byte[] bytes, int offset, int length) {
        return input.readBytes(bytes, offset, length);
    }
}
