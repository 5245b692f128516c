/*
 * An append-only list: add doubles the array from its first 4 slots when it is full, get reads by
 * index and indexOf compares by identity, returning -1 when the component is absent.
 */
package unnamed;

/**
 * A growable list of components in child order.
 */
public final class ComponentList {

    public int count;
    private Component[] items;

    public ComponentList() {
        count = 0;
        items = new Component[4];
    }

    public void add(final Component component) {
        if (count == items.length) {
            // count equals the array length here, so 4 full slots grow to 8.
            final Component[] grown = new Component[count << 1];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        items[count++] = component;
    }

    public Component get(final int index) {
        return items[index];
    }

    public int indexOf(final Component component) {
        for (int i = 0; i < count; ++i) {
            if (items[i] == component) {
                return i;
            }
        }
        return -1;
    }
}
