/**
 * Plays a scripted closing sequence in which every step is keyed to the time of a ScriptPlayer
 * timeline loaded from a resource file. update drives the EnemySpawner and its phase, the credit
 * scroll offset and the music cues from time windows, then advances the timeline and reports when
 * the sequence may end. render reads the same time, plus the state update leaves behind, to paint
 * the backdrop, the fading story text, the scrolling credit roll, the falling sprites and the
 * overlay images. The spawner's public arrays are the hand-off between the two. dispose releases
 * the images and the timeline afterwards.
 */
public final class StageScreen {
    private ResourceFile dataFile;
    private ScriptPlayer timeline;
    private int screenWidth = GameConstants.screenWidth;
    private int screenHeight = GameConstants.screenHeight;
    private String[] backgroundPaths = {"/stage3_bg0.png", "/stage3_bg1.png", "/op/pictures/8.png", "/end/pictures/18.png"};
    private Image[] spriteImages;
    private Image[] endingImages;
    private Image creditImage;
    private EnemySpawner enemies;
    private int scrollOffset = 0;
    /**
     * Indices into creditLines drawn in a highlight colour; the last entry gets a colour of its
     * own.
     */
    private int[] accentLines = {0, 4, 7, 12, 16, 19, 25};
    /**
     * Indices into creditLines that are not drawn and only add a 9-pixel gap.
     */
    private int[] skippedLines = {3, 6, 11, 15, 18, 21};
    private String[] creditLines = {"监制", "森田和夫", "周　琳", "", "策划", "周　琳", "", "程序", "孙明杰", "吴　涛", "钱立群", "", "美术", "郑　岩", "方　方", "", "音乐", "林　枫", "", "主测试", "刘　畅", "许　晨", "何俊峰", "杨启航", "", "技术支持", "罗建华", "马国庆", "谢宏亮", "", "", "", "", "", "", ""};
    private int storyTicks = 0;
    /**
     * Three text blocks, shown in turn during the time windows that render checks.
     */
    private String[][] storyLines = {new String[]{"邪恶的龙纹假面", "似乎和胧流派颇具渊源。", "焰香感到父亲的死", "一定和他有什么关系", "而救走焰香的神秘男子", "他又是谁呢？"}, new String[]{"焰香背负着族人的希望", "必须要找到失落的胧流秘典", "组织的爪牙也非等闲之辈", "前路危机四伏……"}, new String[]{"焰香心里明白，", "这,或许就是一个忍术继承者", "无法逃避的命运……"}};
    /**
     * Grows by 2 per render call from time 763 and is capped at the title image height.
     */
    private int textReveal = 0;
    private Image titleImage;
    private Image[] overlayImages = null;

    public StageScreen() {
        this.spriteImages = new Image[2];
        this.spriteImages[0] = Image.create(ResourceLoader.load("/op/pictures/14.png"));
        this.spriteImages[1] = Image.create(ResourceLoader.load("/end/pictures/21.png"));
        this.endingImages = new Image[2];
        this.endingImages[0] = Image.create(ResourceLoader.load("/end/pictures/17.png"));
        this.endingImages[1] = Image.create(ResourceLoader.load("/end/pictures/18.png"));
        this.creditImage = Image.create(ResourceLoader.load("/end/pictures/19.png"));
        this.enemies = new EnemySpawner();
        this.dataFile = new ResourceFile("/end/eded.kti");
        this.timeline = new ScriptPlayer(this.dataFile);
        // The background image paths are handed to the timeline, which draws them in render.
        this.timeline.load(this.backgroundPaths);
        this.overlayImages = new Image[3];
        this.overlayImages[0] = Image.create(ResourceLoader.load("/ui/sega.png"));
        this.overlayImages[1] = Image.create(ResourceLoader.load("/end/pictures/16.png"));
        this.overlayImages[2] = Image.create(ResourceLoader.load("/op/pictures/1.png"));
    }

