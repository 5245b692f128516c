/*
 * Implements every host interface the RemoteCache takes with recorders: log codes, listener and
 * store events as strings, and each sent request as bytes, while memory and bundled streams are
 * controlled by plain fields. Tests drive the cache through handle and receive, read requests back
 * with lastSent, and draw blocks into a Screen, a RenderContext over a pixel array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A recording host: every part the library's caller hands in, wired to one RemoteCache. */
class TestHost implements Logger, Connection, Output, Memory, Listener, Store, Streams {
    /**
     * Palette by index: 1 red, 2 green, 3 blue, 4 white, 5 half-transparent white, 6 black, 7
     * grey; DrawTest's expected colours refer to these entries.
     */
    static final int[] COLORS = {0, 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0x80ffffff, 0xff000000, 0xff808080};

    final List<Integer> log = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    final List<byte[]> sent = new ArrayList<>();
    final Map<Integer, Block> blocks = new HashMap<>();
    /**
     * Reported as both free and maximum bytes; 0 leaves the cache short of memory.
     */
    long free = 1L << 30;
    /**
     * Read when a Screen is constructed, so set it before show.
     */
    int decodeBufferSize = 4096;
    /**
     * Left null, openStreams and openStream throw IOException.
     */
    InputStream[] fonts;
    byte[] bundledImage;
    final RemoteCache cache = new RemoteCache(this, this, this, this);

    TestHost() {
        // Set before any message so screens, missing parts and removals reach this host; tests
        // null downstream to see parts dropped.
        cache.downstream = this;
        cache.setListener(this);
    }

    void handle(int opCode, Wire wire) {
        cache.handlePacket(opCode, wire.packet());
    }

    /** Hands a screen message to the cache and returns the block the listener got. */
    Block receive(Wire screen) {
        handle(11, screen);
        // The first int of a screen message is its id, under which onBlock stored the block.
        return blocks.get(screen.packet().readInt());
    }

    /** The last request sent, to be read from its opcode on. */
    Packet lastSent() {
        return new ByteBuffer(sent.get(sent.size() - 1));
    }

    /** Shows a block the way a host does in onBlock. */
    Screen show(Block block, int width, int height, int[][] borders, boolean buffered) {
        Screen screen = new Screen(this, width, height, borders, buffered);
        block.context = screen;
        block.setVisible(true);
        // The first frame is drawn directly; endFrame then counts it.
        block.draw(screen.buffer, 0, 0, screen.colors);
        screen.endFrame();
        return screen;
    }

    /**
     * Only the code is kept, so tests compare plain lists of codes.
     */
    public void log(short level, short code) { log.add((int) code); }
    public void log(short level, short code, Object detail) { log.add((int) code); }
    public void log(short level, short code, Object detail, long value) { log.add((int) code); }
    public void log(short code, Object detail, Throwable error) { log.add((int) code); }

    /**
     * The opcode is written first, which RemoteCacheTest.opCode reads back.
     */
    public void write(byte opCode, Packet packet) { packet.writeByte(opCode); }
    public Output output() { return this; }
    public void send(Packet packet) { sent.add(packet.toByteArray()); }

    public byte[] allocate(int size) { return new byte[size]; }
    public long freeBytes() { return free; }
    public long maxBytes() { return free; }
    public void reserve(long bytes) { }

    /**
     * The stream and free flags are ignored; only the id and block are kept.
     */
    public void onBlock(int id, Block block, boolean stream, boolean free) { events.add("block " + id); blocks.put(id, block); }
    public void onMissing(int id, Packet packet) { events.add("missing " + id); }
    public void onRemoved(int id) { events.add("removed " + id); }
    public void onUpdated(int id) { events.add("updated " + id); }
    public void onBatchEnd() { events.add("batch"); }
    public boolean onAction(short id) { events.add("action " + id); return true; }

    public void store(long tag, int id, byte kind) { events.add("store " + tag + " " + id + " " + kind); }
    public void restore(long tag, int id) { events.add("restore " + tag + " " + id); }
    public void fetch(int id) { events.add("fetch " + id); }
    public void compact() { events.add("compact"); }
    public void flush() { events.add("flush"); }
    public void clear() { events.add("clear"); }

    public InputStream[] openStreams() throws IOException {
        if (fonts == null) throw new IOException();
        return fonts;
    }

    public InputStream openStream() throws IOException {
        if (bundledImage == null) throw new IOException();
        return new ByteArrayInputStream(bundledImage);
    }

    /** A display that counts its frames and records the commands it is handed. */
    static final class Screen extends RenderContext {
        int frames;
        final List<Byte> commands = new ArrayList<>();

        Screen(TestHost host, int width, int height, int[][] borders, boolean buffered) {
            // The raster gets a new pixel array of width times height, and the cache, the host and
            // the decode buffer size are handed to the render context.
            super(new Raster(width, height, new int[width * height], borders), COLORS, host.cache, host, host, buffered, host.decodeBufferSize);
        }

        public void endFrame() { frames++; }
        /**
         * Every command is recorded and reported as handled.
         */
        public boolean handle(byte command, Packet packet) { commands.add(command); return true; }

        /**
         * Row-major lookup through the raster's stride.
         */
        int at(int x, int y) { return buffer.pixels[y * buffer.stride + x]; }
    }
}
