package unnamed;

/**
 * Sends a finished request to the server; the host implements it.
 */
public
interface Output {

    /**
     * The packet starts with the header written by Connection.write.
     */
    void send(Packet packet);

}
