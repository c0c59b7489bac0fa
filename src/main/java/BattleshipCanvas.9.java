import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// The canvas class: this part holds the main loop, the sprite animation loader, the font loader
// and the text measuring and drawing helpers.
public final class BattleshipCanvas extends Canvas implements Runnable, PlayerListener {

    public static int baseLevel = 128;
    public static int selectedIndex = -1;
    public static int counter = 0;
    public static final int[] keyCodes = {-5, -3, -2, -4, -4};
    public static final int[] scoreValues = {150, 100, 75, 50, 25};
    public static int screenState;
    public static long blinkTimer = 0L;
    public static long currentTime = 0L;
    public static int frameDelay = 70;
    public static int tempValue;
    public static int computerSunkTotal = 0;
    public static int stepSize = 1;
    public static int secondaryCounter = 0;
    public static int extraCounter = 0;
    public static short[][] board = new short[10][10];
    public static long idleTicks = 0L;
    public static String bottomText = "";
    public static StringBuffer inputBuffer = new StringBuffer(8);
    public static long keyTime;
    public static String[][] menuItems = {new String[7], new String[1], new String[4], new String[3], new String[2],
            new String[5]};
    public static String[] labels = new String[4];
    public static Object lock = new Object();
    public static int lineStart = 0;
    public static boolean isSaved = false;
    public static int listLength = 0;
    public static String lastMessage = "";
    public static int layoutBase;
    public static boolean isRecordLoaded = false;
    private static String resourcePrefix;
    private static String[] imageNames;
    private static Image[] images;
    private static int[][][] frames;
    private static int[] animIds;
    private static int[] frameIndex;
    private static int[] loopCounts;
    private static boolean isDirty;
    private static int bitmapWidth;
    private static int baseline;
    private static int bitmapX;
    private static int bitmapY;
    private static int bitmapMode;
    private static Image[] fontImages = null;
    private static short[] glyphOffsets;
    private static short[] glyphWidths;
    private static short[] altWidths;
    private static short[] altOffsets;
    private static short[] altCodes;
    public static int cellWidth = 0;
    public static int cellHeight = 0;
    public static int gridRows = 0;
    public static int gridCols = 0;
    public static int currentChar;
    public static int textLength = 0;
    public static int nextSpace = 0;
    public static int nextBackslash = 0;
    public static int breakPos = 0;
    public static String lastErrorText = "";
    public static boolean isAutoSave = true;
    public static int menuItemCount = 0;
    public static int menuWidth = 0;
    public static int menuHeight = 0;
    public static int menuPadding = 0;
    public static int charCode;
    public static int drawX = 0;
    public static int hoverMenu = 0;
    public static int activeMenu = 0;

    public final void run() {
        // The loop runs until screenState becomes 4; each pass repaints synchronously, then
        // busy-waits so that a frame starts no sooner than frameDelay ms after the previous one.
        while (screenState != 4) {
            repaint();
            serviceRepaints();
            // With frameDelay 70 this gives about 14 frames a second; blinkTimer and idleTicks
            // count frames, not milliseconds.
            while (System.currentTimeMillis() < currentTime + (long)frameDelay) {
                Thread.yield();
            }
            currentTime = System.currentTimeMillis();
            blinkTimer++;
            idleTicks++;
        }
        // Options are saved before destroyApp so that they are written while the MIDlet is still
        // alive.
        saveOptions();
        cMIDlet.instance.destroyApp(true);
        stopMusicAsync();
    }

    private static void unloadImage(int index) {
        images[index] = null;
        // Dropping the reference alone does not free memory at once; gc is requested so that the
        // image can be reclaimed before the next load.
        System.gc();
    }

    private static void loadSpriteData(String path) throws Exception {
        DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
        // At most 300 animation slots; loopCounts starts at -1, so a slot that was never loaded
        // loops forever rather than reporting that it has finished.
        animIds = new int[300];
        frameIndex = new int[300];
        loopCounts = new int[300];

        for (int index = 0; index < frameIndex.length; index++) {
            frameIndex[index] = 0;
            loopCounts[index] = -1;
        }

        // The sprite file layout is a prefix string, then image names, one skipped short, then
        // animations made of frames of five shorts: image index, x offset, y offset, clip width,
        // clip height.
        resourcePrefix = stream.readUTF();
        short imageCount = stream.readShort();
        imageNames = new String[imageCount];
        images = new Image[imageCount];

        for (int index = 0; index < imageNames.length; index++) {
            imageNames[index] = stream.readUTF();
        }

        // This short is read only to advance the stream; its value is not used.
        stream.readShort();
        int animationCount = stream.readShort();
        frames = new int[animationCount][][];

        for (int animation = 0; animation < frames.length; animation++) {
            short frameCount = stream.readShort();
            frames[animation] = new int[frameCount][5];
            for (int frame = 0; frame < frames[animation].length; frame++) {
                for (int field = 0; field < 5; field++) {
                    frames[animation][frame][field] = stream.readShort();
                }
            }
        }

        stream.close();
    }

