// SKELETON: to be written
final class Particle {
    OpeningScreen owner; int x, y, dx, dy;
    Particle(OpeningScreen owner, int x, int y, int dx, int dy) {}
}
