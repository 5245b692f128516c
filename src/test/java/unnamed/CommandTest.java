/*
 * Drives a Block with shouldRepaint commands and checks focus, scroll offset, frame counts, pixels
 * and the events and log codes the test host records. Each test builds a screen with Wire and
 * turns it into a Block through TestHost.receive, and most show it at a given size before sending
 * commands.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class CommandTest {
    final TestHost host = new TestHost();

    static Wire leaf(Wire wire, int x, int y, int width, int height, int tag, int action) {
        // Appends a child record of kind 3 with box flags 1 | 256, then its tag and its action.
        return wire.b(3).box(x, y, width, height, 1 | 256).s(tag).s(action);
    }

    static int focus(Block block) {
        return block.getFocused().tag;
    }

    boolean command(Block block, int command, int... payload) {
        // Each int is narrowed to a byte, so 0xf4 below becomes -12 and the payload carries raw
        // bytes.
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) payload[i];
        return block.shouldRepaint((byte) command, bytes);
    }

    @Test
    public void focusMovesByRowAndByColumnWrappingAtTheEdge() {
        // A B
        // C D
        Wire wire = new Wire().screen(1, 0, 8).box(0, 0, 100, 100, 0).s(0).props(1, 1, 0, 4);
        leaf(leaf(leaf(leaf(wire, 0, 0, 50, 20, 1, 0), 50, 0, 50, 20, 2, 0), 0, 20, 50, 20, 3, 0), 50, 20, 50, 20, 4, 0);
        Block block = host.receive(wire);
        TestHost.Screen screen = host.show(block, 100, 100, null, false);
        assertEquals(1, focus(block));

        // Pairs of command and expected focused tag: 8 walks 1, 2, 3, 4 and wraps to 1, 9 walks
        // back from 1 to 4, and 10 and 11 alternate between tags 1 and 3 in the left column.
        int[][] steps = {{8, 2}, {8, 3}, {8, 4}, {8, 1}, {9, 4}, {9, 3}, {10, 1}, {10, 3}, {11, 1}, {11, 3}, {24, 1}};
        for (int[] step : steps) {
            int frames = screen.frames;
            assertTrue(command(block, step[0]));
            assertEquals("command " + step[0], step[1], focus(block));
            // Every handled command here ends exactly two frames.
            assertEquals(frames + 2, screen.frames);
        }
        // 23 does not wrap, and there is nothing to scroll
        command(block, 10);
        assertFalse(command(block, 23));
        assertEquals(3, focus(block));
    }

    @Test
    public void aTargetBelowTheWindowIsRefusedAndTheRootScrollsInstead() {
        Wire wire = new Wire().screen(1, 0, 8).box(0, 0, 100, 40, 0).s(0).props(10, 1, 0, 2);
        leaf(leaf(wire, 0, 0, 100, 20, 1, 0), 0, 70, 100, 20, 2, 0);
        Block block = host.receive(wire);
        host.show(block, 100, 40, null, false);

        // not at the edge: no wrap, and nothing to scroll back
        assertFalse(command(block, 11));
        // Three steps of 10 scroll the root while tag 1 keeps focus; at offset 30 the 40-row
        // window ends at row 70, where tag 2 starts.
        for (int offset = 10; offset <= 30; offset += 10) {
            assertTrue(command(block, 8));
            assertEquals(offset, block.scrollOffset);
            assertEquals(1, focus(block));
        }
        assertTrue(command(block, 8));
        assertEquals(2, focus(block));
        assertEquals(40, block.scrollOffset);
    }

    static final int MARK = 0xff123456;

    static int row(int contentRow) {
        // Band k covers content rows 2k-2 and 2k-1 in red value k, so content row 7 gives
        // 0xff040000.
        return 0xff000000 | (contentRow / 2 + 1) << 16;
    }

    static void assertRows(TestHost.Screen screen, int... expected) {
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                assertEquals(x + "," + y, expected[y], screen.at(x, y));
            }
        }
    }

    @Test
    public void scrollingMovesThePixelsAndRepaintsTheUncoveredStrip() {
        // eight rows of two, each its own colour; a window of eight; steps of 6 in up to 2 segments
        Wire wire = new Wire().screen(1, 0, 8).box(0, 0, 10, 8, 0).s(0).props(6, 2, 0, 8);
        int[][] borders = new int[9][];
        for (int k = 1; k <= 8; k++) {
            wire.b(3).box(0, 2 * k - 2, 10, 2, 2).b(k).s(0);
            borders[k] = new int[] {0, 0, 0, 0, 0xff000000 | k << 16};
        }
        Block block = host.receive(wire);
        TestHost.Screen screen = host.show(block, 10, 8, borders, false);
        // Marks display row 6 (pixels 60 to 69 of the 10-wide raster) so that moved pixels can be
        // told from repainted ones.
        Arrays.fill(screen.buffer.pixels, 60, 70, MARK);

        for (int animate = 0; animate < 2; animate++) {
            int frames = screen.frames;
            assertTrue(command(block, 20, animate));
            assertEquals(6, block.scrollOffset);
            // At offset 6 display rows 6 and 7 move up to rows 0 and 1, the mark with them, and
            // rows 2 to 7 are repainted from content rows 8 to 13.
            assertRows(screen, MARK, row(7), row(8), row(9), row(10), row(11), row(12), row(13));
            assertTrue(command(block, 21, animate));
            assertEquals(0, block.scrollOffset);
            // Scrolling back moves rows 0 and 1 down to rows 6 and 7, and rows 0 to 5 are
            // repainted.
            assertRows(screen, row(0), row(1), row(2), row(3), row(4), row(5), MARK, row(7));
            // A plain scroll ends one frame, while with a payload of 1 each scroll ends two,
            // matching the two segments.
            assertEquals(frames + 2 + 2 * animate, screen.frames);
        }
        assertFalse(command(block, 21, 0));

        // past the required size, recalcScroll scrolls back by the excess at once
        block.scrollOffset = 12;
        block.recalcScroll();
        // The content is 16 rows and the window 8, so offset 12 is 4 past the largest offset and
        // ends at 8.
        assertEquals(8, block.scrollOffset);
        assertEquals(row(8), screen.at(0, 0));
        assertEquals(row(11), screen.at(0, 3));
        int frames = screen.frames;
        block.recalcScroll();
        assertEquals(frames, screen.frames);
    }

    @Test
    public void commandsRunActionsUpdateChildrenForwardOrReachTheDisplay() {
        host.handle(15, Wire.glyphs(0, " A", 1, 1));
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 50, 30, 0).s(0).props(1, 1, 0, 3)
                .b(1).box(0, 0, 50, 10, 1 | 256).s(1).s(11).text("A", 0, 1, 0)
                .b(1).box(0, 10, 50, 10, 1 | 256 | 512).s(2).s(44).s(12).text("A", 0, 1, 0)
                .b(3).box(0, 20, 50, 10, 256).s(3).s(0));
        TestHost.Screen screen = host.show(block, 50, 30, null, false);

        assertTrue(command(block, 12));
        // focus on a component with extraFlags runs that action
        assertTrue(command(block, 8));
        // The events show actions 3 and 4 for this payload, matching its byte pairs 0,3 and 0,4
        // read as big-endian shorts.
        assertTrue(command(block, 15, 0, 3, 0, 4, 9));
        assertTrue(command(block, 15));
        assertEquals(Arrays.asList("action 11", "action 44", "action 3", "action 4"), host.events.subList(2, 6));

        assertEquals(0, screen.at(1, 0));
        // The second A of the new two-letter text is what paints x 1, which the old one-letter
        // text left empty.
        assertTrue(command(block, 22, 1, 0, 1, 0, 2, 'A', 'A'));
        assertEquals(0xffff0000, screen.at(1, 0));
        assertTrue(command(block, 22, 2, 0, 3, 0, 0, 1, 0xf4));
        // The payload bytes 1 and 0xf4 form 0x01f4, which is 500.
        assertEquals(500, block.findChild((short) 3).animIndex);
        assertFalse(command(block, 22, 1, 0, 3, 0, 0));
        assertFalse(command(block, 22, 2, 0, 99, 0, 0, 1, 0xf4));

        assertTrue(command(block, 26, 0, 1, 12));
        assertEquals("action 11", host.events.get(6));
        assertFalse(command(block, 26, 0, 99, 12));
        // Tag 99 matches no child, and the host's log then holds only the code 121.
        assertEquals(Arrays.asList(121), host.log);

        assertTrue(block.shouldRepaint((byte) 99, null));
        assertEquals(Arrays.asList((byte) 99), screen.commands);
    }

    @Test
    public void shortcutKeysRunTheActionOfTheMatchingText() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 50, 30, 0).s(0).props(1, 1, 0, 3)
                .b(2).box(0, 0, 50, 10, 1).s(0).props(1, 1, 0, 1)
                .b(1).box(0, 0, 50, 10, 1).s(21).text("", 0, 1, 65)
                .b(1).box(0, 10, 50, 10, 0).s(22).text("", 0, 1, 66)
                .b(1).box(0, 20, 50, 10, 0).s(0).text("", 0, 1, 67));
        host.show(block, 50, 30, null, false);

        // Keys 65 and 66 belong to texts with actions 21 and 22, the first nested in a container;
        // the text with key 67 has action 0 and no text has key 68, so both give false.
        assertTrue(block.isOpaque(65));
        assertTrue(block.isOpaque(66));
        assertFalse(block.isOpaque(67));
        assertFalse(block.isOpaque(68));
        assertEquals(Arrays.asList("block 1", "action 21", "action 22"), host.events);
        assertFalse(block.canHandle(65));
        assertFalse(block.canAccept(65));
    }

    @Test
    public void hitTestingWorksInScrolledContentCoordinates() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 40, 40, 0).s(0).props(1, 1, 0, 2)
                .b(3).box(0, 10, 20, 10, 256).s(1).s(5)
                .b(3).box(0, 10, 40, 20, 1 | 256).s(2).s(0));
        block.scrollOffset = 10;
        block.actionId = 9;

        // With offset 10, point (5, 5) is content (5, 15), inside both children, and tag 2 is
        // returned; (5, 35) is content row 45, below both, so the block itself answers.
        assertEquals(2, block.resolve(5, 5).tag);
        assertSame(block, block.resolve(5, 35));
        assertEquals(5, block.getActionAt(5, 5));
        // Content (30, 15) lies only in tag 2, whose action is 0, and the result is the block's
        // actionId 9; content (5, 15) gives tag 1's action 5.
        assertEquals(9, block.getActionAt(30, 5));
    }
}