    private static void loadAnimation(int slot, int animationId, int loopCount) throws Exception {
        for (int frame = 0; frame < frames[animationId].length; frame++) {
            // An image index of -1 marks a frame without an image. Each image is loaded only once
            // and is shared by every animation that uses it.
            if (frames[animationId][frame][0] != -1 && images[frames[animationId][frame][0]] == null) {
                try {
                    images[frames[animationId][frame][0]] = Image.createImage(resourcePrefix + imageNames[frames[animationId][frame][0]]);
                } catch (Exception e) {
                    throw new Exception("Loading img: " + imageNames[frames[animationId][frame][0]]);
                }
            }
        }

        // The slot restarts at frame 0 whenever a new animation is assigned to it.
        frameIndex[slot] = 0;
        animIds[slot] = animationId;
        loopCounts[slot] = loopCount;
    }

    private static boolean drawAnimationFrame(Graphics graphics, int slot, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Past the last frame, the slot wraps to frame 0 and uses up one loop. A negative count
        // never reaches 0, so the animation repeats forever.
        if (frameIndex[slot] >= frames[animIds[slot]].length) {
            frameIndex[slot] = 0;
            if (loopCounts[slot] > 0) {
                loopCounts[slot]--;
            }
        }

        // Returns false once the loops are spent; frameIndex stays at 0, so later calls keep
        // returning false until the slot is loaded again.
        if (loopCounts[slot] == 0) {
            return false;
        }

        int offsetX = 0;
        int offsetY = 0;
        int[] frame = frames[animIds[slot]][frameIndex[slot]];
        offsetX += frame[1];
        offsetY += frame[2];
        // The clip cuts the frame out of a sprite sheet. The image is moved by the frame offset so
        // that the wanted area falls under the clip, and the previous clip is then restored.
        graphics.setClip(x, y, frame[3], frame[4]);
        graphics.drawImage(images[frame[0]], x - offsetX, y - offsetY, 0);
        frameIndex[slot]++;
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    private static void drawFrame(Graphics graphics, int slot, int frameIndex, int x, int y) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int offsetX = 0;
        int offsetY = 0;
        int[] frame = frames[animIds[slot]][frameIndex];
        offsetX += frame[1];
        offsetY += frame[2];
        graphics.setClip(x, y, frame[3], frame[4]);
        graphics.drawImage(images[frame[0]], x - offsetX, y - offsetY, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawImageFrame(Graphics graphics, int slot, int frameIndex, int x, int y) {
        graphics.drawImage(images[frames[animIds[slot]][frameIndex][0]], x, y, 0);
    }

    private static int getFrameValue(int slot, int frameIndex, int field) {
        return frames[animIds[slot]][frameIndex][field];
    }

    private static boolean isSpecialChar(int charCode) {
        // Font indices are stored 32 below the character code, so this tests the original
        // characters 168, 180, '^' and '`', the accents drawn over the next letter.
        switch (charCode + 32) {
            case 168: case 180: case 94: case 96:
                return true;
            default:
                return false;
        }
    }

    private static short getCharWidth(int charCode) {
        short width = 0;
        // Codes outside the main table are looked up by their original character value in the
        // alternate table. If there is no match, the width is 0.
        if (charCode < glyphWidths.length && charCode >= 0) {
            width = glyphWidths[charCode];
        } else {
            charCode += 32;
            for (int i = 0; i < altCodes.length; i++) {
                if (altCodes[i] == charCode) {
                    return altWidths[i];
                }
            }
        }
        return width;
    }

    private static short getCharOffset(int charCode) {
        short offset = 0;
        if (charCode < glyphOffsets.length && charCode >= 0) {
            offset = glyphOffsets[charCode];
        } else {
            charCode += 32;
            for (int i = 0; i < altCodes.length; i++) {
                if (altCodes[i] == charCode) {
                    return altOffsets[i];
                }
            }
        }
        return offset;
    }

    private static int drawText(Graphics graphics, int fontId, String text, int x, int y, int maxWidth, int align, boolean useCache) {
        if (graphics == null) {
            return wrapText(graphics, fontId, text, x, y, maxWidth, align);
        }

        if (!useCache) {
            wrapText(graphics, fontId, text, x, y, maxWidth, align);
            return 0;
        }

        if (!isRecordLoaded) {
            isRecordLoaded = true;
            lineStart = 0;
            isSaved = false;
            listLength = wrapText(null, fontId, text, x, y, maxWidth, align);
            lastMessage = text;
            layoutBase = y;
        }

        drawScrollList(graphics, align);
        return 0;
    }

    // Splits the text into lines no wider than maxWidth ('\' forces a break) and draws the visible ones;
    // returns the number of lines.
    private static int wrapText(Graphics graphics, int fontId, String text, int x, int y, int maxWidth, int align) {
        cellWidth = 0;
        cellHeight = 0;
        gridRows = 0;
        gridCols = 0;
        textLength = 0;
        nextSpace = 0;
        nextBackslash = 0;
        breakPos = 0;
        lastErrorText = "";
        isAutoSave = true;

        int pos = 0;
        while (pos < text.length()) {
            currentChar = text.charAt(pos);

            // While the line is still narrower than maxWidth and there is no '\' and this is not
            // the last character, its width is added and the last space seen is remembered as a
            // possible break point.
            if (gridCols < maxWidth && currentChar != '\\' && pos != text.length() - 1) {
                if (currentChar == ' ') {
                    gridRows = pos;
                }

                currentChar = toFontIndex(currentChar);

                if (!isSpecialChar(currentChar)) {
                    gridCols += getCharWidth(currentChar);
                }

                pos++;
                continue;
            }

            lastErrorText = "";

            // '\' ends the line here and is itself dropped from the output.
            if (currentChar == '\\') {
                lastErrorText = text.substring(cellHeight, pos);
                cellHeight = pos + 1;
            } else if (gridCols >= maxWidth && gridRows < cellHeight) {
                textLength = text.length();
                nextSpace = text.indexOf(" ", cellHeight);
                nextBackslash = text.indexOf("\\", cellHeight);

                if (nextSpace == -1) {
                    nextSpace = textLength;
                }

                if (nextBackslash == -1) {
                    nextBackslash = textLength;
                }

                breakPos = nextBackslash < nextSpace ? nextBackslash : nextSpace;
                breakPos = breakPos < textLength ? breakPos : textLength;
                lastErrorText = text.substring(cellHeight, breakPos);
                cellHeight = breakPos;
            } else {
                // On overflow the line is cut at the last space; otherwise this is the last
                // character, and it is included in the line.
                if (gridCols >= maxWidth) {
                    lastErrorText = text.substring(cellHeight, gridRows);
                    cellHeight = gridRows;
                } else {
                    lastErrorText = text.substring(cellHeight, pos + 1);
                    cellHeight = pos;
                }
                cellHeight++;
            }

            if (graphics != null) {
                // In states 7 and 8 only the lines in the scrolled window are drawn. For example,
                // with layoutBase 40, line height 12 and lineStart 2, lines 2 to 11 are drawn.
                if (screenState == 7 || screenState == 8) {
                    isAutoSave = cellWidth > lineStart - 1 && cellWidth < lineStart + (160 - layoutBase) / bitmapMode - 1;
                }

                if (isAutoSave) {
                    // A space left over from a break is removed from the start of the line.
                    if (lastErrorText.length() != 0 && lastErrorText.charAt(0) == ' ') {
                        lastErrorText = lastErrorText.substring(1, lastErrorText.length());
                    }

                    drawTextLine(graphics, fontId, lastErrorText, x, y + cellWidth * bitmapMode, align);
                }
            }

            gridCols = 0;
            // Scanning resumes at the start of the next line, and cellWidth counts the lines. With
            // a null graphics, only this count is computed.
            pos = cellHeight;
            cellWidth++;
        }

        return cellWidth;
    }

    private static void drawTextLine(Graphics graphics, int fontId, String text, int x, int y, int align) {
        menuItemCount = graphics.getClipX();
        menuWidth = graphics.getClipY();
        menuHeight = graphics.getClipWidth();
        menuPadding = graphics.getClipHeight();
        drawX = x;

        hoverMenu = 0;
        activeMenu = 0;
        // The line is measured first so that RIGHT and HCENTER can shift the start x; LEFT, or no
        // horizontal flag, keeps x.
        hoverMenu = measureText(text);

        if ((align & Graphics.LEFT) == 0) {
            if ((align & Graphics.RIGHT) != 0) {
                drawX = x - hoverMenu;
            } else if ((align & Graphics.HCENTER) != 0) {
                drawX = x - hoverMenu / 2;
            }
        }

        int cellColumn = 0;
        int i = 0;

        for (i = 0; i < text.length(); i++) {
            charCode = toFontIndex(text.charAt(i));
            activeMenu = getCharWidth(charCode);
            boolean specialChar = isSpecialChar(charCode);
            int drawY = y - baseline;

            // accents are raised according to the case of the following letter
            if (specialChar) {
                // An accent must not be the last character of the text, because the next character
                // is read to set its height.
                drawY += Character.isLowerCase(text.charAt(i + 1)) ? bitmapX : bitmapY;
            }

            // Index 0 is the space glyph, which only moves the pen forward.
            if (charCode != 0) {
                // Every glyph is cut from one strip image; its offset moves the strip so that only
                // this glyph shows through the clip.
                graphics.setClip(drawX, drawY - 1, activeMenu, bitmapWidth);
                drawY--;
                graphics.drawImage(fontImages[0], drawX - getCharOffset(charCode), drawY, 0);
            }

            // Accents take no width, so the following letter is drawn in the same place.
            if (!specialChar) {
                drawX += activeMenu;
            }
        }

        graphics.setClip(menuItemCount, menuWidth, menuHeight, menuPadding);
    }

    private static int measureText(String text) {
        int width = 0;
        int charCode = 0;

        for (int i = 0; i < text.length(); i++) {
            charCode = toFontIndex(text.charAt(i));
            if (!isSpecialChar(charCode)) {
                width += getCharWidth(charCode);
            }
        }

        return width;
    }

    private static int toFontIndex(int charCode) {
        // When the font has no lower case, 'a' to 'z' are folded down to 'A' to 'Z' before the
        // shift by 32.
        if ((charCode < 32 || charCode > 90) && charCode > 96 && charCode < 123 && !isDirty) {
            charCode -= 32;
        }

        charCode -= 32;
        return charCode;
    }

    private static void loadFont() {
        try {
            String path = "/font.bin";
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            isDirty = stream.readInt() == 0;
            bitmapWidth = stream.readInt();
            baseline = stream.readInt();
            bitmapX = stream.readInt();
            bitmapY = stream.readInt();
            bitmapMode = stream.readInt();
            int count = stream.readInt();
            glyphWidths = new short[count];

            for (int i = 0; i < count; i++) {
                glyphWidths[i] = (short) stream.readInt();
            }

            short runningOffset = 0;
            glyphOffsets = new short[count];
            // Glyph 1 starts at x 0 of the strip, and each later glyph starts at the sum of the
            // widths before it. Index 0 is given 18.
            glyphOffsets[0] = 18;
            glyphOffsets[1] = 0;

            for (int i = 2; i < glyphWidths.length; i++) {
                runningOffset = (short) (runningOffset + glyphWidths[i - 1]);
                glyphOffsets[i] = runningOffset;
            }

            count = stream.readInt();
            altWidths = new short[count];
            altOffsets = new short[count];
            altCodes = new short[count];

            for (int i = 0; i < count; i++) {
                altCodes[i] = (short) stream.readInt();
                altWidths[i] = (short) stream.readInt();
                altOffsets[i] = (short) stream.readInt();
            }

            stream.close();
            fontImages = new Image[2];
            fontImages[0] = Image.createImage("/font.png");
        } catch (Exception e) {
        }
    }

    // Moves a 10-bit fixed-point value a third of the way towards target, snapping to it when close.
    private static int snapValue(int current, int target) {
        target <<= 10;
        // The difference is scaled up by 1024 and divided by 3072, which moves the value one third
        // of the way each call. For example, current 0 and target 3 give target 3072 and next
        // 1024.
        int next = current + ((target - current << 10) / 3072);

        // Once next has the same whole part as the target and lies within 2.5 units of it, it
        // snaps exactly to the target so that it stops approaching in ever smaller steps.
        if (next >> 10 == target >> 10 && next - target > -2560 && next - target < 2560) {
            next = target;
        }

        return next;
    }
}
