package unnamed;

/**
 * What the cache and the shown screens tell the host.
 */
public
interface Listener {

    /**
     * Called when a screen has arrived for id.
     */
    void onBlock(int id, Block block, boolean stream, boolean free);


    void onMissing(int id, Packet packet);


    void onRemoved(int id);


    void onUpdated(int id);


    /**
     * Marks the end of a batch of updates.
     */
    void onBatchEnd();


    /**
     * A block's action ran.
     *
     * @return  true when the screen must repaint
     */
    boolean onAction(short id);

}
