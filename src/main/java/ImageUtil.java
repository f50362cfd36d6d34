/**
 * Reads the resource at path through ResourceLoader and decodes it as a PNG Image.
 */
final class ImageUtil {
    public static Image loadImage(String path) {
        return Image.create(ResourceLoader.load(path));
    }
}
