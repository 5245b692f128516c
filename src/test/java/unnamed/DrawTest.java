/*
 * Draws blocks into a TestHost.Screen and compares pixels: border tables painting corners, edges
 * and body, a gradient that switches colour pair with visibility, clipping of a scrolled
 * container, images with an alpha stream decoded through buffers of several sizes or scaled and
 * centred, and text glyphs clipped to their box. Expected pixels come from small helpers that
 * mirror the colour rules, so each assertion names an exact value.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DrawTest {
    final TestHost host = new TestHost();

    /**
     * Which table entry should paint each pixel of an 8x4 bordered box: 4, 8, 14 and 18 at the
     * corners, 13 for the body, the others along the edges. Two columns on each side and one row
     * at top and bottom match the widths 2, 1, 2, 1 at the start of table.
     */
    static final int[][] LAYOUT = {
        {4, 5, 6, 6, 6, 6, 7, 8},
        {9, 10, 13, 13, 13, 13, 11, 12},
        {9, 10, 13, 13, 13, 13, 11, 12},
        {14, 15, 16, 16, 16, 16, 17, 18}};

    /**
     * Entries 4 to 18 each get an opaque colour equal to their own index, so a wrong entry shows
     * as a wrong number; only the body entry 13 takes the given colour.
     */
    static int[] table(int body) {
        int[] table = {2, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int k = 4; k < 19; k++) table[k] = 0xff000000 | k;
        table[13] = body;
        return table;
    }

    /**
     * Expected colour of image pixel p, counted row by row through the 4x2 image built on base
     * 0x102030.
     */
    static int pixel(int p) {
        return 0xff000000 | (0x102030 + p);
    }

    @Test
    public void borderCornersEdgesAndOpaqueTranslucentOrEmptyBody() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 30, 6, 0).s(0).props(1, 1, 0, 3)
                .b(3).box(0, 1, 8, 4, 2).b(1).s(0)
                .b(3).box(10, 1, 8, 4, 2).b(2).s(0)
                .b(3).box(20, 1, 8, 4, 2).b(3).s(0));
        TestHost.Screen screen = host.show(block, 30, 6, new int[][] {null, table(0xff0000ff), table(0x80ffffff), table(0)}, false);

        // The translucent white body over the empty screen comes out as 0xff7f7f7f, and a body of
        // 0 leaves its pixels at 0.
        int[] bodies = {0xff0000ff, 0xff7f7f7f, 0};
        for (int box = 0; box < 3; box++) {
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 8; x++) {
                    int index = LAYOUT[y][x];
                    assertEquals("box " + box + " at " + x + "," + y, index == 13 ? bodies[box] : 0xff000000 | index, screen.at(box * 10 + x, y + 1));
                }
            }
            // One column right of each box and the rows above and below it stay untouched.
            assertEquals(0, screen.at(box * 10 + 8, 1));
            assertEquals(0, screen.at(box * 10, 0));
            assertEquals(0, screen.at(box * 10, 5));
        }
    }

    @Test
    public void gradientFollowsTheFocusState() {
        // normal from colour 6 to 4, focused (bytes 16 and 24) from colour 2 to 1
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 10, 10, 0).s(0).props(1, 1, 0, 1)
                .b(3).box(0, 0, 10, 3, 1 | 4 | 8).b(6).b(4).b(1).b(2).s(0));
        TestHost.Screen screen = host.show(block, 10, 10, null, false);
        assertEquals(0xff00ff00, screen.at(3, 0));
        assertEquals(0xff7f7f00, screen.at(3, 1));
        assertEquals(0xffff0000, screen.at(3, 2));
        assertEquals(0, screen.at(3, 3));

        // With the block no longer visible it repaints through its display without another draw
        // call, now with the normal pair, black to white.
        block.setVisible(false);
        assertEquals(0xff000000, screen.at(3, 0));
        assertEquals(0xff7f7f7f, screen.at(3, 1));
        assertEquals(0xffffffff, screen.at(3, 2));
    }

    @Test
    public void scrolledContainerClipsItsChildren() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 10, 10, 0).s(0).props(1, 1, 0, 1)
                .b(2).box(2, 2, 6, 4, 256).s(4).s(0).props(1, 1, 0, 2)
                .b(3).box(0, 0, 6, 3, 2).b(1).s(0)
                .b(3).box(-1, 3, 10, 5, 2).b(2).s(0));
        ((ComponentContainer) block.findChild((short) 4)).scrollOffset = 2;
        TestHost.Screen screen = host.show(block, 10, 10, new int[][] {null, {0, 0, 0, 0, 0xff0000ff}, {0, 0, 0, 0, 0xffff0000}}, false);

        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // The second child starts at x -1 and is 10 wide, yet only columns 2 to 7 change:
                // children are cut to the container's box, and all outside it stays 0.
                int expected = x < 2 || x > 7 || y < 2 || y > 5 ? 0 : y == 2 ? 0xff0000ff : 0xffff0000;
                assertEquals(x + "," + y, expected, screen.at(x, y));
            }
        }
    }

    /** A 4x2 image: alpha 252 for two pixels, 0 for two, 128 for one, then 252 for three. */
    static byte[] image(int origin) {
        return Wire.image(4, 2, 0x102030, new byte[] {0x7f, 2, 0x40, 2, 32, 0x7f, 3}, origin, origin);
    }

    static int half(int p) {
        // An opaque image pixel at alpha 128 over the empty screen, computed with Raster.blend
        // from its two colour halves.
        return Raster.blend(128, pixel(p) & 0xff00ff, pixel(p) & 0xff00, 0);
    }

    @Test(timeout = 10000)
    public void imageDecodesWithItsAlphaStreamBufferedOrNot() {
        // buffers of 4096 ints, of one row a chunk, and of less than two rows
        for (int size : new int[] {4096, 8, 6, 0}) {
            boolean buffered = size > 0;
            // A fresh host per size, so image 300 is downloaded anew and the Screen built for this
            // pass takes the size as its decode buffer.
            TestHost host = new TestHost();
            host.decodeBufferSize = size;
            Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 10, 6, 0).s(0).props(1, 1, 0, 2)
                    .b(3).box(2, 1, 6, 4, 16).i(300).s(0)
                    .b(3).box(-1, 4, 6, 2, 16).i(300).s(0));
            TestHost.Screen screen = host.show(block, 10, 6, null, buffered);
            host.handle(21, new Wire().chunk(300, 0, image(0)));
            block.onStateChange(300);

            // Rows 1 and 2 hold the first image at (2,1), with its two alpha-0 pixels left at 0;
            // rows 4 and 5 hold the second at x -1, so its first column is cut and screen column 0
            // shows pixel 1.
            int[][] expected = {
                {0, 0, 0, 0, 0, 0},
                {0, 0, pixel(0), pixel(1), 0, 0},
                {0, 0, half(4), pixel(5), pixel(6), pixel(7)},
                {0, 0, 0, 0, 0, 0},
                {pixel(1), 0, 0, 0, 0, 0},
                {pixel(5), pixel(6), pixel(7), 0, 0, 0}};
            for (int y = 0; y < 6; y++) {
                for (int x = 0; x < 6; x++) {
                    assertEquals("buffer " + size + " at " + x + "," + y, expected[y][x], screen.at(x, y));
                }
            }
        }
    }

    @Test
    public void flag2048ScalesTheImageToFitAndANegativeOriginCentresIt() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 8, 8, 0).s(0).props(1, 1, 0, 1)
                .b(3).box(0, 0, 8, 8, 16 | 2048).i(300).s(0));
        TestHost.Screen screen = host.show(block, 8, 8, null, true);
        host.handle(21, new Wire().chunk(300, 0, image(-1)));
        block.onStateChange(300);

        int[] top = {pixel(0), pixel(1), 0, 0};
        int[] bottom = {half(4), pixel(5), pixel(6), pixel(7)};
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The 4x2 image fits the 8x8 box at scale 2, as 8 wide by 4 tall, and is centred
                // to rows 2 to 5; each image pixel covers a 2x2 square, hence x / 2.
                int expected = y < 2 || y > 5 ? 0 : y < 4 ? top[x / 2] : bottom[x / 2];
                assertEquals(x + "," + y, expected, screen.at(x, y));
            }
        }
    }

    @Test
    public void textDrawsGlyphsInItsColourClippedToItsBox() {
        host.handle(15, Wire.glyphs(0, " A", 2, 3));
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 10, 6, 0).s(0).props(1, 1, 0, 1)
                .b(1).box(1, 1, 3, 4, 0).s(0).text("AAA", 0, 1, 0));
        TestHost.Screen screen = host.show(block, 10, 6, null, false);

        for (int y = 0; y < 6; y++) {
            for (int x = 0; x < 10; x++) {
                // "AAA" with glyphs 2 wide and 3 tall would span 6 columns, but only columns 1 to
                // 3 of the 3-wide box are painted, and row 4 of the box, below the glyphs, stays
                // 0; the red is entry 1 of TestHost.COLORS.
                assertEquals(x + "," + y, x >= 1 && x <= 3 && y >= 1 && y <= 3 ? 0xffff0000 : 0, screen.at(x, y));
            }
        }
    }
}
