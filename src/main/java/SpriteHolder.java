/**
 * Wraps a single public array of Sprite references.
 */
public final class SpriteHolder {
    public Sprite[] sprites;
}
