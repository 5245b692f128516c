package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final
class RemoteCache {

    private byte state = -1;


    public final SlotTable entries = new SlotTable((byte) 0);


    public Listener downstream;


    private Store     evictedStore = null;


    private final Logger     logger;


    private final Memory     memory;


    public final SlotTable[] awaiting = new SlotTable[1];


    private Packet     networkLink;


    private final Streams     streams;


    private final CacheEntry activeHead = CacheEntry.createSentinel();


    private final CacheEntry idleHead = CacheEntry.createSentinel();


    private final SlotTable[] buckets = new SlotTable[2];


    private int          totalSize = 0;


    private final EventContext pendingIds = new EventContext();


    private final Connection     connection;


    public Listener     callback = null;


    public
    RemoteCache(final Logger logger, final Connection connection, final Memory memory, final Streams streams) {
        this.logger      = logger;
        this.connection = connection;
        this.memory      = memory;
        this.streams     = streams;

        initBuckets();
    }


    /**
     * Reads the whole stream 512 bytes at a time and closes it even on failure. A null stream
     * fails with IOException.
     */
    public static Packet load(final InputStream stream) throws IOException {
        if (stream == null) {
            throw new IOException();
        }

        final ByteBuffer buffer = new ByteBuffer(6000);

        try {
            for (int amount; (amount = stream.read(buffer.data, buffer.offset, 512)) > 0;) {
                buffer.advance(amount);
                // Keeps 512 free bytes for the next read.
                buffer.ensure(512);
            }
        } finally {
            stream.close();
        }

        // The trailing 1 is the completion byte that lookupEntry checks.
        buffer.writeByte((byte) 1);

        buffer.flip();

        return buffer;
    }


    public
    void sendRemoveAll() {
        // Awaited tags are dropped locally before the server is asked to remove everything.
        awaiting[0].clear();

        final Packet req = newRequest((byte) 3);
        connection.output().send(req);
    }


    public
    void sendReset() {
        if (evictedStore != null) {
            awaiting[0].clear();
            evictedStore.clear();

            evictedStore = null;
        }


        final Packet req = newRequest((byte) 4);
        connection.output().send(req);
    }


    /**
     * Accepts data only for an ID with an awaited tag whose entry holds no data yet. An
     * out-of-memory failure is logged and the data is dropped.
     */
    public
    void storeData(final long tag, final byte[] data, final int id, final byte hint) {
        try {
            if (!awaiting[0].contains(id)) {
                return;
            }

            final CacheEntry entry = findEntry(id, true);

            if (entry.data != null) {
                return;
            }

            replaceData(entry, data);
            CacheEntry.parseHeader(entry);

            if (downstream != null) {
                downstream.onUpdated(id);
            }

        } catch (final OutOfMemoryError e) {
            logger.log((short) 1, (short) 124, e.getMessage(), memory.freeBytes());
        }
    }


    public
    void sendLoad(final long tag, final int id, final byte kind) {
        // notifyEntry runs first so the tag is stored and taken off the awaited table. lookupEntry
        // then finds no tag and asks the server.
        notifyEntry(kind, id, false, tag);

        removeEntry(kind, id);

        lookupEntry(id);

        final Packet req = newRequest((byte) 5);
        req.writeByte(kind);
        req.writeInt(id);

        connection.output().send(req);
    }


    public
    void sendCommit(final long tag, final int id, final byte kind)  {
        final Packet req = newRequest((byte) 7);
        req.writeByte(kind);
        req.writeInt(id);

        connection.output().send(req);
    }


    public
    void sendStore(final long tag, final int id, final byte kind) {
        // The tag is recorded before the request goes out, so storeData accepts the reply.
        awaiting[0].put(id, new Long(tag));

        final Packet req = newRequest((byte) 6);
        req.writeByte(kind);
        req.writeInt(id);
        req.writeLong(tag);

        connection.output().send(req);
    }


    public
    void sendTouch(final int id, final byte kind) {
        final Packet req = newRequest((byte) 2);
        req.writeByte(kind);
        req.writeInt(id);

        connection.output().send(req);
    }


