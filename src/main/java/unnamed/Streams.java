package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The resources bundled with the host.
 */
public
interface Streams {

    /**
     * @return  the font pages: each a page index byte, then a glyph page
     */
    InputStream[] openStreams() throws IOException;


    /**
     * @return  the image stored as entry 101
     */
    InputStream openStream() throws IOException;

}
