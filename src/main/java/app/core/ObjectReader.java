package app.core;

/**
 * Loads a resource item from its container and
 * instantiates the objects stored in it.
 */
public final class ObjectReader {
    public RecordStorage owner;
    public short index;
    private int length;
    private Object slots[];
    // Load state: 0 unloaded, 1 requested, 2 or 3 from the leading flag, 4 reading slots, 6 ready
    private byte state = 0;

    private int position;
    private Object refs[];
    private int refCount;
    private int counter;

    /**
     * Read cursor for getSlot(-1); reset to 0 after loading and by resetCounter.
     */
    private int index2;
    private int count;
    private ObjectReader children[];
    private static boolean gcEnabled;
    private ChunkedStream source;

    static {
        // Loads the Fixed class early
        new Fixed();
        gcEnabled = true;
    }

    /**
     * Sets the data source.
     *
     * @param in
     */
    public final void setSource(ChunkedStream in) {
        source = in;
    }

    /**
     * Sets the number of external resources.
     *
     * @param count
     */
    public final void setChildCount(int count) {
        this.count = count;
        // Every earlier child reference is dropped when the count is set.
        children = new ObjectReader[this.count];
    }

    /**
     * Adds an external resource.
     *
     * @param item     the index of the external resource.
     * @param resource the external resource.
     */
    public final void setChild(int item, ObjectReader resource) {
        children[item] = resource;
    }

    /**
     * Loads the item, either queued for later processing or immediately.
     *
     * @param async True if the item should be queued and false to load it immediately.
     */
    public final void release(boolean async) {
        // Requests a collection before loading so that a new slot table has the most free heap.
        if (gcEnabled) {
            Runtime.getRuntime().gc();
        }
        if (async) {
            // add item to queue for processing
            ObjectReader item = this;
            Scheduler level = Game.context.random;
            item.state = 1;
            // The item waits in the current level's queue in state 1 until loadState is called for
            // it.
            level.items.items.addElement(item);
        } else {
            // load item immediately
            this.state = 1;
            loadState();
        }
    }

    public final void resetCounter(int item) {
        index2 = 0;
    }

    /**
     * Resets the item, removing it from the load queue
     * or dropping its slots.
     */
    public final void recycle() {
        // An item still in the load queue is taken out of it; a loaded item instead drops its
        // slots.
        if (isActive()) {
            ObjectReader item = this;
            Scheduler level = Game.context.random;
            level.items.remove(item);
            this.state = 0;
        } else {
            slots = null;
            this.state = 0;
        }
    }

    /**
     * Tells whether the item is allocated and ready to use.
     *
     * @return true if item is ready for use.
     */
    public final boolean isReady() {
        ObjectReader item = this;
        return (item.state == 6);
    }

    /**
     * Determines if item is being allocated.
     *
     * @return true if item is being allocated and false otherwise.
     */
    public final boolean isActive() {
        boolean active = true;
        ObjectReader item = this;
        // States 1 to 4 count as active, meaning requested but not yet fully read.
        if (item.state == 6 ||
                item.state == 0) {
            active = false;
        }
        return active;
    }

    /**
     * Gets a slot from the resource.
     *
     * @param slot Slot number, or -1 for next slot.
     * @return the raw object at this slot.
     */
    public final Object getSlot(int slot) {
        if (slot == -1) {
            // With -1 the cursor returns slots in order and advances by one each call.
            slot = index2++;
        }
        return slots[slot];
    }

