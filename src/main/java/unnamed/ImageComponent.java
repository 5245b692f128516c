package unnamed;

/**
 * A box showing its background and an image.
 */
public final class ImageComponent extends Component {

    void onResize(final int newSize) {
        // A leaf keeps no size-dependent layout.
    }

    void draw(final Raster frameBuffer, final int x, final int y, final int[] colorBlock) {
        // The image is drawn over the background, so this order matters.
        drawBackground(frameBuffer, x, y, colorBlock);
        drawImage(frameBuffer, x, y);
    }
}
