/*
 * Runs the MIDlet lifecycle. The first start builds the game canvas and runs it on its own thread,
 * and later starts resume it. Pause suspends the game. Destroy releases the display, then asks the
 * device to open any stored platform URL before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftHUN2 extends MIDlet
{
    // MIDlet entry point.

    public static GloftHUN2 instance;
    public static GameCanvas canvas;

    public static String platformUrl = null;

    public GloftHUN2()
    {
        instance = this;
    }

    public void startApp()
    {
        if (canvas == null) {
            canvas = new GameCanvas();
            Thread runTask = new Thread(canvas);
            runTask.start();
        } else {
            canvas.showNotify();
        }
    }

    public void pauseApp()
    {
        GameCanvas.suspendGame();
    }

    public void destroyApp(boolean unconditional)
    {
        GameCanvas.releaseDisplay();
        // Any failure while opening the URL, or during the short sleep after it, is ignored so
        // that notifyDestroyed is still reached.
        if (platformUrl != null) {
            try {
                instance.platformRequest(platformUrl);
                Thread.sleep(10L);
            } catch (Exception e) {

            }
        }
        notifyDestroyed();
    }
}
