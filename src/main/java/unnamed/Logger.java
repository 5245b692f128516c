package unnamed;

/**
 * Takes the library's numeric log codes; the host implements it.
 */
public
interface Logger {

    void log(short level, short code);


    void log(short level, short code, Object detail);


    void log(short level, short code, Object detail, long value);


    /**
     * This overload carries no level.
     */
    void log(short code, Object detail, Throwable error);

}
