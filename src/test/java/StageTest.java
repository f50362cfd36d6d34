/*
 * Drives the story stage through GameMain starting from the menu, then checks Missile,
 * StateController and EffectSprite on their own. Sprites live in the static GameUtil.sprites list
 * and effects in GameUtil.effects, so tests clear them before counting. Each step runs one update
 * and one paint with a key pressed: 64 confirms on the menu and throws in the stage, 16 and 32
 * turn the player, and 4096 moves it. Private static fields of ResourceLoader and EffectSprite are
 * read by reflection.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The story's action stage, its missiles, enemy controllers and hit effects. */
public class StageTest {
    /**
     * Builds a ground sprite with 10 hp and collision boxes from animation 1, and appends it to
     * the shared list that the stage and missiles search.
     */
    private static Sprite add(int kind, int level, int x) {
        Sprite s = new Sprite(x, Sprite.GROUND, (byte) 2);
        s.reader = new CollisionReader(GameUtil.loadAnimation(1));
        s.kind = (byte) kind;
        s.level = level;
        s.hp = 10;
        GameUtil.sprites.addElement(s);
        return s;
    }

    /**
     * Returns the first sprite of that kind in list order, or null.
     */
    private static Sprite find(int kind) {
        for (int i = 0; i < GameUtil.sprites.size(); i++) {
            Sprite s = (Sprite) GameUtil.sprites.elementAt(i);
            if (s.kind == kind) {
                return s;
            }
        }
        return null;
    }

    /**
     * Tests that need the key let go call keyReleased after this.
     */
    private static void step(GameMain game, int key) {
        InputState.keyPressed(key);
        game.update();
        game.paint(Host.screen());
        InputState.clearPressed();
    }

    /** The menu's confirm on its first item, as the player opens the story stage. */
    private static GameMain openStoryFromMenu() {
        Host.up();
        GameUtil.sprites.removeAllElements();
        GameMain game = new GameMain();
        // Set before restoreMenu, so code that reaches the game through GameMain.instance finds
        // this one.
        GameMain.instance = game;
        game.restoreMenu();
        step(game, 64);
        InputState.keyReleased(64);
        return game;
    }

    @Test
    public void missilesClearTheStoryStageAndTheBattleFollows() throws Exception {
        GameMain game = openStoryFromMenu();
        Sprite player = find(6);
        // The story stage opens with 5 sprites, the player among them.
        assertEquals(5, GameUtil.sprites.size());
        // Thirty steps with 4096 held carry the player from 60 to 180, 4 pixels a step, and move
        // the camera to 60.
        for (int i = 0; i < 30; i++) {
            step(game, 4096);
        }
        InputState.keyReleased(4096);
        assertEquals(180, player.x);
        assertEquals(60, GameState.camera().x);
        // Turn toward an enemy and throw, every third update.
        for (int i = 0; i < 1000 && find(1) != null; i++) {
            int key = 0;
            if (i % 3 == 1) {
                // The turn key is pressed when the enemy is behind the player: 16 while facing 2,
                // 32 otherwise; if not, 64 throws. For example, facing 2 with the enemy at a
                // smaller x gives 16.
                key = (find(1).x < player.x) == (player.facing == 2) ? (player.facing == 2 ? 16 : 32) : 64;
            }
            step(game, key);
            // 48 is 16 plus 32, so either turn key is released before the next step.
            InputState.keyReleased(48);
        }
        assertNull(find(1));
        assertTrue(player.hp > 0);
        // The clear switched to the battle: the display's switch releases the stage.
        java.lang.reflect.Field next = ResourceLoader.class.getDeclaredField("next");
        next.setAccessible(true);
        assertTrue(next.get(null) instanceof BattleScene);
        // Switching to null drops the queued scene; release then empties the sprite list.
        ResourceLoader.switchTo(null);
        game.release();
        assertTrue(GameUtil.sprites.isEmpty());
    }

    @Test
    public void enemiesBeatAPlayerWhoStandsStillAndTheMenuIsBack() {
        GameMain game = openStoryFromMenu();
        Sprite player = find(6);
        // Hidden by a call while RIGHT is held: the stage waits, and no key is held on return.
        InputState.keyPressed(32);
        ResourceLoader display = new ResourceLoader();
        display.hideNotify();
        // While hidden, 300 steps change nothing: hp stays 10 and x stays 60.
        for (int i = 0; i < 300; i++) {
            step(game, 0);
        }
        display.showNotify();
        step(game, 0);
        assertEquals(10, player.hp);
        assertEquals(60, player.x);
        // A player who stands still is beaten, and the stage empties its sprite list.
        for (int i = 0; i < 300 && !GameUtil.sprites.isEmpty(); i++) {
            step(game, 0);
        }
        assertEquals(0, player.hp);
        assertTrue(GameUtil.sprites.isEmpty());
        // The menu is back: its confirm opens the story stage again.
        step(game, 64);
        InputState.keyReleased(64);
        assertEquals(5, GameUtil.sprites.size());
    }

