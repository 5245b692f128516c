/*
 * Holds an ordered list of child components that it loads from a Packet, lays out vertically,
 * scrolls, draws and hit-tests, and through which it routes focus, keys and commands. loadChildren
 * and readFromTyped build and update the list, while add and readFromTyped keep contentSize (the
 * scroll range) and the first, last and focused visible children current. shouldRepaint offers
 * each command to the focused child, then to the base class, then to its own cases, which move
 * focus through the navigate methods or scroll through scrollUpBy and scrollDownBy. Scrolling
 * changes scrollOffset and repaints by shifting rows already in the render buffer and drawing only
 * the exposed strip, optionally over several animated frames. draw, resolve, getActionAt,
 * invalidateRegion and toParentY all subtract scrollOffset from stored child positions.
 */
package unnamed;

public class ComponentContainer extends Component {

    /**
     * One-byte command bodies that the navigation cases of shouldRepaint pass when they fall back
     * to another command; commands 20 and 21 read this byte with readBoolean as their animate
     * flag.
     */
    private static final byte[] zeroFlag;
    /**
     * oneFlag goes with the animated commands 8 to 11, zeroFlag with the unanimated commands 23
     * and 24.
     */
    private static final byte[] oneFlag;
    /**
     * Children in insertion order, which is also the focus order, the drawing order and the order
     * in which gap positions accumulate.
     */
    private final ComponentList children;
    /**
     * The child that has focus, or null until a visible child arrives; the navigation methods call
     * firstFocus.equals directly, so they need it set.
     */
    private Component firstFocus;
    private Component lastFocusable;
    /**
     * First visible child in list order; forward wrap-around and setVisibleForced start from it,
     * as backward moves start from lastFocusable.
     */
    private Component firstFocusable;
    /**
     * Largest scroll step in pixels: scrollUpBy caps each request to it, and commands 20 and 21
     * scroll by it. readProperties replaces the default of 1.
     */
    private int gap;
    /**
     * Number of frames an animated scroll is split into; below 2, computeSegments returns null and
     * each scroll is drawn in one step.
     */
    private short segments;
    /**
     * Pixels of content scrolled off the top; child posY values are stored unscrolled, so this is
     * subtracted wherever they are mapped outward.
     */
    int scrollOffset;
    /**
     * Bits copied by readProperties: 0x8 makes gaining focus start at the first visible child even
     * when moving backward, 0x10 widens the range in computeRequiredSize.
     */
    private int flags2;
    /**
     * How far children reach below the container's height; add only raises it, readFromTyped
     * recomputes it from scratch.
     */
    private int contentSize;

    public ComponentContainer() {
        gap = 1;
        segments = 1;
        scrollOffset = 0;
        flags2 = 0;
        children = new ComponentList();
        firstFocus = null;
        firstFocusable = null;
        lastFocusable = null;
        contentSize = 0;
    }

    public ComponentContainer(int width, int height) {
        super(0, width, height);
        gap = 1;
        segments = 1;
        scrollOffset = 0;
        flags2 = 0;
        children = new ComponentList();
        firstFocus = null;
        firstFocusable = null;
        lastFocusable = null;
        contentSize = 0;
    }

    /**
     * Appends a child, widening the scroll range if it reaches past the bottom; its posY is taken
     * as it stands, with no gap accumulation.
     */
    public final void add(Component component) {
        // size packs the width into the high 16 bits and the height into the low 16 bits
        final short overflow = (short) ((component.posY + (short) component.size) - (short) size);
        // Example: container height 100 and a child at posY 90 with height 30 give overflow 20,
        // raising contentSize from 0 to 20; a child that fits gives a negative overflow and
        // changes nothing.
        if (overflow > contentSize) {
            contentSize = overflow;
        }
        // Only visible children take part in focus: the first becomes both firstFocusable and the
        // focused child, and each one becomes lastFocusable in turn.
        if (component.isVisible()) {
            if (firstFocusable == null) {
                firstFocus = firstFocusable = component;
            }
            lastFocusable = component;
        }
        component.parent = this;
        children.add(component);
    }

    public final void onEvent(ComponentList list, EventContext context) {
        for (int i = 0, n = children.count; i < n; ++i) {
            children.get(i).onEvent(list, context);
        }
    }

    /**
     * Turns each child's posY from a gap below the previous child's bottom into an offset from
     * this container's top, then recurses. Example: gaps 2 and 4 with heights 8 and 6 become 2 and
     * 14.
     */
    public final void toAbsolutePositions() {
        int y = 0;
        for (int i = 0; i < children.count; ++i) {
            final Component r = children.get(i);
            final int absoluteY = r.posY + y;
            r.posY = (short) absoluteY;
            y = absoluteY + (short) r.size;
            if (r instanceof ComponentContainer) {
                ((ComponentContainer) r).toAbsolutePositions();
            }
        }
    }

