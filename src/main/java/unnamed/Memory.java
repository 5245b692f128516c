package unnamed;

/**
 * The host's memory meter.
 */
public
interface Memory {

    /**
     * @return  a new array, or null when it cannot be had
     */
    byte[] allocate(int size);


    /**
     * Bytes the host can still hand out.
     */
    long freeBytes();


    /**
     * @return  the largest single allocation possible now
     */
    long maxBytes();


    /**
     * Hosts with nothing to reserve may ignore the call.
     */
    void reserve(long bytes);

}
