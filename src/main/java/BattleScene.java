/**
 * Class Name : BattleScene
 * 负责整个战斗模式运行的类.
 */
public final class BattleScene implements Drawable {
    /**
     * Three input masks, one per key lane. getPressedLane returns the index of the first mask that
     * is pressed, and updateKeys restarts the press animation of each key whose mask is pressed.
     */
    private static final int[] keyMasks = {1040, 2112, 4128};
    /**
     * Index into layers of the track that is playing now. resetBattle sets it to 0 and
     * onTrackFinished advances it. Being static, it is shared by every BattleScene instance.
     */
    private static int stageIndex = 0;
    /**
     * Drives both update and paint. 1 waits for the CollisionUtil sequence started with 1; 2
     * slides the player in; 3 shows the dialogue panel; 4 runs the three intro notes; 5 is play; 6
     * follows an emptied gauge; 7 slides the player out and computes the score; 8 leaves the
     * scene; 10 shows results; 11 is the retry/quit pause; 12 is the music prompt; 13 is the plain
     * pause.
     */
    private int state;
    /**
     * Hit window, always four stepDeltas. getHitWindow returns it and onHit divides by it to
     * judge. For example, stepDelta 128 gives 512.
     */
    private int tileWidth;
    /**
     * Time units that the counters advance per tick, computed as 64000 divided by the track's beat
     * length. For example, a beat length of 500 gives 128.
     */
    private int stepDelta;
    /**
     * Time spent in state 6, grown by stepDelta each tick. drawNote subtracts it from note offsets
     * so notes keep sliding after the gauge empties. State 6 ends once it passes 1000 distance
     * units.
     */
    private int stateTimer;
    /**
     * State that state 13 returns to when any key or a confirmation ends the plain pause.
     */
    private int previousState;
    /**
     * Cursor of the state 12 prompt. 0 selects the left option, 1 the right option. The 5168 mask
     * toggles it and the 2113 mask confirms it.
     */
    private int menuSelection = 0;
    private String[] menuLabels = {"\u8be5\u6a21\u5f0f\u9700\u8981\u60a8\u914d\u5408", "\u97f3\u4e50\u7684\u8282\u594f", "\u662f\u5426\u6253\u5f00\u80cc\u666f\u97f3\u4e50?"};
    public static final String[] resultLabels = {"\u6700\u5927\u8fde\u51fb", "\u5b8c\u7f8e\u51fb\u6740", "\u4f18\u79c0\u51fb\u6740", "\u4e00\u822c\u51fb\u6740"};
    /**
     * Result breakdown written when state 7 ends. Index 0 holds bestCombo*200, and indexes 1 to 3
     * hold judgeCounts[0..2] multiplied by 80, 50 and 30.
     */
    public static int[] scoreParts = new int[5];
    /**
     * Number of retries chosen from state 11. Each retry divides the starting gauge of 30 by 3
     * once more.
     */
    private int retryCount = 0;
    /**
     * Number of NoteTracks loaded for each difficulty, which is the length of layers.
     */
    private static int[] lanesPerStage = {3, 3, 3};
    /**
     * Per difficulty, the index into StageData.paths of the music passed to every NoteTrack.load
     * call.
     */
    private static int[] musicIds = {25, 26, 27};
    /**
     * Zero-length array passed as the third argument of AnimationData.load for some sprites, where
     * the other sprites pass null.
     */
    private int[] emptyTags = new int[0];
    /**
     * Tracks played one after another. stageIndex selects the current track, which is drawn and
     * updated in states 5 and 6.
     */
    private NoteTrack[] layers;
    private CollisionReader hud;
    private CollisionReader noteLayer;
    /**
     * Three note images. drawNote installs one of them as image 0 of noteLayer, chosen by lane,
     * before each draw.
     */
    private Image[] images;
    private CollisionReader scoreDigits;
    private CollisionReader keySprite;
    private CollisionReader gaugeSprite;
    /**
     * Position in StageData.loadOrder[difficulty]. Each loadNext call performs one step and then
     * increments it, even when the step throws.
     */
    private int loadStep;
    /**
     * Row index for every per-difficulty table. The constructor stores an argument of 1 as 2, and
     * state 7 maps 2 back to 1 when it records a high score.
     */
    private int difficulty;
    private Image background;
    private Image groundImage;
    private CollisionReader scenery;
    private CollisionReader pointer;
    private Image skyImage;
    /**
     * Number of updateScenery calls. It is taken modulo the period in scrollRates to decide
     * whether the background moves on this tick.
     */
    private int tickCount;
    /**
     * Background scroll position, wrapped by updateScenery into 0..width-1 and 0..height-1.
     */
    private int backgroundOffsetX;
    private int backgroundOffsetY;
    /**
     * Ground strip position. It falls by 9 per tick and Java's sign-keeping % keeps it within
     * -661..0, so the second copy drawn 662 to the right covers the gap.
     */
    private int groundOffset;
    private int foregroundFrame;
    private int foregroundOffset;
    /**
     * Tiles drawn across and down per difficulty. The drawing loops start at -1, so one extra
     * column and row cover the area the wrapped offset exposes. For example, {2, 4} draws a 3 by 5
     * grid.
     */
    private static int[][] tileCounts = {{1, 1}, {2, 4}, {1, 1}};
    /**
     * Per difficulty, a {period, step} pair for X and then for Y. For example, the middle row
     * moves X by -2 and Y by +1 on every tick. The other rows have step 0 and do not scroll.
     */
    private static int[][][] scrollRates = {{{1, 0}, {1, 0}}, {{1, -2}, {1, 1}}, {{1, 0}, {1, 0}}};
    /**
     * -1 when inactive. In state 2 it counts frames 0..5 of hud action 12, and reaching 6 starts
     * the dialogue panel of state 3.
     */
    private int pendingHit;
    /**
     * Player slide offset in time units. It starts at -200 and rises by stepDelta to 0 in state 2,
     * then rises by 1.5 stepDelta per tick in state 7 until it passes 800. drawPlayer scales it by
     * noteScales/pixelsPerTick.
     */
    private int fadeX;
    /**
     * Frame of the player's hit animation, or -1 when idle. onHit sets it to 0 and updatePlayer
     * advances it until it reaches frameLimits.
     */
    private int hitTimer;
    private int animFrame;
    /**
     * State 2 delay, -1 when off. Once the slide-in ends it starts at 0 and grows by 64 per tick,
     * so it passes 2000 after 32 ticks (64*32 = 2048) and starts pendingHit.
     */
    private int idleTimer;
    /**
     * Per-slot afterimage frame of the hit animation, -1 when inactive. updatePlayer starts the
     * slots in a chain one tick apart.
     */
    private int[] laneFlash;
    /**
     * Column into laneFrames and frameLimits, set by onHit from the lane: lane 0 gives 1, lane 1
     * gives 0, lane 2 gives 2.
     */
    private int rank;
    /**
     * Set by onMiss and cleared by drawPlayer the next time it draws a hit animation.
     */
    private boolean needsRedraw;
    private static int[] hudFrames = {5, 5, 0};
    private static int[] topFrames = {11, 11, 10};
    private static int[][] laneFrames = {{7, 8, 9}, {7, 8, 9}, {2, 3, 4}};
    /**
     * Length of the hit animation in ticks. Every entry is 4, so hitTimer and each laneFlash slot
     * run through frames 0..3.
     */
    private static int[][] frameLimits = {{4, 4, 4}, {4, 4, 4}, {4, 4, 4}};
    /**
     * Player anchor per difficulty, which is also where each hit animation is drawn.
     */
    private static int[][] hudPositions = {{50, 50}, {44, 291}, {40, 200}};
    private static int[] sizes = {32, 64, 128};
    /**
     * Added to hudPositions when the pendingHit sprite is drawn in state 2.
     */
    private static int[][] hudOffsets = {{50, 15}, {15, -50}, {15, -50}};
    /**
     * Divisor that turns time-unit offsets into screen distance, computed as 3000000 divided by
     * the beat length. Pixels are offset*noteScales/pixelsPerTick and distance units are
     * offset*800/pixelsPerTick. For example, a beat length of 500 gives 6000.
     */
    private int pixelsPerTick;
    private static int[] noteFrames = {2, 2, 0};
    private static int[] holdFrames = {3, 3, 1};
    private static int[] tailFrames = {5, 5, 4};
    private static int[] noteLoopLength = {3, 3, 3};
    private static int[] holdLoopLength = {3, 3, 3};
    private static int[] tailLoopLength = {3, 3, 3};
    /**
     * Direction notes travel per difficulty, as x and y multipliers of offset/pixelsPerTick. {200,
     * 346} has a ratio of about 1:1.73, which is a 60-degree diagonal, and {400, 0} is horizontal.
     */
    private static int[][] noteScales = {{200, 346}, {346, -200}, {400, 0}};
    private static int[][] noteOffsets = {{-6, 50}, {50, 35}, {14, 50}};
    /**
     * Rank of the last hit shown at the judge point: 2, 1 or 0, with 3 meaning none.
     * updateJudgeMarks returns it to 3 once comboTimer has reached 2.
     */
    private int comboRank;

