package cat;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the title view once and puts whichever canvas the game
 * hands over on the Display. screenWidth and screenHeight are set by cat.ui.GameView.
 */
public class gameMIDlet extends MIDlet {
    public static int screenWidth;
    public static int screenHeight;
    private GameView view = null;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
            setScreen(view);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void setScreen(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }
}