    /**
     * Reads an object from the resource data.
     * A leading value of 0 introduces a new object;
     * any value above 1 refers to an object read before.
     *
     * @param snew          the class id used when it is not read from the data.
     * @param unnamed       True if the class id is read from the data and false otherwise.
     * @param resolveClones not used.
     * @return the object read, or null.
     */
    public final Object readObject(byte snew, boolean unnamed, boolean resolveClones) {
        Object value = null;
        ObjectReader item = this;
        // read object UID from data
        short uid;
        // A uid of 0 starts a new object, 1 stands for null, and any value n of 2 or more refers
        // back to object n - 2.
        if ((uid = item.readShort()) == 0) {
            // Read class ID
            byte clsId = (byte) snew;
            if (unnamed) {
                clsId = item.readByte();
            }
            // Read object
            int counter2 = ((item.counter++));
            Object arr[] = item.refs;
            switch (clsId) {
                case 5:
                    // Class ids 5, 3, 2 and 1 box a single int, short, byte and boolean.
                    value = new Integer(item.readInt());
                    break;
                case 3:
                    value = new Short(item.readShort());
                    break;
                case 2:
                    value = new Byte(item.readByte());
                    break;
                case 1:
                    value = new Boolean(item.readBoolean());
                    break;
                case 35: {
                    // Read data
                    CString object = new CString();
                    short len = item.readShort();
                    object.data = null;
                    object.data = item.readBytes(len);
                    value = object;
                }
                break;
                case 33: {
                    Buffer object = new Buffer();
                    short len = item.readShort();
                    // The byte count stored is len * 3 + 4; a len of 10 reads 34 bytes.
                    int cap = len * 3 + 4;
                    object.data = item.readBytes(cap);
                    value = object;
                }
                break;
                case 52: {
                    FrameData object = new FrameData();
                    // Reads eight compact shorts for each entry counted.
                    object.coords = item.readShorts(item.readShort() << 3);
                    value = object;
                }
                break;
                case 37: {
                    Animation object = new Animation();
                    object.frameData = (FrameData) item.readObject((byte) 52, false, false);
                    object.frame = (Frame) item.readObject((byte) 21, true, false);
                    value = object;
                }
                break;
                case 21: {
                    EncodedImage object = new EncodedImage();
                    object.readImage(item);
                    value = object;
                }
                break;
                case 43: {
                    FrameLoader object = new FrameLoader();
                    object.readImage(item);
                    value = object;
                }
                break;
                case 85: {
                    Container object = new Container();
                    object.readState(item);
                    value = object;
                }
                break;
                case 51: {
                    TextMeasurer object = new TextMeasurer();
                    object.readFrom(item);
                    value = object;
                }
                break;
                case 36: {
                    Coder object = new Coder();
                    // Load from data
                    object.codec = (Encoder) item.readObject((byte) 112, true, false);
                    object.target = (Animation) item.readObject((byte) 37, true, false);
                    // Resolve resource reference
                    if (object.codec instanceof TextMeasurer) {
                        object.target.frameData = ((TextMeasurer) object.codec).font;
                        // Build code to width table
                        short table[] = object.target.frameData.coords;
                        int rawFrameCount = object.target.frameCount();
                        ((TextMeasurer) object.codec).buildWidthTable(table, rawFrameCount);
                    }
                    value = object;
                }
                break;
                case 53: {
                    TextLayout object = new TextLayout();
                    object.load(item);
                    value = object;
                }
                break;
                case 68: {
                    TextLayer object = new TextLayer();
                    object.load(item);
                    value = object;
                }
                break;
                case 71: {
                    SelectList object = new SelectList();
                    object.load(item);
                    value = object;
                }
                break;
                case 76: {
                    Meter object = new Meter();
                    object.load(item);
                    value = object;
                }
                break;
                case 89: {
                    Envelope object = new Envelope();
                    value = object.load(item);
                }
                break;
                case 20: {
                    ColorValues object = new ColorValues();
                    object.read(item);
                    value = object;
                }
                break;
                case 88: {
                    ListLayout object = new ListLayout();
                    // Load from data
                    object.load(item);
                    value = object;
                }
                break;
                case 83: {
                    ResourceHolder object = new ResourceHolder();
                    int type = item.readInt();
                    String mimeType = "Undefined";
                    // Type ids with no listed entry, and ids 2, 9, 11 and 12, keep "Undefined".
                    switch (type) {
                        case 3:
                            mimeType = "audio/vnd.qcelp";
                            break;
                        case 0:
                            mimeType = "audio/x-wav";
                            break;
                        case 12:
                            mimeType = "Undefined";
                            break;
                        case 2:
                            mimeType = "Undefined";
                            break;
                        case 9:
                            mimeType = "Undefined";
                            break;
                        case 5:
                            mimeType = "audio/x-tone-seq";
                            break;
                        case 4:
                            mimeType = "audio/aac";
                            break;
                        case 10:
                            mimeType = "audio/amr";
                            break;
                        case 7:
                            mimeType = "text/x-imelody";
                            break;
                        case 6:
                            mimeType = "application/x-smaf";
                            break;
                        case 11:
                            mimeType = "Undefined";
                            break;
                        case 8:
                            mimeType = "audio/mpeg";
                            break;
                        case 1:
                            mimeType = "audio/midi";
                            break;
                    }
                    // Instantiate and store in resource object
                    object.resource = new SoundPlayer();
                    object.resource.mimeType = mimeType;
                    object.resource.data.bytes = item.readBytes(item.readInt());
                    // Store resource object
                    value = object;
                }
                break;
                case 90: {
                    Widget2 object = new Widget2();
                    object.load(item);
                    value = object;
                }
                break;
                case 91: {
                    Sprite object = new Sprite();
                    object.load(item);
                    value = object;
                }
                break;
                case 96: {
                    ListLayout object = new ListLayout();
                    object.load(item);
                    value = object;
                }
                break;
                case 97: {
                    GameScreen object = new GameScreen();
                    object.load(item);
                    value = object;
                }
                break;
                case 98: {
                    FrameControl object = new FrameControl();
                    object.load(item);
                    value = object;
                }
                break;
                case 99: {
                    FrameWidget object = new FrameWidget();
                    object.load(item);
                    value = object;
                }
                break;
            }
            // Records the new object, even a null one from an unknown class id, so later back
            // references find it at this index.
            arr[counter2] = value;
        } else if (uid != 1) {
            // reference to an object read before, in a child reader or in this one
            short uidIndex = (short) (uid - 2);
            // Reference indices run through each non-null child reader's slots in order, and only
            // then through this reader's own references.
            for (int i = 0; i < count; i++) {
                ObjectReader element;
                if ((element = children[i]) != null) {
                    // A child counts for the length of its slot table; its slots must have been
                    // loaded for the reference to resolve.
                    if (uidIndex < element.length) {
                        return element.slots[uidIndex];
                    }
                    uidIndex -= element.length;
                }
            }
            // An index beyond every table yields null.
            if (uidIndex < item.refCount) {
                return item.refs[uidIndex];
            }
        }

        return value;
    }

