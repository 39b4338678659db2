package dk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameWorld;

/**
 * The game's MIDlet: creates the one GameWorld canvas, makes it current and hands itself to
 * GameWorld.start, which runs the game's thread; exitApp ends the application.
 */
public class PMMIDlet extends MIDlet {
    private GameWorld world;

    protected void startApp() {
        if (world == null) {
            world = new GameWorld();
            Display.getDisplay(this).setCurrent(world);
            world.start(this);
        } else {
            Display.getDisplay(this).setCurrent(world);
        }
    }

    protected void pauseApp() {}

    protected void destroyApp(boolean unconditional) {}

    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
