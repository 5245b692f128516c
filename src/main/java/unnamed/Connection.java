package unnamed;

/**
 * The link to the server; the host implements it.
 */
public
interface Connection {

    /**
     * Starts a request: puts the message header for <tt >opCode</tt > into the packet.
     */
    void write(byte opCode, Packet packet);


    /**
     * Where a request started with write is sent.
     */
    Output output();

}
