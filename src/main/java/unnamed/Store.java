package unnamed;

/**
 * The host's backing store for cache entries.
 */
public
interface Store {

    /**
     * The tag is what restore later asks for to get the data back.
     */
    void store(long tag, int id, byte kind);


    /**
     * Asks for the data stored under the tag; it comes back through
     * {@link RemoteCache#storeData}.
     */
    void restore(long tag, int id);


    void fetch(int id);


    void compact();


    void flush();


    void clear();

}
