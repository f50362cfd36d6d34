/**
 * A sprite of kind 2 that flies horizontally in state 23, damages the sprites it overlaps, then
 * plays a one-shot animation in state 24 before marking itself done. The constructor loads
 * animation 5 into the collision reader, sets the mirror flag from facing and picks a speed from
 * the variant. Each checkCollisions call sets vx, moves, refreshes the hit boxes from the reader
 * and tests them against the global sprite list. isFinished reports true once done is set or the
 * position leaves the range GameUtil accepts.
 */
final class Missile extends Sprite {
    private byte variant = 0;
    /**
     * Both tables are indexed by variant, so variant must be 0..3; entry 0 gives zero speed and
     * zero velocity.
     */
    private static byte[] speedSteps = {0, 8, 12, 16};
    private static byte[] velocitySteps = {0, 9, 9, 9};
    private int spawnX;

    public Missile(int x, int y, byte facing, byte variant) {
        super(x, y, facing);
        this.variant = variant;
        this.kind = 2;
        if (this.reader == null) {
            this.reader = new CollisionReader(GameUtil.loadAnimation(5));
        }
        this.timer = 0;
        // Facing 8 draws mirrored (transform 2), other facings as they are.
        this.reader.setFlip(this.facing == 8 ? 2 : 0);
        setState((byte) 23);
        this.spawnX = x;
        this.speed = speedSteps[this.variant];
    }

    public final void setState(byte b) {
        this.timer = 0;
        this.state = b;
        this.reader.setSheet(1);
        this.fireMode = 1;
        boolean looping = true;
        int action = 0;
        // State 24 plays action 1 once; every other state loops action 0.
        if (b == 24) {
            action = 1;
            looping = false;
        }
        this.reader.setAction(action);
        this.reader.setLooping(looping);
    }

    public final boolean isFinished() {
        if (this.done || !GameUtil.inRange(this.x, this.y)) {
            return true;
        }
        return false;
    }

    public final void checkCollisions() {
        if (getState() == 23) {
            // Facing 2 moves toward positive x and any other facing toward negative x; for
            // example, variant 1 gives vx 9 or -9.
            this.vx = (this.facing == 2 ? 1 : -1) * velocitySteps[this.variant];
            super.updateMotion();
            loadHitBoxes();
            if (CollisionUtil.hasAny(GameUtil.sprites)) {
                for (int i = 0; i < GameUtil.sprites.size(); i++) {
                    Sprite sprite = (Sprite) GameUtil.sprites.elementAt(i);
                    // Sprites of kinds 6, 20, 2 and 8 are ignored, so one missile never hits
                    // another (missiles are kind 2).
                    if (sprite.kind != 6 && sprite.kind != 20 && sprite.kind != 2 && sprite.kind != 8) {
                        short[][] hitBoxes = sprite.getHitBoxes();
                        if (!(this.hitBoxes == null || hitBoxes == null)) {
                            for (int i2 = 0; i2 < hitBoxes.length; i2++) {
                                // Only the missile's first box is tested against each target box,
                                // and each overlapping box calls takeDamage again.
                                if (CollisionUtil.overlaps(this.hitBoxes[0], hitBoxes[i2])) {
                                    // A kind 23 target still stops the missile but takes no harm.
                                    // Other targets are put in a hurt state, turned by the
                                    // missile's isLeft result and damaged, with triple damage when
                                    // their level is 0.
                                    if (sprite.kind != 23) {
                                        sprite.setHurt((byte) 1);
                                        sprite.setTimer(-1);
                                        sprite.setFacing(isLeft() ? (byte) 2 : (byte) 8);
                                        sprite.takeDamage(getDamage() * (sprite.level == 0 ? 3 : 1));
                                    }
                                    this.hit = true;
                                }
                            }
                        }
                    }
                }
                if (this.hit) {
                    setState((byte) 24);
                }
            }
            // The missile ends once its x is 256 or more away from the point where it was fired.
            if (MathUtil.abs(this.x - this.spawnX) >= 256) {
                this.done = true;
            }
        } else if (hasExpired()) {
            this.done = true;
        }
    }

    public final void loadHitBoxes() {
        if (this.hitBoxes != null) {
            for (int i = 0; i < this.hitBoxes.length; i++) {
                this.hitBoxes[i] = null;
            }
            this.hitBoxes = null;
        }
        // Box layer 1 is read only when the reader holds at least two entries; otherwise hitBoxes
        // stays null and the collision loop skips every target.
        if (this.reader.size() >= 2) {
            this.hitBoxes = this.reader.read(1, this.x, this.y);
        }
    }

    public final void draw(Canvas canvas) {
        super.paint(canvas);
    }
}
