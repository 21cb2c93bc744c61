import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The LCDUI canvas under GameScreen2. It owns the run loop thread, hands the shared painter the
 * screen Graphics on each paint, and turns device keys into the game key codes 1 to 20 that
 * GameScreen2 and the round handle.
 */
public abstract class BaseScreen extends Canvas implements Runnable
{
    public static int width;
    public static int height;
    /**
     * Set by PlatformUtil.requestRepaint and Graphics2.requestRepaint; the run loop repaints and clears
     * it after the next tick.
     */
    public static boolean repaintRequested;
    static boolean running;
    public boolean pointerBlocked;
    public boolean topBarActive;
    
    public BaseScreen() {
        this.setFullScreenMode(true);
        BaseScreen.width = this.getWidth();
        BaseScreen.height = this.getHeight();
        Graphics2.initFonts();
    }
    
    public abstract void onTick();
    
    public abstract void paintFrame();
    
    /**
     * The hide handler (hideNotify calls it).
     */
    public abstract void onHide();
    
    public abstract void onResume();
    
    public abstract void pressKey(final int keyCode);
    
    public abstract void releaseKey(final int keyCode);
    
    public void start() {
        BaseScreen.running = true;
        new Thread(this).start();
    }
    
    /**
     * Menu and game ticks pace themselves. A tick that returns at once (loading, the splash
     * waiting, a hidden screen) is padded to 20 ms here, so the loop never spins a core.
     */
    public void run() {
        while (BaseScreen.running) {
            final long t0 = Graphics2.now();
            this.onTick();
            if (BaseScreen.repaintRequested) {
                BaseScreen.repaintRequested = false;
                flushBuffers();
            }
            Graphics2.pause(20 - (int)(Graphics2.now() - t0));
        }
    }
    
    protected void paint(final Graphics g) {
        BaseScreen.width = this.getWidth();
        BaseScreen.height = this.getHeight();
        Graphics2.instance.screenGraphics = g;
        this.paintFrame();
    }
    
    protected void sizeChanged(final int w, final int h) {
        BaseScreen.width = w;
        BaseScreen.height = h;
    }
    
    public static void flushBuffers() {
        // After shutdown the display is gone and serviceRepaints would wait for ever, so the tick
        // that called shutdown could never return to end the loop.
        if (!BaseScreen.running) {
            return;
        }
        GameScreen2.instance.repaint();
        GameScreen2.instance.serviceRepaints();
    }
    
    /**
     * Ends the loop and the sounds and tells the platform the MIDlet is done. It must not call
     * destroyApp, which calls this.
     */
    public static void shutdown() {
        BaseScreen.running = false;
        Graphics2.stopAllSounds();
        PlatformMIDlet.instance.notifyDestroyed();
    }
    
    public void hideNotify() {
        this.onHide();
    }
    
    public void showNotify() {
        this.onResume();
    }
    
    protected void keyPressed(final int keyCode) {
        final int code = this.toGameKey(keyCode);
        if (code != 0) {
            this.pressKey(code);
        }
    }
    
    protected void keyReleased(final int keyCode) {
        final int code = this.toGameKey(keyCode);
        if (code != 0) {
            this.releaseKey(code);
        }
    }
    
    protected void pointerPressed(final int x, final int y) {
        if (GameScreen2.mode == 3 && GameScreen2.gameState != null) {
            GameScreen2.gameState.onPointerPressed(x, y);
        }
    }
    
    /**
     * Digits first (0 gives 1, 1 to 9 give 2 to 10), then * and #, then the clear and soft keys,
     * then the game actions. Unknown keys give 0.
     */
    int toGameKey(final int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) {
            return 1;
        }
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - 47;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 11;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 12;
        }
        if (keyCode == -8) {
            return 13;
        }
        if (keyCode == -6) {
            return 14;
        }
        if (keyCode == -7) {
            return 15;
        }
        int action;
        try {
            action = this.getGameAction(keyCode);
        }
        catch (Exception ex) {
            return 0;
        }
        switch (action) {
            case Canvas.FIRE: {
                return 16;
            }
            case Canvas.UP: {
                return 17;
            }
            case Canvas.DOWN: {
                return 18;
            }
            case Canvas.LEFT: {
                return 19;
            }
            case Canvas.RIGHT: {
                return 20;
            }
            default: {
                return 0;
            }
        }
    }
}
