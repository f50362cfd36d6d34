/**
 * A sprite of the action stage that moves, fights and takes hits: the player, the enemies and
 * the missiles. Facing 2 is +x, 8 is -x; the anchor point is at the feet.
 */
class Sprite extends ActorSprite {
    /** The field is two screens wide; sprites are kept EDGE pixels inside it. */
    public static final int FIELD = GameConstants.screenWidth * 2;
    public static final int EDGE = 16;
    /** Where falling sprites land. */
    public static final int GROUND = 280;
    private static final int FALL = 8;
    /** Updates between two attacks, and of being hurt. */
    private static final int COOLDOWN = 12;
    private static final int HURT = 6;
    /**
     * An actor nearer than BLOCK stops the sprite until it is ready; one within STRIKE both ways
     * is struck by fire().
     */
    private static final int BLOCK = 16;
    private static final int STRIKE = 40;

    public byte facing;
    public int vx, speed, timer, fireMode, level;
    public byte state;
    public short[][] hitBoxes;
    public boolean hit;
    public ActorSprite actor;
    public int hp = 3;
    private int hurt;

    public Sprite(int x, int y, byte facing) {
        this.x = x;
        this.y = y;
        this.facing = facing;
    }

    public void setState(byte b) {
        state = b;
    }

    public int getState() {
        return state;
    }

    public boolean isFinished() {
        return done;
    }

    public void updateMotion() {
        x += vx;
    }

    /** Layer 1 boxes at x, y; null when the frame has no layer 1. */
    public short[][] getHitBoxes() {
        return reader.size() >= 2 ? reader.read(1, x, y) : null;
    }

    /** 1 is hurt: no attack for a few updates. */
    public void setHurt(byte b) {
        hurt = b == 1 ? HURT : 0;
    }

    public void setTimer(int t) {
        timer = t;
    }

    public void setFacing(byte f) {
        facing = f;
    }

    /** Hit points down, with a hit effect; effect type 2 for the blow that empties them. */
    public void takeDamage(int d) {
        hp -= d;
        if (hp < 0) {
            hp = 0;
        }
        GameUtil.effects.addElement(new EffectSprite(this, facing, 0, hp > 0 ? 1 : 2));
    }

    public int getDamage() {
        return 1;
    }

    public boolean isLeft() {
        return facing == 8;
    }

    public boolean hasExpired() {
        return reader.isFinished();
    }

    public boolean isDead() {
        return hp <= 0;
    }

    /** One update of a plain sprite: timer, hurt wearing off, motion, kept inside the field. */
    public void checkCollisions() {
        timer++;
        if (hurt > 0) {
            hurt--;
        }
        updateMotion();
        if (x < EDGE) {
            x = EDGE;
        } else if (x > FIELD - EDGE) {
            x = FIELD - EDGE;
        }
    }

    public void draw(Canvas canvas) {
        paint(canvas);
    }

    public void paint(Canvas canvas) {
        Camera camera = GameState.camera();
        reader.setFlip(facing == 8 ? 2 : 0);
        reader.draw(canvas, x - camera.x, y - camera.y);
        reader.update();
    }

    public void render(Canvas canvas) {
        draw(canvas);
    }

    /** Landed and engaged. */
    public boolean isFiring() {
        return fireMode == 1;
    }

    /** Falls; landing engages. */
    public void updateAir() {
        y += FALL;
        if (y >= GROUND) {
            y = GROUND;
            fireMode = 1;
        }
    }

    public boolean isDying() {
        return isDead();
    }

    public void dieNow() {
        done = true;
    }

    /** Near the actor while not ready, or at an edge of the field facing out of it. */
    public boolean isBlocked() {
        return (MathUtil.abs(actor.x - x) < BLOCK && !isReady()) || (x <= EDGE && facing == 8)
            || (x >= FIELD - EDGE && facing == 2);
    }

    public void turnAround() {
        facing = facing == 2 ? (byte) 8 : (byte) 2;
    }

    public void stop() {
        vx = 0;
    }

    public boolean isReady() {
        return timer >= COOLDOWN && hurt == 0;
    }

    /** Strikes the actor when within reach, then lunges along the facing. */
    public void fire() {
        if (MathUtil.abs(actor.x - x) <= STRIKE && MathUtil.abs(actor.y - y) <= STRIKE) {
            ((Sprite) actor).setHurt((byte) 1);
            ((Sprite) actor).takeDamage(getDamage());
        }
        vx = facing == 2 ? speed : -speed;
        timer = 0;
    }
}
