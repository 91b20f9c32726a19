/*
 * Plays the game end to end through its key and pointer handlers and checks what it paints,
 * reading the frame pixel by pixel and using private fields only to know the right answer or to
 * wait. Each test deletes the saved record stores and starts a new Main. The helpers then press a
 * key, wait until the game's loop clears pendingKey, repaint into an offscreen Image and recover
 * the button tops, the green selected row and the red text lines. Expected text is drawn with the
 * same fonts on the same background, so two Vectors of pixel patterns can be compared. Saved
 * progress is read back from record stores whose names are derived by hashing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

// The jobs of the game, played in MicroEmulator's headless phone the way a player does.
public class MelodyGameTest {
    /**
     * Raw key codes handed to keyPressed as the up, down and fire keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5;
    /**
     * Compared with pixels after pixels() has masked off alpha; RED marks the text that lines()
     * reads and GREEN the selected title.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BACKGROUND = 0xD9EED0;
    /**
     * Must match the fonts the game draws with, or text() yields other glyph patterns and no
     * comparison of lines can succeed.
     */
    static final Font TITLES = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
            RESULT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Logical keys of the four saved values; store() turns each into the real record store name.
     */
    static final String[] KEYS = {"SuperMelodyFalse", "SuperMelodyTrue", "SuperMelodyNum", "SuperMelodyData"};

    @BeforeClass
    public static void phone() {
        // Starts the headless emulator once for all tests, before any Main is created.
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
    }

    // Each test starts the MIDlet anew, with no saved series.
    @Before
    public void start() throws Exception {
        for (int i = 0; i < KEYS.length; i++) {
            // Deleting a store that does not exist throws, so the exception is ignored and the
            // first run starts the same way as later ones.
            try { RecordStore.deleteRecordStore(store(KEYS[i])); } catch (Exception e) { }
        }
        restart();
    }

    // As a phone does at a new start, the old MIDlet's loop ends first.
    static void restart() throws Exception {
        // The private running flag of the previous canvas is cleared so that only the new canvas's
        // loop takes keys.
        if (Main.canv != null) member("running").setBoolean(Main.canv, false);
        Main main = new Main();
        // startApp reads the saved stores, so calling restart() after some answers resumes that
        // series.
        main.startApp();
    }

    @Test
    public void startPlaysRoundOne() throws Exception {
        Image screen = screen();
        // Five answer buttons, the title "1/137" in the small bold font, and row 0 selected.
        assertEquals(5, buttons(screen).length);
        assertEquals(text(new String[] {"1/137"}, TITLES), lines(screen));
        assertEquals(0, selectedRow(screen));
        Player clip = (Player) field("midiPlayer");
        assertEquals(Player.STARTED, clip.getState());
        // Polls up to 200 times at 5 ms, about one second, for the clip's media time to advance.
        for (int i = 0; clip.getMediaTime() == 0 && i < 200; i++) Thread.sleep(5);
        assertTrue("the clip does not play", clip.getMediaTime() > 0);
    }

    @Test
    public void keysMoveSelectionWithinTheButtons() throws Exception {
        // UP on row 0 leaves the selection there, so the DOWN after it reaches row 1; later five
        // DOWNs from row 0 stop at row 4 and UP gives 3, so the selection is clamped and does not
        // wrap.
        press(UP);
        press(DOWN);
        assertEquals(1, selectedRow(screen()));
        press(UP);
        assertEquals(0, selectedRow(screen()));
        for (int i = 0; i < 5; i++) press(DOWN);
        press(UP);
        assertEquals(3, selectedRow(screen()));
    }

    @Test
    public void answersCountAndStartTheNextRound() throws Exception {
        // The first byte of SuperMelodyNum is the round, starting at 1 as in "1/137"; only a wrong
        // answer raises SuperMelodyFalse.
        answer(true);
        assertEquals(2, saved("SuperMelodyNum")[0]);
        assertEquals(0, saved("SuperMelodyFalse")[0]);
        answer(false);
        assertEquals(3, saved("SuperMelodyNum")[0]);
        assertEquals(1, saved("SuperMelodyFalse")[0]);
    }

    @Test
    public void tapSelectsThenAnswers() throws Exception {
        int[] tops = buttons(screen());
        MelodyGame game = Main.canv;
        // y = 1 lies above the first button top, so the tap neither moves the selection nor queues
        // a key.
        game.pointerPressed(20, 1);
        assertEquals(0, selectedRow(screen()));
        assertEquals(0, ((Integer) field("pendingKey")).intValue());
        // Nine pixels below the third button's top lies inside it; the first tap only selects row
        // 2, and a second tap on the selected row answers it.
        game.pointerPressed(20, tops[2] + 9);
        assertEquals(2, selectedRow(screen()));
        game.pointerPressed(20, tops[2] + 9);
        taken();
        assertEquals(2, saved("SuperMelodyNum")[0]);
    }

    @Test
    public void restartCarriesOnTheSeries() throws Exception {
        answer(false);
        // One byte per song played so far, the current one included: after one answer, round 2,
        // the length is 2.
        byte[] heard = saved("SuperMelodyData");
        assertEquals(2, heard.length);
        restart();
        assertEquals(text(new String[] {"2/137"}, TITLES), lines(screen()));
        answer(true);
        assertEquals(1, saved("SuperMelodyFalse")[0]);
        byte[] now = saved("SuperMelodyData");
        assertEquals(3, now.length);
        assertEquals(heard[0], now[0]);
        // After the restart the first song is kept and all three bytes differ, so no song repeats
        // within the series.
        assertTrue(now[1] != now[0] && now[2] != now[0] && now[2] != now[1]);
        // The right answers given before a restart count in the result too.
        answer(true);
        // One right answer before this restart plus nine wrong ones after it gives ten mistakes,
        // and the right answer raises the result line from 0% to 1%.
        restart();
        for (int i = 0; i < 9; i++) answer(false);
        assertEquals(text(new String[] {"\u0412\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438!",
                "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 - 1%", "\u041e\u0448\u0438\u0431\u043e\u043a - 10"}, RESULT), lines(screen()));
    }

    @Test
    public void tenthMistakeLosesTheSeries() throws Exception {
        for (int i = 0; i < 10; i++) answer(false);
        assertEquals(text(new String[] {"\u0412\u044b \u043f\u0440\u043e\u0438\u0433\u0440\u0430\u043b\u0438!",
                "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 - 0%", "\u041e\u0448\u0438\u0431\u043e\u043a - 10"}, RESULT), lines(screen()));
        // A lost series deletes every store; saved() returns null for each.
        for (int i = 0; i < KEYS.length; i++) assertNull(saved(KEYS[i]));
    }

    @Test
    public void hearingEverySongWinsTheSeries() throws Exception {
        // One right answer for each of the 137 rounds.
        for (int i = 0; i < 137; i++) answer(true);
        assertEquals(text(new String[] {"\u0412\u044b \u0432\u044b\u0439\u0433\u0440\u0430\u043b\u0438!",
                "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442 - 100%", "\u041e\u0448\u0438\u0431\u043e\u043a - 0"}, RESULT), lines(screen()));
    }

    @Test
    public void fireOnTheResultStartsANewSeries() throws Exception {
        for (int i = 0; i < 10; i++) answer(false);
        Vector result = lines(screen());
        // DOWN on the result screen changes nothing on it; FIRE starts round 1 again with the
        // mistakes reset, so one wrong answer saves 1, not 11.
        press(DOWN);
        assertEquals(result, lines(screen()));
        press(FIRE);
        assertEquals(text(new String[] {"1/137"}, TITLES), lines(screen()));
        answer(false);
        assertEquals(1, saved("SuperMelodyFalse")[0]);
    }

    //----------------------------------------------------------------
    // Picks the right row (or another one) with the keys and answers it.
    static void answer(boolean right) throws Exception {
        int answer = ((Integer) field("answerIndex")).intValue();
        // The wrong row is the next one down, wrapping from row 4 to row 0.
        int row = right ? answer : (answer + 1) % 5;
        while (selectedRow(screen()) < row) press(DOWN);
        while (selectedRow(screen()) > row) press(UP);
        press(FIRE);
    }

    static void press(int key) throws Exception {
        Main.canv.keyPressed(key);
        // Waiting here ensures that the next screen() shows the key's effect.
        taken();
    }

    // Waits until the game's loop has handled the key.
    static void taken() throws Exception {
        // The loop resets pendingKey to 0 once it has handled the key; this gives up after 1000
        // polls of 5 ms, about five seconds.
        for (int i = 0; ((Integer) field("pendingKey")).intValue() != 0; i++) {
            assertTrue("key not taken", i < 1000);
            Thread.sleep(5);
        }
    }

    static Object field(String name) throws Exception {
        return member(name).get(Main.canv);
    }

    static Field member(String name) throws Exception {
        // Reads MelodyGame's private fields through reflection, since the game has no accessors
        // for them.
        Field f = MelodyGame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static String store(String key) {
        // The name is the decimal hashCode of the decimal string of the key's hashCode, so it
        // matches the game's store name only if the game derives it the same way.
        return Integer.toString(Integer.toString(key.hashCode()).hashCode());
    }

    /**
     * Returns the whole of record 1, or null when the store or the record is missing.
     */
    static byte[] saved(String key) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store(key), false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // What the game paints now.
    static Image screen() {
        // Paints the current frame into an offscreen image of the canvas's size, independent of
        // the emulator's display.
        Image img = Image.createImage(Main.canv.getWidth(), Main.canv.getHeight());
        Main.canv.paint(img.getGraphics());
        return img;
    }

    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < px.length; i++) px[i] &= 0xFFFFFF;
        return px;
    }

    // Top of each answer button: where its colour starts down the column just inside its left edge.
    static int[] buttons(Image img) {
        int[] px = pixels(img);
        // The top-left pixel is taken as the background; only column 3 is scanned.
        int w = img.getWidth(), bg = px[0], n = 0;
        int[] tops = new int[img.getHeight()];
        for (int y = 1; y < img.getHeight(); y++) {
            int c = px[y * w + 3];
            // A top is a row where column 3 changes from background to a colour other than white
            // or green; for example, background down to y = 39 and a fill at y = 40 records 40.
            if (px[(y - 1) * w + 3] == bg && c != bg && c != 0xFFFFFF && c != GREEN) tops[n++] = y;
        }
        int[] result = new int[n];
        System.arraycopy(tops, 0, result, 0, n);
        return result;
    }

    // The button whose title is drawn in green.
    static int selectedRow(Image img) {
        int[] px = pixels(img), tops = buttons(img);
        int y = 0;
        while (px[y] != GREEN) y++;
        y /= img.getWidth();
        int row = -1;
        while (row + 1 < tops.length && tops[row + 1] <= y) row++;
        return row;
    }

    // The red text on an image, line by line, each line cut to its own box.
    static Vector lines(Image img) {
        int[] px = pixels(img);
        int w = img.getWidth(), h = img.getHeight(), top = -1;
        Vector lines = new Vector();
        // y runs up to h so that a band touching the bottom edge is still closed; at y == h the
        // inner loop does not run and ink stays false.
        for (int y = 0; y <= h; y++) {
            boolean ink = false;
            for (int x = 0; y < h && x < w; x++) ink |= px[y * w + x] == RED;
            if (ink && top < 0) top = y;
            if (!ink && top >= 0) {
                int left = w, right = 0;
                // The leftmost and rightmost red columns in the band trim the line to its box, so
                // where it sits on screen does not matter.
                for (int i = top * w; i < y * w; i++)
                    if (px[i] == RED) { left = Math.min(left, i % w); right = Math.max(right, i % w); }
                StringBuffer line = new StringBuffer();
                for (int r = top; r < y; r++, line.append('\n'))
                    for (int x = left; x <= right; x++) line.append(px[r * w + x] == RED ? '#' : '.');
                lines.addElement(line.toString());
                top = -1;
            }
        }
        return lines;
    }

    // The lines of red text the game shows for these strings, drawn on its background.
    static Vector text(String[] strings, Font font) {
        Vector lines = new Vector();
        for (int i = 0; i < strings.length; i++) {
            // A 2-pixel margin on every side keeps glyphs off the edge, and anchor 0 draws from
            // the top-left like TOP|LEFT.
            Image img = Image.createImage(font.stringWidth(strings[i]) + 4, font.getHeight() + 4);
            Graphics g = img.getGraphics();
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.setFont(font);
            g.setColor(RED);
            g.drawString(strings[i], 2, 2, 0);
            lines.addAll(lines(img));
        }
        return lines;
    }
}
