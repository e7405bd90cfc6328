/*
 * startApp clears pause and, on its first call only, builds the Engine, shows it and starts its
 * frame thread; pauseApp and destroyApp just set pause, which run checks each tick.
 */
package app.motion;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: shows the Engine canvas and runs its frame thread. */
public class GameMidlet extends MIDlet {

    private Engine engine;

    protected void startApp() {
        Engine.paused = false;
        if (engine == null) {
            engine = new Engine();
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        }
    }

    protected void pauseApp() {
        Engine.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        Engine.paused = true;
    }
}
