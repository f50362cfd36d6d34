/*
 * Plays a scripted opening scene with a ScriptPlayer that starts at script time 125. update
 * handles each new script time once: it slides the banner offset, spawns flower bursts from 130 to
 * 139, and moves or removes particles, then advances the player. render reads the same time to
 * choose the draw order of the banner image, the script output and the particles, and covers
 * everything with white from 161 to 165. Both methods share pictures and the particles Vector.
 * pictures[7], loaded at time 128, supplies the flower tiles that drawParticles needs.
 */
import java.util.Vector;

public final class OpeningScreen {
    ScriptPlayer player;
    ResourceFile scriptFile;
    private int screenWidth = GameConstants.screenWidth;
    private int screenHeight = GameConstants.screenHeight;
    Image[] pictures; // 圖片資源
    /**
     * Starts at -1 so the first update sees a changed time and runs the per-frame step.
     */
    private int lastFrame = -1;
    /**
     * update reads rows 2 and 3 as inclusive start and end script times. Row 3 (112 to 139) moves
     * offsets[4], and row 2 (104 to 119) moves offsets[3].
     */
    private short[][] frameRanges = {
        new short[0], // 沒用到
        new short[0], // 沒用到
        new short[]{104, 119, 124},
        new short[]{112, 139},
        new short[]{161, 165},
        new short[]{167}
    };
    private int tickCount = 0;
    private int[][] frameGroups = {
        new int[]{69, 92, 115, 139, 162, 185, 208, 231, 255, 255},
        new int[]{19},
        new int[]{127, 255, 191, 127, 63}
    };
    /**
     * Index 2 is read here, as the per-frame step for offsets[4].
     */
    private short[] stepSizes = {
        15, 20, 1
    };
    /**
     * offsets[4] is the banner's y. Starting at -14, it rises by 1 on each new time from 112 to
     * 139 and is clamped at 0, so it reaches 0 after 14 frames.
     */
    private int[] offsets = {
        118, 243, 202, -120, -14
    };
    private int offsetY = 80;

    private Vector particles = new Vector(); // 花朵粒子
	/**
	 * Source rectangles {x, y, width, height} of the flower tiles inside pictures[7].
	 */
	private final short[][] spriteRects = {
        new short[]{3, 0, 15, 11},
        new short[]{18, 0, 8, 12},
        new short[]{26, 0, 10, 12},
        new short[]{0, 11, 13, 13},
        new short[]{13, 12, 13, 11},
        new short[]{29, 13, 9, 10}
	};

    public OpeningScreen() {
        scriptFile = new ResourceFile("/op/op.kti");
        player = new ScriptPlayer(scriptFile);
        // 載入圖片資料
        player.loadDirectory("/op/pictures");
        // 開頭圖片
        pictures = new Image[12];
        try {
            pictures[3] = Image.create(ResourceLoader.load(
                    new StringBuffer().append("/op/pictures/").append(2).append(".png").toString()));
            pictures[6] = Image.create(ResourceLoader.load(
                    new StringBuffer().append("/op/pictures/").append(8).append(".png").toString()));
        } catch (Exception e) {}
        // Playback begins at script time 125, the same time from which render starts drawing the
        // banner.
        player.seek(125);
    }

    public final void update() {
        int thisFrame = player.getTime(), i;
        // Runs only when the time has changed, so repeated calls on one script time don't move
        // offsets or particles twice.
        if (lastFrame != thisFrame) {
            if (thisFrame >= frameRanges[3][0] && thisFrame <= frameRanges[3][1]) {
                offsets[4] += stepSizes[2];
                offsets[4] = offsets[4] >= 0 ? 0 : offsets[4];
            }
            if (thisFrame >= frameRanges[2][0] && thisFrame <= frameRanges[2][1]) {
                offsets[3] += 13;
            }

            // 產生花朵粒子
            if (thisFrame >= 130 && thisFrame < 140) {
                // Each new time from 130 to 139 adds one burst, so a scene gets at most ten
                // bursts.
                final int loopcount = RandomUtil.between(4, 9);
                final int[] yrange = new int[]{-40, 160},
                    xrange = new int[]{-50, 0};
                // Spreads the burst over equal strips. For example, 5 particles give strips 200/5
                // = 40 px tall and 50/5 = 10 px wide, with integer division dropping any
                // remainder.
                final int yblock_size = (yrange[1] - yrange[0]) / loopcount;
                final int xblock_size = (xrange[1] - xrange[0]) / loopcount;
                for (i = 0; i < loopcount; ++i) {
                    int x0 = RandomUtil.between(xblock_size * i, xblock_size * (i + 1));
                    // Measured back from the bottom edge. With 5 particles, strip i=0 picks between
                    // -40 and 0, giving y0 from 320 to 360.
                    int y0 = screenHeight - RandomUtil.between(yrange[0] + yblock_size * i, yrange[0] + yblock_size * (i + 1));
                    int speed = screenWidth + RandomUtil.between(20, 80);
                    int drift = -RandomUtil.between(-10, 40);
                    particles.addElement(new Particle(this, x0, y0, speed, drift));
                }
            }
            if (particles != null && particles.size() > 0) {
                // Walks backwards so that removeElementAt(i) only shifts elements already visited.
                for (i = particles.size() - 1; i >= 0; --i) {
                    Particle particle = (Particle)particles.elementAt(i);
                    // A particle keeps moving while x stays below screenWidth in fixed point and
                    // y stays positive. Otherwise it is dropped.
                    if (particle.x < Fixed.toFixed(screenWidth) && particle.y > 0) {
                        particle.x += particle.dx;
                        particle.y -= particle.dy;
                    } else {
                        particles.removeElementAt(i);
                    }
                }
            }
        }
        // drawParticles needs pictures[7]. It is loaded at 128, before the first burst at 130, and
        // this check sits outside the frame-change test, so it reloads on every call while the
        // time stays 128.
        if (thisFrame == 128) {
            pictures[7] = Image.create(ResourceLoader.load("/op/pictures/hua.png"));
        }
        // Recorded before advance() so the next call can tell whether the frame changed.
        lastFrame = thisFrame;
        player.advance();
    }

