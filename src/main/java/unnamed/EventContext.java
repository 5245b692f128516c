/*
 * An append-only int list that starts with 8 slots and doubles when full.
 */
package unnamed;

/**
 * A growable list of ints.
 */
public final
class EventContext {

    private int[] values = new int[8];


    private int   count = 0;


    public
    void add(final int value) {
        if (count == values.length) {
            final int[] grown = new int[count << 1];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }

        values[count++] = value;
    }


    public
    int get(final int index) {
        return values[index];
    }


    public
    int size() {
        return count;
    }


    public
    void clear() {
        // Only the count is reset; the array and its old values stay for reuse.
        count = 0;
    }

}
