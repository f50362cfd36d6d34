// SKELETON: to be written
final class AnimationData {
    public final void load(String path, Image[] images, int[] skip) {}
}
