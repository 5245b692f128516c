/*
 * A screen root that places its own rectangle on the display, shifts its content by scrollOffset,
 * passes child actions to the host's Listener and redraws a clipped area straight onto context.
 * getLogger, getImages and any drawing need context set first; invalidateRegion alone returns
 * early while it is null.
 */
package unnamed;

/**
 * A screen: the root of a component tree. While it is shown, context is the display it draws on.
 */
public final class Block extends ComponentContainer {

    public RenderContext context;
    private final Listener listener;

    public Block(final Listener listener) {
        this.listener = listener;
        context = null;
    }

    protected Block getRoot() {
        return this;
    }

    Logger getLogger() {
        return context.logger;
    }

    RenderContext getRenderState() {
        return context;
    }

    RemoteCache getImages() {
        return context.scratch;
    }

    protected int toParentX(final int x) {
        return posX + x;
    }

    protected int toParentY(final int y) {
        return posY - scrollOffset + y;
    }

    public int getTop() {
        return posY;
    }

    protected int getTopBound() {
        return posY;
    }

    protected int getBottomBound() {
        return posY + (short) size;
    }

    boolean triggerAction(final short id) {
        return listener.onAction(id);
    }

    void invalidateRegion(final int x, final int y, final int width, final int height) {
        // Clamped like a container's region, then redrawn and shown.
        if (context == null) {
            return;
        }
        // Example: scrollOffset 10, y 15, height 20 and a height of 30 in the low half of size
        // give top 5 and bottom 25.
        final int top = Math.max(y - scrollOffset, 0);
        final int bottom = Math.min(y - scrollOffset + height, (short) size);
        // The clip is reset first because setClip only narrows the current clip, so a clip left
        // over from the last draw would cut this region.
        context.buffer.flush();
        context.buffer.setClip(posX + x, posY + top, width, bottom - top);
        draw(context.buffer, 0, 0, context.colors);
        context.endFrame();
    }
}
