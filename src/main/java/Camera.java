/** Top-left corner of the view in world pixels. */
final class Camera {
    public int x;
    public int y;
}
