/*
 * Runs the MIDlet's lifecycle and the main scene, which moves through the opening, the menu, a
 * side-scrolling action stage and an ending on the ResourceLoader display. Picking a menu item or
 * clearing the stage hands the display to a BattleScene; when the display returns to this scene,
 * init runs again and, from STORY_BATTLE, builds the ending. The stage keeps its sprites and
 * effects in GameUtil's static vectors and its view in GameState's camera, so stageRelease must
 * empty these lists before another stage starts. Stats and the challenge high-score table are
 * stored as ints in record stores and read once at startup.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the phone starts, and the main scene: the opening, the menu, the story's action
 * stage and the ending. The battles are scenes of their own.
 */
public final class GameMain extends MIDlet implements Drawable {
    /**
     * Values of mode. A battle runs as its own scene, so STORY_BATTLE only marks that the stage's
     * battle is out, which makes the next init turn to the ending.
     */
    private static final int OPENING = 0;
    private static final int MENU = 1;
    private static final int STAGE = 2;
    private static final int STORY_BATTLE = 3;
    private static final int ENDING = 4;

    public static GameMain instance;
    /**
     * Non-null once startApp has run, so a later startApp only shows this display again instead of
     * rebuilding the game.
     */
    public static ResourceLoader display;
    /**
     * Passed to GameState.setEnabled in startApp; while it is false, GameState.play returns
     * without starting a track.
     */
    public static boolean musicEnabled = false;
    public static int transitionStyle = 0;
    /**
     * Set by the menu: false for the story stage, true for either challenge entry.
     */
    public static boolean challengeMode = false;
    /** [8] sums the story battles' scores. */
    public static int[] stats = new int[9];
    /** Row 1 is the challenge table, descending. */
    public static int[][] highScores = new int[2][5];
    /** Difficulty of each challenge entry. */
    public static int[] highScoreStages = new int[5];

    /**
     * Stays -1 until the first init, which moves it to OPENING.
     */
    private int mode = -1;
    private int menuSelection = 0;
    /**
     * Index 0 starts the story stage. Index n above 0 starts a BattleScene with n - 1 as its first
     * argument and challengeMode on.
     */
    private String[] menuItems = {"\u6545\u4e8b\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f \u96be\u5ea61", "\u6311\u6218\u6a21\u5f0f \u96be\u5ea62"};
    private OpeningScreen opening;
    private StageScreen ending;

    protected final void startApp() {
        // A second startApp, after the phone has paused the MIDlet, only puts the existing display
        // back.
        if (display != null) {
            Display.getDisplay(this).setCurrent(display);
            return;
        }
        instance = this;
        // Saved data loads before any scene runs. A store with no record leaves the arrays at
        // zero.
        loadStats();
        loadHighScores();
        // Applied before any scene runs, so the menu's first playMusic already obeys it.
        GameState.setEnabled(musicEnabled);
        display = new ResourceLoader();
        Display.getDisplay(this).setCurrent(display);
        // This scene becomes current before display.start() is called.
        ResourceLoader.switchTo(this);
        display.start();
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional) {
        if (display != null) {
            // GameState.stop does nothing when no track exists.
            display.stop();
        }
        GameState.stop();
    }

    /**
     * There is nothing to load in steps, so the first call reports done and full progress.
     */
    public final boolean loadNext() {
        return true;
    }

    public final int getLoadProgress() {
        return 100;
    }

    /** Runs when the display switches to this scene: at the start and after each battle. */
    public final void init() {
        // The first init starts the opening, and a return from the story battle builds the ending.
        // In any other mode, as after a challenge battle, the mode that restoreMenu set stays.
        if (mode == -1) {
            mode = OPENING;
            opening = new OpeningScreen();
        } else if (mode == STORY_BATTLE) {
            mode = ENDING;
            ending = new StageScreen();
        }
    }

    public final void update() {
        switch (mode) {
            case OPENING:
                opening.update();
                // Any key (-1 matches every bit) or the end of the opening's player leaves the
                // opening. The opening is dropped so that it can be collected.
                if (InputState.isPressed(-1) || opening.player.isFinished()) {
                    opening = null;
                    showMenu();
                }
                break;
            case MENU:
                updateMenu();
                break;
            case STAGE:
                // The stage waits while the display is hidden.
                if (GameState.isPaused()) {
                    break;
                }
                // Mode is set before the switch so that this scene's release clears the stage and
                // the next init builds the ending.
                int outcome = stageUpdate();
                if (outcome > 0) {
                    mode = STORY_BATTLE;
                    ResourceLoader.switchTo(new BattleScene(0, true));
                } else if (outcome < 0) {
                    // A lost stage is cleared here, because no battle switch will call release.
                    stageRelease();
                    showMenu();
                }
                break;
            case ENDING:
                if (ending.update()) {
                    ending.dispose();
                    ending = null;
                    showMenu();
                }
                break;
        }
    }

