/*
 * Drives a RemoteCache through its packet handler and public methods and reads back what it hands
 * the host: blocks and events through the listener, requests through the connection, and log
 * codes. It covers screen caching, streamed children and in-place updates, chunked image
 * downloads, the memory limit and eviction, glyph pages with their requests and fallbacks, bundled
 * streams, the backing-store messages and the opcode registry. Sent requests are checked field by
 * field in the order they were written.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;

public class RemoteCacheTest {
    final TestHost host = new TestHost();
    /**
     * The same cache the host was built with, so calls made here and packets handed to the host
     * act on one state.
     */
    final RemoteCache cache = host.cache;

    /** A screen of a text, an image and a nested container holding a text, tags 2, 3, 4 and 6. */
    static Wire tree(Wire wire) {
        return wire.box(0, 0, 100, 60, 0).s(0).props(1, 1, 0, 3)
                .b(1).box(0, 0, 100, 10, 1 | 256).s(2).s(0).text("Hi", 0, 4, 0)
                .b(3).box(0, 10, 20, 20, 16 | 256).i(300).s(3).s(0)
                .b(2).box(0, 30, 100, 30, 256).s(4).s(0).props(1, 1, 0, 1)
                .b(1).box(0, 0, 50, 10, 256).s(6).s(0).text("x", 0, 4, 0);
    }

    /**
     * Flag 8 keeps the screen cached after it is handed out;
     * screenIsCachedAndAnUnknownOneIsRequested shows the difference.
     */
    static Wire screen(int id, int flags) {
        return tree(new Wire().screen(id, 0, flags));
    }

    /**
     * TestHost.write puts the opcode byte first, so reading it moves the packet on to the
     * request's fields.
     */
    static int opCode(Packet request) {
        return request.readByte();
    }

    @Test
    public void screenMessageReachesTheListenerAsABlockWithItsChildren() {
        host.handle(11, screen(5, 8));

        Block block = host.blocks.get(5);
        assertEquals(Arrays.asList("block 5"), host.events);
        assertTrue(block.findChild((short) 2) instanceof TextComponent);
        assertTrue(block.findChild((short) 3) instanceof ImageComponent);
        assertTrue(block.findChild((short) 4) instanceof ComponentContainer);
        assertTrue(block.findChild((short) 6) instanceof TextComponent);
        assertEquals(300, block.findChild((short) 3).animIndex);
    }

    @Test
    public void screenIsCachedAndAnUnknownOneIsRequested() {
        host.handle(11, screen(5, 8));
        host.handle(11, screen(7, 0));

        assertSame(host.blocks.get(5), cache.getBlock(5, false));
        // A flag-8 screen comes back as the same block each time, and with true it asks for
        // nothing, as the empty sent list below shows.
        assertSame(host.blocks.get(5), cache.getBlock(5, true));
        // without flag 8 a screen is handed out once, then dropped
        assertSame(host.blocks.get(7), cache.getBlock(7, false));
        assertNull(cache.getBlock(7, false));
        assertTrue(host.sent.isEmpty());

        // For an unknown id, true sends opcode 3 with the id and still returns null; the false
        // calls above sent nothing.
        assertNull(cache.getBlock(6, true));
        Packet request = host.lastSent();
        assertEquals(3, opCode(request));
        assertEquals(6, request.readInt());
    }

    @Test
    public void streamedChildrenLoadIntoTheIndexedContainer() {
        host.handle(11, screen(5, 8));
        // Index 2 is the root's third child, the nested container, and the count 1 is followed by
        // one text with tag 9.
        host.handle(11, new Wire().screen(5, 1, 0).s(2).s(1)
                .b(1).box(0, 0, 50, 10, 256).s(9).s(0).text("y", 0, 4, 0));

        ComponentContainer nested = (ComponentContainer) host.blocks.get(5).findChild((short) 4);
        assertSame(nested, host.blocks.get(5).findChild((short) 9).parent);

        // Screen 8 was never received, so its part goes to onMissing instead.
        host.handle(11, new Wire().screen(8, 1, 0).s(0).s(0));
        assertEquals("missing 8", host.events.get(1));
        // without a receiver the part for an unknown screen is dropped
        cache.downstream = null;
        host.handle(11, new Wire().screen(9, 1, 0).s(0).s(0));
        assertEquals(2, host.events.size());
    }

    @Test
    public void screenIsUpdatedInPlaceThenReportedRemoved() {
        host.handle(11, screen(5, 8));
        // type 0: no own properties; one update, child 0 re-read as a whole
        host.handle(42, new Wire().i(5).b(0).s(1).s(0).b(0).box(0, 0, 100, 10, 1).s(77).text("Ho", 0, 4, 0));

        assertEquals(77, host.blocks.get(5).findChild((short) 2).actionId);
        // The same update also reports the screen removed to the listener.
        assertEquals("removed 5", host.events.get(1));

        cache.downstream = null;
        host.handle(42, new Wire().i(5).b(0).s(1).s(0).b(0).box(0, 0, 100, 10, 1).s(78).text("Ho", 0, 4, 0));
        // Without a receiver the update is still applied.
        assertEquals(78, host.blocks.get(5).findChild((short) 2).actionId);
    }

    @Test
    public void droppedScreenIsRemovedAndItsIdSentBack() {
        host.handle(11, screen(5, 8));
        // Opcode 19 drops screen 5; the cache then sends opcode 8 with a count of 1 and the id.
        host.handle(19, new Wire().i(5));

        assertNull(cache.getBlock(5, false));
        Packet request = host.lastSent();
        assertEquals(8, opCode(request));
        assertEquals(1, request.readShort());
        assertEquals(5, request.readInt());
    }

    @Test
    public void imageDownloadsInChunks() {
        byte[] image = Wire.image(100, 100, 0x123456, new byte[0], 1, 2);
        // Looking up an unknown entry returns null and requests id 300 from chunk 0.
        assertNull(cache.lookupEntry(300));
        Packet request = host.lastSent();
        assertEquals(9, opCode(request));
        assertEquals(300, request.readInt());
        assertEquals(0, request.readInt());

        host.handle(21, new Wire().chunk(300, 0, image));
        request = host.lastSent();
        assertEquals(9, opCode(request));
        assertEquals(300, request.readInt());
        // After chunk 0 the next request already names chunk 2; chunk 1 sends nothing more, and
        // only chunk 2 completes the entry and fires onUpdated.
        assertEquals(2, request.readInt());
        host.handle(21, new Wire().chunk(300, 1, image));
        assertEquals(2, host.sent.size());
        assertNull(cache.lookupEntry(300));

        host.handle(21, new Wire().chunk(300, 2, image));
        assertEquals("updated 300", host.events.get(0));
        CacheEntry entry = cache.lookupEntry(300);
        assertEquals(100, entry.getWidth());
        assertEquals(100, entry.getHeight());
        assertEquals(2, entry.getOriginY());
        // 30000 bytes for 100x100 pixels; the comparison takes only the first image.length bytes
        // of getData.
        assertEquals(30000, entry.getPayloadSize());
        assertArrayEquals(image, Arrays.copyOf(entry.getData(), image.length));
        assertTrue(host.log.isEmpty());
    }

    @Test
    public void chunksThatDoNotFitAreLogged() {
        byte[] image = Wire.image(100, 100, 0, new byte[0], 0, 0);
        // past the payload, a later chunk of an unknown image, and one of another size
        host.handle(21, new Wire().i(1).i(2).i(20000).i(14000).b(0));
        host.handle(21, new Wire().chunk(2, 1, image));
        host.handle(21, new Wire().chunk(3, 0, Wire.image(10, 10, 0, new byte[0], 0, 0)));
        host.handle(21, new Wire().chunk(3, 1, image));

        // The 10x10 image of id 3 is accepted; the three refused chunks each log 28, and the
        // unknown image 2 gets no entry.
        assertEquals(Arrays.asList(28, 28, 28), host.log);
        assertNull(cache.lookupEntry(2));
    }

    /**
     * Makes the id awaited by looking it up, then delivers one chunk that declares a payload of
     * the given size, as the limit test needs.
     */
    private void fill(int id, int payload) {
        cache.lookupEntry(id);
        host.handle(21, new Wire().i(id).i(0).i(payload).i(0).b(0));
    }

    @Test
    public void pastTwoMillionBytesTheLeastRecentlyUsedEntryGoes() {
        fill(21, 700000);
        fill(22, 700000);
        // Touching 21 again leaves 22 as the least recently used.
        cache.lookupEntry(21);
        int before = host.sent.size();
        // a screen of 600,000 bytes (its var-int length times four) crosses the limit
        host.handle(11, tree(new Wire().i(13).b(0).b(0).i(8).b(0x89).b(0xa7).b(0x60)));

        // 700,000 + 700,000 + 600,000 reaches 2,000,000 and only 22 is dropped; eviction itself
        // sends nothing, and the request that follows comes from looking 22 up again.
        assertEquals(before, host.sent.size());
        assertNull(cache.lookupEntry(22));
        assertEquals(before + 1, host.sent.size());
        assertNotNull(cache.getEntryData(21, (byte) 1));
        assertNotNull(cache.getBlock(13, false));
    }

    @Test
    public void ensureMemoryEvictsAllButSharedShownAndNewlyAwaitedEntries() {
        host.handle(11, screen(10, 8));
        host.handle(11, screen(11, 8 | 4));
        host.handle(11, screen(12, 8));
        cache.lookupEntry(20);
        fill(21, 100);
        // A display marks screen 10 as shown and screen 11 has flag 4; free at 0 makes
        // ensureMemory report failure.
        host.blocks.get(10).context = new TestHost.Screen(host, 1, 1, null, false);
        host.free = 0;

        assertFalse(cache.ensureMemory(10000000));
        assertNotNull(cache.getBlock(10, false));
        assertNotNull(cache.getBlock(11, false));
        // Only the plain flag-8 screen 12 and the filled entry 21 go, and 12's id is sent back
        // with opcode 8 as when a screen is dropped.
        assertNull(cache.getBlock(12, false));
        assertNull(cache.getEntryData(21, (byte) 1));
        Packet request = host.lastSent();
        assertEquals(8, opCode(request));
        assertEquals(1, request.readShort());
        assertEquals(12, request.readInt());
        assertFalse(host.log.contains(86));

        // the entry still waiting for data was spared once
        cache.ensureMemory(10000000);
        assertEquals(Arrays.asList(86), host.log);

        host.free = 1L << 30;
        // With memory free again the same request succeeds.
        assertTrue(cache.ensureMemory(10000000));
    }

    @Test
    public void glyphsArriveAndAMissingOneFallsBackToSpaceAndIsRequested() {
        host.handle(15, Wire.glyphs(0, " A", 2, 3));
        assertEquals("batch", host.events.get(0));
        byte[] glyphA = cache.loadGlyphBytes(0, 'A');
        // The glyph bytes are the sizes 2 and 3, then six cells, one per pixel of the 2x3 glyph.
        assertArrayEquals(new byte[] {2, 3, 1, 1, 1, 1, 1, 1}, glyphA);

        assertNull(cache.loadGlyphBytes(0, 'B'));
        Packet request = host.lastSent();
        assertEquals(36, opCode(request));
        assertEquals(0, request.readInt());
        assertEquals('B', request.readInt());
        // A second lookup for 'B' returns a blank glyph with the space's 2x3 size and sends no
        // second request.
        assertArrayEquals(new byte[] {2, 3, 0, 0, 0, 0, 0, 0}, cache.loadGlyphBytes(0, 'B'));
        assertEquals(1, host.sent.size());

        // the page is added to, not replaced
        host.handle(15, Wire.glyphs(0, "B", 1, 1));
        assertArrayEquals(new byte[] {1, 1, 1}, cache.loadGlyphBytes(0, 'B'));
        // The earlier 'A' array is kept as the same object.
        assertSame(glyphA, cache.loadGlyphBytes(0, 'A'));

        // a font whose page has not come yet is requested too
        assertNull(cache.loadGlyphBytes(2, 'A'));
        request = host.lastSent();
        assertEquals(36, opCode(request));
        assertEquals(2, request.readInt());
    }

    @Test
    public void bundledFontPagesAndImageLoadAndAreFallenBackOn() {
        assertNull(cache.getPage(1));
        assertEquals(Arrays.asList(23), host.log);

        host.fonts = new InputStream[] {new ByteArrayInputStream(Wire.glyphs(1, "x", 1, 1).out.toByteArray())};
        host.bundledImage = Wire.image(3, 2, 0xff, new byte[0], 0, 0);
        cache.loadStreams();

        assertEquals(3, cache.lookupEntry(101).getWidth());
        // Font 4 falls back to the page of font 1 loaded from the bundled stream, and the bundled
        // image appears as entry 101.
        assertSame(cache.getPage(1), cache.getPage(4));
        assertNotNull(cache.getPage(1).lookup('x'));
        assertEquals(Arrays.asList(23, 23), host.log);
        assertEquals(1, cache.getState());

        TestHost failing = new TestHost();
        failing.cache.loadStreams();
        // On a fresh host both openStreams and openStream throw, and 66 is logged twice.
        assertEquals(Arrays.asList(66, 66), failing.log);
    }

    @Test
    public void withoutABackingStoreItsMessagesAskForAReset() {
        host.handle(49, new Wire().s(0));
        host.handle(47, new Wire().s(0));

        assertEquals(2, host.sent.size());
        // The reset request: opcode 48, a count of 1 and byte 4.
        assertArrayEquals(new byte[] {48, 0, 1, 4}, host.sent.get(1));
    }

    @Test
    public void backingStoreKeepsTagsRestoresSpecialIdsAndRunsBatches() {
        cache.setBackingStore(host);
        // With a store set, message 49 restores id -2000 under tag 77 and requests nothing.
        host.handle(49, new Wire().s(1).i(-2000).l(77));

        assertNull(cache.lookupEntry(-2000));
        assertEquals("restore 77 -2000", host.events.get(0));
        assertTrue(host.sent.isEmpty());
        byte[] stored = Arrays.copyOf(Wire.image(2, 2, 0, new byte[0], 0, 0), 31);
        stored[30] = 1;
        // Data stored under the awaited id completes the entry and fires onUpdated.
        cache.storeData(77, stored, -2000, (byte) 0);
        assertEquals("updated -2000", host.events.get(1));
        assertEquals(2, cache.lookupEntry(-2000).getHeight());
        // data for an id that was not awaited is dropped
        cache.storeData(77, stored, -3000, (byte) 0);
        assertNull(cache.lookupEntry(-3000));

        host.handle(47, new Wire().s(4).b(9).b(3).b(1).b(1).i(5).l(99).b(0).b(7));
        // The four commands reach the store as compact, flush and a store of tag 99 for id 5, kind
        // 1, and log code 123 is recorded.
        assertEquals(Arrays.asList("compact", "flush", "store 99 5 1"), host.events.subList(2, 5));
        assertEquals(Arrays.asList(123), host.log);

        cache.sendReset();
        assertEquals("clear", host.events.get(5));
        host.handle(49, new Wire().s(0));
        // After the reset, the same empty message asks for a reset again.
        assertArrayEquals(new byte[] {48, 0, 1, 4}, host.sent.get(host.sent.size() - 1));
    }

    @Test
    public void requestMessagesOfTheSendMethods() {
        cache.setBackingStore(host);
        cache.sendStore(42L, 9, (byte) 1);
        Packet request = host.lastSent();
        assertEquals(48, opCode(request));
        assertEquals(1, request.readShort());
        // Sub-command 6, kind 1, id 9 and tag 42, in the order written.
        assertEquals(6, request.readByte());
        assertEquals(1, request.readByte());
        assertEquals(9, request.readInt());
        assertEquals(42L, request.readLong());

        // a reload stores under the awaited tag, drops the entry, asks for it again, then requests
        cache.sendLoad(-1L, 9, (byte) 1);
        assertEquals("store 42 9 1", host.events.get(0));
        assertEquals(9, host.sent.get(1)[0]);
        assertArrayEquals(new byte[] {48, 0, 1, 5, 1, 0, 0, 0, 9}, host.sent.get(2));

        cache.sendBatch(2, 3, 4, (short) 5, (short) 6, 7);
        request = host.lastSent();
        assertEquals(44, opCode(request));
        assertEquals(1, request.readShort());
        assertEquals(1, request.readShort());
        assertEquals(6, request.readShort());
        int[] values = new int[6];
        for (int i = 0; i < 6; i++) values[i] = request.readInt();
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7}, values);
    }

    @Test
    public void resetRegisteredOpcodesAndAnUnknownOne() {
        host.handle(11, screen(5, 8));
        host.handle(23, new Wire());
        // Opcode 23 clears cached screens and logs 72; an unregistered opcode then logs 24.
        assertNull(cache.getBlock(5, false));
        assertEquals(Arrays.asList(72), host.log);

        host.handle(99, new Wire());
        assertEquals(Arrays.asList(72, 24), host.log);

        EventContext opCodes = new EventContext();
        // The order of registration is not checked, so the codes are sorted first.
        cache.registerOpcodes(opCodes);
        int[] registered = new int[opCodes.size()];
        for (int i = 0; i < registered.length; i++) registered[i] = opCodes.get(i);
        Arrays.sort(registered);
        assertArrayEquals(new int[] {11, 15, 19, 21, 23, 42, 47, 49}, registered);
    }
}
