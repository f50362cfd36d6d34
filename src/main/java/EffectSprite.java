/**
 * Plays animation 5 as an overlay that follows a target sprite, drawn at the target's position
 * minus the camera. Instances with effectType above zero share a palette image cached per type in
 * a static array. activeCount counts them, and release clears the cached slots when it reaches
 * zero. The effect marks itself done when the animation ends or the target is null.
 */
final class EffectSprite extends ActorSprite {
    private ActorSprite target;
    private static int activeCount = 0;
    private static Image[] palettes = new Image[3];

    public EffectSprite(ActorSprite sprite, byte type, int startFrame, int effectType) {
        target = sprite;
        kind = type;
        reader = new CollisionReader(GameUtil.loadAnimation(5));
        if (effectType > 0 && ActorSprite.palettesEnabled) {
            ++activeCount;
            if (palettes[effectType] == null) {
                palettes[effectType] = ImageUtil.loadImage("/ef/effect_" + effectType + ".pal");
            }
            reader.setImage(0, palettes[effectType]);
        }
        reader.setAction(0);
        reader.setFrame(startFrame);
    }

    public final void reset() {}

    public final void release() {
        if (activeCount > 0 && --activeCount <= 0) {
            activeCount = 0;
            palettes[1] = null;
            palettes[2] = null;
        }
        super.release();
    }

    public final void render(Canvas canvas) {
        Camera camera = GameState.camera();
        if (target != null && !done) {
            int flip = 0;
            if (kind == 2) { flip = 2; }
            reader.setFlip(flip);
            int targetY = target.y;
            if (target.getRect() != null) {
                // Centers vertically on the target's rect. For example, y 100 with rect[1] = -40
                // and rect[3] = 40 draws at 100 - 40 + 20 = 80.
                targetY = target.y + target.getRect()[1]
                    + target.getRect()[3] / 2;
            }
            reader.draw(canvas, target.x - camera.x,
                targetY - camera.y);
            reader.update();
            if (reader.isFinished()) {
                done = true;
            }
            return;
        }
        done = true;
    }
}