    public final boolean update() {
        boolean finished = false;
        // The title image is loaded the first time the timeline reaches 763; the null check keeps
        // it from loading again.
        if (this.timeline.getTime() >= 763 && this.titleImage == null) {
            this.titleImage = Image.create(ResourceLoader.load("/op/pictures/2.png"));
        }
        // The spawner runs from time 4 to 830, then in the second range below.
        if (this.timeline.getTime() >= 4 && this.timeline.getTime() <= 830) {
            this.enemies.update();
            if (this.timeline.getTime() >= 16 && this.timeline.getTime() <= 300) {
                this.storyTicks++;
            } else if (this.timeline.getTime() == 301) {
                // Time 301 moves the spawner from phase 0 to phase 1, so only small sprites spawn
                // from then on, and calls cueMusic with 6.
                this.enemies.phase++;
                CollisionUtil.cueMusic(6, false);
            } else if (this.timeline.getTime() >= 440 && this.timeline.getTime() <= 749) {
                // The credit roll scrolls 2 pixels per update while time is 440..749; render reads
                // this offset.
                this.scrollOffset += 2;
            } else if (this.timeline.getTime() == 830) {
                // Time 830 moves the spawner to phase 2: spawning stops, and the updates for
                // 831..950 just let the remaining sprites fall off screen.
                this.enemies.phase++;
            }
            // cueMusic(7, false) is called on every unpaused update in 301..650, including time
            // 301 right after the call with 6.
            if (this.timeline.getTime() >= 301 && this.timeline.getTime() <= 650 && !GameState.isPaused()) {
                CollisionUtil.cueMusic(7, false);
            }
        }
        if (this.timeline.getTime() > 830 && this.timeline.getTime() <= 950) {
            this.enemies.update();
        }
        this.timeline.advance();
        // The time is read after advance, so this tests the new time; true is returned only at
        // time 866 with the input check passing.
        if (this.timeline.getTime() == 866 && InputState.isPressed(-1)) {
            finished = true;
        }
        return finished;
    }