    public
    void sendBatch(final int opCode, final int localQty, final int remoteQty, final short width, final short height, final int aux) {
        final Packet req = new ByteBuffer(40);
        connection.write((byte) 44, req);

        req.writeShort((short) 1);
        req.writeShort((short) 1);
        req.writeShort((short) 6);
        req.writeInt(opCode);
        req.writeInt(localQty);
        req.writeInt(remoteQty);
        req.writeInt(width);
        req.writeInt(height);
        req.writeInt(aux);

        connection.output().send(req);
    }


    public
    boolean ensureMemory(final int buffer) {
        boolean result = true;

        // Collection and eviction run only when both the maximum and the free memory are below the
        // request. Example: a 40000-byte request with 30000 bytes free after the first collection
        // evicts 10000 bytes.
        if (memory.maxBytes() < buffer && memory.freeBytes() < buffer) {
            System.gc();

            try {
                Thread.sleep(50L);
            } catch (final InterruptedException e) { /*ignore */ }

            final long freeBytes = memory.freeBytes();

            if (freeBytes < buffer)
            {
                result = evict(buffer - freeBytes);

                System.gc();

                try {
                    Thread.sleep(20L);
                } catch (final InterruptedException e) { /*ignore */ }
            }
        }

        // Twice the request is reserved whether or not eviction succeeded.
        memory.reserve((long) buffer << 1);

        return result;
    }


    public
    byte[] loadGlyphBytes(final int font, final char character) {
        final GlyphPage page = (GlyphPage) entries.get(font);

        byte[] glyph = (page != null) ? page.lookup(character) : null;

        // The space glyph is stored under the missing character, so later calls get it instead of
        // null. This call still returns null and asks the server for the real glyph.
        if (glyph == null) {
            byte[] space = (page != null) ? page.lookup(' ') : null;

            if (space != null) {
                page.table.put(character, space);
            }

            final Packet req = new ByteBuffer(40);
            connection.write((byte) 36, req);

            req.writeInt(font);
            req.writeInt(character);

            connection.output().send(req);
        }

        return glyph;
    }


    public
    byte getState() {
        return state;
    }


    /**
     * @return  the page
     */
    public
    GlyphPage getPage(final int page) {
        GlyphPage result = (GlyphPage) entries.get(page);

        // Falls back to the page numbered by state, which loadStreams sets to 1. The fallback is
        // logged, and so is a complete miss.
        if (result == null && state != -1) {
            result = (GlyphPage) entries.get(state);

            logger.log((short) 3, (short) 23, null, page);
        }

        if (result == null) {
            logger.log((short) 2, (short) 23, null, page);
        }

        return result;
    }


    /**
     * Look up an entry by ID.<p >
     *
     * If an entry with a matching ID is not found, then a placeholder is
     * inserted and its data is requested, either from the backing store
     * (special IDs with a known tag) or from the server.
     *
     * Returns null while the entry's data is missing or incomplete.
     */
    public
    CacheEntry lookupEntry(final int id) {
        final CacheEntry entry = findEntry(id, false);

        if (entry == null) {
            insertEntry(CacheEntry.createFor(id), true);

            if (evictedStore != null && isSpecialId(id) && awaiting[0].get(id) != null) {
                evictedStore.restore(((Long) awaiting[0].get(id)).longValue(), id);

            } else {
                sendLookup(id, 0);
            }

            return null;
        }

        moveToActive(entry);

        // A last byte of 0 marks data whose chunks are still arriving.
        return (entry.data == null || entry.data[entry.data.length - 1] == 0) ? null : entry;
    }


    public
    byte[] getEntryData(final int id, final byte kind) {
        final CacheEntry entry = getBucketEntry(kind, id);

        return (entry == null) ? null : entry.data;
    }