    /**
     * Frame of the hit flash drawn at the judge point. onHit sets it to 0 and updateJudgeMarks
     * stops it at 2.
     */
    private int comboTimer;
    /**
     * Three rotating slots of recent judgement marks, so up to three marks can float at once. A
     * value of 3 means the slot is empty.
     */
    private int[] laneRank;
    /**
     * Age of each mark slot. It counts up to 7 to index comboFrames and comboOffsets, and at 7 the
     * slot's rank is cleared on the next update.
     */
    private int[] laneAge;

    /**
     * Slot most recently written by onHit. It advances modulo 3 before each write.
     */
    private int laneIndex;

    private static int[] comboFrames = {0, 1, 2, 3, 4, 4, 4, 4, 4};
    /**
     * Upward shift of a judgement mark by age. From age 2 it rises 2 pixels per tick, up to 12 at
     * age 7.
     */
    private static int[] comboOffsets = {0, 0, 2, 4, 6, 8, 10, 12};
    private static int[] fadeAlphas = {255, 255, 225, 200, 175, 150, 125, 100, 75};
    /**
     * Per key: 0 and 1 are frames of the press animation and 2 is at rest. resetBattle stores 3,
     * which drawKeys also treats as at rest.
     */
    private int[] keyIdle;
    /**
     * Per key, a {rest action, pressed action} pair for keySprite.
     */
    private static int[][] keyFrames = {{0, 1}, {2, 3}, {4, 5}};
    private static int[][][] keyPositions = {{{40, 256}, {96, 240}, {152, 256}}, {{41, 60}, {97, 44}, {153, 60}}, {{41, 39}, {97, 23}, {153, 39}}};
    private int comboCount;
    private int bestCombo;
    /**
     * Two-tick flash over the hit counter. It starts when the tens digit of hitCount rises: going
     * from 19 to 20 flashes, but 99 to 100 does not, because the tens digit drops to 0.
     */
    private int holdTimer;
    private int hitCount;
    /**
     * Set to 0 by each counted hit and advanced by updateTimers until it reaches 3.
     */
    private int missTimer;
    /**
     * Gauge level from 0 to 100, starting at 30. A miss takes 10, a first-quarter hit adds 2 and a
     * second-quarter hit adds 1. In state 6, -1 marks that the empty-gauge animation has started.
     */
    private int gaugeTarget;
    /**
     * Displayed gauge level. updateGauge lowers it by 1 per tick toward gaugeTarget but raises it
     * to gaugeTarget at once.
     */
    private int gaugeShown;
    private Image titleImage;
    private Image subtitleImage;
    private CollisionReader panelSprite;
    private int spareCounter = 0;
    /**
     * Dialogue panel slide position: 5 is off screen and 0 is in place. endPhase 1 counts it down
     * and endPhase 3 counts it back up.
     */
    private int endAnimTicks;
    /**
     * Dialogue panel sequence: 1 slides in, 2 types text, 3 slides out, and 0 ends it so the intro
     * or play can begin.
     */
    private int endPhase;
    private boolean textFinished;
    private int textLine;
    /**
     * Line that starts the current page. While textLine equals it, only one line is drawn.
     */
    private int textLineStart;
    private int textChar;
    /**
     * Upward scroll in pixels of the two visible lines, or -1 when not scrolling. It grows by 5
     * per paint up to the 25-pixel line spacing.
     */
    private int textYOffset;
    /**
     * Pause after a page's second line finishes. It grows by 64 per paint, and at 1000 (16 paints)
     * starts the next scroll or ends the text.
     */
    private int typeCounter;
    /**
     * Judge point per difficulty. Notes are placed relative to it, and the judgement marks and the
     * pointer are drawn from it.
     */
    private static int[][] spritePositions = {{88, 78}, {66, 219}, {65, 151}};
    /**
     * Intro countdown in distance units. It starts at 1000, falls each unpaused tick, and on
     * reaching 0 starts the first track.
     */
    private int laneDistance;
    /**
     * Which of the three intro notes must be hit next. It runs 0..3, and 3 means all have been
     * hit.
     */
    private int currentLane;
    /**
     * True while an intro note waits for its key. During that time the scenery, player and gauge
     * freeze and only the pointer animates.
     */
    private boolean holdingNote;
    private boolean[] laneDone;
    /**
     * Countdown values at which each intro note reaches the judge point.
     */
    private static int[] laneDistances = {600, 400, 200};
    /**
     * Lane of each intro note. It is compared with getPressedLane and passed to drawNote and
     * onHit.
     */
    private static byte[] laneIndexes = {0, 2, 1};
    /**
     * How many stepDeltas before its arrival each intro note stops to wait. It is also the offset
     * passed to onHit, so the quarters come out as 4, 2 and 0.
     */
    private static int[] laneSteps = {4, 2, 0};
    private static int[] holdSpriteAnim = {8, 9, 2};
    /**
     * Key index whose press animation restarts when each intro note is hit.
     */
    private static int[] laneTargets = {0, 2, 1};
    /**
     * Pointer position relative to the judge point while an intro note waits.
     */
    private static int[] spriteOffset = {42, -28};

    /**
     * Judgement tallies: indexes 0 to 2 count hits in the first, second and third-to-fifth
     * quarters of the hit window, and index 3 counts misses. init allocates it before resetBattle
     * zeroes it.
     */
    private static int[] judgeCounts;
    /**
     * When true, startPlaying runs the three intro notes of state 4 before the first track.
     */
    private boolean hasIntro;
    private Image introImage;
    /**
     * Dialogue text per difficulty, typed one character per paint. A "<n>" entry starts a new
     * page.
     */
    private String[][] dialogueLines = {{"\uff01\uff01\u6709\u57cb\u4f0f\uff1f", "<n>", "\u522b\u5c0f\u770b\u4eba\u4e86\uff01", "\u6765\u5427\uff01\uff01"}, {""}, {"\u6765\u5427\uff01\u8ba9\u4f60\u4eec\u5c1d", "\u5c1d\u9b3c\u5f71\u5200\u7684\u5389\u5bb3\uff01"}};
    /**
     * 0 until hitCount reaches 100 during play. After that, introImage is drawn while the timer
     * runs from 1 to 41. It stays above 41 until resetBattle zeroes it, so the image appears once
     * per attempt.
     */
    private int introTimer;
    private int introAlpha;
    /**
     * Per-tick decrement of introAlpha, as a percentage of 255, for introTimer values up to 9.
     */
    private static int[] fadeSteps = {0, 30, 15, 10, 5, 4, 3, 2, 1, 0};
    /**
     * Bottom-corner texts drawn by paint after every state. A null value draws nothing.
     */
    private String leftLabel;
    private String rightLabel;

    public final int getSceneId() {
        return 64;
    }

    /**
     * Must follow the completed loadNext sequence, because resetBattle uses hud and layers.
     * keyIdle and judgeCounts are allocated here first because resetBattle fills both.
     */
    public final void init() {
        this.comboTimer = 0;
        BattleScene.judgeCounts = new int[4];
        this.keyIdle = new int[3];
        resetBattle();
        // Advances the CollisionUtil sequence that resetBattle has just started with 1.
        CollisionUtil.update();
    }// reset battle state

    /**
     * Restores the music and transition settings from GameMain and releases every CollisionReader
     * this scene loaded. It also drops image references and, in challenge mode, restarts track 0
     * and returns to the menu.
     */
    public final void release() {
        GameState.setEnabled(GameMain.musicEnabled);
        CollisionUtil.setStyle(GameMain.transitionStyle);
        BattleScene scene = this;

        introImage = null;
        scene.layers = null;

        if (scene.hud != null) {
            scene.hud.release();
            scene.hud = null;
        }
        if (scene.noteLayer != null) {
            scene.noteLayer.release();
            scene.noteLayer = null;
        }
        if (scene.images != null) {
            for (int idx = scene.images.length - 1; idx >= 0; --idx) {
                scene.images[idx] = null;
            }
            scene.images = null;
        }
        if (scene.scoreDigits != null) {
            scene.scoreDigits.release();
            scene.scoreDigits = null;
        }
        if (scene.keySprite != null) {
            scene.keySprite.release();
            scene.keySprite = null;
        }
        if (scene.gaugeSprite != null) {
            scene.gaugeSprite.release();
            scene.gaugeSprite = null;
        }

        scene.background = null;
        scene.groundImage = null;

        if (scene.scenery != null) {
            scene.scenery.release();
            scene.scenery = null;
        }
        if (scene.pointer != null) {
            scene.pointer.release();
            scene.pointer = null;
        }

        scene.skyImage = null;
        scene.titleImage = null;
        scene.subtitleImage = null;

        if (scene.panelSprite != null) {
            scene.panelSprite.release();
            scene.panelSprite = null;
        }

        // Requests collection now that the scene's images and sprites are unreferenced.
        System.gc();
        if (GameMain.challengeMode) {
            CollisionUtil.playMusic(0, true);
            GameMain.instance.restoreMenu();
        }
    }// release resources