    public final void render(Canvas canvas) {
        StageScreen stageScreen = this;
        int i = 4737096;
        int time = stageScreen.timeline.getTime();
        // Before time 330 the top half is filled with colour (40, 41, 51) and the bottom half with
        // black; from 330 on the whole screen is black.
        if (time < 330) {
            canvas.setColor(40, 41, 51);
            canvas.fillRect(0, 0, stageScreen.screenWidth, stageScreen.screenHeight / 2);
            canvas.setColor(0);
            canvas.fillRect(0, stageScreen.screenHeight / 2, stageScreen.screenWidth, stageScreen.screenHeight / 2);
        } else {
            canvas.setColor(0);
            canvas.fillRect(0, 0, stageScreen.screenWidth, stageScreen.screenHeight);
        }
        canvas.setAlpha(0);
        if (time >= 763 && stageScreen.titleImage != null) {
            // The title slides in from above because it is drawn at textReveal minus its height:
            // with a 100-pixel image the first frame puts its top at -98, and after 50 frames it
            // rests at 0.
            stageScreen.textReveal += 2;
            if (stageScreen.textReveal >= stageScreen.titleImage.getHeight()) {
                stageScreen.textReveal = stageScreen.titleImage.getHeight();
            }
            CollisionUtil.drawImage(canvas, stageScreen.titleImage, 0, stageScreen.textReveal - stageScreen.titleImage.getHeight());
        }
        // The timeline backdrop is painted only before 763; after that the title image takes its
        // place.
        if (time < 763) {
            stageScreen.timeline.draw(canvas);
        }
        if (stageScreen.timeline.getTime() >= 440 && stageScreen.timeline.getTime() <= 749) {
            Canvas canvas2 = canvas;
            // Credits are clipped to a 120 by 183 window at (60, 80); the clip is reset at the end
            // of this block so later drawing is not cut off.
            canvas2.setClip(60, 80, 120, 183);
            // Lines start 70 pixels above the bottom edge and move up as scrollOffset grows; each
            // drawn line advances y by 19 and each skipped one by 9.
            int i2 = (stageScreen.screenHeight - 70) - stageScreen.scrollOffset;
            byte b = (byte) 0;
            while (true) {
                byte b2 = b;
                if (b2 >= stageScreen.creditLines.length) {
                    break;
                }
                // b is both the loop index and the skip flag: the current index is held in b2, b
                // is cleared to serve as the flag, and it is set to b2 + 1 at the end.
                b = (byte) 0;
                canvas2.setColor(16764108);
                byte b3 = (byte) 0;
                while (true) {
                    byte b4 = b3;
                    if (b4 >= stageScreen.accentLines.length - 1) {
                        break;
                    }
                    if (b2 == stageScreen.accentLines[b4]) {
                        canvas2.setColor(13395711);
                        break;
                    }
                    b3 = (byte) (b4 + 1);
                }
                if (b2 == stageScreen.accentLines[stageScreen.accentLines.length - 1]) {
                    canvas2.setColor(16763904);
                }
                byte b5 = (byte) 0;
                while (true) {
                    byte b6 = b5;
                    // The last skippedLines entry is not checked, so only the earlier indices are
                    // skipped.
                    if (b6 >= stageScreen.skippedLines.length - 1) {
                        break;
                    }
                    if (b2 == stageScreen.skippedLines[b6]) {
                        b = (byte) 1;
                        break;
                    }
                    b5 = (byte) (b6 + 1);
                }
                if (b == 0) {
                    canvas2.drawString(stageScreen.creditLines[b2], stageScreen.screenWidth >> 1, i2, 17);
                    i2 += 19;
                } else {
                    i2 += 9;
                }
                b = (byte) (b2 + 1);
            }
            Image image = stageScreen.creditImage;
            // The credit image trails the text by a fixed 513 pixels, then holds at mid-screen: if
            // screenHeight were 320, i5 would be 751 - scrollOffset and would stop at 160 once
            // scrollOffset reaches 591.
            int i3 = ((stageScreen.screenHeight - 70) + 513) - stageScreen.scrollOffset;
            int i4 = (i3 + 5) - ((stageScreen.skippedLines.length * 19) / 2);
            int i5 = i4 + 40;
            if (i5 < stageScreen.screenHeight >> 1) {
                i5 = stageScreen.screenHeight >> 1;
            }
            int time2 = stageScreen.timeline.getTime();
            if (time2 > 741) {
                int i7 = (749 - time2) * 36;
                if (i7 < 0) {
                    i7 = 0;
                }
                canvas2.drawImage(image, stageScreen.screenWidth >> 1, i5, 17);
            } else {
                canvas2.drawImage(image, stageScreen.screenWidth >> 1, i5, 17);
            }
            canvas2.setClip(0, 0, stageScreen.screenWidth, stageScreen.screenHeight);
        }
        // Overlays are added over time and stay on screen: index 2 from time 847, index 1 from
        // 857, and index 0 from time 1.
        if (time >= 847) {
            canvas.drawImage(stageScreen.overlayImages[2], (stageScreen.screenWidth >> 1) - 26, stageScreen.screenHeight >> 1, 3);
        }
        if (time >= 857) {
            canvas.drawImage(stageScreen.overlayImages[1], stageScreen.screenWidth - 10, stageScreen.screenHeight, 40);
        }
        if (time >= 1) {
            canvas.drawImage(stageScreen.overlayImages[0], stageScreen.screenWidth >> 1, stageScreen.screenHeight, 33);
        }
        if (stageScreen.timeline.getTime() <= 950) {
            Canvas canvas3 = canvas;
            stageScreen.enemies.renderCount = 0;
            // Each enemy is clipped to one animation frame of its sprite strip
            switch (stageScreen.enemies.phase) {
                case 0: {
                    // Phase 0 draws the small sprites first, then the story text, then the large
                    // sprites, so large ones cover the text.
                    for (int i8 = 5; i8 < 10; i8++) {
                        if (stageScreen.enemies.active[i8]) {
                            canvas3.setClip(stageScreen.enemies.xPositions[i8] - 8, stageScreen.enemies.yPositions[i8], 16, 16);
                            // The 16-pixel clip shows one frame of the strip, which is shifted
                            // left by frame times 16: x 100 with frame 3 clips 92..107 and places
                            // the strip at 44, exposing its columns 48..63.
                            canvas3.drawImage(stageScreen.spriteImages[1], (stageScreen.enemies.xPositions[i8] - (stageScreen.enemies.frames[i8] << 4)) - 8, stageScreen.enemies.yPositions[i8], 20);
                        }
                    }
                    Canvas canvas4 = canvas3;
                    int time3 = stageScreen.timeline.getTime();
                    canvas4.setClip(0, 0, stageScreen.screenWidth, stageScreen.screenHeight);
                    int i9 = 0;
                    byte b9 = (byte) 0;
                    boolean z2 = false;
                    // Story text fades in and out in steps of 9 per colour channel
                    if (time3 >= 16 && time3 <= 140) {
                        b9 = (byte) 0;
                        z2 = true;
                        i9 = time3 <= 124 ? 4737096 + ((time3 - 16) * 592137) : 16777215 - ((16 - (140 - time3)) * 592137);
                    } else if (time3 >= 142 && time3 <= 228) {
                        b9 = (byte) 1;
                        z2 = true;
                        i9 = time3 <= 212 ? 4737096 + ((time3 - 142) * 592137) : 16777215 - ((16 - (228 - time3)) * 592137);
                    } else if (time3 >= 230 && time3 <= 290) {
                        b9 = (byte) 2;
                        z2 = true;
                        i9 = time3 <= 274 ? 4737096 + ((time3 - 230) * 592137) : 16777215 - ((16 - (290 - time3)) * 592137);
                    }
                    if (i9 > 16777215) {
                        i = 16777215;
                    } else if (i9 >= 4737096) {
                        i = i9;
                    }
                    // Outside the three windows no text is drawn.
                    if (z2) {
                        byte b10 = (byte) 0;
                        while (true) {
                            byte b11 = b10;
                            if (b11 >= stageScreen.storyLines[b9].length) {
                                break;
                            } else {
                                canvas4.setColor(i);
                                // Lines sit 19 pixels apart in a block centred on the screen's
                                // vertical middle, so a six-line block starts 57 pixels above it.
                                canvas4.drawString(stageScreen.storyLines[b9][b11], stageScreen.screenWidth >> 1, ((stageScreen.screenHeight >> 1) - ((stageScreen.storyLines[b9].length * 19) / 2)) + 0 + (b11 * 19), 17);
                                b10 = (byte) (b11 + 1);
                            }
                        }
                    }
                    byte b12 = (byte) 0;
                    while (true) {
                        byte b13 = b12;
                        if (b13 >= 5) {
                            break;
                        } else {
                            if (stageScreen.enemies.active[b13]) {
                                // Large sprites use 34 by 32 frames, so the strip is shifted by
                                // frame times 34.
                                canvas4.setClip(stageScreen.enemies.xPositions[b13] - 17, stageScreen.enemies.yPositions[b13], 34, 32);
                                canvas4.drawImage(stageScreen.spriteImages[0], (stageScreen.enemies.xPositions[b13] - (stageScreen.enemies.frames[b13] * 34)) - 17, stageScreen.enemies.yPositions[b13], 20);
                            }
                            b12 = (byte) (b13 + 1);
                        }
                    }
                    break;
                }
                default: {
                    // Later phases draw no story text; small sprites are still drawn beneath large
                    // ones.
                    byte b = (byte) 5;
                    while (true) {
                        byte b2 = b;
                        if (b2 >= 10) {
                            break;
                        } else {
                            if (stageScreen.enemies.active[b2]) {
                                canvas3.setClip(stageScreen.enemies.xPositions[b2] - 8, stageScreen.enemies.yPositions[b2], 16, 16);
                                canvas3.drawImage(stageScreen.spriteImages[1], (stageScreen.enemies.xPositions[b2] - (stageScreen.enemies.frames[b2] << 4)) - 8, stageScreen.enemies.yPositions[b2], 20);
                            }
                            b = (byte) (b2 + 1);
                        }
                    }
                    byte b3 = (byte) 0;
                    while (true) {
                        byte b4 = b3;
                        if (b4 >= 5) {
                            break;
                        } else {
                            if (stageScreen.enemies.active[b4]) {
                                canvas3.setClip(stageScreen.enemies.xPositions[b4] - 17, stageScreen.enemies.yPositions[b4], 34, 32);
                                canvas3.drawImage(stageScreen.spriteImages[0], (stageScreen.enemies.xPositions[b4] - (stageScreen.enemies.frames[b4] * 34)) - 17, stageScreen.enemies.yPositions[b4], 20);
                            }
                            b3 = (byte) (b4 + 1);
                        }
                    }
                    break;
                }
            }
            stageScreen.enemies.renderCount++;
            // Restores the full-screen clip that the last sprite drawn left narrowed.
            canvas3.setClip(0, 0, stageScreen.screenWidth, stageScreen.screenHeight);
        }
    }

    public final void dispose() {
        // Afterwards the timeline and image fields are null, so update and render must not be
        // called on this screen again.
        this.titleImage = null;
        this.overlayImages[0] = null;
        this.overlayImages[1] = null;
        this.overlayImages[2] = null;
        this.overlayImages = null;
        if (this.timeline != null) {
            this.timeline.release();
            this.timeline = null;
        }
        if (this.dataFile != null) {
            this.dataFile.dispose();
            this.dataFile = null;
        }
        GameUtil.releaseAll(this.spriteImages);
        this.spriteImages = null;
        GameUtil.releaseAll(this.endingImages);
        this.endingImages = null;
        this.accentLines = null;
        this.creditLines = null;
        this.storyLines = null;
        System.gc();
    }
}