    /**
     * Exact inverse of toAbsolutePositions: absolute positions 5 and 18 with heights 10 and 20 become
     * gaps 5 and 3. Each nested container's own posY is read before its children are converted.
     */
    public final void toGapPositions() {
        int y = 0;
        for (int i = 0; i < children.count; ++i) {
            final Component r = children.get(i);
            final short absoluteY = r.posY;
            r.posY = (short) (absoluteY - y);
            // y must come from the value read before the write above, since posY now holds the
            // gap.
            y = absoluteY + (short) r.size;
            if (r instanceof ComponentContainer) {
                ((ComponentContainer) r).toGapPositions();
            }
        }
    }

    /**
     * Properties are read before children because both arrive on the same stream in that order.
     */
    public void readFrom(final Packet dataReader) {
        readProperties(dataReader);
        loadChildren(dataReader);
    }

    /**
     * Appends a further batch of children to the direct child at the index read; nothing is
     * cleared first, since loadChildren only adds.
     */
    public final void loadChildAt(final Packet dataReader) {
        final short index = dataReader.readShort();
        // An index at or beyond the count is logged with code 50 and a non-container child with
        // code 49; neither path reads a child record, and setVisible(true) still runs.
        if (children.count > index) {
            final Object child = children.get(index);
            if (child instanceof ComponentContainer) {
                ((ComponentContainer) child).loadChildren(dataReader);
            } else {
                getLogger().log((short) 3, (short) 49);
            }
        } else {
            getLogger().log((short) 3, (short) 50, Integer.toString(index), children.count);
        }
        setVisible(true);
    }

    /**
     * Depth-first search by tag, checking this container before its children in list order and
     * returning the first match; id 0 matches nothing.
     */
    public final Component findChild(final short id) {
        Component component = null;
        if (id == 0) {
            return null;
        }
        if (tag == id) {
            return this;
        }
        for (int i = 0; i < children.count && component == null; ++i) {
            component = children.get(i).findChild(id);
        }
        return component;
    }

    /**
     * Follows firstFocus down through nested containers; if the last container reached has nothing
     * focused, that container itself is returned.
     */
    public final Component getFocused() {
        ComponentContainer componentContainer;
        for (componentContainer = this; componentContainer.firstFocus instanceof ComponentContainer; componentContainer = (ComponentContainer) componentContainer.firstFocus) {
        }
        if (componentContainer.firstFocus == null) {
            return componentContainer;
        }
        return componentContainer.firstFocus;
    }

    /**
     * Returns the container directly holding the focused component, or the focused component
     * itself when it is a container with nothing focused inside.
     */
    public final ComponentContainer getFocusedContainer() {
        final Component focused = this.getFocused();
        if (focused instanceof ComponentContainer) {
            return (ComponentContainer) focused;
        } else {
            return focused.parent;
        }
    }

    /**
     * The focused child gets the key first. Otherwise the first direct TextComponent child with a
     * nonzero matching key and a nonzero actionId decides the result through triggerAction.
     */
    public boolean isOpaque(final int keyCode) {
        // Only direct children are scanned for shortcut keys; deeper TextComponents are reached
        // only through the focus chain.
        boolean opaque = false;
        if (firstFocus != null) {
            opaque = firstFocus.isOpaque(keyCode);
        }
        if (!opaque) {
            for (int i = 0, count = children.count; i < count; ++i) {
                final Component component;
                if ((component = children.get(i)) instanceof TextComponent) {
                    final short key = ((TextComponent) component).key;
                    final short actionId = component.actionId;
                    if (key != 0 && key == keyCode && actionId != 0) {
                        return triggerAction(actionId);
                    }
                }
            }
            return false;
        }
        return opaque;
    }

    /**
     * Key checks go only to the focused child; with nothing focused the result is false, as in
     * canAccept below.
     */
    public boolean canHandle(final int keyCode) {
        if (firstFocus != null) {
            return firstFocus.canHandle(keyCode);
        }
        return false;
    }

    public boolean canAccept(final int keyCode) {
        if (firstFocus != null) {
            return firstFocus.canAccept(keyCode);
        }
        return false;
    }

