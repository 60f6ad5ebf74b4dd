/*
 * Runs the game as a MIDlet and draws text from bitmap font sheets. The constructor creates a
 * StartupScreen, records the instance and builds the GameCanvas. startApp resets the canvas to
 * screen 1 with full redraw, starts it and makes it current; pauseApp and destroyApp clear the
 * display. drawText needs fontImages to hold a sheet for the chosen font index. drawCursorHelp
 * draws cursor animations and help labels at an origin read from MenuScreen.frames.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static int state = 0;
    public static Main instance;
    public GameCanvas canvas;
    /**
     * Scratch buffer that each drawText call overwrites with its text.
     */
    private static char[] chars;
    /**
     * Indexed by font number, in step with fontImageNames, fontChars and fontWidths.
     */
    public static Image[] fontImages;
    public static final String[] fontImageNames = {
            "alphabet",
            "malpha",
            "malphactive",

    };
    /**
     * fontChars[font][row][col] is the glyph at that cell of the sheet; drawText scans exactly
     * three rows per font.
     */
    public static char[][][] fontChars = {
            {{'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й', 'К', 'Л', 'М', 'Н', 'О', 'П',},
                    {'Р', 'С', 'Т', 'У', 'Ф', 'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ь', 'Ы', 'Ъ', 'Э', 'Ю', 'Я', '0',},
                    {'1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ',', '!', '/', '-', '?', '.', '_',},},
            {{'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й'},
                    {'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф', '.'},
                    {'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я', '/',},},
            {{'А', 'Б', 'В', 'Г', 'Д', 'Е', 'Ё', 'Ж', 'З', 'И', 'Й'},
                    {'К', 'Л', 'М', 'Н', 'О', 'П', 'Р', 'С', 'Т', 'У', 'Ф', '.'},
                    {'Х', 'Ц', 'Ч', 'Ш', 'Щ', 'Ъ', 'Ы', 'Ь', 'Э', 'Ю', 'Я', '/',},}
    };
    /**
     * Same shape as fontChars; each width is used both as the clip width and, minus one, as the
     * pen advance.
     */
    public static int[][][] fontWidths = {
            {{6, 6, 6, 6, 7, 6, 6, 7, 6, 6, 6, 6, 7, 7, 6, 6, 6,},
                    {6, 6, 6, 6, 8, 6, 7, 6, 8, 8, 6, 7, 7, 6, 8, 6, 6,},
                    {5, 6, 6, 6, 6, 6, 6, 6, 6, 4, 5, 4, 6, 5, 6, 4, 6,},},
            {{8, 8, 8, 8, 10, 8, 8, 11, 8, 8, 8,},
                    {8, 8, 11, 8, 8, 8, 8, 8, 8, 8, 8, 4},
                    {8, 9, 8, 11, 11, 9, 11, 8, 8, 11, 8, 6,},},
            {{8, 8, 8, 8, 10, 8, 8, 11, 8, 8, 8,},
                    {8, 8, 11, 8, 8, 8, 8, 8, 8, 8, 8, 2},
                    {8, 9, 8, 11, 11, 9, 11, 8, 8, 11, 8, 6,},},
    };

    public Main() {
        new StartupScreen();
        Main.instance = this;
        this.canvas = new GameCanvas();
    }

    public void startApp() {
        // Forcing screen 1 and both redraw flags makes every start, including a resume after
        // pauseApp, repaint fully.
        GameCanvas.screen = 1;
        GameCanvas.redraw = true;
        GameCanvas.redrawBackground = true;
        this.canvas.setFullScreenMode(true);
        this.canvas.start();
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
        Display.getDisplay(this).setCurrent(null);
    }

    public void destroyApp(final boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    // Draws text glyph by glyph from the bitmap font sheet selected by font
    public static void drawText(final String text, final int x, int y, final Graphics graphics, final int font) {
        // Pen position in pixels to the right of x.
        int offset = 0;
        Main.chars = text.toCharArray();
        for (int i = 0; i < Main.chars.length; ++i) {
            if (Main.chars[i] == ' ') {
                // A space draws nothing and advances 4 pixels.
                offset += 4;
            } else {
                if (Main.chars[i] != '\n') {
                    // Characters not found in the chosen font, such as digits in fonts 1 and 2,
                    // draw nothing and do not advance the pen.
                    for (int j = 0; j < 3; ++j) {
                        for (int k = 0; k < Main.fontChars[font][j].length; ++k) {
                            if (Main.chars[i] == Main.fontChars[font][j][k]) {
                                if (font == 0) {
                                    // Font 0 cells are 7 by 10 pixels, the others 11 by 12; the
                                    // sheet is shifted so cell (j,k) lands at the pen. Example:
                                    // font 0 'Б' is row 0, col 1, so the sheet is drawn at
                                    // x+offset-7 and clipped to width 6.
                                    graphics.setClip(x + offset, y, Main.fontWidths[font][j][k], 10);
                                    graphics.drawImage(Main.fontImages[font], x + offset - 7 * k, y - 10 * j, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    graphics.setClip(x + offset, y, Main.fontWidths[font][j][k], 12);
                                    graphics.drawImage(Main.fontImages[font], x + offset - 11 * k, y - 12 * j, Graphics.TOP | Graphics.LEFT);
                                }
                                // Advancing one pixel less than the width makes neighbouring
                                // glyphs share a column.
                                offset += Main.fontWidths[font][j][k] - 1;
                            }
                        }
                    }
                } else {
                    offset = 0;
                    // A newline moves down 11 pixels for every font, although fonts 1 and 2 have
                    // 12-pixel cells.
                    y += 11;
                }
            }
        }
        // Resets the clip to a fixed 176 by 204 area, not to the clip the caller had set.
        graphics.setClip(0, 0, 176, 204);
    }

    public static void drawCursorHelp(final Graphics graphics) {
        // The cursor image and frames are loaded again on every call; if the image fails to load,
        // the trace is printed and drawing goes on.
        final CursorItem cursor = CursorItem.create(2);
        try {
            cursor.image = Image.createImage("/images/items/cursor.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        cursor.frames = GameCanvas.loadFrames("/images/items/cursor.bin");
        // Animation rows 1, 0 and 2 are drawn 12, 24 and 33 pixels below the origin, beside labels
        // at 12, 24 and 36 that are indented 15 pixels.
        final int defaultIndex = GameCanvas.frameIndex(cursor.frames[1], cursor.tick, true);
        GameCanvas.drawFrame(cursor.image, MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 12, graphics, cursor.frames[1][defaultIndex]);
        final int moveIndex = GameCanvas.frameIndex(cursor.frames[0], cursor.tick, true);
        GameCanvas.drawFrame(cursor.image, MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 24, graphics, cursor.frames[0][moveIndex]);
        final int pickIndex = GameCanvas.frameIndex(cursor.frames[2], cursor.tick, true);
        GameCanvas.drawFrame(cursor.image, MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 33, graphics, cursor.frames[2][pickIndex]);
        drawText("УПРАВЛЕНИЕ КУРСОРОМ:", MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 1, graphics, 0);
        drawText("ПО УМОЛЧАНИЮ", MenuScreen.frames[2][3][2][4] + 15, MenuScreen.frames[2][3][2][5] + 12, graphics, 0);
        drawText("ПЕРЕДВИЖЕНИЕ", MenuScreen.frames[2][3][2][4] + 15, MenuScreen.frames[2][3][2][5] + 24, graphics, 0);
        drawText("ВЗЯТЬ ПРЕДМЕТ, 5", MenuScreen.frames[2][3][2][4] + 15, MenuScreen.frames[2][3][2][5] + 36, graphics, 0);
        drawText("ДВИЖЕНИЕ ДЖОЙСТИКОМ", MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 52, graphics, 0);
        drawText("И ЦИФРАМИ (2,4,6,8)", MenuScreen.frames[2][3][2][4], MenuScreen.frames[2][3][2][5] + 60, graphics, 0);
        System.gc();
    }

}