    private void updateMenu() {
        // 4|256 is UP or KEY_NUM2, and 8|16384 is DOWN or KEY_NUM8. 2113 is left soft, FIRE and
        // KEY_NUM5.
        if (InputState.isPressed(4 | 256)) {
            // Adding length - 1 before the modulo wraps up from the first item to the last: (0 + 3
            // - 1) % 3 = 2.
            menuSelection = (menuSelection + menuItems.length - 1) % menuItems.length;
        } else if (InputState.isPressed(8 | 16384)) {
            // Down wraps from the last item back to the first: (2 + 1) % 3 = 0.
            menuSelection = (menuSelection + 1) % menuItems.length;
        } else if (InputState.isPressed(2113)) {
            if (menuSelection == 0) {
                challengeMode = false;
                mode = STAGE;
                // The stage is built right away with no display switch, since it runs inside this
                // scene.
                stageStart();
            } else {
                challengeMode = true;
                // Mode stays MENU, so the init that runs when the display returns changes nothing.
                ResourceLoader.switchTo(new BattleScene(menuSelection - 1, false));
            }
        }
    }

    public final void paint(Canvas canvas) {
        switch (mode) {
            case OPENING:
                canvas.setColor(0);
                canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                opening.render(canvas);
                break;
            case MENU:
                canvas.setColor(0);
                canvas.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
                // Items are centred on BANNER_X, 30 pixels apart starting at y 120. Anchor 17 is
                // TOP|HCENTER.
                canvas.setFont(0);
                for (int i = 0; i < menuItems.length; i++) {
                    canvas.setColor(i == menuSelection ? 0xffcc00 : 0xffffff);
                    canvas.drawString(menuItems[i], GameConstants.BANNER_X, 120 + i * 30, 17);
                }
                break;
            case STAGE:
                stagePaint(canvas);
                break;
            case ENDING:
                ending.render(canvas);
                break;
        }
    }

    public final void pause() {}

    /** Runs when a battle takes the display. */
    public final void release() {
        // Only the story stage has sprites to free; after a challenge choice the stage was never
        // built.
        if (mode == STORY_BATTLE) {
            stageRelease();
        }
    }

    /** Back to the menu, as a challenge battle's release does. */
    public final void restoreMenu() {
        mode = MENU;
    }

    private void showMenu() {
        // playMusic stops any track first, so the menu music restarts each time the menu is shown.
        CollisionUtil.playMusic(0, true);
        restoreMenu();
    }

    public static void saveStats() {
        // All 9 stats, including the battle sum in [8], go into one record.
        save("stats", stats, null);
    }

    public static void saveHighScores() {
        // Only the challenge row and its difficulties are stored, 5 + 5 ints in one record.
        save("scores", highScores[1], highScoreStages);
    }

    private static void loadStats() {
        load("stats", stats, null);
    }

    private static void loadHighScores() {
        load("scores", highScores[1], highScoreStages);
    }