    /**
     * The focused child sees the command first and the base class second; only if both return
     * false does the switch run. Fallback cases re-enter this method, so the new command is
     * offered to the focused child again.
     */
    public boolean shouldRepaint(final byte command, final byte[] bytes) {
        boolean shouldRepaint = false;
        Packet dataReader;
        if (firstFocus != null) {
            shouldRepaint = firstFocus.shouldRepaint(command, bytes);
        }
        if (!shouldRepaint) {
            shouldRepaint = super.shouldRepaint(command, bytes);
        }
        if (!shouldRepaint) {
            switch (command) {
                case 15:
                    // Command 15's body is a run of two-byte action ids, each triggered in order;
                    // a trailing odd byte is ignored and a repaint is always requested.
                    dataReader = new ByteBuffer(bytes);
                    while (dataReader.remaining() >= 2) {
                        triggerAction(dataReader.readShort());
                    }
                    shouldRepaint = true;
                    break;
                case 20:
                    dataReader = new ByteBuffer(bytes);
                    shouldRepaint = scrollUpBy(gap, dataReader.readBoolean());
                    break;
                case 21:
                    dataReader = new ByteBuffer(bytes);
                    shouldRepaint = scrollDownBy(gap, dataReader.readBoolean());
                    break;
                case 8:
                    // Commands 8 and 9 move to the next or previous visible child whatever its
                    // column. Only the root, with no parent, falls back: 8 becomes 10, which can
                    // become scroll command 20, so at the root a failed next-row key ends up
                    // scrolling one gap step.
                    if (!(shouldRepaint = navigateNextRow()) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 10, ComponentContainer.oneFlag);
                    }
                    break;
                case 9:
                    if (!(shouldRepaint = navigatePrevRow()) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 11, ComponentContainer.oneFlag);
                    }
                    break;
                case 10:
                    // Commands 10 and 11 move within the current column with animation and
                    // wrap-around; 23 and 24 do the same without either and fall back to an
                    // unanimated scroll.
                    if (!(shouldRepaint = navigateForward(true, true)) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 20, ComponentContainer.oneFlag);
                    }
                    break;
                case 11:
                    if (!(shouldRepaint = navigateBackward(true, true)) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 21, ComponentContainer.oneFlag);
                    }
                    break;
                case 23:
                    if (!(shouldRepaint = navigateForward(false, false)) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 20, ComponentContainer.zeroFlag);
                    }
                    break;
                case 24:
                    if (!(shouldRepaint = navigateBackward(false, false)) && parent == null) {
                        shouldRepaint = shouldRepaint((byte) 21, ComponentContainer.zeroFlag);
                    }
                    break;
                case 26: {
                    dataReader = new ByteBuffer(bytes);
                    // Command 26 addresses a descendant by tag, followed by a command byte and its
                    // body; a tag equal to this container's own routes the inner command back
                    // here. An unknown tag is logged with code 121.
                    final short childId = dataReader.readShort();
                    final Component child;
                    if ((child = findChild(childId)) == null) {
                        getLogger().log((short) 3, (short) 121, String.valueOf(childId));
                        break;
                    }
                    shouldRepaint = child.shouldRepaint(dataReader.readByte(), dataReader.readBytes());
                    break;
                }
                case 22: {
                    dataReader = new ByteBuffer(bytes);
                    shouldRepaint = false;
                    // Command 22 updates one descendant: flag bit 0x1 brings a new text and bit
                    // 0x2 a new animIndex, both after the child id in that order.
                    final int updateFlags = dataReader.readByte();
                    final short childId = dataReader.readShort();
                    if ((updateFlags & 0x1) == 0x1) {
                        // The string is read even when the target is not a TextComponent, so an
                        // animIndex that follows is still read from the right place.
                        final String value = dataReader.readString();
                        final Component child;
                        if ((child = findChild(childId)) instanceof TextComponent) {
                            ((TextComponent) child).setText(value);
                            child.notifyParent();
                            shouldRepaint = true;
                        } else {
                            shouldRepaint = false;
                        }
                    }
                    // A successful animIndex update makes the result true even if the text update
                    // failed.
                    if ((updateFlags & 0x2) == 0x2) {
                        final int animIndex = dataReader.readInt();
                        final Component child;
                        if ((child = findChild(childId)) != null) {
                            child.animIndex = animIndex;
                            child.notifyParent();
                            shouldRepaint = true;
                        }
                    }
                    break;
                }
                default:
                    // Any other command goes to the render state, given an empty buffer when the
                    // body is null.
                    shouldRepaint = getRenderState().handle(command, (bytes == null) ? new ByteBuffer(0) : new ByteBuffer(bytes));
                    break;
            }
        }
        return shouldRepaint;
    }

    /**
     * Works bottom-up, nested containers first, then scrolls back by however far scrollOffset
     * exceeds the range. Example: offset 50 and required size 30 ask scrollBackward for 20; an
     * offset in range gives 0 or less and nothing moves.
     */
    public final void recalcScroll() {
        for (int i = 0; i < children.count; ++i) {
            final Object child = children.get(i);
            if (child instanceof ComponentContainer) {
                ((ComponentContainer) child).recalcScroll();
            }
        }
        scrollBackward(scrollOffset - computeRequiredSize(), true);
    }

    /**
     * Scrolls until the child and the next sibling reaching below it are shown; scrollToChildRev
     * is the backward counterpart.
     */
    public final void scrollToChild(final Component component) {
        scrollToReveal(component, nextSibling(component), true);
    }

    public final void scrollToChildRev(final Component component) {
        scrollToRevealBack(component, prevSibling(component), true);
    }

    /**
     * The focused child follows this container's visibility unless it reports itself invalid.
     */
    public final void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (firstFocus != null && !firstFocus.isInvalid()) {
            firstFocus.setVisible(visible);
        }
    }

    protected int toParentX(final int x) {
        return parent.toParentX(posX + x);
    }

    /**
     * Points move up by scrollOffset before mapping, since children are drawn that far above their
     * stored posY; a parent must exist.
     */
    protected int toParentY(final int y) {
        return parent.toParentY(posY - scrollOffset + y);
    }

    /**
     * Tries this container, then each ancestor, with the same amount until one scrolls; false
     * means none up to the root could. An amount of 0 or less returns true without scrolling.
     */
    protected final boolean scrollForward(final int amount, final boolean animate) {
        ComponentContainer componentContainer = this;
        while (amount > 0 && !componentContainer.scrollUpBy(amount, animate)) {
            if ((componentContainer = componentContainer.parent) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of scrollForward through scrollDownBy, also returning true for an amount of 0 or
     * less.
     */
    protected final boolean scrollBackward(final int amount, final boolean animate) {
        ComponentContainer componentContainer = this;
        while (amount > 0 && !componentContainer.scrollDownBy(amount, animate)) {
            if ((componentContainer = componentContainer.parent) == null) {
                return false;
            }
        }
        return true;
    }

    private void loadChildren(final Packet dataReader) {
        // Layout: a short count, then per child a type byte and that child's own data; 1 is a
        // TextComponent, 2 a nested container, 3 an ImageComponent.
        for (short count = dataReader.readShort(), index = 0; index < count; ++index) {
            Component component = null;
            final byte type;
            switch (type = dataReader.readByte()) {
                case 1: {
                    (component = new TextComponent()).readFrom(dataReader);
                    break;
                }
                case 3: {
                    (component = new ImageComponent()).readFrom(dataReader);
                    break;
                }
                case 2: {
                    (component = new ComponentContainer()).readFrom(dataReader);
                    break;
                }
                default: {
                    // An unknown type throws; children already read stay added and the rest of the
                    // stream is left unread.
                    throw new IllegalArgumentException("MContainer:addComponent:Invalid component type:" + type);
                }
            }
            // Children go through add so the scroll range and visible-child fields stay current.
            add(component);
        }
    }

    public final void onResize(final int newSize) {
        for (int i = children.count; --i >= 0; children.get(i).onResize(newSize)) {
        }
    }

    /**
     * Makes each ancestor's focus lead toward component: walking up, a container's firstFocus
     * becomes the child on the path if that child is visible. Fields are assigned directly, so no
     * setVisibleForced calls are made.
     */
    static void linkParents(final Component component) {
        Component child = component;
        for (ComponentContainer container = component.parent; container != null; container = container.parent) {
            if (child.isVisible()) {
                container.firstFocus = child;
            }
            child = container;
        }
    }

    /**
     * Updates existing children: type 3 rereads this container's properties, then each of a count
     * of records names a child by index and carries its own type byte and data.
     */
    final void readFromTyped(final Packet dataReader, final byte type) {
        if (type == 3) {
            readProperties(dataReader);
        }
        for (int count = dataReader.readUnsignedShort(), i = 0; i < count; ++i) {
            children.get(dataReader.readUnsignedShort()).readFromTyped(dataReader, dataReader.readByte());
        }
        // The range is rebuilt treating each posY as a gap after the previous bottom. Example:
        // height 100, gaps 10 and 5, heights 50 and 60 give overflows -40 and 25, so contentSize
        // is 25.
        contentSize = 0;
        int offset = 0;
        firstFocusable = null;
        for (int j = 0; j < children.count; ++j) {
            final Component c = children.get(j);
            final short overflow;
            if ((overflow = (short) (offset + c.posY + (short) c.size - (short) size)) > contentSize) {
                contentSize = overflow;
            }
            offset += c.posY + (short) c.size;
            if (c.isVisible()) {
                if (firstFocusable == null) {
                    firstFocusable = c;
                }
                // An existing focus is kept; only a container with none takes the first visible
                // child.
                if (firstFocus == null) {
                    firstFocus = c;
                }
                lastFocusable = c;
            }
        }
        if (scrollOffset > contentSize) {
            scrollOffset = contentSize;
        }
    }

    /**
     * Makes the point local, shifts it by scrollOffset and tests each child's box in list order,
     * hidden children included; the first nonzero action from a child wins, otherwise the base
     * class decides.
     */
    final short getActionAt(final int x, final int y) {
        final int localX = x - posX;
        final int localY = y - posY + scrollOffset;
        for (int i = 0; i < children.count; ++i) {
            final Component component = children.get(i);
            short value;
            if (localX >= component.posX && localY >= component.posY && localX < component.posX + (component.size >> 16) && localY < component.posY + (short) component.size && (value = component.getActionAt(localX, localY)) != 0) {
                return value;
            }
        }
        return super.getActionAt(x, y);
    }

    /**
     * Returns the deepest visible component under the point, or this container; boxes include left
     * and top edges but not right and bottom, and the first child in list order wins overlaps.
     */
    final Component resolve(final int x, final int y) {
        final int localX = x - posX;
        final int localY = y - posY + scrollOffset;
        for (int i = 0; i < children.count; ++i) {
            final Component component;
            if ((component = children.get(i)).isVisible() && localX >= component.posX && localY >= component.posY && localX < component.posX + (component.size >> 16) && localY < component.posY + (short) component.size) {
                return component.resolve(localX, localY);
            }
        }
        return this;
    }

    /**
     * Moves focus to the next visible child sharing horizontal space with the current one; when
     * focus is already on the last visible child an ancestor is tried first, so the move can leave
     * this container.
     */
    private boolean navigateForward(final boolean animate, final boolean wrap) {
        boolean focusMoved = false;
        boolean scrolled = false;
        if ((lastFocusable == firstFocusable || firstFocus.equals(lastFocusable)) && parent != null && parent.navigateForward(animate, wrap)) {
            return true;
        }
        final Component current = this.firstFocus;
        // Wrap-around is allowed only when isAtEdge finds nothing up the chain can scroll.
        final int wrapAround = wrap && isAtEdge() ? 1 : 0;
        Component nextFocusable = nextFocusable(current);
        Component target;
        while (true) {
            if (nextFocusable == null) {
                target = null;
                if (wrapAround != 0) {
                    // Wrap-around searches from the first visible child up to, not including, the
                    // current one.
                    Component candidate = firstFocusable;
                    while (candidate != current) {
                        if (overlaps(candidate, current)) {
                            target = candidate;
                            break;
                        }
                        candidate = nextFocusable(candidate);
                    }
                }
                break;
            }
            if (overlaps(nextFocusable, current)) {
                target = nextFocusable;
                break;
            }
            nextFocusable = nextFocusable(nextFocusable);
        }
        if (target != null) {
            // A target whose top lies below the visible window is refused, so focus does not jump
            // past unscrolled content.
            if (target.posY - scrollOffset > (short) size) {
                return false;
            }
            // Only a lower target scrolls; a wrapped target higher up only takes focus.
            if (target.posY > current.posY) {
                scrolled = scrollToReveal(target, nextSibling(target), animate);
            }
            focusMoved = moveFocusTo(target, true);
        }
        if (scrolled || focusMoved) {
            return true;
        }
        return false;
    }

    /**
     * Moves focus to the next visible child whatever its column, wrapping from the last visible
     * child to the first when isAtEdge holds; an ancestor is tried first when focus is on the last
     * one.
     */
    final boolean navigateNextRow() {
        boolean focusMoved = false;
        boolean scrolled = false;
        Component target = null;
        if ((lastFocusable == firstFocusable || firstFocus.equals(lastFocusable)) && parent != null && parent.navigateNextRow()) {
            return true;
        }
        // No move when first and last visible children are the same, or when focus is on the last
        // one and something can still scroll.
        if (lastFocusable != firstFocusable && (!firstFocus.equals(lastFocusable) || this.isAtEdge())) {
            if (firstFocus.equals(lastFocusable)) {
                target = firstFocusable;
            } else {
                if ((target = nextFocusable(firstFocus)).posY - scrollOffset > (short) size) {
                    return false;
                }
            }
        }
        if (target != null) {
            // scrollForward returns true for amounts of 0 or less, so any chosen target makes this
            // method return true.
            scrolled = scrollToReveal(target, nextFocusable(target), true);
            focusMoved = moveFocusTo(target, true);
        }
        if (scrolled || focusMoved) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of navigateNextRow: previous visible child, wrapping from first to last, refusing a
     * target whose bottom lies above the window.
     */
    private boolean navigatePrevRow() {
        boolean focusMoved = false;
        boolean scrolled = false;
        Component target = null;
        if ((lastFocusable == firstFocusable || firstFocus.equals(firstFocusable)) && parent != null && parent.navigatePrevRow()) {
            return true;
        }
        if (lastFocusable != firstFocusable && (!firstFocus.equals(firstFocusable) || this.isAtEdge())) {
            if (firstFocus.equals(firstFocusable)) {
                target = lastFocusable;
            } else {
                if ((target = prevFocusable(firstFocus)).posY + (short) target.size - scrollOffset < 0) {
                    return false;
                }
            }
        }
        if (target != null) {
            scrolled = scrollToRevealBack(target, prevFocusable(target), true);
            focusMoved = moveFocusTo(target, false);
        }
        if (scrolled || focusMoved) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of navigateForward: the nearest earlier visible child overlapping horizontally,
     * wrap-around searching back from the last.
     */
    private boolean navigateBackward(final boolean animate, final boolean wrap) {
        boolean focusMoved = false;
        boolean scrolled = false;
        if ((lastFocusable == firstFocusable || firstFocus.equals(firstFocusable)) && parent != null && parent.navigateBackward(animate, wrap)) {
            return true;
        }
        final Component current = this.firstFocus;
        final int wrapAround = wrap && isAtEdge() ? 1 : 0;
        Component prevFocusable = prevFocusable(current);
        Component target;
        while (true) {
            if (prevFocusable == null) {
                target = null;
                if (wrapAround != 0) {
                    Component candidate = lastFocusable;
                    while (candidate != current) {
                        if (overlaps(candidate, current)) {
                            target = candidate;
                            break;
                        }
                        candidate = prevFocusable(candidate);
                    }
                }
                break;
            }
            if (overlaps(prevFocusable, current)) {
                target = prevFocusable;
                break;
            }
            prevFocusable = prevFocusable(prevFocusable);
        }
        if (target != null) {
            if (target.posY + (short) target.size - scrollOffset < 0) {
                return false;
            }
            if (target.posY < current.posY) {
                scrolled = scrollToRevealBack(target, prevSibling(target), animate);
            }
            focusMoved = moveFocusTo(target, false);
        }
        if (scrolled || focusMoved) {
            return true;
        }
        return false;
    }

    final Component getFirstFocus() {
        return firstFocus;
    }

    /**
     * With flag 0x10, adds how far the container's bottom reaches past getBottomBound. Example:
     * contentSize 20, top 300, height 100, bound 380 give 40; a negative extra is dropped by the
     * max.
     */
    private int computeRequiredSize() {
        if ((flags2 & 0x10) != 0x0) {
            final int extra = this.getTop() + (short) size - this.getBottomBound();
            return Math.max(contentSize, contentSize + extra);
        }
        return contentSize;
    }

    /**
     * Example: y 10, height 20, scrollOffset 20, container height 100 give top 0 and bottom 10, so
     * ten rows go up to the parent.
     */
    void invalidateRegion(final int x, final int y, final int width, final int height) {
        final int top = Math.max(y - scrollOffset, 0);
        final int bottom = Math.min(y - scrollOffset + height, (short) size);
        parent.invalidateRegion(posX + x, posY + top, width, bottom - top);
    }

    /**
     * The change goes upward only when isChanged reports false here; then a visible changed child
     * takes focus.
     */
    final void notifyChildChanged(final Component component) {
        if (!isChanged()) {
            parent.notifyChildChanged(this);
        }
        if (component.isVisible()) {
            setFocusChild(component, false);
        }
    }

    /**
     * Clips to this container's box, draws background and image, then each child whose scrolled
     * box meets the clip. Each child sits between save and restore, and its exception is logged
     * with code 53 while the rest still draw; other failures log 54.
     */
    public final void draw(final Raster canvas, final int x, final int y, final int[] colors) {
        try {
            final int left = posX + x;
            final int top = posY + y;
            canvas.setClip(left, top, size >> 16, (short) size);
            drawBackground(canvas, x, y, colors);
            drawImage(canvas, x, y);
            for (int i = 0; i < children.count; ++i) {
                final Component component = children.get(i);
                final int childX = x + posX + component.posX;
                final int childY = y + posY - scrollOffset + component.posY;
                final int childWidth = component.size >> 16;
                final int childHeight = (short) component.size;
                // only children intersecting the current clip are drawn
                if (childY < canvas.clipBottom && childX < canvas.clipRight && childY + childHeight > canvas.clipTop && childX + childWidth > canvas.clipLeft) {
                    try {
                        canvas.save();
                        // Children receive this container's origin moved up by scrollOffset and
                        // add their own position.
                        component.draw(canvas, x + posX, y + posY - scrollOffset, colors);
                    } catch (Exception ex) {
                        getLogger().log((short) 53, null, ex);
                    } finally {
                        canvas.restore();
                    }
                }
            }
        } catch (Exception ex2) {
            getLogger().log((short) 54, null, ex2);
            return;
        }
    }

    boolean triggerAction(final short id) {
        return parent.triggerAction(id);
    }

    public final void onStateChange(final int state) {
        super.onStateChange(state);
        int i = children.count;
        while (--i >= 0) {
            final Component component = children.get(i);
            // only children inside the visible scroll window are notified
            if (component.posY - scrollOffset < (short) size && component.posY + (short) component.size > scrollOffset) {
                component.onStateChange(state);
            }
        }
    }

    /**
     * Gaining focus picks the first visible child when moving forward or with flag 0x8, else the
     * last, and sets scrollOffset directly to show it, without repainting; losing focus passes on
     * to the focused child.
     */
    final void setVisibleForced(final boolean focused, final boolean forward) {
        super.setVisibleForced(focused, forward);
        if (firstFocus != null) {
            if (focused) {
                if (forward || (flags2 & 0x8) != 0x0) {
                    this.setFocusChild(firstFocusable, forward);
                    if (firstFocusable.posY >= scrollOffset) {
                        return;
                    }
                    scrollOffset = firstFocusable.posY;
                } else {
                    this.setFocusChild(lastFocusable, forward);
                    final int height;
                    final int bottom;
                    // Example: last child at posY 180, height 40, offset 0, height 100: bottom 220
                    // exceeds 100, so scrollOffset becomes 120.
                    if ((bottom = lastFocusable.posY + (height = (short) lastFocusable.size)) <= scrollOffset + (short) size) {
                        return;
                    }
                    scrollOffset = (short) (bottom - (short) size);
                }
            } else {
                firstFocus.setVisibleForced(focused, forward);
            }
        }
    }

    private boolean moveFocusTo(final Component component, final boolean forward) {
        boolean moved = false;
        if (!firstFocus.equals(component)) {
            this.setFocusChild(component, forward);
            moved = true;
        }
        return moved;
    }

    /**
     * True only when this container and every ancestor have a scroll range of 0.
     */
    private boolean isAtEdge() {
        if (parent == null) {
            if (computeRequiredSize() == 0) {
                return true;
            }
        } else if (computeRequiredSize() == 0 && parent.isAtEdge()) {
            return true;
        }
        return false;
    }

    /**
     * Half-open horizontal spans: a span 0 to 40 overlaps one starting at 30 but not one starting
     * at 40.
     */
    private static boolean overlaps(final Component component, final Component other) {
        if ((component.posX >= other.posX && component.posX < other.posX + (other.size >> 16)) || (other.posX >= component.posX && other.posX < component.posX + (component.size >> 16))) {
            return true;
        }
        return false;
    }

    // Splits a scroll distance into the step sizes used for an animated scroll.
    private int[] computeSegments(int distance) {
        // Example: segments 5 and distance 12 give [4, 4, 4]; distance 47 gives steps of 10 filled
        // from the end, so [7, 10, 10, 10, 10].
        if (segments < 2) {
            return null;
        }
        int stepSize;
        int count;
        // Short distances use 4-pixel steps, so they get fewer frames than segments; counts round
        // up so the steps sum to the distance.
        if (segments << 2 > distance) {
            stepSize = 4;
            count = (distance + 3) / 4;
        } else {
            stepSize = (distance + segments - 1) / segments;
            count = segments;
        }
        final int[] array = new int[count];
        while (--count >= 0) {
            if (distance < stepSize) {
                array[count] = distance;
            } else {
                array[count] = stepSize;
            }
            distance -= stepSize;
        }
        return array;
    }

    /**
     * The old child loses focus before the new one gains it; nothing happens when component is
     * already focused and reports itself changed.
     */
    private void setFocusChild(final Component component, final boolean forward) {
        if (component == this.firstFocus && this.firstFocus.isChanged()) {
            return;
        }
        this.firstFocus.setVisibleForced(false, forward);
        (this.firstFocus = component).setVisibleForced(true, forward);
    }

    /**
     * Flag bits are ORed in, so rereading properties can set bits 0x4, 0x8 and 0x10 but never
     * clears them.
     */
    private void readProperties(final Packet dataReader) {
        super.readFrom(dataReader);
        gap = dataReader.readUnsignedShort();
        segments = dataReader.readShort();
        final int flagBits = dataReader.readByte();
        if ((flagBits & 0x4) != 0x0) {
            flags2 |= 0x4;
        }
        if ((flagBits & 0x8) != 0x0) {
            flags2 |= 0x8;
        }
        if ((flagBits & 0x10) != 0x0) {
            flags2 |= 0x10;
        }
    }

    /**
     * Scrolls up by at most one gap, never past the range, repainting by shifting rows up by delta
     * and drawing only the exposed bottom strip. Example: offset 10, gap 8, amount 20, range 15
     * give delta 5.
     */
    private boolean scrollUpBy(final int amount, final boolean animate) {
        final short target = (short) Math.min(scrollOffset + Math.min(amount, gap), computeRequiredSize());
        final int delta;
        if ((delta = target - scrollOffset) <= 0) {
            return false;
        }
        final int left = toParentX(0);
        final int[] array = animate ? computeSegments(delta) : null;
        scrollOffset = target;
        // toParentY(scrollOffset) cancels this container's own offset, giving its visible top
        // through the parent chain, raised to getTopBound.
        final int top = Math.max(toParentY(scrollOffset), getTopBound());
        final RenderContext renderState = getRenderState();
        final int width = size >> 16;
        final int height = remainingSize(top);
        final Block root = getRoot();
        if (array == null) {
            renderState.buffer.moveRowsUp(left, top + delta, width, height - delta, delta);
            renderState.buffer.flush();
            renderState.buffer.setClip(left, top + height - delta, width, delta);
            root.draw(renderState.buffer, 0, 0, renderState.colors);
            renderState.endFrame();
        } else {
            // The strip is drawn once into an offscreen raster, the tree shifted so the strip's
            // top-left lands at its origin, after reserving four bytes per strip pixel plus a
            // fixed margin.
            renderState.scratch.ensureMemory((width * delta << 2) + 15000);
            final Raster canvas = new Raster(width, delta, renderState.pixels, renderState.palette);
            root.draw(canvas, -left, -top - height + delta, renderState.colors);
            int offset = 0;
            for (int i = 0; i < array.length; ++i) {
                final int step = array[i];
                renderState.buffer.moveRowsUp(left, top + step, width, height - step, step);
                renderState.buffer.flush();
                renderState.buffer.drawPixels(left, top + height - step, canvas.pixels, offset, width, step, false);
                // Each frame shifts by one step and pastes the next step rows, consuming the
                // raster top to bottom.
                offset += width * step;
                renderState.endFrame();
            }
        }
        return true;
    }

    private boolean scrollDownBy(final int amount, final boolean animate) {
        // The limit is gap unless scrollOffset lies beyond contentSize, where it grows to the
        // excess. Example: offset 50, contentSize 20, gap 8, amount 30 scroll back to 20. The
        // offset never goes below 0.
        final int limit = Math.max(gap, scrollOffset - contentSize);
        final int delta;
        if ((delta = scrollOffset - (short) Math.max(scrollOffset - Math.min(amount, limit), 0)) <= 0) {
            return false;
        }
        final int[] array = animate ? computeSegments(delta) : null;
        final int left = toParentX(0);
        scrollOffset -= delta;
        final int top = Math.max(toParentY(scrollOffset), getTopBound());
        final RenderContext renderState = getRenderState();
        final int width = size >> 16;
        final int height = remainingSize(top);
        final Block root = getRoot();
        if (array == null) {
            renderState.buffer.moveRowsDown(left, top, width, height - delta, delta);
            renderState.buffer.flush();
            renderState.buffer.setClip(left, top, width, delta);
            root.draw(renderState.buffer, 0, 0, renderState.colors);
            renderState.endFrame();
        } else {
            renderState.scratch.ensureMemory((width * delta << 2) + 15000);
            final Raster canvas = new Raster(width, delta, renderState.pixels, renderState.palette);
            root.draw(canvas, -left, -top, renderState.colors);
            // Steps run from the last entry back while offset walks backward from the raster's
            // end, so the strip's bottom rows appear first.
            int offset = width * delta;
            int index = array.length;
            while (--index >= 0) {
                final int step = array[index];
                renderState.buffer.moveRowsDown(left, top, width, height - step, step);
                offset -= width * step;
                renderState.buffer.flush();
                renderState.buffer.drawPixels(left, top, canvas.pixels, offset, width, step, false);
                renderState.endFrame();
            }
        }
        return true;
    }

    private Component prevSibling(Component component) {
        // Nearest earlier child whose top lies above component's top; visibility is not checked.
        final int index = children.indexOf(component);
        for (int i = index - 1; i >= 0; --i) {
            final Component candidate;
            if ((candidate = children.get(i)).posY < component.posY) {
                return candidate;
            }
        }
        return null;
    }

    private Component nextSibling(final Component component) {
        // Nearest later child whose bottom reaches below component's bottom, used to show the
        // following row too.
        for (int count = children.count, index = this.children.indexOf(component) + 1; index < count; ++index) {
            final Component candidate;
            if ((candidate = this.children.get(index)).posY + (short) candidate.size > component.posY + (short) component.size) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Nearest later visible child in list order, or null; prevFocusable below searches earlier
     * children the same way.
     */
    private Component nextFocusable(final Component component) {
        Component result = null;
        if (component != null) {
            final int count = children.count;
            for (int i = children.indexOf(component) + 1; i < count; ++i) {
                final Component candidate;
                if ((candidate = children.get(i)).isVisible()) {
                    result = candidate;
                    return result;
                }
            }
            result = null;
        }
        return result;
    }

    private Component prevFocusable(final Component component) {
        Component result = null;
        if (component != null) {
            for (int i = children.indexOf(component) - 1; i >= 0; --i) {
                final Component candidate;
                if ((candidate = children.get(i)).isVisible()) {
                    result = candidate;
                    return result;
                }
            }
            result = null;
        }
        return result;
    }

    /**
     * Example: top 300, height 100 and bottom bound 350 give 50.
     */
    private int remainingSize(final int top) {
        // This container's height measured from top, cut off at getBottomBound.
        return Math.min(top + (short) size, this.getBottomBound()) - top;
    }

    /**
     * With no next sibling, scrolls until the component's bottom meets getBottomBound. Otherwise it
     * scrolls by the smaller of the two distances computed. An amount of 0 or less scrolls
     * nothing.
     */
    private boolean scrollToReveal(final Component component, final Component next, final boolean animate) {
        int amount;
        if (next == null) {
            amount = this.toParentY(component.posY + (short) component.size) - this.getBottomBound();
        } else {
            // Example: bottom bound 400, top bound 100, next at top 380 with height 40, component
            // top 150: min(20, 50) scrolls 20.
            amount = Math.min(next.getTop() + (short) next.size - this.getBottomBound(), component.getTop() - this.getTopBound());
        }
        return this.scrollForward(amount, animate);
    }

    /**
     * With no previous sibling, brings component's top to getTopBound; otherwise scrolls by the
     * smaller of how far the previous top sits above the top bound and the room below component's
     * bottom.
     */
    private boolean scrollToRevealBack(final Component component, final Component previous, final boolean animate) {
        int amount;
        if (previous == null) {
            amount = this.getTopBound() - this.toParentY(component.posY);
        } else {
            final int bottom = component.getTop() + (short) component.size;
            amount = Math.min(this.getTopBound() - previous.getTop(), this.getBottomBound() - bottom);
        }
        return this.scrollBackward(amount, animate);
    }

    static {
        (zeroFlag = new byte[1])[0] = 0;
        (oneFlag = new byte[1])[0] = 1;
    }
}
