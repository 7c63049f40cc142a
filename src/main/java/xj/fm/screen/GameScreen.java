/*
 * Full-screen canvas that runs the game loop on its own thread, started by the constructor. Each
 * frame latches input, switches scene when one is requested, ticks the current scene, repaints
 * synchronously and sleeps out the rest of frameDelayMs. Key and pointer callbacks from the system
 * thread gather bits into masks. updateInput turns these into per-frame "new" and "held" sets that
 * scenes query through the static helpers. Hiding the canvas pauses it and shows a pause screen
 * until the resume key arrives.
 */
package xj.fm.screen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import xj.fm.game.Screen;
import xj.fm.game.SplashScreen;
import xj.fm.game.TitleMenu;
import app.model.MapRenderer;
import app.save.DrawUtil;
import app.save.MusicPlayer;
import xj.fm.midlet.GameMidlet;

public final class GameScreen extends Canvas implements Runnable {

    public static boolean isDebug = true;
    public static byte defaultDelay = 80;
    /**
     * Target frame length in milliseconds, starting at defaultDelay (80 ms).
     */
    public static short frameDelayMs = defaultDelay;
    public static byte pendingScene = -1;
    public static boolean aboutSelectable;
    private boolean running;
    public boolean paused;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * System face, plain style, small size; cjkCharWidth is the width of a single CJK glyph in
     * this font.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static int cjkCharWidth = font.stringWidth("我");
    public static int fontHeight = font.getHeight();
    private static boolean suppressInput;
    /**
     * Written by the event callbacks and gathered until the next updateInput call empties them.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * newKeys holds keys pressed since the previous frame; downKeys holds keys currently held
     * down.
     */
    private static int newKeys;
    private static int downKeys;
    public static short frameCounter;
    public static GameScreen instance;
    public static boolean useBitmapFont = true;
    private Screen currentScene;
    public static short pointerX;
    public static short pointerY;

    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        suppressInput = false;
        running = true;
        paused = false;
        // The splash scene is loaded before the thread starts, so currentScene is non-null on the
        // first tick.
        switchScene((byte) 0);
        new Thread(this).start();
    }

    public final void pause() {
        // All masks are cleared so that no held key is still reported after resuming.
        pressedKeys = newKeys = releasedKeys = downKeys = 0;
        currentScene.pause();
        // The scene's pause is always called, but the pause screen is skipped while the game
        // scene's state is 11.
        if (xj.fm.game.GameScreen.state != 11) {
            paused = true;
        }
    }

    protected final void showNotify() {
    }

    protected final void hideNotify() {
        pause();
    }

    public static void setSuppressInput(boolean v) {
        suppressInput = v;
    }

    protected final void keyPressed(int keyCode) {
        if (xj.fm.game.GameScreen.state == 12) {
            return;
        }
        // While the game scene's state is 12, presses are dropped, but releases still clear held
        // keys.
        pressedKeys |= DrawUtil.getKeyMask(keyCode);
    }

    /**
     * Passing true lets a caller read input even while suppressInput is set; the paused loop
     * relies on this to see the resume key.
     */
    public static boolean isKeyPressed(int mask, boolean ignoreSuppress) {
        if (!ignoreSuppress && suppressInput) {
            return false;
        }
        return (newKeys & mask) != 0;
    }

    public static boolean isIdle(boolean ignoreSuppress) {
        if (!ignoreSuppress && suppressInput) {
            return false;
        }
        return newKeys == 0 && downKeys == 0;
    }

    public static boolean isKeyHeld(int mask, boolean ignoreSuppress) {
        if (!ignoreSuppress && suppressInput) {
            return false;
        }
        return (mask & downKeys) != 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKeys |= DrawUtil.getKeyMask(keyCode);
    }

    /**
     * Example: a key with mask 4 pressed and released within one frame gives newKeys 4 and
     * downKeys 0.
     */
    public static void updateInput() {
        newKeys = pressedKeys;
        downKeys |= pressedKeys;
        // A key pressed and released within one frame is cleared here, but newKeys still reports
        // it for that frame.
        downKeys &= ~releasedKeys;
        pressedKeys = releasedKeys = 0;
    }

    public static void clearInput() {
        // newKeys is left as is, so this frame's fresh presses still report until the next
        // updateInput.
        downKeys = pressedKeys = releasedKeys = 0;
    }

    protected final void pointerPressed(int x, int y) {
        if (xj.fm.game.GameScreen.state == 12) {
            return;
        }
        // The pointer is stored in map coordinates by adding the renderer's scroll offsets.
        pointerX = (short) (x + MapRenderer.scrollX);
        pointerY = (short) (y + MapRenderer.scrollY);
        // Bottom-left and bottom-right corners act as the soft keys.
        if (x > 0 && x < 50 && y < screenHeight && y > screenHeight - 50) {
            keyPressed(-6);
        } else if (x > screenWidth - 50 && x < screenWidth && y < screenHeight && y > screenHeight - 50) {
            keyPressed(-7);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (x > 0 && x < 50 && y < screenHeight && y > screenHeight - 50) {
            keyReleased(-6);
        } else if (x > screenWidth - 50 && x < screenWidth && y < screenHeight && y > screenHeight - 50) {
            keyReleased(-7);
        }
    }

    private void switchScene(byte sceneId) {
        // This is reset before loadConfig, so a scene that requests another switch there gets it
        // on the next frame.
        pendingScene = -1;
        if (currentScene != null) {
            currentScene.release();
        }
        switch (sceneId) {
            case 0:
                currentScene = SplashScreen.getInstance();
                break;
            case 1:
                currentScene = TitleMenu.getInstance();
                break;
            case 2:
                currentScene = xj.fm.game.GameScreen.getInstance();
        }
        currentScene.loadConfig();
    }

    protected final void paint(Graphics g) {
        DrawUtil.bindGraphics(g);
        DrawUtil.fillBackground(g, 16777215);
        g.setFont(font);
        if (!paused) {
            currentScene.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            // Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM.
            g.drawString("游戏暂停", screenWidth >> 1, screenHeight >> 1, 17);
            g.drawString("按确认键继续游戏", screenWidth >> 1, screenHeight - 5, 33);
        }
    }

    public static void repaintScreen() {
        instance.repaint();
        // This blocks until paint finishes, so the time spent drawing counts toward the frame
        // time.
        instance.serviceRepaints();
    }

    public final void run() {
        try {
            while (running) {
                long startMs = System.currentTimeMillis();
                updateInput();
                if (!paused) {
                    // The size is re-read every frame in case the display changes after
                    // construction.
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    if (pendingScene != -1) {
                        switchScene(pendingScene);
                    }
                    currentScene.tick();
                    // The counter cycles through 0 to 1001: at 1001 the test is true and it goes
                    // back to 0.
                    frameCounter = (short) (frameCounter > 1000 ? 0 : frameCounter + 1);
                } else {
                    if (isKeyPressed(16384, true)) {
                        // A second call clears newKeys, so the scene does not see the resume key
                        // as a fresh press.
                        updateInput();
                        paused = false;
                        currentScene.resume();
                    } else {
                        // Music is stopped on every paused frame that has no resume key.
                        MusicPlayer.getInstance().stop();
                    }
                }
                repaintScreen();
                long elapsed;
                // Example: a 30 ms frame against an 80 ms delay sleeps 50 ms; a frame over 80 ms
                // does not sleep.
                if ((elapsed = System.currentTimeMillis() - startMs) < frameDelayMs) {
                    Thread.sleep(frameDelayMs - elapsed);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reached after stop ends the loop or an interrupt aborts it.
        GameMidlet.quit();
    }

    public final void stop() {
        // The loop ends only after the current frame finishes.
        running = false;
    }
}