    public final void pause() {
        enterPause();
    }// pause game

    /**
     * Always stops music. During play (state 5) it opens the retry/quit pause. Any other state
     * except the two pause states is remembered in previousState and replaced by the plain pause.
     * Calling it while already paused changes nothing.
     */
    private void enterPause() {
        GameState.stop();
        if (this.state == 5) {
            this.state = 11;
            return;
        }
        if (this.state != 11 && this.state != 13) {
            this.previousState = this.state;
            this.state = 13;
            this.rightLabel = "";
            this.leftLabel = "";
        }
    }

    /**
     * Clears the screen, then draws the layers for the current state back to front, then the
     * corner labels. An exception ends drawing for that frame without reaching the caller.
     */
    public final void paint(Canvas canvas) {
        try {
            canvas.setColor(16777215);
            canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            switch (state) {
                case 1: {
                    drawBackground(canvas);
                    drawForeground(canvas);
                    CollisionUtil.draw(canvas);
                    break;
                }
                case 2: {
                    drawBackground(canvas);
                    drawPlayer(canvas);
                    drawForeground(canvas);
                    break;
                }
                case 3: {
                    drawBackground(canvas);
                    drawPlayer(canvas);
                    drawForeground(canvas);
                    BattleScene scene = this;
                    panelSprite.setAction(0);
                    // With endAnimTicks 5 this panel sits 90 pixels lower at y 410 and the other
                    // sits 180 pixels to the left. Both reach their place as the value falls to 0.
                    scene.panelSprite.draw(canvas, 0, 320 + 90 * scene.endAnimTicks / 5);
                    scene.panelSprite.setAction(1);
                    scene.panelSprite.draw(canvas, 0 - 180 * scene.endAnimTicks / 5, 320);
                    canvas.drawImage(scene.titleImage, 0 - scene.titleImage.getHeight() * scene.endAnimTicks / 5, 320, 36);
                    if (scene.endPhase == 2) {
                        canvas.setClip(67, 244, 59, 14);
                        canvas.drawImage(scene.subtitleImage, 96, 230, 17);
                        canvas.setClip(85, 263, 140, 50);
                        String[] lines = scene.dialogueLines[scene.difficulty];
                        canvas.setFont(0);
                        canvas.setColor(153, 255, 255);
                        // On a page's first line only that line shows. After that, the previous
                        // line and the current one are drawn 25 pixels apart and both rise by
                        // textYOffset while scrolling.
                        if (scene.textLine == scene.textLineStart) {
                            canvas.drawString(lines[scene.textLine].substring(0, scene.textChar), 85, 288, 36);
                        } else {
                            canvas.drawString(lines[scene.textLine - 1], 85, 288 - (scene.textYOffset == -1 ? 0 : scene.textYOffset), 36);
                            canvas.drawString(lines[scene.textLine].substring(0, scene.textChar), 85, 313 - (scene.textYOffset == -1 ? 0 : scene.textYOffset), 36);
                        }
                        // Typing advances here in paint rather than in update, so its speed
                        // follows the paint rate.
                        if (!scene.textFinished) {
                            // "<n>" starts a new page of dialogue
                            if (lines[scene.textLine].equals("<n>")) {
                                scene.textYOffset = -1;
                                scene.textLine++;
                                scene.textLineStart = scene.textLine;
                                scene.textChar = 0;
                            }
                            // One more character is revealed per paint until the line is complete.
                            if (lines[scene.textLine] != null && lines[scene.textLine].length() > 0 && scene.textChar < lines[scene.textLine].length()) {
                                scene.textChar++;
                            } else if (scene.textLine == scene.textLineStart && scene.textYOffset == -1) {
                                if (scene.textLine < lines.length - 1) {
                                    scene.textYOffset = 0;
                                } else {
                                    scene.textFinished = true;
                                }
                            } else {
                                scene.typeCounter += 64;
                            }
                            if (scene.typeCounter >= 1000) {
                                scene.typeCounter = 0;
                                if (scene.textLine < lines.length - 1) {
                                    scene.textYOffset = 0;
                                } else {
                                    scene.textFinished = true;
                                }
                            }
                            // Five paints of 5 pixels reach the 25-pixel spacing, and then the
                            // current line becomes the upper line.
                            if (scene.textYOffset != -1) {
                                scene.textYOffset += 5;
                                if (scene.textYOffset >= 25) {
                                    scene.textYOffset = -1;
                                    scene.textLine++;
                                    scene.textChar = 0;
                                }
                            }
                        }
                        canvas.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    }
                    break;
                }
                case 4: {
                    drawBackground(canvas);
                    drawPlayer(canvas);
                    drawKeys(canvas);
                    // Converts each intro note's remaining distance back into time units
                    // (distance*pixelsPerTick/800), so drawNote can map it to pixels. The same
                    // value is passed as the hit offset for the tail animation.
                    for (int i = 0; i < 3; ++i) {
                        drawNote(canvas, (this.laneDistance - BattleScene.laneDistances[i]) * this.pixelsPerTick / 800, BattleScene.laneIndexes[i], this.laneDone[i], (this.laneDistance - BattleScene.laneDistances[i]) * this.pixelsPerTick / 800, false);
                    }
                    if (this.holdingNote) {
                        this.pointer.draw(canvas, BattleScene.spritePositions[this.difficulty][0] + BattleScene.spriteOffset[0], BattleScene.spritePositions[this.difficulty][1] + BattleScene.spriteOffset[1]);
                    }
                    drawJudgeMarks(canvas);
                    drawKeys(canvas);
                    drawHitCount(canvas);
                    drawGauge(canvas);
                    drawForeground(canvas);
                    break;
                }
                case 5: {
                    drawBackground(canvas);
                    layers[BattleScene.stageIndex].draw(canvas);
                    drawPlayer(canvas);
                    drawJudgeMarks(canvas);
                    drawKeys(canvas);
                    drawHitCount(canvas);
                    drawGauge(canvas);
                    drawForeground(canvas);
                    BattleScene scene = this;
                    // The first paint with exactly 100 counted hits starts the introImage display.
                    if (scene.hitCount == 100 && scene.introTimer == 0) {
                        scene.introTimer = 1;
                        scene.introAlpha = 255;
                    }
                    if (scene.introImage != null && scene.introTimer >= 1 && scene.introTimer <= 41) {
                        canvas.drawImage(scene.introImage, 120, 160, 3);
                        scene.introTimer++;
                        if (scene.introTimer <= 9) {
                            scene.introAlpha -= BattleScene.fadeSteps[scene.introTimer] * 255 / 100;
                        }
                    }
                    break;
                }
                case 6: {
                    drawBackground(canvas);
                    layers[BattleScene.stageIndex].draw(canvas);
                    drawPlayer(canvas);
                    drawHitCount(canvas);
                    drawGauge(canvas);
                    drawForeground(canvas);
                    break;
                }
                case 7: {
                    drawBackground(canvas);
                    drawPlayer(canvas);
                    drawForeground(canvas);
                    break;
                }
                case 8: {
                    drawBackground(canvas);
                    drawForeground(canvas);
                    CollisionUtil.draw(canvas);
                    break;
                }
                case 10: {
                    drawBackground(canvas);
                    MenuRenderer.drawResult(canvas);
                    canvas.setColor(16777215);
                    break;
                }
                // Both pauses draw the same screen. Only state 13 adds the second line.
                case 11:
                case 13: {
                    canvas.setColor(16777215);
                    canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                    canvas.setFont(0);
                    canvas.setColor(0);
                    canvas.drawString("\u6682\u505c", 120, 160, 17);
                    if (this.state == 13) {
                        canvas.drawString("\u8bf7\u6309\u4efb\u610f\u952e", 120, 202, 17);
                    }
                    canvas.setColor(0);
                    break;
                }
                case 12: {
                    drawBackground(canvas);
                    drawPlayer(canvas);
                    MenuRenderer.drawDialog(canvas);
                    canvas.setFont(0);
                    canvas.setColor(16777215);
                    for (int i = 0; i < menuLabels.length; ++i) {
                        canvas.drawString(menuLabels[i], 120, 110 + i * 22, 17);
                    }
                    // With three labels the options sit at y = 110 + 66 + 25 = 201.
                    int optionY = 110 + 22 * menuLabels.length + 25;
                    canvas.drawString("\u662f", 80, optionY, 17);
                    canvas.drawString("\u5426", 160, optionY, 17);
                    // A 24-pixel box centred on the left option at x 80 when menuSelection is 0,
                    // otherwise on the right option at x 160.
                    canvas.drawRect(120 + 40 * ((menuSelection == 0) ? -1 : 1) - 12, optionY - 2, 24, 24);
                    canvas.setColor(16777215);
                    break;
                }
            }
            canvas.setFont(0);
            if (leftLabel != null) {
                canvas.drawString(leftLabel, 0, 320, 36);
            }
            if (rightLabel != null) {
                canvas.drawString(rightLabel, 240, 320, 40);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Puts every battle counter back to its start and restarts the opening sequence in state 1. It
     * reads layers[0] and hud, so loading must be complete. It is used by init and by the retry in
     * state 11.
     */
    private void resetBattle() {
        this.laneFlash = new int[3];
        for (int i = 0; i < 3; ++i) {
            this.laneFlash[i] = -1;
        }
        this.hud.setAction(BattleScene.hudFrames[this.difficulty]);
        this.hud.setLooping(true);
        this.hitTimer = -1;
        this.missTimer = 3;
        this.holdTimer = 2;
        BattleScene.stageIndex = 0;
        // Computed only here, from track 0. onTrackFinished recomputes stepDelta and tileWidth for
        // later tracks but not this value. For example, a beat length of 500 gives pixelsPerTick
        // 6000, stepDelta 128 and tileWidth 512.
        this.pixelsPerTick = 3000000 / this.layers[BattleScene.stageIndex].getBeatLength();
        this.stepDelta = 64 * 1000 / this.layers[BattleScene.stageIndex].getBeatLength();
        this.tileWidth = this.stepDelta << 2;
        for (int i = 0; i < BattleScene.judgeCounts.length; ++i) {
            BattleScene.judgeCounts[i] = 0;
        }
        this.bestCombo = 0;
        this.comboCount = 0;
        this.hitCount = 0;
        this.gaugeTarget = 30;
        this.gaugeShown = 30;
        for (int i = 0; i < 3; ++i) {
            // 3 is at or above the rest threshold of 2, so every key starts drawn at rest and
            // updateKeys leaves it unchanged.
            this.keyIdle[i] = 3;
        }
        this.comboRank = 3;
        this.laneRank = new int[3];
        this.laneAge = new int[3];
        this.laneIndex = 0;
        for (int i = 0; i < 3; ++i) {
            this.laneRank[i] = 3;
        }
        this.needsRedraw = false;
        CollisionUtil.start(1);
        this.state = 1;
        this.leftLabel = null;
        this.rightLabel = null;
        this.introTimer = 0;
    }

    /**
     * Only stores settings, storing a difficulty of 1 as 2. Nothing is loaded until loadNext is
     * called.
     */
    public BattleScene(int difficulty, boolean hasIntro) {
        this.introTimer = 0;
        this.introAlpha = 0;
        this.difficulty = difficulty;
        if (this.difficulty == 1) {
            this.difficulty = 2;
        }
        this.loadStep = 0;
        this.hasIntro = hasIntro;
    }

    /**
     * Call repeatedly until it returns true. Each call loads the one resource named by the next
     * entry of StageData.loadOrder[difficulty], and the first call also allocates the arrays and
     * loads introImage. A step that throws still advances, which leaves that step's field
     * unassigned.
     */
    public final boolean loadNext() {
        if (this.loadStep == 0) {
            this.layers = new NoteTrack[BattleScene.lanesPerStage[this.difficulty]];
            this.images = new Image[3];
            if (this.introImage == null) {
                this.introImage = Image.create(ResourceLoader.load("/100kill/ui/100.png"));
            }
        }
        if (this.loadStep < StageData.loadOrder[this.difficulty].length) {
            try {
                // Resource index, which picks both the path and the field the result goes to.
                int i = StageData.loadOrder[this.difficulty][this.loadStep];
                BattleScene scene = this;
                String path = StageData.paths[i];
                // Track ids 0..8 go to layers[id % 3]. Cases 9 to 11 all set scenery and 20, 23 and
                // 24 all set background, so whichever comes last in loadOrder wins.
                switch (i) {
                    case 0:
                    case 3:
                    case 6: {
                        // Each track is given the music path for this difficulty and this scene.
                        scene.layers[0] = NoteTrack.load(path, StageData.paths[BattleScene.musicIds[scene.difficulty]], scene);
                        break;
                    }
                    case 1:
                    case 4:
                    case 7: {
                        scene.layers[1] = NoteTrack.load(path, StageData.paths[BattleScene.musicIds[scene.difficulty]], scene);
                        break;
                    }
                    case 2:
                    case 5:
                    case 8: {
                        scene.layers[2] = NoteTrack.load(path, StageData.paths[BattleScene.musicIds[scene.difficulty]], scene);
                        break;
                    }
                    case 9:
                    case 10: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.scenery = new CollisionReader(data);
                        break;
                    }
                    case 11: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.scenery = new CollisionReader(data);
                        break;
                    }
                    case 12: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.hud = new CollisionReader(data);
                        break;
                    }
                    case 13: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, scene.emptyTags);
                        scene.noteLayer = new CollisionReader(data);
                        break;
                    }
                    case 14: {
                        scene.images[0] = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 15: {
                        scene.images[1] = ImageUtil.loadImage(path);
                        break;
                    }
                    case 16: {
                        scene.images[2] = ImageUtil.loadImage(path);
                        break;
                    }
                    case 17: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.scoreDigits = new CollisionReader(data);
                        break;
                    }
                    case 18: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.keySprite = new CollisionReader(data);
                        break;
                    }
                    case 19: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, scene.emptyTags);
                        scene.gaugeSprite = new CollisionReader(data);
                        // After building the gauge sprite, image slot 0 is replaced with the
                        // picture at StageData.paths[28].
                        final String gaugePath = StageData.paths[28];
                        scene.gaugeSprite.setImage(0, Image.create(ResourceLoader.load(gaugePath)));
                        break;
                    }
                    case 20:
                    case 23:
                    case 24: {
                        scene.background = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 21: {
                        scene.groundImage = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 22: {
                        scene.skyImage = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 32: {
                        scene.titleImage = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 33: {
                        scene.subtitleImage = Image.create(ResourceLoader.load(path));
                        break;
                    }
                    case 34: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, scene.emptyTags);
                        scene.panelSprite = new CollisionReader(data);
                        break;
                    }
                    case 35: {
                        final AnimationData data = new AnimationData();
                        data.load(path, null, null);
                        scene.pointer = new CollisionReader(data);
                        break;
                    }
                }
            } catch (Exception ex) {
            }
            ++this.loadStep;
        } else {
            // All steps are done. It returns true without changing anything, so extra calls are
            // harmless.
            return true;
        }
        return false;
    }

    /**
     * Percentage of load steps done. For example, 5 of 20 steps gives 25, and 100 is returned once
     * all are done.
     */
    public final int getLoadProgress() {
        if (this.loadStep < StageData.loadOrder[this.difficulty].length) {
            return this.loadStep * 100 / StageData.loadOrder[this.difficulty].length;
        }
        return 100;
    }

    private void updateScenery() {
        this.groundOffset -= 9;
        this.groundOffset %= 662;
        ++this.tickCount;
        // scrollRates gives a period and a step. The offset moves by the step only on ticks
        // divisible by the period.
        if (this.tickCount % BattleScene.scrollRates[this.difficulty][0][0] == 0) {
            this.backgroundOffsetX += BattleScene.scrollRates[this.difficulty][0][1];
        }
        if (this.tickCount % BattleScene.scrollRates[this.difficulty][1][0] == 0) {
            this.backgroundOffsetY += BattleScene.scrollRates[this.difficulty][1][1];
        }
        // Adding the size before % keeps the result in 0..size-1 when the offset has gone less
        // than one size below zero.
        this.backgroundOffsetX = (this.backgroundOffsetX + this.background.getWidth()) % this.background.getWidth();
        this.backgroundOffsetY = (this.backgroundOffsetY + this.background.getHeight()) % this.background.getHeight();
        this.scenery.update();
    }// perform per-frame update

    /**
     * Difficulty 0 fills a solid colour and tiles groundImage three times along the bottom edge.
     * Difficulty 2 draws background once plus a drawRegion copy one width to the right. Other
     * difficulties tile the scrolling background. Scenery is then drawn on top for difficulties 0
     * and 2.
     */
    private void drawBackground(Canvas canvas) {
        if (this.difficulty == 0) {
            canvas.setColor(40, 41, 51);
            canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            final int groundWidth = this.groundImage.getWidth();
            for (int i = 0; i < 3; ++i) {
                canvas.drawImage(this.groundImage, 0 + groundWidth * i, 320, 36);
            }
        }
        if (this.difficulty == 2) {
            canvas.drawImage(this.background, 0, 0, 0);
            canvas.drawRegion(this.background, 0, 0, this.background.getWidth(), this.background.getHeight(), 2, this.background.getWidth(), 0, 0);
        } else {
            for (int j = -1; j < BattleScene.tileCounts[this.difficulty][0]; ++j) {
                for (int k = -1; k < BattleScene.tileCounts[this.difficulty][1]; ++k) {
                    canvas.drawImage(this.background, this.backgroundOffsetX + j * this.background.getWidth(), this.backgroundOffsetY + k * this.background.getHeight(), 20);
                }
            }
        }
        switch (this.difficulty) {
            case 0: {
                for (int j = 0; j < 6; ++j) {
                    canvas.drawRegion(this.skyImage, 0, j * 33, j * 33, 53, 0, 0, j * 53, 20);
                }
                this.scenery.draw(canvas, 0, 0);
                break;
            }
            case 2: {
                // Ground strip from sheet 2, drawn twice 662 pixels apart so the strip stays
                // covered as groundOffset runs down to -661.
                this.scenery.setSheet(2);
                this.scenery.setAction(1);
                this.scenery.setFrame(0);
                this.scenery.draw(canvas, this.groundOffset, 320);
                this.scenery.draw(canvas, this.groundOffset + 662, 320);
                break;
            }
        }
    }

    private void updateForeground() {
        if (this.difficulty == 2) {
            ++this.foregroundFrame;
            // foregroundFrame alternates between 0 and 1. foregroundOffset wraps within -3839..0 and
            // is drawn 240 to the right.
            this.foregroundFrame = (this.foregroundFrame + 2) % 2;
            this.foregroundOffset -= 20;
            this.foregroundOffset %= 3840;
        }
    }

    /**
     * Difficulty 2 only: frame foregroundFrame of sheet 1 from scenery, drawn at foregroundOffset
     * shifted 240 to the right.
     */
    private void drawForeground(Canvas canvas) {
        if (this.difficulty == 2) {
            this.scenery.setSheet(1);
            this.scenery.setAction(0);
            this.scenery.setFrame(this.foregroundFrame);
            this.scenery.draw(canvas, this.foregroundOffset + 240, 320);
        }
    }

    /**
     * Cycles the idle frame through 0..5, runs the hit animation and its afterimages, and ends
     * play when the gauge is empty. After onHit, hitTimer reaches 1 and slot 2 starts. Each slot
     * that reaches frame 1 starts the slot below it, so the three afterimages start one tick
     * apart. Advancing runs before starting, so a new slot shows frame 0 for one full tick.
     */
    private void updatePlayer() {
        ++this.animFrame;
        this.animFrame %= 6;
        for (int i = 0; i < 3; ++i) {
            if (this.laneFlash[i] != -1) {
                ++this.laneFlash[i];
                if (this.laneFlash[i] >= BattleScene.frameLimits[this.difficulty][this.rank]) {
                    this.laneFlash[i] = -1;
                }
            }
        }
        for (int i = 0; i < 3; ++i) {
            if (i == 2) {
                if (this.hitTimer == 1) {
                    this.laneFlash[2] = 0;
                }
            } else if (this.laneFlash[i + 1] == 1) {
                this.laneFlash[i] = 0;
            }
        }
        if (this.hitTimer != -1) {
            ++this.hitTimer;
            if (this.hitTimer >= BattleScene.frameLimits[this.difficulty][this.rank]) {
                this.hitTimer = -1;
            }
        }
        // An empty gauge during play switches to state 6 here. update checks the state afterwards,
        // so the track is not advanced on that tick.
        if (this.state == 5 && this.gaugeTarget <= 0) {
            this.hitTimer = -1;
            this.state = 6;
            this.stateTimer = 0;
        }
        this.hud.update();
    }

    /**
     * Draws the state 2 pendingHit sprite if active, then either the idle player or the hit
     * animation. The idle player is shifted by fadeX along noteScales: for example, fadeX -200
     * with {400, 0} and pixelsPerTick 6000 moves it -13 pixels in x.
     */
    private void drawPlayer(Canvas canvas) {
        if (this.pendingHit != -1) {
            this.hud.setAction(12);
            this.hud.setFrame(this.pendingHit);
            this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0] + BattleScene.hudOffsets[this.difficulty][0], BattleScene.hudPositions[this.difficulty][1] + BattleScene.hudOffsets[this.difficulty][1]);
        }
        switch (this.difficulty) {
            case 0: {
                this.hud.setFlip(7);
                break;
            }
        }
        if (this.hitTimer == -1) {
            this.hud.setAction(BattleScene.hudFrames[this.difficulty]);
            this.hud.setFrame(this.animFrame);
            if (this.fadeX != 0) {
                this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0] + this.fadeX * BattleScene.noteScales[this.difficulty][0] / this.pixelsPerTick, BattleScene.hudPositions[this.difficulty][1] + this.fadeX * BattleScene.noteScales[this.difficulty][1] / this.pixelsPerTick);
            } else {
                this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0], BattleScene.hudPositions[this.difficulty][1]);
            }
        } else {
            // Afterimages are drawn first, then the main hit frame, then the topFrames overlay,
            // all at the same anchor.
            for (int i = 0; i < 3; ++i) {
                if (this.laneFlash[i] != -1) {
                    this.hud.setAction(BattleScene.laneFrames[this.difficulty][this.rank]);
                    this.hud.setFrame(this.laneFlash[i]);
                    this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0], BattleScene.hudPositions[this.difficulty][1]);
                }
            }
            this.hud.setAction(BattleScene.laneFrames[this.difficulty][this.rank]);
            this.hud.setFrame(this.hitTimer);
            this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0], BattleScene.hudPositions[this.difficulty][1]);
            this.hud.setAction(BattleScene.topFrames[this.difficulty]);
            this.hud.setFrame(this.animFrame);
            this.hud.draw(canvas, BattleScene.hudPositions[this.difficulty][0], BattleScene.hudPositions[this.difficulty][1]);
            if (this.needsRedraw) {
                this.needsRedraw = false;
            }
        }
    }

    /**
     * Runs the judge-point flash for two ticks before clearing comboRank. Each mark slot is aged
     * to 7 and cleared on the following tick.
     */
    private void updateJudgeMarks() {
        if (this.comboTimer < 2) {
            ++this.comboTimer;
        } else {
            this.comboRank = 3;
        }
        for (int i = 0; i < 3; ++i) {
            if (this.laneAge[i] < 7) {
                ++this.laneAge[i];
            } else {
                this.laneRank[i] = 3;
            }
        }
    }

    /**
     * Draws the flash, or the resting frame, at the judge point. Mark slots are drawn from the
     * oldest to laneIndex, so the newest mark is drawn last. Ranks 2, 1 and 0 use actions 12, 13
     * and 14, raised by comboOffsets as they age.
     */
    private void drawJudgeMarks(Canvas canvas) {
        this.scoreDigits.setSheet(0);
        if (this.comboRank == 3) {
            this.scoreDigits.setAction(0);
            this.scoreDigits.setFrame(0);
        } else {
            this.scoreDigits.setAction(1);
            this.scoreDigits.setFrame(this.comboTimer);
        }
        this.scoreDigits.draw(canvas, BattleScene.spritePositions[this.difficulty][0], BattleScene.spritePositions[this.difficulty][1]);
        for (int i = 0; i < 3; ++i) {
            final int slot = (this.laneIndex + 1 + i) % 3;
            if (this.laneRank[slot] != 3) {
                this.scoreDigits.setSheet(1);
                this.scoreDigits.setAction(14 - this.laneRank[slot]);
                this.scoreDigits.setFrame(BattleScene.comboFrames[this.laneAge[slot]]);
                this.scoreDigits.draw(canvas, BattleScene.spritePositions[this.difficulty][0] + 58, BattleScene.spritePositions[this.difficulty][1] - BattleScene.comboOffsets[this.laneAge[slot]]);
            }
        }
    }

    /**
     * Advances each key's press animation to rest. Outside the intro, a pressed mask restarts that
     * key's animation. In state 4 the intro sets keyIdle itself when the right key is hit.
     */
    private void updateKeys() {
        for (int i = 0; i < 3; ++i) {
            if (this.keyIdle[i] < 2) {
                ++this.keyIdle[i];
            }
        }
        if (this.state != 4) {
            if (InputState.isPressed(BattleScene.keyMasks[0])) {
                this.keyIdle[0] = 0;
            }
            if (InputState.isPressed(BattleScene.keyMasks[1])) {
                this.keyIdle[1] = 0;
            }
            if (InputState.isPressed(BattleScene.keyMasks[2])) {
                this.keyIdle[2] = 0;
            }
        }
    }

    private void drawKeys(Canvas canvas) {
        for (int i = 0; i < 3; ++i) {
            if (this.keyIdle[i] < 2) {
                this.keySprite.setAction(BattleScene.keyFrames[i][1]);
                this.keySprite.setFrame(this.keyIdle[i]);
            } else {
                this.keySprite.setAction(BattleScene.keyFrames[i][0]);
                this.keySprite.setFrame(0);
            }
            this.keySprite.draw(canvas, BattleScene.keyPositions[this.difficulty][i][0], BattleScene.keyPositions[this.difficulty][i][1]);
        }
    }

    /**
     * Runs missTimer up to 3 and the hit counter flash up to 2.
     */
    private void updateTimers() {
        if (this.missTimer < 3) {
            ++this.missTimer;
        }
        if (this.holdTimer < 2) {
            ++this.holdTimer;
        }
    }

    /**
     * Draws the counter base at (195, 27), the flash if active, then the digits of hitCount from
     * right to left, 16 pixels apart. Action 1 + d shows digit d. For example, 137 puts 7 at x
     * 179, 3 at 163 and 1 at 147. The do-while draws a single 0 when the count is zero.
     */
    private void drawHitCount(Canvas canvas) {
        this.scoreDigits.setSheet(1);
        this.scoreDigits.setAction(0);
        this.scoreDigits.setFrame(0);
        this.scoreDigits.draw(canvas, 195, 27);
        int remaining = this.hitCount;
        int digitX = 195;
        if (this.holdTimer < 2) {
            this.scoreDigits.setAction(11);
            this.scoreDigits.setFrame(this.holdTimer);
            this.scoreDigits.draw(canvas, 195, 27);
        }
        // digits are drawn right to left
        do {
            digitX -= 16;
            this.scoreDigits.setAction(1 + remaining % 10);
            this.scoreDigits.setFrame(0);
            this.scoreDigits.draw(canvas, digitX, 27);
        } while ((remaining /= 10) > 0);
    }

    /**
     * Lets the displayed level fall one per tick toward the target but jump up at once. In state
     * 6, once both levels reach 0, it starts the non-looping action 3 animation and marks it with
     * a target of -1 so it starts only once. On later ticks it advances that animation.
     */
    private void updateGauge() {
        if (this.gaugeShown > this.gaugeTarget) {
            --this.gaugeShown;
        } else if (this.gaugeShown < this.gaugeTarget) {
            this.gaugeShown = this.gaugeTarget;
        }
        if (this.state == 6) {
            if (this.gaugeTarget == 0 && this.gaugeShown == 0) {
                this.gaugeSprite.setAction(3);
                this.gaugeSprite.setLooping(false);
                this.gaugeSprite.setFrame(0);
                this.gaugeTarget = -1;
                return;
            }
            if (this.gaugeTarget == -1) {
                this.gaugeSprite.update();
            }
        }
    }

    /**
     * The bar is 80 pixels tall from y 11 at x 7. A level L shows its lowest 80*L/100 pixels: for
     * example, 30 gives a clip from y 67 with height 24. Action 2 fills up to the shown level and
     * action 1 up to the target, so a recent loss is visible as action 2 above action 1.
     */
    private void drawGauge(Canvas canvas) {
        if (this.state == 6 && this.gaugeTarget == -1) {
            if (!this.gaugeSprite.isFinished()) {
                this.gaugeSprite.draw(canvas, 0, 0);
            }
        } else {
            this.gaugeSprite.setAction(0);
            this.gaugeSprite.draw(canvas, 0, 0);
            canvas.setClip(7, 11 + 80 * (100 - this.gaugeShown) / 100, 4, 80 - 80 * (100 - this.gaugeShown) / 100);
            this.gaugeSprite.setAction(2);
            this.gaugeSprite.draw(canvas, 0, 0);
            canvas.setClip(7, 11 + 80 * (100 - this.gaugeTarget) / 100, 4, 80 - 80 * (100 - this.gaugeTarget) / 100);
            this.gaugeSprite.setAction(1);
            this.gaugeSprite.draw(canvas, 0, 0);
            canvas.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        }
    }

    /**
     * Advances one tick of the current state, often moving to the next one. An exception ends the
     * tick without reaching the caller.
     */
    public final void update() {
        try {
            switch (this.state) {
                case 1: {
                    updateScenery();
                    updateForeground();
                    CollisionUtil.update();
                    // Stays in state 1 until the sequence started by resetBattle reports nothing
                    // remaining.
                    if (CollisionUtil.remaining != 0) {
                        break;
                    }
                    this.animFrame = 0;
                    this.fadeX = -200;
                    this.pendingHit = -1;
                    this.idleTimer = -1;
                    this.state = 2;
                    break;
                }
                case 2: {
                    updateScenery();
                    updatePlayer();
                    updateForeground();
                    // Starting from -200 with stepDelta 128, the slide takes two ticks (-72, then
                    // 56). The overshoot is then clamped to 0 and the delay begins.
                    if (this.fadeX < 0) {
                        this.fadeX += this.stepDelta;
                    }
                    if (this.fadeX >= 0 && this.idleTimer == -1) {
                        this.fadeX = 0;
                        this.idleTimer = 0;
                    }
                    if (this.idleTimer != -1) {
                        this.idleTimer += 64;
                        if (this.idleTimer > 2000) {
                            this.pendingHit = 0;
                            this.idleTimer = -1;
                        }
                    }
                    // The pendingHit sprite runs frames 0..5. On reaching 6 it hands over to the
                    // panel in state 3, which starts off screen with endAnimTicks 5.
                    if (this.pendingHit != -1 && ++this.pendingHit == 6) {
                        this.pendingHit = -1;
                        this.endAnimTicks = 5;
                        this.endPhase = 1;
                        this.state = 3;
                        break;
                    }
                    break;
                }
                case 3: {
                    updateScenery();
                    updatePlayer();
                    final BattleScene scene = this;
                    switch (scene.endPhase) {
                        case 1: {
                            --scene.endAnimTicks;
                            if (scene.endAnimTicks == 0) {
                                scene.textLine = 0;
                                scene.textLineStart = 0;
                                scene.textChar = 0;
                                scene.textFinished = false;
                                scene.endPhase = 2;
                                scene.textYOffset = -1;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // The panel only leaves after all text is typed and a key matching
                            // mask 2112 is pressed.
                            if (scene.textFinished && InputState.isPressed(2112)) {
                                scene.endAnimTicks = 0;
                                scene.endPhase = 3;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            ++scene.endAnimTicks;
                            if (scene.endAnimTicks == 5) {
                                scene.endPhase = 0;
                                break;
                            }
                            break;
                        }
                    }
                    updateForeground();
                    // After the panel has gone, the three intro notes are prepared. Play starts
                    // directly if music is enabled; otherwise the state 12 prompt asks first.
                    if (this.endPhase == 0) {
                        this.laneDistance = 1000;
                        this.holdingNote = false;
                        this.currentLane = 0;
                        this.laneDone = new boolean[3];
                        for (int i = 0; i < 3; ++i) {
                            this.laneDone[i] = false;
                        }
                        if (GameMain.musicEnabled) {
                            this.startPlaying();
                            break;
                        }
                        this.state = 12;
                        MenuRenderer.reset();
                        break;
                    }
                    break;
                }
                case 4: {
                    // While an intro note waits, scenery, player, judgement marks, timers, gauge
                    // and foreground all stand still.
                    if (!this.holdingNote) {
                        updateScenery();
                        updatePlayer();
                        updateJudgeMarks();
                        updateTimers();
                        updateGauge();
                        updateForeground();
                    }
                    updateKeys();
                    final BattleScene scene = this;
                    if (!scene.holdingNote) {
                        // The drop is about 17 distance units per tick whatever the beat length:
                        // for example, 128*800/6000 = 17. The 1000-unit countdown therefore lasts
                        // about 59 ticks.
                        scene.laneDistance -= scene.stepDelta * 800 / scene.pixelsPerTick;
                        if (scene.currentLane < 3) {
                            // A note stops when it is laneSteps stepDeltas, converted to distance
                            // units, before its arrival. For example, note 0 stops at 600 + 4*17 =
                            // 668 or below.
                            if (scene.laneDistance - BattleScene.laneDistances[scene.currentLane] - BattleScene.laneSteps[scene.currentLane] * scene.stepDelta * 800 / scene.pixelsPerTick <= 0) {
                                if (!scene.laneDone[scene.currentLane]) {
                                    scene.holdingNote = true;
                                    scene.pointer.setAction(BattleScene.holdSpriteAnim[scene.currentLane]);
                                    scene.pointer.setLooping(true);
                                }
                            }
                        }
                    } else {
                        scene.pointer.update();
                        // Only the lane listed for this note releases the hold. Other keys and no
                        // key keep waiting.
                        if (scene.getPressedLane() == BattleScene.laneIndexes[scene.currentLane]) {
                            scene.laneDone[scene.currentLane] = true;
                            // Because the offset is laneSteps*stepDelta and tileWidth is
                            // 4*stepDelta, the quarters are 4, 2 and 0. The first two notes are
                            // judged in the third-to-fifth branch and the last as a first-quarter
                            // hit. In state 4, onHit changes no combo, count or gauge.
                            scene.onHit(BattleScene.laneSteps[scene.currentLane] * scene.stepDelta, BattleScene.laneIndexes[scene.currentLane]);
                            scene.keyIdle[BattleScene.laneTargets[scene.currentLane]] = 0;
                            ++scene.currentLane;
                            scene.holdingNote = false;
                        }
                    }
                    // When the countdown reaches 0, the first track starts and play begins.
                    if (this.laneDistance <= 0) {
                        layers[BattleScene.stageIndex].start();
                        this.state = 5;
                        break;
                    }
                    break;
                }
                case 5: {
                    updateScenery();
                    updatePlayer();
                    updateJudgeMarks();
                    updateKeys();
                    updateTimers();
                    updateGauge();
                    updateForeground();
                    // An empty gauge found by updatePlayer has already moved play to state 6.
                    if (this.state == 5) {
                        // The track is advanced only while still playing.
                        layers[BattleScene.stageIndex].update();
                    }
                    // Mask 2 pauses play into the retry/quit screen of state 11.
                    if (InputState.isPressed(2)) {
                        this.enterPause();
                    }
                    this.leftLabel = null;
                    this.rightLabel = null;
                    break;
                }
                case 6: {
                    updateScenery();
                    final BattleScene scene = this;
                    if (scene.state == 6) {
                        // The check runs before the increment. With stepDelta 128 and
                        // pixelsPerTick 6000 each tick adds about 17 units, so the move to state 7
                        // comes after about 59 ticks.
                        if (scene.stateTimer * 800 / scene.pixelsPerTick > 1000) {
                            scene.stateTimer = 0;
                            scene.state = 7;
                        }
                    }
                    scene.stateTimer += scene.stepDelta;
                    updatePlayer();
                    updateTimers();
                    updateGauge();
                    updateForeground();
                    break;
                }
                case 7: {
                    updateScenery();
                    updatePlayer();
                    updateForeground();
                    // With stepDelta 128 the player moves 192 units per tick, so going from 0 to
                    // past 800 takes 5 ticks.
                    this.fadeX += (this.stepDelta * 3 / 2);
                    if (this.fadeX > 800) {
                        this.state = 10;
                        MenuRenderer.reset();
                        GameState.stop();
                        final BattleScene scene = this;
                        // Each tally is weighted: first-quarter hits 80, second-quarter 50, later
                        // quarters 30, and the best combo 200 per hit.
                        BattleScene.scoreParts[1] = BattleScene.judgeCounts[0] * 80;
                        BattleScene.scoreParts[2] = BattleScene.judgeCounts[1] * 50;
                        BattleScene.scoreParts[3] = BattleScene.judgeCounts[2] * 30;
                        BattleScene.scoreParts[0] = scene.bestCombo * 200;
                        final int total = BattleScene.scoreParts[0] + BattleScene.scoreParts[1] + BattleScene.scoreParts[2] + BattleScene.scoreParts[3];
                        // Outside challenge mode the total is added to stats[8] and saved, and no
                        // high score table is touched.
                        if (!GameMain.challengeMode) {
                            GameMain.stats[8] += total;
                            GameMain.saveStats();
                            GameUtil.stageScores[4] = total;
                            break;
                        }
                        GameUtil.stageScores[4] = total;
                        // The table is kept in descending order. The total goes into the first
                        // slot it equals or beats, and entries below shift down one, dropping the
                        // last. A tie goes above the existing score: {500, 300, 100} with 300
                        // becomes {500, 300, 300}.
                        for (int i = 0; i < GameMain.highScores[1].length; ++i) {
                            if (total >= GameMain.highScores[1][i]) {
                                if (i <= GameMain.highScores[1].length - 1) {
                                    for (int j = GameMain.highScores[1].length - 1; j > i; --j) {
                                        GameMain.highScores[1][j] = GameMain.highScores[1][j - 1];
                                        GameMain.highScoreStages[j] = GameMain.highScoreStages[j - 1];
                                    }
                                }
                                GameMain.highScores[1][i] = total;
                                // Maps the stored difficulty 2 back to 1 for the high score
                                // record.
                                int difficulty = this.difficulty;
                                if (difficulty == 2) {
                                    difficulty = 1;
                                }
                                GameMain.highScoreStages[i] = difficulty;
                                GameMain.saveHighScores();
                                break;
                            }
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 8: {
                    if (GameState.isPlaying()) {
                        GameState.stop();
                    }
                    // Stops music if it is playing and hands control back to GameMain.instance.
                    ResourceLoader.switchTo(GameMain.instance);
                    break;
                }
                case 10: {
                    this.leftLabel = "\u786e\u5b9a";
                    this.rightLabel = null;
                    final BattleScene scene = this;
                    // Mask 2113 confirms. This starts the CollisionUtil sequence with 2, and the
                    // state 8 tick that follows leaves the scene.
                    if (!InputState.isPressed(2113)) {
                        break;
                    }
                    scene.fadeX = 0;
                    scene.state = 8;
                    CollisionUtil.start(2);
                    break;
                }
                case 11: {
                    this.rightLabel = "\u9000\u51fa\u6311\u6218";
                    this.leftLabel = "\u91cd\u65b0\u6311\u6218";
                    // Mask 2 quits the battle at once. Mask 2113 retries from the beginning with a
                    // smaller gauge.
                    if (InputState.isPressed(2)) {
                        ResourceLoader.switchTo(GameMain.instance);
                        break;
                    }
                    if (InputState.isPressed(2113)) {
                        ++this.retryCount;
                        resetBattle();
                        CollisionUtil.update();
                        this.gaugeTarget = 30;
                        // 30 is divided by 3 once per retry: 10, then 3, then 1, then 0. The check
                        // below raises 0 to 1, so a retry never starts with an empty gauge.
                        for (int i = 0; i < this.retryCount; ++i) {
                            this.gaugeTarget /= 3;
                        }
                        if (this.gaugeTarget <= 0) {
                            this.gaugeTarget = 1;
                        }
                        this.gaugeShown = this.gaugeTarget;
                        break;
                    }
                    break;
                }
                case 12: {
                    this.leftLabel = "\u786e\u5b9a";
                    this.rightLabel = null;
                    if (InputState.isPressed(5168)) {
                        this.menuSelection = ((this.menuSelection == 0) ? 1 : 0);
                        break;
                    }
                    if (InputState.isPressed(2113)) {
                        // The left option turns music on and records that in GameMain. The right
                        // option enables playback at volume 0 and leaves GameMain.musicEnabled
                        // unchanged.
                        if (this.menuSelection == 0) {
                            GameMain.musicEnabled = true;
                            GameState.setEnabled(true);
                        } else {
                            GameState.setEnabled(true);
                            GameState.setVolume(0);
                        }
                        this.leftLabel = null;
                        this.rightLabel = null;
                        this.startPlaying();
                        break;
                    }
                    break;
                }
                case 13: {
                    this.leftLabel = null;
                    this.rightLabel = null;
                    // Any key (mask -1) or a Confirm confirmation returns to the state saved by
                    // enterPause.
                    if (!InputState.isPressed(-1) && !Confirm.isConfirmed()) {
                        break;
                    }
                    this.state = this.previousState;
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }// update battle state

    /**
     * With an intro the three intro notes come first. Otherwise the current track starts and play
     * begins at once.
     */
    private void startPlaying() {
        if (this.hasIntro) {
            this.state = 4;
        } else {
            this.layers[BattleScene.stageIndex].start();
            this.state = 5;
        }
    }

    /**
     * When the current track ends, the next one starts with stepDelta and tileWidth taken from its
     * own beat length. After the last track, the current combo is counted into bestCombo and the
     * player slides out in state 7.
     */
    public final void onTrackFinished() {
        if (BattleScene.stageIndex < this.layers.length - 1) {
            ++BattleScene.stageIndex;
            final BattleScene scene = this;
            scene.stepDelta = 64 * 1000 / scene.layers[BattleScene.stageIndex].getBeatLength();
            scene.tileWidth = scene.stepDelta << 2;
            this.layers[BattleScene.stageIndex].start();
        } else {
            if (this.bestCombo < this.comboCount) {
                this.bestCombo = this.comboCount;
            }
            this.stateTimer = 0;
            this.state = 7;
        }
    }

    /**
     * Returns the first lane whose mask is pressed, checking in order 0, 1, 2, so simultaneous
     * presses give the lowest lane. Returns -1 when none is pressed.
     */
    public final int getPressedLane() {
        for (int i = 0; i < BattleScene.keyMasks.length; ++i) {
            if (InputState.isPressed(BattleScene.keyMasks[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws one note at offset time units from the judge point along the difficulty's noteScales
     * direction, using the image for its lane. In state 6, stateTimer is subtracted so notes keep
     * moving. Only offsets between -200 and 800 distance units are drawn. An unhit note uses the
     * hold frames near its end when hold is set, otherwise the note frames. A hit note shows its
     * tail frames only for a few stepDeltas after the hit.
     */
    public final void drawNote(Canvas canvas, int offset, byte lane, boolean hit, int hitOffset, boolean hold) {
        switch (lane) {
            case 0: {
                this.noteLayer.setImage(0, this.images[1]);
                break;
            }
            case 1: {
                this.noteLayer.setImage(0, this.images[0]);
                break;
            }
            case 2: {
                this.noteLayer.setImage(0, this.images[2]);
                break;
            }
        }
        switch (this.difficulty) {
            case 0: {
                this.noteLayer.setFlip(7);
                break;
            }
        }
        if (this.state == 6) {
            offset -= this.stateTimer;
        }
        // Converts the offset to distance units: with pixelsPerTick 6000, an offset of 7500 gives
        // 1000 and is not drawn.
        if (offset * 800 / this.pixelsPerTick > -200 && offset * 800 / this.pixelsPerTick < 800) {
            if (!hit) {
                if (hold) {
                    BattleScene scene = this;
                    // The hold frames apply only while the note is fewer than holdLoopLength
                    // stepDeltas past one hit window beyond the judge point. Otherwise it falls
                    // through to the plain note frames.
                    if (-(offset + this.tileWidth) / scene.stepDelta < BattleScene.holdLoopLength[this.difficulty]) {
                        this.noteLayer.setAction(BattleScene.holdFrames[this.difficulty]);
                        this.noteLayer.setFrame((-(offset + this.tileWidth) / scene.stepDelta % BattleScene.holdLoopLength[this.difficulty] + BattleScene.holdLoopLength[this.difficulty]) % BattleScene.holdLoopLength[this.difficulty]);
                        this.noteLayer.draw(canvas, BattleScene.spritePositions[this.difficulty][0] + offset * BattleScene.noteScales[this.difficulty][0] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][0], BattleScene.spritePositions[this.difficulty][1] + offset * BattleScene.noteScales[this.difficulty][1] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][1]);
                        return;
                    }
                }
                this.noteLayer.setAction(BattleScene.noteFrames[this.difficulty]);
                // ((x % n) + n) % n keeps the frame in 0..n-1 when x is negative: for example, x =
                // -4 and n = 3 gives 2.
                this.noteLayer.setFrame((offset / this.stepDelta % BattleScene.noteLoopLength[this.difficulty] + BattleScene.noteLoopLength[this.difficulty]) % BattleScene.noteLoopLength[this.difficulty]);
                this.noteLayer.draw(canvas, BattleScene.spritePositions[this.difficulty][0] + offset * BattleScene.noteScales[this.difficulty][0] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][0], BattleScene.spritePositions[this.difficulty][1] + offset * BattleScene.noteScales[this.difficulty][1] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][1]);
            } else if (-hitOffset / this.stepDelta < BattleScene.tailLoopLength[this.difficulty]) {
                this.noteLayer.setAction(BattleScene.tailFrames[this.difficulty]);
                this.noteLayer.setFrame((-hitOffset / this.stepDelta % BattleScene.tailLoopLength[this.difficulty] + BattleScene.tailLoopLength[this.difficulty]) % BattleScene.tailLoopLength[this.difficulty]);
                this.noteLayer.draw(canvas, BattleScene.spritePositions[this.difficulty][0] + offset * BattleScene.noteScales[this.difficulty][0] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][0], BattleScene.spritePositions[this.difficulty][1] + offset * BattleScene.noteScales[this.difficulty][1] / this.pixelsPerTick + BattleScene.noteOffsets[this.difficulty][1]);
            }
        }
    }

    /**
     * Returns four stepDeltas in time units, the same window onHit divides into quarters.
     */
    public final int getHitWindow() {
        return this.tileWidth;
    }

    /**
     * Breaks the combo, counts a miss and takes 10 from the gauge, clamped at 0. If the gauge
     * reaches 0 during play, the next updatePlayer moves to state 6.
     */
    public final void onMiss() {
        this.comboCount = 0;
        ++BattleScene.judgeCounts[3];
        this.gaugeTarget -= 10;
        if (this.gaugeTarget < 0) {
            this.gaugeTarget = 0;
        }
        this.needsRedraw = true;
    }

    /**
     * Judges a hit by its time offset from the beat. During play it also counts the combo and the
     * hit and adjusts the gauge. In the state 4 intro it only records the judgement mark and
     * tally. Both paths then cap the gauge, pick the animation column from the lane and restart
     * the player's hit animation.
     */
    public final void onHit(int offset, int lane) {
        final int distance = MathUtil.abs(offset);
        // the quarter of the hit window the distance falls into decides the rank
        boolean inBattle = this.state != 4;
        if (inBattle) {
            ++this.comboCount;
            if (this.bestCombo < this.comboCount) {
                this.bestCombo = this.comboCount;
            }
            ++this.hitCount;
            this.missTimer = 0;
            // True only when the tens digit rises: for example, 29 to 30 gives 3 > 2. The flash
            // starts for every ten hits except where the count passes a multiple of 100.
            if (this.hitCount > 1 && this.hitCount / 10 % 10 > (this.hitCount - 1) / 10 % 10) {
                this.holdTimer = 0;
            }
            this.comboTimer = 0;
            ++this.laneIndex;
            this.laneIndex %= 3;
            this.laneAge[this.laneIndex] = 0;
            // The quarter of the hit window is distance * 4 / tileWidth. With tileWidth 512,
            // distances 0..127 give 0 (perfect, +2 gauge), 128..255 give 1 (+1), and 256..512 give
            // 2, 3 or 4 (gauge unchanged), as in the intro below.
            if ((distance << 2) / this.tileWidth == 0) {
                this.gaugeTarget += 2;
                ++BattleScene.judgeCounts[0];
                this.comboRank = 2;
                this.laneRank[this.laneIndex] = 2;
            } else if ((distance << 2) / this.tileWidth == 1) {
                ++this.gaugeTarget;
                this.comboRank = 1;
                this.laneRank[this.laneIndex] = 1;
                ++BattleScene.judgeCounts[1];
            } else if ((distance << 2) / this.tileWidth == 2 || (distance << 2) / this.tileWidth == 4 || (distance << 2) / this.tileWidth == 3) {
                ++BattleScene.judgeCounts[2];
                this.comboRank = 0;
                this.laneRank[this.laneIndex] = 0;
            }
        } else {
            // The intro path records only the judgement and its mark. Combo, hit count and gauge
            // are left as they are.
            this.comboTimer = 0;
            ++this.laneIndex;
            this.laneIndex %= 3;
            this.laneAge[this.laneIndex] = 0;
            if ((distance << 2) / this.tileWidth == 0) {
                ++BattleScene.judgeCounts[0];
                this.comboRank = 2;
                this.laneRank[this.laneIndex] = 2;
            } else if ((distance << 2) / this.tileWidth == 1) {
                this.comboRank = 1;
                this.laneRank[this.laneIndex] = 1;
                ++BattleScene.judgeCounts[1];
            } else if ((distance << 2) / this.tileWidth == 2 || (distance << 2) / this.tileWidth == 4 || (distance << 2) / this.tileWidth == 3) {
                ++BattleScene.judgeCounts[2];
                this.comboRank = 0;
                this.laneRank[this.laneIndex] = 0;
            }
        }
        // Applied after either path, so the gauge never ends a hit above 100.
        if (this.gaugeTarget > 100) {
            this.gaugeTarget = 100;
        }
        switch (lane) {
            case 0: {
                this.rank = 1;
                break;
            }
            case 1: {
                this.rank = 0;
                break;
            }
            case 2: {
                this.rank = 2;
                break;
            }
        }
        // Restarts the hit animation that updatePlayer advances and turns off looping on the
        // player sprite.
        this.hitTimer = 0;
        this.hud.setLooping(false);
    }


}// end BattleScene
