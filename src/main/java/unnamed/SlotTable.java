package unnamed;

import java.util.Hashtable;

/**
 * A hash table keyed by int; byte and char keys widen to int.
 */
public final
class SlotTable extends Hashtable {

    public
    SlotTable(final byte kind) {
        super();
    }


    public
    Object get(final int key) {
        // Keys are boxed as Integer, so byte, char and int keys of the same value match.
        return super.get(Integer.valueOf(key));
    }


    public
    Object put(final int key, final Object value) {
        // Hashtable rejects a null value with NullPointerException.
        return super.put(Integer.valueOf(key), value);
    }


    public
    Object remove(final int key) {
        return super.remove(Integer.valueOf(key));
    }


    /**
     * A key test, unlike {@link Hashtable#contains(Object)}.
     */
    public
    boolean contains(final int key) {
        // Hashtable.contains tests values; this tests keys.
        return super.containsKey(Integer.valueOf(key));
    }

}
