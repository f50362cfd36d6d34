import static org.junit.Assert.*;
import org.junit.Test;

/** The program's start as the phone runs it: the opening, the menu and a challenge from it. */
public class GameMainTest {
    private static void press(ResourceLoader display, int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        display.tick();
    }

    @Test
    public void startsWithTheOpeningAndOpensAChallengeFromTheMenu() {
        Host.up();
        new GameMain().startApp();
        ResourceLoader display = GameMain.display;
        display.stop();
        for (int i = 0; i < 5; i++) {
            display.tick();
        }
        assertSame(GameMain.instance, ResourceLoader.scene);
        assertFalse(GameMain.musicEnabled);
        press(display, javax.microedition.lcdui.Canvas.KEY_NUM1);
        // The menu: down then up twice wraps from the first item to the last, challenge difficulty 1.
        press(display, display.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        press(display, display.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        press(display, display.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        press(display, javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue(GameMain.challengeMode);
        display.tick();
        assertTrue(ResourceLoader.scene instanceof BattleScene);
        // The loading bar shows until every step is loaded, then the battle opens with its transition.
        display.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        for (int i = 0; i < 100 && ((BattleScene) ResourceLoader.scene).getLoadProgress() < 100; i++) {
            display.tick();
        }
        display.tick();
        assertTrue(CollisionUtil.remaining > 0);
        display.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        // Leaving, the battle stays only while its cover transition runs.
        CollisionUtil.start(2);
        ResourceLoader.switchTo(GameMain.instance);
        while (ResourceLoader.scene instanceof BattleScene) {
            display.tick();
            assertTrue(CollisionUtil.remaining > 0 || ResourceLoader.scene == GameMain.instance);
        }
    }
}
