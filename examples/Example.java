import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import unnamed.Block;
import unnamed.ByteBuffer;
import unnamed.Connection;
import unnamed.Listener;
import unnamed.Logger;
import unnamed.Memory;
import unnamed.Output;
import unnamed.Packet;
import unnamed.Raster;
import unnamed.RemoteCache;
import unnamed.RenderContext;

/**
 * A host for the library: it connects a RemoteCache to the stand-in server, shows the screen it
 * receives, presses next-row twice and select, and writes the last frame to example.png.
 */
public final class Example implements Logger, Memory, Connection, Output, Listener {
    static final int WIDTH = 240;
    static final int HEIGHT = 200;
    // colour 1 is the text, 2 and 3 the background gradient
    static final int[] COLORS = {0, 0xffffffff, 0xff102040, 0xff406080};
    // border styles: 1 a grey line, 2 a thick yellow one with a lighter body
    static final int[][] BORDERS = {null, border(1, 0xff909090, 0xff203050), border(2, 0xffffd040, 0xff3060a0)};

    private final Server server = new Server();
    private final RemoteCache cache = new RemoteCache(this, this, this, null);
    private final Display display = new Display();
    private Block shown;

    Example() throws IOException {
    }

    public static void main(String[] args) throws IOException {
        new Example().run();
    }

    /** A border of the given size in one colour around a body colour. */
    static int[] border(int size, int line, int body) {
        // The table holds four header entries, 4*size*size + 4*size line entries and one more;
        // size 1 gives 13 ints, size 2 gives 29.
        int[] table = new int[4 + 4 * size * size + 4 * size + 1];
        Arrays.fill(table, line);
        // The first four entries hold the size itself.
        Arrays.fill(table, 0, 4, size);
        // The body colour sits at 4 + 2*size*size + 3*size: index 9 for size 1, index 18 for size
        // 2.
        table[4 + 2 * size * size + 3 * size] = body;
        return table;
    }

    void run() throws IOException {
        // nothing is bundled, so loadStreams is not called and no backing store is kept
        cache.downstream = this;
        cache.setListener(this);
        cache.setBackingStore(null);
        server.start();
        // The first delivery must bring a screen, because the loop below presses keys on the one
        // shown.
        deliver();
        for (byte command : new byte[] {8, 8, 12}) {
            System.out.println("press " + command);
            shown.shouldRepaint(command, null);
            // Each press is followed by a delivery, so any answer from the server is handled
            // before the next press.
            deliver();
        }
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        // frame is the copy endFrame made of the last drawn frame.
        image.setRGB(0, 0, WIDTH, HEIGHT, display.frame, 0, WIDTH);
        ImageIO.write(image, "png", new File("example.png"));
        System.out.println("wrote example.png after " + display.frames + " frames");
    }

    /** Hands the server's waiting messages to the cache, between frames. */
    void deliver() {
        // Drains everything queued; poll returning null ends the batch.
        for (byte[] message; (message = server.poll()) != null; ) {
            Packet packet = new ByteBuffer(message);
            // The first byte picks the message kind; the cache reads the rest from the same
            // packet.
            cache.handlePacket(packet.readUnsignedByte(), packet);
        }
    }

    public void log(short level, short code) {
        System.out.println("log " + level + "/" + code);
    }

    public void log(short level, short code, Object detail) {
        System.out.println("log " + level + "/" + code + " " + detail);
    }

    public void log(short level, short code, Object detail, long value) {
        System.out.println("log " + level + "/" + code + " " + detail + " " + value);
    }

    public void log(short code, Object detail, Throwable error) {
        System.out.println("log " + code + " " + detail + " " + error);
    }

    public byte[] allocate(int size) {
        try {
            return new byte[size];
        } catch (OutOfMemoryError e) {
            // Memory.allocate reports failure as null rather than as an error.
            return null;
        }
    }

    public long freeBytes() {
        Runtime runtime = Runtime.getRuntime();
        // Heap not yet taken from the OS plus free space in what is taken; with max 512 MB, total
        // 128 MB and free 28 MB this is 412 MB.
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }

    public long maxBytes() {
        return freeBytes();
    }

    public void reserve(long bytes) {
        // the JVM reserves nothing ahead
    }

    public void write(byte opCode, Packet packet) {
        // The header is only the opcode byte, so send sees it as request[0].
        packet.writeByte(opCode);
    }

    public Output output() {
        return this;
    }

    public void send(Packet packet) {
        byte[] request = packet.toByteArray();
        System.out.println("request " + request[0] + " " + Arrays.toString(Arrays.copyOfRange(request, 1, request.length)));
        try {
            server.receive(request);
        } catch (IOException e) {
            // Output.send cannot throw a checked exception, so the IO failure is wrapped.
            throw new UncheckedIOException(e);
        }
    }

    public void onBlock(int id, Block block, boolean stream, boolean free) {
        System.out.println("screen " + id);
        shown = block;
        // The block needs its display before it is made visible and drawn.
        block.context = display;
        block.setVisible(true);
        repaint();
    }

    public void onMissing(int id, Packet packet) {
        System.out.println("missing screen " + id);
    }

    public void onRemoved(int id) {
        System.out.println("screen " + id + " updated");
    }

    public void onUpdated(int id) {
        System.out.println("image " + id + " arrived");
        shown.onStateChange(id);
    }

    public void onBatchEnd() {
        // glyphs arrived: draw the whole screen again
        if (shown != null) {
            repaint();
        }
    }

    public boolean onAction(short id) {
        System.out.println("action " + id);
        // Always asks for a repaint after an action.
        return true;
    }

    void repaint() {
        // The clip is reset first because invalidateRegion leaves it narrowed and setClip can only
        // narrow it.
        display.buffer.flush();
        shown.draw(display.buffer, 0, 0, display.colors);
        display.endFrame();
    }

    /** The display: endFrame keeps a copy of the frame. */
    final class Display extends RenderContext {
        int[] frame;
        int frames;

        Display() {
            // The cache is the context's scratch store; images are decoded through a shared buffer
            // of 8192 ints.
            super(new Raster(WIDTH, HEIGHT, new int[WIDTH * HEIGHT], BORDERS), COLORS, cache, Example.this, Example.this, true, 8192);
        }

        public void endFrame() {
            // Cloned so later drawing into the buffer does not change the kept frame.
            frame = buffer.pixels.clone();
            frames++;
        }

        public boolean handle(byte command, Packet packet) {
            System.out.println("command " + command + " not handled");
            // Returning false means no repaint is needed.
            return false;
        }
    }
}
