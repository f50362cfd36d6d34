/**
 * One flower of the opening: its screen and, in fixed point, its position (given in pixels) and
 * its step per frame (given in fixed point).
 */
final class Particle {
    OpeningScreen owner;
    int x, y, dx, dy;

    Particle(OpeningScreen owner, int x, int y, int dx, int dy) {
        this.owner = owner;
        this.x = Fixed.toFixed(x);
        this.y = Fixed.toFixed(y);
        this.dx = dx;
        this.dy = dy;
    }
}