    @Test
    public void missileRules() {
        Host.up();
        GameUtil.sprites.removeAllElements();
        GameUtil.effects.removeAllElements();
        // Kinds 6, 20, 8 and 2 within the missile's reach are passed over with their hp unchanged.
        Sprite[] passed = {add(6, 0, 109), add(20, 0, 109), add(8, 0, 109), add(2, 0, 109)};
        Sprite weak = add(1, 0, 109), strong = add(1, 1, 109);
        Missile m = new Missile(100, 256, (byte) 2, (byte) 1);
        m.checkCollisions();
        for (int i = 0; i < passed.length; i++) {
            assertEquals(10, passed[i].hp);
        }
        // Both enemies are hit in one tick, level 0 for triple damage, and turned to the thrower.
        assertEquals(7, weak.hp);
        assertEquals(9, strong.hp);
        assertEquals(8, strong.facing);
        assertEquals(2, GameUtil.effects.size());
        // State 24 follows the hit; after two draws, the next check marks the missile done.
        assertEquals(24, m.getState());
        m.draw(Host.screen());
        m.draw(Host.screen());
        m.checkCollisions();
        assertTrue(m.done);

        GameUtil.sprites.removeAllElements();
        // Kind 23 stops the missile as a hit would, but it takes no damage and adds no effect, so
        // the count stays at the two from before.
        Sprite wall = add(23, 0, 109);
        m = new Missile(100, 256, (byte) 2, (byte) 1);
        m.checkCollisions();
        assertEquals(24, m.getState());
        assertEquals(10, wall.hp);
        assertEquals(2, GameUtil.effects.size());

        GameUtil.sprites.removeAllElements();
        // With nothing to hit, this missile lasts 28 checks and is done on the 29th.
        m = new Missile(100, 256, (byte) 8, (byte) 3);
        for (int i = 0; i < 28; i++) {
            m.checkCollisions();
        }
        assertFalse(m.done);
        m.checkCollisions();
        assertTrue(m.done);
    }

    @Test
    public void stateControllerBranches() {
        Host.up();
        Sprite actor = add(6, 0, 100);
        Sprite owner = add(1, 0, 130);
        owner.actor = actor;
        owner.speed = 3;
        owner.y = 0;
        StateController c = new StateController(owner);
        // A dead actor leaves the owner idle; once the actor is alive, the owner drops 8 a tick.
        actor.hp = 0;
        c.tick();
        assertEquals(0, owner.y);
        actor.hp = 10;
        c.tick();
        assertEquals(8, owner.y);
        // From 4 above the ground, the drop is clamped to GROUND and the owner starts firing.
        owner.y = Sprite.GROUND - 4;
        c.tick();
        assertEquals(Sprite.GROUND, owner.y);
        assertTrue(owner.isFiring());
        // Ready but hurt: no attack; ready: strikes the actor within reach and lunges.
        owner.timer = 12;
        owner.setHurt((byte) 1);
        c.tick();
        assertEquals(0, owner.vx);
        owner.setHurt((byte) 0);
        c.tick();
        // The strike takes 1 hp, and the lunge speed equals the owner's speed of 3.
        assertEquals(9, actor.hp);
        assertEquals(3, owner.vx);
        // Blocked near the actor, or at the edge, while facing away: turns and stops.
        owner.x = 110;
        c.tick();
        assertEquals(8, owner.facing);
        assertEquals(0, owner.vx);
        owner.x = Sprite.EDGE;
        c.tick();
        assertEquals(2, owner.facing);
        // At 0 hp, the next tick marks the owner done.
        owner.hp = 0;
        c.tick();
        assertTrue(owner.done);
    }

    @Test
    public void effectPalettesAreSharedAndFreedWithTheLastUser() throws Exception {
        Host.up();
        java.lang.reflect.Field count = EffectSprite.class.getDeclaredField("activeCount");
        java.lang.reflect.Field cache = EffectSprite.class.getDeclaredField("palettes");
        count.setAccessible(true);
        cache.setAccessible(true);
        // Reset so that the count checked below covers only the three effects made here.
        count.setInt(null, 0);
        Image[] palettes = (Image[]) cache.get(null);
        Sprite target = add(1, 0, 100);
        // The last argument picks the palette slot: a and b share slot 1, and c takes slot 2.
        EffectSprite a = new EffectSprite(target, (byte) 2, 0, 1);
        Image first = palettes[1];
        EffectSprite b = new EffectSprite(target, (byte) 2, 0, 1);
        EffectSprite c = new EffectSprite(target, (byte) 2, 0, 2);
        assertSame(first, palettes[1]);
        assertNotNull(palettes[2]);
        assertEquals(3, count.getInt(null));
        // Drawn through the palette: the effect's colour at the target's middle on screen.
        GameState.camera().x = 0;
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
        a.render(new Canvas(screen.getGraphics()));
        int[] pixel = new int[1];
        // With the camera at 0, the target's middle is at x 100, 22 above the ground.
        screen.getRGB(pixel, 0, 1, 100, Sprite.GROUND - 22, 1, 1);
        assertEquals(0xffc83c, pixel[0] & 0xffffff);
        a.release();
        b.release();
        // Slot 1 outlives its own two users: palettes are freed together only when the shared
        // count of live effects reaches 0.
        assertNotNull(palettes[1]);
        c.release();
        assertEquals(0, count.getInt(null));
        assertNull(palettes[1]);
        assertNull(palettes[2]);
    }
}
