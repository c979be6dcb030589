/*
 * Drives the emulated phone from the main menu into help and about, checking that fire turns the
 * pages and wraps back to page 0 after the last one, and that right soft goes back one menu level.
 * It also checks that the first about page is laid out with the MIDlet version in place of its
 * "~". Last, it runs the text renderer on the event thread to compare each wrapped line with a
 * plain draw of the same substring.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 6: help pages and about pages, paged text with "~" shown as the MIDlet version. */
public class HelpAboutTest {

    @Test
    public void pagesTurnAndWrapAndShowTheVersion() {
        MIDlet midlet = GamePhone.start();
        assertTrue(GamePhone.waitFor(() -> GameCanvas.gameState == 2 && GameCanvas.openMenuId == 0, 60000));
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.gameState == 5); // no sound
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 1);
        // Up from the first item wraps the highlight to row 9, so three presses land on help at
        // row 7.
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 9);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 8);
        GamePhone.key(GamePhone.UP, () -> GameCanvas.menuSelection == 7);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 10); // help
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 11); // first topic: pages 204..208
        assertEquals(204, GameCanvas.firstPageTextId);
        // Help has five pages, so page % 5 expects the fifth press to return to page 0.
        for (int page = 1; page <= 5; page++) {
            final int next = page % 5;
            GamePhone.key(GamePhone.FIRE, () -> GameCanvas.textPage == next);
        }
        // One more press shows page 1 again, which shows the paging keeps cycling.
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.textPage == 1);
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 10 && GameCanvas.textPage == 0);
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1);

        GamePhone.key(GamePhone.DOWN, () -> GameCanvas.menuSelection == 8);
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.openMenuId == 14); // about: 21 pages from 276
        assertEquals(276, GameCanvas.firstPageTextId);
        assertEquals(21, GameCanvas.textPageCount);
        // Page 276 has a "~": the text wrapped and drawn ends where the text with the version does.
        String text = GameCanvas.getString(276);
        int tilde = text.indexOf('~');
        assertTrue(tilde >= 0);
        final String shown = text.substring(0, tilde) + midlet.getAppProperty("MIDlet-Version") + text.substring(tilde + 1);
        assertTrue(shown, GamePhone.waitFor(() -> {
            // The layout keeps the line count at index 0 and three chars per line, with line i
            // ending at 3i+2, so 3n-1 is the last line's end.
            char[] lines = SpriteRenderer.layout;
            return lines[3 * lines[0] - 1] == shown.length();
        }, 5000));
        for (int page = 1; page <= 20; page++) {
            final int next = page;
            GamePhone.key(GamePhone.FIRE, () -> GameCanvas.textPage == next);
        }
        GamePhone.key(GamePhone.FIRE, () -> GameCanvas.textPage == 0);
        GamePhone.key(GamePhone.RIGHT_SOFT, () -> GameCanvas.openMenuId == 1);

        // Between two frames: each line of a text past byte 255 draws as its own bytes do; a text
        // of spaces alone wraps to no line.
        final String words = new String(new char[25]).replace("\0", "HUNT AND FISH. ") + "END";
        // got[0] turns 0 once the callback has run, got[1] sums width differences, and got[2]
        // takes the line count for a text of spaces alone.
        final int[] got = { -1, 0, -1 };
        Display.getDisplay(midlet).callSerially(() -> {
            SpriteRenderer r = GameCanvas.textRenderer;
            SpriteRenderer.setGraphics(Image.createImage(128, 160).getGraphics());
            // words is 25 × 15 + 3 = 378 bytes, so lines start past byte 255.
            char[] lines = r.wrapText(words.getBytes(), 118);
            for (int i = 0; i < lines[0]; i++) {
                r.drawWrappedText(words.getBytes(), lines, 0, 0, i, 1, 0);
                int x = SpriteRenderer.cursorX;
                r.drawString(words.substring(lines[3 * i + 1], lines[3 * i + 2]), 0, 0, 0);
                // Both draws start at x 0, so a line drawn the same way both times leaves cursorX
                // unchanged and adds 0.
                got[1] += Math.abs(SpriteRenderer.cursorX - x);
            }
            got[0] = 0;
            got[2] = r.wrapText("   ".getBytes(), 118)[0];
        });
        assertTrue(GamePhone.waitFor(() -> got[0] == 0, 5000));
        assertEquals("lines past byte 255", 0, got[1]);
        assertTrue("spaces alone", GamePhone.waitFor(() -> got[2] == 0, 5000));
    }
}