    /**
     * Writes values and then more as big-endian ints into one record. The first save adds the
     * record, and later saves overwrite record 1, the id RMS gives the first record added. Errors
     * are swallowed, so a failed save goes unreported.
     */
    private static void save(String name, int[] values, int[] more) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            for (int i = 0; more != null && i < more.length; i++) {
                out.writeInt(more[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads in the same order that save wrote. A store with no record leaves the arrays untouched,
     * and a failed read keeps whatever values were read before the failure.
     */
    private static void load(String name, int[] values, int[] more) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                for (int i = 0; more != null && i < more.length; i++) {
                    more[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    // ---- The story's action stage ----

    private Sprite player;
    /**
     * One StateController per enemy, ticked each stage update before collisions are checked.
     */
    private Tickable[] controllers;

    /** The player on the left of a field two screens wide, four enemies dropping in. */
    private void stageStart() {
        GameState.camera().x = 0;
        GameState.camera().y = 0;
        // The player has kind 6 and the enemies kind 1. stageUpdate counts kind 1 to tell when the
        // stage is cleared.
        player = addSprite(60, Sprite.GROUND, (byte) 2, 0, (byte) 6);
        player.hp = 10;
        controllers = new Tickable[4];
        for (int i = 0; i < 4; i++) {
            // Each enemy starts 80 pixels further right and 80 higher than the one before: x is
            // 200, 280, 360, 440 and y is -40, -120, -200, -280.
            Sprite enemy = addSprite(200 + i * 80, -40 - i * 80, (byte) 8, 1, (byte) 1);
            // Levels alternate 0, 1, 0, 1, which gives speeds 3, 4, 3, 4.
            enemy.level = i & 1;
            enemy.speed = 3 + enemy.level;
            enemy.actor = player;
            controllers[i] = new StateController(enemy);
        }
    }

    /**
     * Loads or reuses animation set id through GameUtil's cache, gives the sprite its own looping
     * reader, and adds it to the shared list that update, paint and release walk.
     */
    private Sprite addSprite(int x, int y, byte facing, int id, byte kind) {
        Sprite sprite = new Sprite(x, y, facing);
        sprite.kind = kind;
        sprite.reader = new CollisionReader(GameUtil.loadAnimation(id));
        sprite.reader.setLooping(true);
        GameUtil.sprites.addElement(sprite);
        return sprite;
    }

    /** 1 once every enemy is gone, -1 once the player's hit points are gone, else 0. */
    private int stageUpdate() {
        // Speed is reset on each update, so it is nonzero only while LEFT/KEY_NUM4 or
        // RIGHT/KEY_NUM6 is held. Facing 8 goes with moving left and 2 with moving right.
        player.vx = 0;
        if (InputState.isHeld(16 | 1024)) {
            player.facing = 8;
            player.vx = -4;
        } else if (InputState.isHeld(32 | 4096)) {
            player.facing = 2;
            player.vx = 4;
        }
        // FIRE or KEY_NUM5 fires one missile per press, 24 pixels above the player's anchor, with
        // the player's facing.
        if (InputState.isPressed(64 | 2048)) {
            GameUtil.sprites.addElement(new Missile(player.x, player.y - 24, player.facing, (byte) 1));
        }
        for (int i = 0; i < controllers.length; i++) {
            controllers[i].tick();
        }
        Camera camera = GameState.camera();
        int enemies = 0;
        // i only advances when the sprite stays, because removeElementAt shifts the next sprite
        // into index i.
        for (int i = 0; i < GameUtil.sprites.size();) {
            Sprite sprite = (Sprite) GameUtil.sprites.elementAt(i);
            sprite.checkCollisions();
            if (sprite == player) {
                // The camera centres on the player, clamped to 0..FIELD - screenWidth. For
                // example, player x 60 gives 60 - 120 = -60, which clamps to 0.
                camera.x = Math.max(0, Math.min(Sprite.FIELD - GameConstants.screenWidth,
                    player.x - GameConstants.screenWidth / 2));
            }
            if (sprite.isFinished()) {
                GameUtil.sprites.removeElementAt(i);
                sprite.release();
            } else {
                if (sprite.kind == 1) {
                    // Only enemies still in the list are counted, so the stage clears in the same
                    // update that the last enemy is removed.
                    enemies++;
                }
                i++;
            }
        }
        // Effects are walked backwards so that removing one does not skip the next.
        for (int i = GameUtil.effects.size() - 1; i >= 0; i--) {
            EffectSprite effect = (EffectSprite) GameUtil.effects.elementAt(i);
            if (effect.done) {
                GameUtil.effects.removeElementAt(i);
                effect.release();
            }
        }
        // Loss is checked before the clear, so a player who dies in the same update that the last
        // enemy goes still loses.
        if (player.isDead()) {
            return -1;
        }
        return enemies == 0 ? 1 : 0;
    }

    private void stagePaint(Canvas canvas) {
        // The ground line moves with the camera's y, with sky above it and earth below.
        int ground = Sprite.GROUND - GameState.camera().y;
        canvas.setColor(0x6080c0);
        canvas.fillRect(0, 0, GameConstants.screenWidth, ground);
        canvas.setColor(0x806040);
        canvas.fillRect(0, ground, GameConstants.screenWidth, GameConstants.screenHeight - ground);
        // Sprites are drawn first, then effects on top of them, each in list order.
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            ((Sprite) GameUtil.sprites.elementAt(i)).render(canvas);
        }
        for (int i = 0; i < GameUtil.effects.size(); i++) {
            ((EffectSprite) GameUtil.effects.elementAt(i)).render(canvas);
        }
        canvas.setColor(0xff0000);
        // The health bar is 8 pixels wide per hit point, so the starting 10 gives 80.
        canvas.fillRect(8, 8, player.hp * 8, 6);
    }

    /**
     * Frees every reader before emptying the shared lists. It also drops the player and
     * controllers, so the next stageStart builds everything anew.
     */
    private void stageRelease() {
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            ((Sprite) GameUtil.sprites.elementAt(i)).release();
        }
        for (int i = 0; i < GameUtil.effects.size(); i++) {
            ((EffectSprite) GameUtil.effects.elementAt(i)).release();
        }
        GameUtil.sprites.removeAllElements();
        GameUtil.effects.removeAllElements();
        player = null;
        controllers = null;
    }
}