    public
    Block getBlock(final int id, final boolean fetchFromServer) {
        final CacheEntry entry = getBucketEntry(0, id);

        if (entry != null) {
            // A single-use block is dropped from the cache on its first hit.
            if (entry.singleUse) {
                removeEntry(0, id);

            } else {
                moveToActive(entry);
            }

            return entry.block;
        }

        if (fetchFromServer) {
            final Packet req = new ByteBuffer(40);
            connection.write((byte) 3, req);
            req.writeInt(id);
            connection.output().send(req);
        }

        return null;
    }


    public
    void sendRelease(final int signature) {
        final Packet req = newRequest((byte) 8);
        req.writeInt(signature);
        connection.output().send(req);
    }


    public
    void initBuckets() {
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = new SlotTable((byte) 0);
        }

        // The list runs from idleHead to activeHead. Entries near idleHead are evicted first, and
        // recently used ones sit just before activeHead.
        idleHead.next = activeHead;
        activeHead.prev = idleHead;

        totalSize = 0;
    }


    public
    void loadStreams() {
        try {
            final InputStream[] stream = streams.openStreams();

            for (int i = 0, end = stream.length; i < end; i++) {
                final Packet file = load(stream[i]);

                // The first byte of each stream is the page index.
                putPage(file.readByte(), GlyphPage.parse(null, file));

            }
        } catch (final IOException e) {
            logger.log((short) 2, (short) 66, "f");
        }

        // State is set even when reading the pages failed.
        state = 1;

        try {
            // Entry 101 comes from its own stream and is inserted as recently used.
            final CacheEntry entry = CacheEntry.of(101, load(streams.openStream()).toByteArray());
            CacheEntry.parseHeader(entry);

            insertEntry(entry, true);

        } catch (final IOException e) {
            logger.log((short) 2, (short) 66, "l");
        }
    }


    public
    void setListener(final Listener listener) {
        callback = listener;
    }


    public
    void handlePacket(final int opCode, final Packet packet) {
        // Runs for every packet, so a 40000-byte margin is sought before any payload is allocated.
        ensureMemory(40000);

        switch (opCode) {

            case 15: {
                    try {
                        final byte pageIndex = packet.readByte();

                        putPage(pageIndex, GlyphPage.parse((GlyphPage) entries.get(pageIndex), packet));
                        if (downstream != null) {
                            downstream.onBatchEnd();
                        }
                    } catch (final OutOfMemoryError e) {
                        logger.log((short) 27, null, e);
                    }

                break;
            }

            case 47: {
                processBatch(packet);
                break;
            }

            case 21: {
                    final int id = packet.readInt();
                    // Data arrives in 14000-byte chunks: chunk n fills qtyBytes bytes starting at
                    // n*14000 of a payloadSize-byte array.
                    final int chunk = packet.readInt();
                    final int payloadSize = packet.readInt();
                    final int qtyBytes = packet.readInt();
                    final byte flags = packet.readByte();

                    // Computed in long so a large chunk number cannot overflow. Passing the check
                    // also keeps chunk*14000 below within int range.
                    if (payloadSize < 0 || chunk < 0 || qtyBytes < 0
                            || (long) chunk * 14000 + qtyBytes > payloadSize) {
                        logger.log((short) 3, (short) 28, null, chunk);
                        break;
                    }

                    // Only chunk 0 creates a placeholder; later chunks for an unknown ID are
                    // dropped.
                    CacheEntry entry = findEntry(id, chunk == 0);

                    if (entry == null) {
                        logger.log((short) 3, (short) 28, null, chunk);
                        break;
                    }

                    byte[] data;

                    if (chunk == 0) {
                        // One extra byte holds the completion flag: 0 while incomplete, 1 once the
                        // last chunk is in.
                        data = memory.allocate(payloadSize + 1);

                        if (data == null) {
                            // Without memory the placeholder is dropped, so a later lookupEntry
                            // requests the entry again.
                            removeEntry(1, id);
                            break;
                        }

                        data[payloadSize] = 0;
                        replaceData(entry, data);

                    } else {
                        data = entry.data;

                        // A later chunk must match the array allocated by chunk 0.
                        if (data == null || data.length != payloadSize + 1) {
                            logger.log((short) 3, (short) 28, null, chunk);
                            break;
                        }
                    }

                    packet.readBytes(data, chunk * 14000, qtyBytes);

                    // is this chunk the last one?
                    if (payloadSize == chunk * 14000 + qtyBytes) {
                        data[payloadSize] = 1;

                        CacheEntry.parseHeader(entry);

                        if (downstream != null) {
                            downstream.onUpdated(id);
                        }

                        {
                            // Bit 1 of flags keeps a finished special-ID entry in the backing
                            // store.
                            final int pinned = (flags & 1);

                            if (evictedStore != null && isSpecialId(id) && pinned != 0) {
                                notifyEntry((byte) 1, id, false, -1L);

                                evictedStore.fetch(id);
                            }
                        }

                        break;
                    }

                    // Requests the chunk two ahead when the payload reaches it. Example: with
                    // payloadSize 30000, chunk 0 requests chunk 2 (bytes 28000 to 29999), and
                    // chunk 1 requests nothing since 30000 is not above 42000.
                    if (payloadSize > (chunk + 2) * 14000) {
                        sendLookup(id, chunk + 2);
                    }

                break;
            }

            case 11: {
                    final int id = packet.readInt();
                    final byte kind = packet.readByte();

                    try {
                        final boolean stream = packet.readBoolean();
                        final int flags = packet.readInt();
                        final int wordCount = packet.readVarInt();

                        // The blob is wordCount 4-byte words.
                        final int blobLen = wordCount << 2;

                        if (kind == 0) {
                            final Block block = new Block(callback);

                            block.readFrom(packet);

                            // Flag bit 8 keeps the block past its first getBlock (otherwise it is
                            // single-use), bit 4 shields it from eviction, and bit 16 is passed on
                            // to downstream.
                            final int pinned = flags & 8;
                            final int shared = flags & 4;

                            insertEntry(new CacheEntry((byte) 0, id, block, 68 + blobLen, null, shared != 0, pinned == 0), true);

                            final int free = flags & 16;

                            if (downstream != null) {
                                downstream.onBlock(id, block, stream, free != 0);
                            }

                            break;
                        }

                        // Other kinds attach a child to the block entry already cached under the
                        // same ID.
                        if (!ensureMemory(blobLen + 40000)) {
                            logger.log((short) 3, (short) 122, null, id);
                            break;
                        }

                        final CacheEntry entity = getBucketEntry(0, id);

                        if (entity == null) {
                            if (downstream != null) {
                                downstream.onMissing(id, packet);
                            }
                            break;
                        }

                        final Block block = entity.block;

                        if (block == null) {
                            logger.log((short) 3, (short) 92, null, id);
                            break;
                        }

                        block.loadChildAt(packet);

                        // Both sizes grow together, so removeEntry later subtracts exactly what
                        // was added.
                        entity.size += blobLen;
                        totalSize += blobLen;

                    } catch (final IllegalArgumentException e) {
                        logger.log((short) 34, id + "," + kind, e);
                    }

                break;
            }

            case 42: {
                final int id = packet.readInt();
                // getBlock also drops a single-use entry here.
                final Block block = getBlock(id, false);

                if (block != null) {
                    block.readFromTyped(packet, packet.readByte());

                    if (downstream != null) {
                        downstream.onRemoved(id);
                    }
                }

                break;
            }

            case 19: {
                    final int id = packet.readInt();

                    // The removal is acknowledged by sending the ID back in an ID list.
                    removeEntry(0, id);

                    final EventContext valuesList = new EventContext();
                    valuesList.add(id);
                    sendIdList(valuesList);

                break;
            }

            case 23: {
                    initBuckets();

                    logger.log((short) 5, (short) 72, Long.toString(memory.freeBytes()));

                break;
            }

            case 49: {
                    // Records the tag the server reports for each listed ID.
                    if (evictedStore == null) {
                        // Without a backing store the tags cannot be used, so the server is asked
                        // to reset instead.
                        sendReset();

                        break;
                    }

                    for (int i = 0, end = packet.readUnsignedShort(); i < end; i++) {
                        final int id = packet.readInt();
                        final long timeStamp = packet.readLong();

                        awaiting[0].put(id, new Long(timeStamp));
                    }

                break;
            }

            default: {
                logger.log((short) 2, (short) 24);

                break;
            }

        }
    }


    /**
     * Adds the opcodes handled by handlePacket to the given list.
     */
    public
    void registerOpcodes(final EventContext opCodes) {
        // Keep this list in step with the cases in handlePacket; any other opcode reaches the
        // default case and is logged.
        opCodes.add(15);
        opCodes.add(21);
        opCodes.add(11);
        opCodes.add(19);
        opCodes.add(23);
        opCodes.add(42);
        opCodes.add(47);
        opCodes.add(49);
    }


    public
    void removeEntry(final int kind, final int id) {
        // An unknown ID is a no-op. The removed entry keeps its own links, which evict relies on
        // to keep walking.
        final CacheEntry entry = (CacheEntry) buckets[kind].remove(id);

        if (entry != null) {
            totalSize -= entry.size;

            entry.prev.next = entry.next;
            entry.next.prev = entry.prev;
        }
    }


    /**
     * Sets the backing store and resets the table of awaited tags.
     */
    public
    void setBackingStore(final Store evictedStore) {
        // Installing a store replaces the awaited table, so previously recorded tags are lost.
        this.evictedStore = evictedStore;

        for (int i = 0; i < awaiting.length; i++) {
            awaiting[i] = new SlotTable((byte) 0);
        }
    }


    /**
     * This function evicts non-shared cache entries.
     *
     * The caller can assume that we evict at least
     * <tt >bytes</tt > bytes of memory if the return value is
     * <tt >true</tt >.  We return <tt >false</tt > if we
     * fail to evict sufficient memory.
     *
     * @param   bytes  requested number of bytes for which to make room
     *
     * @return  successful
     */
    private
    boolean evict(final long bytes) {
        int qtyBytes = 0;
        pendingIds.clear();

        for (CacheEntry entry = idleHead.next;
                qtyBytes < bytes && !activeHead.equals(entry);
                entry = entry.next)
        {
            boolean needRelease = false;

            // Shared entries and blocks with a context are never evicted.
            if (entry.shared
              || (entry.kind == 0 && entry.block.context != null))
            {
                continue;
            }

            if (entry.kind == 1 && entry.data == null)
            {
                // An entry still waiting for data is spared once before it is evicted.
                if (!entry.evictable)
                {
                    entry.evictable = true;

                    continue;
                }

                needRelease = true;
            }

            if (needRelease)
            {
                logger.log((short) 5, (short) 86, null, entry.id);
            }

            // removeEntry leaves entry.next intact, so the loop can advance past the removed
            // entry.
            removeEntry(entry.kind, entry.id);

            // Only block entries are reported to the server.
            if (entry.kind == 0)
            {
                    pendingIds.add(entry.id);
            }

            qtyBytes += entry.size;
        }

        if (pendingIds.size() > 0)
        {
            sendIdList(pendingIds);
        }

        // Entries are removed whole, so more than requested may be freed.
        return qtyBytes >= bytes;
    }


    private
    CacheEntry findEntry(final int id, final boolean allocate) {
        // Only bucket 1 is searched. A new placeholder is linked at the idle end, first in
        // eviction order.
        CacheEntry entry = getBucketEntry(1, id);

        if (entry == null && allocate) {
            entry = CacheEntry.createFor(id);

            insertEntry(entry, false);
        }

        return entry;
    }


    private
    Packet newRequest(final byte type) {
        // Every request built here starts with opcode 48, a short 1, then the request type byte.
        final Packet packet = new ByteBuffer(40);

        connection.write((byte) 48, packet);

        packet.writeShort((short) 1);
        packet.writeByte(type);

        return packet;
    }


    private
    CacheEntry getBucketEntry(final int kind, final int id) {
        return (CacheEntry) buckets[kind].get(id);
    }


    private static
    boolean isSpecialId(final int id) {
        // Only these IDs are restored from or kept in the backing store.
        return id < -1000;
    }


    private
    void processBatch(final Packet reader) {
        if (evictedStore == null) {
            sendReset();

            return;
        }

        // Each operation starts with an opcode byte: 9 compacts, 3 flushes, and 1 carries kind,
        // ID, tag and cache flag.
        final int batchSize = reader.readUnsignedShort();

        for (int i = batchSize; --i >= 0;) {
            byte opCode;
            switch (opCode = reader.readByte()) {

                case 9: {
                    evictedStore.compact();

                    break;
                }

                case 3: {
                    evictedStore.flush();

                    break;
                }

                case 1: {
                    final byte kind = reader.readByte();
                    final int id = reader.readInt();
                    final long timestamp = reader.readLong();
                    final boolean cache = reader.readBoolean();

                    notifyEntry(kind, id, cache, timestamp);

                    break;
                }

                default: {
                    logger.log((short) 3, (short) 123, "", opCode);

                    break;
                }

            }
        }
    }


    private
    void moveToActive(final CacheEntry entry) {
        // The entry must be linked. It is moved to just before activeHead, the last place eviction
        // reaches.
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;

        entry.next = activeHead;
        entry.prev = activeHead.prev;
        entry.prev.next = entry;
        activeHead.prev = entry;
    }


    private
    void putPage(final byte page, final GlyphPage glyphs) {
        entries.put(page, glyphs);
    }


    private
    void insertEntry(final CacheEntry entry, final boolean active) {
        // Removing any entry with the same kind and ID first keeps totalSize and the list from
        // counting it twice.
        removeEntry(entry.kind, entry.id);

        buckets[entry.kind].put(entry.id, entry);

        totalSize += entry.size;

        if (active) {
            entry.next = activeHead;
            entry.prev = activeHead.prev;
            entry.prev.next = entry;

            activeHead.prev = entry;

        } else {
            entry.prev = idleHead;
            entry.next = idleHead.next;
            entry.next.prev = entry;

            idleHead.next = entry;
        }

        // Keeps the cache near 2000000 counted bytes; at 2050000, 50000 are evicted. An idle
        // insert is first in eviction order, but a placeholder without data is spared on the first
        // pass.
        if (totalSize > 2000000)
        {
            evict(totalSize - 2000000);
        }
    }


    private
    void notifyEntry(final byte kind, final int id, final boolean updated, final long defaultTag) {
        // The awaited tag is always removed; when present it wins over defaultTag. A defaultTag of
        // -1 means none, so nothing is stored without one or the other.
        final Long storedTag = (Long) awaiting[0].remove(id);

        if (updated) {
            removeEntry(kind, id);

            callback.onUpdated(id);
        }

        if (defaultTag != -1 || storedTag != null) {
            final long tag = (storedTag == null) ? defaultTag : storedTag.longValue();

            evictedStore.store(tag, id, kind);
        }
    }


    private
    void sendLookup(final int id, final int chunk) {
        final Packet packet = new ByteBuffer(40);

        connection.write((byte) 9, packet);

        packet.writeInt(id);
        packet.writeInt(chunk);

        connection.output().send(packet);
    }


    /**
     * send a list of Evicted Entry IDs to the server
     */
    private
    void sendIdList(final EventContext idList) {
        final int recCount = idList.size();

        final Packet packet = new ByteBuffer(40);

        connection.write((byte) 8, packet);

        // The record count is written as a short.
        packet.writeShort((short) recCount);

        for (int rec = 0; rec < recCount; rec++) {
            packet.writeInt(idList.get(rec));
        }

        connection.output().send(packet);
    }


    private
    void replaceData(final CacheEntry entry, final byte[] data) {
        // totalSize changes by the difference. A 68-byte placeholder given 1000 bytes of data
        // becomes 1082, adding 1014.
        final int delta = entry.size;

        entry.size = 82 + data.length;
        entry.data = data;

        totalSize += entry.size - delta;
    }

}
