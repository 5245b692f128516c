/*
 * Builds screen messages with Wire, feeds them through a TestHost into its RemoteCache, and checks
 * the component tree of the resulting Block: rejected child types and streamed parts, partial
 * updates of nested containers, conversion between gap and absolute positions, depth-first lookup
 * by tag, and which region a state change repaints. Outcomes are read from the host's recorded log
 * codes and events and from the pixels of a TestHost.Screen.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class ComponentTest {
    /**
     * JUnit builds a new instance per test method, so every test starts with its own host and
     * cache.
     */
    final TestHost host = new TestHost();

    @Test
    public void anUnknownChildTypeRejectsTheScreen() {
        host.handle(11, new Wire().screen(1, 0, 8).box(0, 0, 10, 10, 0).s(0).props(1, 1, 0, 2).b(7));

        // Only log code 34 is recorded and the listener never receives a block, so one bad child
        // discards the whole screen.
        assertEquals(Arrays.asList(34), host.log);
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void aStreamedPartForAWrongIndexIsReported() {
        host.handle(15, Wire.glyphs(0, " ", 1, 1));
        Block block = host.receive(RemoteCacheTest.screen(5, 8));
        block.context = new TestHost.Screen(host, 100, 60, null, false);
        assertFalse(block.isChanged());

        // The first short picks a root child by position, as index 2 reaches the nested container
        // in RemoteCacheTest; index 0 here is a text child and index 3 lies past the three
        // children, and each gives its own log code.
        host.handle(11, new Wire().screen(5, 1, 0).s(0).s(0));
        host.handle(11, new Wire().screen(5, 1, 0).s(3).s(0));
        assertEquals(Arrays.asList(49, 50), host.log);
        assertTrue(block.isChanged());
    }

    @Test
    public void aPartialUpdateRereadsNestedChildrenAndClampsTheScroll() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 100, 60, 0).s(0).props(1, 1, 0, 1)
                .b(2).box(0, 0, 100, 30, 256).s(4).s(0).props(1, 1, 0, 2)
                .b(3).box(0, 0, 100, 20, 256).s(6).s(0)
                .b(3).box(0, 0, 100, 20, 256).s(7).s(0));
        ComponentContainer nested = (ComponentContainer) block.findChild((short) 4);
        // Set past any valid range so the update has to clamp it.
        nested.scrollOffset = 50;

        // the root re-reads its own fields (type 3), the nested container only its child 1
        host.handle(42, new Wire().i(1).b(3).box(0, 0, 100, 80, 0).s(0).props(1, 1, 0, 1)
                .s(0).b(0).s(1).s(1).b(0).box(0, 10, 100, 30, 256).s(7).s(8));

        assertEquals(80, (short) block.size);
        // Child 1 of the nested container is re-read as tag 7 with action 8 and gap 10.
        assertEquals(8, block.findChild((short) 7).actionId);
        assertEquals(10, block.findChild((short) 7).posY);
        // gaps 0 and 10 with heights 20 and 30 end 30 past the 30 rows shown
        assertEquals(30, nested.scrollOffset);
    }

    @Test
    public void positionsConvertBetweenGapsAndOffsetsAndChildrenAreFoundDepthFirst() {
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 100, 60, 0).s(0).props(1, 1, 0, 3)
                .b(2).box(0, 5, 100, 10, 256).s(4).s(0).props(1, 1, 0, 1)
                .b(3).box(0, 2, 100, 5, 256).s(6).s(0)
                .b(3).box(0, 3, 100, 20, 256).s(7).s(0)
                .b(3).box(0, 1, 100, 5, 256).s(6).s(0));
        ComponentContainer nested = (ComponentContainer) block.findChild((short) 4);
        Component second = block.findChild((short) 7);

        // In absolute form the root's second child sits at 5 + 10 + 3 = 18 (nested gap, nested
        // height, own gap), while the nested child keeps 2 inside its container; converting back
        // restores the gap 3.
        block.toAbsolutePositions();
        assertEquals(5, nested.posY);
        assertEquals(18, second.posY);
        assertEquals(2, nested.findChild((short) 6).posY);
        block.toGapPositions();
        assertEquals(5, nested.posY);
        assertEquals(3, second.posY);

        // Two children carry tag 6; the search enters the nested container before it reaches the
        // root's later one.
        assertSame(nested, block.findChild((short) 6).parent);
        assertNull(block.findChild((short) 0));
    }

    @Test
    public void aChangedChildRedrawsOnlyItsRegionInsideTheWindow() {
        // rows 0-2 of the nested container show at 0-1 after a scroll of 2; rows 3-7 at 1-3
        Block block = host.receive(new Wire().screen(1, 0, 8).box(0, 0, 10, 10, 0).s(0).props(1, 1, 0, 1)
                .b(2).box(0, 0, 10, 4, 256).s(4).s(0).props(1, 1, 0, 3)
                .b(3).box(0, 0, 10, 3, 2).b(1).s(0)
                .b(3).box(0, 3, 10, 5, 2 | 16).b(2).i(300).s(0)
                .b(3).box(0, 20, 10, 5, 2 | 16).b(2).i(300).s(0));
        Block hidden = host.receive(RemoteCacheTest.screen(2, 8));
        ((ComponentContainer) block.findChild((short) 4)).scrollOffset = 2;
        TestHost.Screen screen = host.show(block, 10, 10, new int[][] {null, {0, 0, 0, 0, 0xff0000ff}, {0, 0, 0, 0, 0xffff0000}}, false);
        // A sentinel fill makes any pixel the redraw leaves alone show up.
        Arrays.fill(screen.buffer.pixels, 0xff123456);
        int frames = screen.frames;

        // The block repaints once and only rows 1 to 3 of the checked column change; the first
        // child, without anim index 300, keeps the fill. The hidden block was never given a
        // display and adds no frame.
        block.onStateChange(300);
        hidden.onStateChange(300);
        assertEquals(frames + 1, screen.frames);
        for (int y = 0; y < 10; y++) {
            assertEquals("row " + y, y >= 1 && y <= 3 ? 0xffff0000 : 0xff123456, screen.at(4, y));
        }
    }
}
