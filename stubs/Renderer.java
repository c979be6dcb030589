/*
 * Plain stand-in for an outside component that the game calls for its extra-content screen
 * (scene 15); the component itself is not part of this program. This stand-in paints a plain
 * screen showing its text, and hands control back to the game's menu on a soft key or fire.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Renderer {

    /** Commands the game passes to handleInput: left soft key or fire, right soft key. */
    private static final int LEFT_SOFT_OR_FIRE = 25;

    private static final int RIGHT_SOFT = 26;

    private static boolean ready;

    private static String text = "";

    private static int width = 128;

    private static int height = 160;

    private Renderer() {
    }

    /** Takes the screen size; from then on isReady answers true. */
    public static void show(MIDlet midlet, Canvas canvas, int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    /** Sets the text that draw shows; the second value is not used here. */
    public static void setText(String newText, int kind) {
        text = newText == null ? "" : newText;
    }

    /** Paints a white screen with the text in the middle. */
    public static void draw(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
    }

    /**
     * Takes one command (21/32/23/24 directions, 26 right soft key, 25 left soft key or fire,
     * 0 none) and answers true when the screen is done, on a soft key or fire.
     */
    public static boolean handleInput(int command) {
        return command == LEFT_SOFT_OR_FIRE || command == RIGHT_SOFT;
    }

    /** This stand-in has no further content. */
    public static boolean hasMore() {
        return false;
    }
}
