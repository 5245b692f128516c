package unnamed;

public final
class CacheEntry {

    boolean        evictable = false;


    final boolean  singleUse;


    int            size;


    final boolean shared;


    CacheEntry next = null;


    CacheEntry prev = null;


    final int  id;


    byte       kind;


    final Block block;


    byte[] data;


    private int    height;


    private int    width;


    private int    originX;


    private int    originY;


    private int    bufferSize;


    CacheEntry(final byte kind, final int id, final Block block, final int size, final byte[] data, final boolean shared, final boolean singleUse) {
        this.kind  = kind;
        this.id     = id;
        this.block   = block;
        this.size   = size;
        this.data   = data;
        this.shared = shared;
        this.singleUse  = singleUse;
    }


    /**
     * The last 19 bytes of data hold the header read by parseHeader (a 2-byte buffer size and four
     * ints, 18 bytes), followed by the completion byte. Data must be non-null and at least 19
     * bytes long.
     */
    public
    int getPayloadSize() {
        return this.data.length - 19;
    }


    /**
     * Returns
     *
     * @return  the height.
     */
    public
    int getHeight() {
        return height;
    }


    public
    byte[] getData() {
        return this.data;
    }


    public
    int getBufferSize() {
        return this.bufferSize;
    }


    /**
     * Returns
     *
     * @return  the width.
     */
    public
    int getWidth() {
        return width;
    }


    /**
     * Returns
     *
     * @return  the originX.
     */
    public
    int getOriginX() {
        return originX;
    }


    /**
     * Returns
     *
     * @return  the originY.
     */
    public
    int getOriginY() {
        return originY;
    }


    /**
     * Kind 2 matches neither of the two buckets, so a sentinel only ever marks an end of the list.
     */
    static
    CacheEntry createSentinel() {
        return new CacheEntry((byte) 2, 0, null, 68, null, false, false);
    }


    static
    CacheEntry createFor(final int id) {
        // 68 is the size counted for an entry that holds no data yet.
        return new CacheEntry((byte) 1, id, null, 68, null, false, false);
    }


    public static
    CacheEntry of(final int id, final byte[] pixelData) {
        // Counted as 82 plus the array length, the same rule replaceData applies.
        return new CacheEntry((byte) 1, id, null, 82 + pixelData.length, pixelData, false, false);
    }


    public static
    void parseHeader(final CacheEntry entry) {
        final Packet reader = new ByteBuffer(entry.data);

        // Seeks to the header at the end of the data.
        reader.seek(entry.getPayloadSize());

        entry.bufferSize = reader.readUnsignedShort();
        entry.width = reader.readInt();
        entry.height = reader.readInt();
        entry.originX = reader.readInt();
        entry.originY = reader.readInt();
    }

}
