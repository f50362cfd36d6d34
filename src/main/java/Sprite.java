// SKELETON: to be written
class Sprite extends ActorSprite {
    public byte facing; public int vx, speed, timer, fireMode, level; public byte state;
    public short[][] hitBoxes; public boolean hit; public ActorSprite actor;
    public Sprite(int x, int y, byte facing) {}
    public void setState(byte b) {}
    public int getState() { return state; }
    public boolean isActive() { return done; }
    public void updateMotion() {}
    public short[][] getHitBoxes() { return null; }
    public void setStage(byte b) {}
    public void setTimer(int t) {}
    public void setFacing(byte f) {}
    public void setDamage(int d) {}
    public int getDamage() { return 1; }
    public boolean isLeft() { return facing == 8; }
    public boolean hasExpired() { return false; }
    public void checkCollisions() {}
    public void draw(Canvas canvas) {}
    public void paint(Canvas canvas) {}
    public void render(Canvas canvas) {}
    public boolean isFiring() { return false; }
    public void updateAir() {}
    public boolean isDying() { return false; }
    public void dieNow() {}
    public boolean isBlocked() { return false; }
    public void turnAround() {}
    public void stop() {}
    public boolean isReady() { return false; }
    public void fire() {}
}