    public final void render(Canvas canvas) {
        tickCount++;
        int i = player.getTime();
        // From 125 to 160 the banner goes under the script output, with the flowers on top.
        if (i >= 125 && i <= 160) {
            drawBannerAbove(canvas, i);
            player.draw(canvas);
            drawParticles(canvas);
            return;
        }
        // From 161 to 165 the same layers are drawn, then hidden by a full-screen white fill.
        if (i >= 161 && i <= 165) {
            player.draw(canvas);
            drawBannerAbove(canvas, i);
            drawParticles(canvas);
            canvas.setColor(0xffffff);
            canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            return;
        }
        // At all other times the banner draws only from 125 on. Each of the four checks below
        // joins two adjacent ranges (32 to 48, 42 to 58, 52 to 68, 62 to 78), so at an overlap
        // such as time 45, drawBanner runs twice.
        drawBannerAbove(canvas, i);
        boolean flag = false;
        if (i >= 32 && i <= 39) { flag = true; }
        else if (i >= 40 && i <= 48) { flag = true; }
        if (flag) {
            drawBanner(canvas);
        }
        flag = false;
        if (i >= 42 && i <= 49) { flag = true; }
        else if (i >= 50 && i <= 58) { flag = true; }
        if (flag) {
            drawBanner(canvas);
        }
        flag = false;
        if (i >= 52 && i <= 59) { flag = true; }
        else if (i >= 60 && i <= 68) { flag = true; }
        if (flag) {
            drawBanner(canvas);
        }
        flag = false;
        if (i >= 62 && i <= 69) { flag = true; }
        else if (i >= 70 && i <= 78) { flag = true; }
        if (flag) {
            drawBanner(canvas);
        }
        player.draw(canvas);
        // pictures[5] holds 12 equal frames side by side, in three groups of four. v = i - 89
        // picks the frame within each group. For example, time 91 gives v = 2 and index 1, which
        // selects columns 1, 5 and 9.
        if (i >= 89 && i <= 93) {
            int[] spriteindex = new int[]{0, 0, 1, 2, 3};
            int[] xoffsets = new int[]{0, 0, 0};
            int v = i - 89;
            int spritewidth = (pictures[5].getWidth()) / 12;
            int spriteheight = pictures[5].getHeight();
            canvas.drawRegion(pictures[5], spriteindex[v] * spritewidth,
                    0, spritewidth, spriteheight, 0,
                    48 + xoffsets[0], screenHeight, 36);

            canvas.drawRegion(pictures[5], (4 + spriteindex[v]) * spritewidth,
                    0, spritewidth, spriteheight, 1,
                    118 + xoffsets[1], 0, 0);
            canvas.drawRegion(pictures[5], (8 + spriteindex[v]) * spritewidth,
                    0, spritewidth, spriteheight, 0,
                    173 + xoffsets[2], screenHeight, 36);
        }
        drawParticles(canvas);
        // From time 168 onward, pictures[6] is drawn last, above the flowers.
        if (i >= 169) {
            canvas.drawImage(pictures[6], GameConstants.BANNER_X, offsetY,
                17);
        }
        if (i >= 168 && i <= 183) {
            canvas.drawImage(pictures[6], GameConstants.BANNER_X, offsetY,
                17);
        }
    }

    /**
     * Draws pictures[3] at the left edge with its y from offsets[4], so it follows the slide that
     * update performs.
     */
    private void drawBanner(Canvas canvas) {
        CollisionUtil.drawImage(canvas, pictures[3], 0, offsets[4]);
    }

    private void drawBannerAbove(Canvas canvas, int i) {
        if (i >= 125) {
            CollisionUtil.drawImage(canvas, pictures[3], 0, offsets[4]);
        }
    }

    private void drawParticles(Canvas canvas) {
        if (particles != null && particles.size() > 0) {
            for (int i = particles.size() - 1; i >= 0; --i) {
                Particle particle = (Particle)particles.elementAt(i);
                if (particle != null) {
                    // 每次隨機選一個花朵圖塊
                    int rect = RandomUtil.between(0, particle.owner.spriteRects.length - 1);
                    canvas.drawRegion(particle.owner.pictures[7],
                        particle.owner.spriteRects[rect][0],
                        particle.owner.spriteRects[rect][1],
                        particle.owner.spriteRects[rect][2],
                        particle.owner.spriteRects[rect][3],
                        0,
						Fixed.toPixels(particle.x),
						Fixed.toPixels(particle.y),
                        0);
                }
            }
        }
    }
}
