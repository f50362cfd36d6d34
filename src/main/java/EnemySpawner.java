/**
 * Runs a pool of ten falling sprites whose positions, animation frames and active flags sit in
 * parallel public arrays that StageScreen reads to draw them. Slots 0-4 hold large sprites and
 * slots 5-9 small ones. Each update call first advances a tick counter. It then spawns into the
 * first free slot of a group at fixed tick intervals chosen by phase, and finally moves every
 * active slot down and sideways. The phase field is raised from outside: phase 0 spawns both
 * groups, phase 1 only small ones, and phase 2 spawns nothing but keeps moving. Any other phase
 * returns before moving, and phase 3 also clears every slot.
 */
final class EnemySpawner {
    private short screenWidth = GameConstants.screenWidth;
    private short screenHeight = GameConstants.screenHeight;
    /**
     * Counts update calls; the spawn intervals and the odd-tick frame advance are taken modulo
     * this count.
     */
    private int tick = 0;
    public int phase = 0;
    public int renderCount = 0;
    public boolean[] active = new boolean[10];
    public int[] xPositions = new int[10];
    public int[] yPositions = new int[10];
    /**
     * Advanced modulo 7 in the movement loop, so frame 6 wraps to 0: (6 + 1 + 7) % 7 = 0.
     */
    public int[] frames = new int[10];
    // Remaining sideways steps; the sign gives the direction
    private int[] drift = new int[10];

    public EnemySpawner() {
        this.tick = 0;
        this.phase = 0;
    }

    public final void update() {
        this.tick++;
        switch (this.phase) {
            case 0:
            case 1:
                // Slots 0-4 hold the large sprites, slots 5-9 the small ones
                if (this.phase == 0) {
                    // At most one large sprite spawns every 25 ticks, into the lowest free slot,
                    // at y 0; the break stops after one slot is filled, and if all five are active
                    // nothing spawns.
                    if (this.tick % 25 == 0) {
                        for (int i = 0; i < 5; i++) {
                            if (!this.active[i]) {
                                this.frames[i] = RandomUtil.nextInt(7);
                                this.xPositions[i] = (short) (RandomUtil.nextInt(this.screenWidth - 120) + 60);
                                this.yPositions[i] = 0;
                                // The drift magnitude is 20 plus a random value, with a random
                                // sign; a positive drift moves the sprite left 2 per tick and a
                                // negative one moves it right.
                                this.drift[i] = (short) ((RandomUtil.nextInt(20) + 20) * (RandomUtil.nextInt(2) == 0 ? 1 : -1));
                                this.active[i] = true;
                                break;
                            }
                        }
                    }
                    if (this.tick % 16 == 0) {
                        for (int i2 = 5; i2 < 10; i2++) {
                            if (!this.active[i2]) {
                                this.frames[i2] = RandomUtil.nextInt(7);
                                this.xPositions[i2] = (short) (RandomUtil.nextInt(this.screenWidth - 120) + 60);
                                // In phase 0 small sprites start 10 pixels above the top edge,
                                // while the phase 1 branch below starts them at 0.
                                this.yPositions[i2] = -10;
                                this.drift[i2] = (short) ((RandomUtil.nextInt(20) + 20) * (RandomUtil.nextInt(2) == 0 ? 1 : -1));
                                this.active[i2] = true;
                                break;
                            }
                        }
                    }
                } else if (this.tick % 16 == 0) {
                    for (int i3 = 5; i3 < 10; i3++) {
                        if (!this.active[i3]) {
                            this.frames[i3] = RandomUtil.nextInt(7);
                            this.xPositions[i3] = (short) (RandomUtil.nextInt(this.screenWidth - 120) + 60);
                            this.yPositions[i3] = 0;
                            this.drift[i3] = (short) ((RandomUtil.nextInt(20) + 20) * (RandomUtil.nextInt(2) == 0 ? 1 : -1));
                            this.active[i3] = true;
                            break;
                        }
                    }
                }
                break;
            case 2:
                break;
            case 3:
                for (int i4 = 0; i4 < 10; i4++) {
                    this.active[i4] = false;
                }
            default:
                return;
        }
        for (int i5 = 0; i5 < 10; i5++) {
            if (this.active[i5]) {
                // Every active sprite falls 4 pixels per tick in phases 0-2.
                this.yPositions[i5] += 4;
                if (this.drift[i5] == 0) {
                    // When the drift runs out, a shorter one (5 plus a random value, random sign)
                    // is drawn, and the sprite takes no sideways step on that tick.
                    this.drift[i5] = (short) ((RandomUtil.nextInt(4) + 5) * (RandomUtil.nextInt(2) == 0 ? 1 : -1));
                } else if (this.drift[i5] > 0) {
                    this.drift[i5]--;
                    this.xPositions[i5] -= 2;
                } else if (this.drift[i5] < 0) {
                    this.drift[i5]++;
                    this.xPositions[i5] += 2;
                }
                // A sprite is freed once y passes the screen height, so its slot can take the next
                // spawn.
                if (this.yPositions[i5] > this.screenHeight) {
                    this.active[i5] = false;
                }
                if (this.tick % 2 == 1) {
                    this.frames[i5] = (((this.frames[i5] + 1) + 7) % 7);
                }
            }
        }
    }
}