    /**
     * Reads a boolean value from the input stream.
     *
     * @return the boolean value read.
     */
    public final boolean readBoolean() {
        Counter.increment();
        Counter.increment();
        if (source.getByte() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads a 32-bit fixed point value from the input stream.
     *
     * @return the value read from the source.
     */
    public final Fixed readNumber() {
        Fixed value = new Fixed(source.getInt());
        return value;
    }

    /**
     * Reads a 16-bit value stored in one to three bytes.
     * The low bit of each byte tells whether another byte follows.
     *
     * @return the inflated value read.
     */
    private short readCompactInt() {
        int b = readByte();
        // The first byte gives the low 7 bits; bit 0 says whether another byte follows.
        short value = (short) (b >> 1);
        if ((b & 1) != 0) {
            b = readByte();
            value &= 0x7F;
            // The second byte supplies bits 7 to 13; bytes 0x03, 0x04 give 1 | (4 << 6) = 257.
            value |= (b << 6) & 0xFF80;
            if ((b & 1) != 0) {
                // Read byte and adjust for size
                b = readByte();
                value &= 0x3FFF;
                // The third byte gives the top two bits; its low bit is not checked again, so
                // three bytes is the most read.
                value |= (b << 13) & 0xC000;
            }
        }
        return value;
    }

    /**
     * Reads a byte from the input stream.
     *
     * @return the byte read.
     */
    public final byte readByte() {
        Counter.increment();
        Counter.increment();
        return source.getByte();
    }

    /**
     * Reads a 16-bit compactly stored integer from the input stream.
     *
     * @return the inflated value read.
     */
    public final short readShort() {
        Counter.increment();
        Counter.increment();
        return readCompactInt();
    }

    /**
     * Reads a 32-bit integer from the input stream.
     *
     * @return the value read.
     */
    public final int readInt() {
        Counter.increment();
        Counter.increment();
        return source.getInt();
    }

    /**
     * Reads an array of bytes from the input stream.
     *
     * @param size the number of bytes to be read.
     * @return the byte array read from the source.
     */
    public final byte[] readBytes(int size) {
        Counter.increment();
        byte value[] = new byte[size];
        source.readInto(value, 0, size);
        return value;
    }

    /**
     * Reads an array of compactly stored shorts.
     *
     * @param size the number of elements.
     * @return the inflated values read from the source.
     */
    public final short[] readShorts(int size) {
        Counter.increment();
        short array[] = new short[size];
        for (int i = 0; i < size; i++) {
            array[i] = readCompactInt();
        }
        return array;
    }


    /**
     * Reloads the resource item from its container.
     */
    public final void loadState() {
        RecordStorage restricted = owner;
        // Reset resources and obtain reference to container
        restricted.load();
        ChunkedStream in = restricted.table;
        // Recover source if necessary
        ObjectReader item = this;
        // Only a fresh request seeks to the item's start; a later state resumes at the stream's
        // current position.
        if (state == 1) {
            in.seek(restricted.offsets[index]);
        }
        item.source = in;
        // Prefix
        if (item.state == 1) {
            // The leading flag chooses state 2 or 3; only state 3 goes on to read slots, so state
            // 2 reads nothing further here.
            item.state = (byte) (item.readBoolean() ? 2 : 3);
        }
        int slotCnt = 0;
        if (item.state == 3) {
            // Skip leading values
            for (int vc = item.readInt(), i = 0; i < vc; i++) {
                item.readShort();
            }
            item.length = slotCnt = item.readInt();
            item.slots = new Object[slotCnt];
            item.refCount = item.readInt();
            item.refs = new Object[item.refCount];
            // Reset object counters
            item.counter = 0;
            item.position = 0;
            item.state = 4;
        }
        if (item.state == 4) {
            // Read items
            while (item.position < slotCnt) {
                item.slots[item.position] = item.readObject((byte) 0, true, true);
                item.position++;
            }
            // Free references
            item.index2 = 0;
            // Back references among this item's own objects are only needed during reading; slots
            // stay for getSlot.
            item.refs = null;
            // Next state
            item.state = 6;
        }
        // Release data source
        item.source = null;
        if (gcEnabled) {
            Runtime.getRuntime().gc();
        }
    }

    public final int readInto(byte b[], int off, int numBytes) {
        return source.readInto(b, off, numBytes);
    }
}
