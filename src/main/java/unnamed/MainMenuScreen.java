/*
 * Runs the game's front-end menu: it lays out and paints menu pages, responds to menu commands and
 * fills pages with the right cells when each page is entered. The MenuController base class owns
 * page and cell data as byte arrays and calls back into enterPage, leavePage, setPendingCommand
 * and onPageChanged; other code drives the screen through the public methods such as activate,
 * handleConfirm, showOptionsMenu and updateFrame. paintScreen draws the background strips, the car
 * showroom on pages 26 and 1, the page label, the soft keys and then the list rows bottom-up,
 * animating rows in and out using static frame counters that updateFrame resets per frame. Flags
 * raised for the outside are OR-ed into the inherited counter bit field (for example 0x20, 0x100,
 * 0x200). Level and option state lives in GameMain and Level; this screen reads it to decide which
 * cells are selectable, locked or hidden.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Instance fields hold layout, scrolling and selection for this screen; the slide animation fields
 * are static, so they are shared by every instance and are cleared only through resetStatics.
 */
public final class MainMenuScreen extends MenuController
{

    /**
     * A value of -1 in badgeIndex, pendingItem and focusIndex means none. The flame effect is one
     * 20-pixel row tall, the same size as the rowPixels buffer whose glyphs it masks in drawItem.
     */
    public MainMenuScreen()
    {
        showroom = new CarShowroom();
        badgeIndex = -1;
        active = false;
        pendingItem = -1;
        focusIndex = -1;
        paused = false;
        textHeight = 0;
        exitAllowed = true;
        flames = new FlameEffect(GameMain.getScreenWidth(), 20);
    }

    /**
     * Page 26 (the car showroom) starts its list at five sevenths of the screen, leaving room for
     * the car above it. Other pages start below the header strips, 30 px down when the page has a
     * label and 10 px when it has none. Example: on a 350-pixel screen page 26 gives 250.
     */
    private int getListTop()
    {
        if(getCurrentPage() == 26)
            return (GameMain.getScreenHeight() * 5) / 7;
        else
            return 10 * (hasText() ? 3 : 1) + getHeaderRowHeight();
    }

    /**
     * On a 350-pixel screen this gives 100.
     */
    private static int getHeaderHeight()
    {
        return (GameMain.getScreenHeight() * 2) / 7;
    }

    /**
     * The footer strip takes the bottom seventh of the screen; on a 350-pixel screen this returns
     * 350 - 50 = 300.
     */
    private static int getFooterTop()
    {
        int i = GameMain.getScreenHeight() / 7;
        return GameMain.getScreenHeight() - i;
    }

    /**
     * Hands the car list to the showroom used for drawing on pages 26 and 1.
     */
    public final void setItems(Car acar[])
    {
        showroom.setCars(acar);
    }

    /**
     * Goes to page 20 with the cursor on cell 64. The paused flag set here changes which track
     * updateSoundOption starts; command 64 and onPageChanged clear it again.
     */
    public final void activate()
    {
        paused = true;
        setPage(20);
        setCursor(64);
    }

    /**
     * On true, if sound is on, a pending exit request is consumed instead of starting track 4, and
     * the menu moves to page 14 with the cursor on cell 29. On false it returns to the page and
     * cell stored by setPendingCommand, and calls leavePage so the badge for that cell is
     * recomputed.
     */
    public final void handleConfirm(boolean flag)
    {
        paused = false;
        if(flag)
        {
            if(GameMain.getOption(2) != 0 && exitAllowed)
                if(GameCanvas.exitRequested)
                {
                    GameCanvas.exitRequested = false;
                } else
                {
                    GameMain.playTrack(4, true);
                }
            setPage(14);
            setCursor(29);
        } else
        {
            setPage(savedState);
            setCursor(lastSelection);
            leavePage(0, lastSelection);
        }
        exitAllowed = true;
    }

    /**
     * Hiding cell 18 (type 2) and zeroing byte 8 of the current page removes the right soft-key
     * icon, since paintScreen picks no icon when byte 8 is 0.
     */
    public final void resetSelection()
    {
        setPage(13);
        setCellType(18, 2);
        getCurrentPageData()[8] = 0;
    }

    /**
     * Puts the cursor on command 80 or 81 of page 23 according to whether sound (option 2) is off
     * or on.
     */
    public final void handleSoundToggle()
    {
        setPage(23);
        if(GameMain.getOption(2) == 0)
        {
            setCursor(80);
            return;
        } else
        {
            setCursor(81);
            return;
        }
    }

    /**
     * l is a remaining time in milliseconds. It is shown as whole seconds plus one, capped at 10,
     * so 2500 ms shows 3, 1000 ms shows 2 and 30000 ms shows 10. At zero or below, counter bit
     * 0x200 is raised instead, the same bit that commands 80 and 81 raise.
     */
    public final void showCountdown(long l)
    {
        if(l > 0L)
        {
            int i = (int)Math.min(10L, (l / 1000L) + 1L);
            GameMain.strings[3] = GameMain.formatWithArg(136, (new StringBuffer()).append("").append(i).toString());
            MenuController.setIcon(getPageData(23), 3);
            return;
        } else
        {
            counter |= 0x200;
            return;
        }
    }

    /**
     * Counterpart of resetSelection: cell 18 becomes type 20, and page 13's byte 8 set to 3 makes
     * paintScreen draw right soft-key icon 7.
     */
    public final void selectLevel()
    {
        setCellType(18, 20);
        getPageData(13)[8] = 3;
    }

    /**
     * badgeIndex is saved before the page and cursor change and put back afterwards, so the badge
     * drawn before the change still shows on page 22.
     */
    public final void openSubmenu()
    {
        int i = badgeIndex;
        setPage(22);
        setCursor(73);
        badgeIndex = i;
    }

    /**
     * contentWidth keeps a 7-pixel margin on each side, and rows are 20 px apart, which is 18 px
     * of row and a 2 px gap, so the last gap is dropped. Example on a 350-pixel screen: (300 - 100
     * + 2) / 20 = 10 rows, viewHeight 198, listTop 100 + (2 >> 1) = 101. The shift applies to the
     * whole difference because minus binds tighter than >>.
     */
    public final void layout()
    {
        contentWidth = GameMain.getScreenWidth() - 14;
        visibleRows = (getFooterTop() - getHeaderHeight() + 2) / 20;
        viewHeight = ((visibleRows * 20) - 2) + 0;
        listTop = getHeaderHeight() + (getFooterTop() - getHeaderHeight() - viewHeight >> 1);
    }

    /**
     * Draws a page made of wrapped text rather than cells. maxScroll is also read by handleInput,
     * so it must be updated here before the next key press.
     */
    private void drawTextList(String as[], Graphics g)
    {
        int i = listTop;
        maxScroll = as.length - visibleRows;
        if(maxScroll < 0)
        {
            // Text shorter than the window is centred vertically. Example: 4 lines take 78 px, so
            // with viewHeight 198 they start 60 px below listTop.
            int j = (as.length * 20 - 2) + 0;
            i = listTop + (viewHeight - j >> 1);
        }
        // The clip keeps scrolled lines inside the list window; it is reset to the full screen
        // afterwards so the arrows and later drawing are not cut off.
        g.setClip(7, listTop, contentWidth, viewHeight);
        BitmapFont.drawCenteredLines(as, scrollOffset2, scrollTick, g, 7, i, contentWidth, getFooterTop() - getListTop(), 9, true);
        g.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
        if(scrollOffset2 > 0)
            drawScrollArrow(g, 0);
        if(scrollOffset2 < maxScroll)
            drawScrollArrow(g, 1);
    }

    /**
     * Image 0 is drawn just above the list top and image 1 just below the footer top, centred
     * horizontally. Anchor 20 is TOP|LEFT in MIDP Graphics.
     */
    private void drawScrollArrow(Graphics g, int i)
    {
        Image image = ImageCache.getImage(i);
        g.drawImage(image, GameMain.getScreenWidth() - image.getWidth() >> 1, i != 0 ? 0 + (getFooterTop() + 1) : (getListTop() - image.getHeight()) - 1, 20);
    }

    /**
     * Scrolling through text lists is animated across frames. Moving forward sets scrollTick to
     * 10, and the next call raises it to 20, which resets it and advances scrollOffset2 by one
     * line. Moving back decrements the offset at once and then runs the tick from 10 down to 0. A
     * new scroll is accepted only while scrollTick is 0.
     */
    public final void handleInput(KeyState keyinput)
    {
        super.handleInput(keyinput);
        MainMenuScreen self = this;
        if(scrollTick != 0)
            if(self.scrollDir > 0)
            {
                self.scrollTick += 10;
                if(self.scrollTick >= 20)
                {
                    self.scrollTick = 0;
                    self.scrollOffset2++;
                }
            } else
            {
                self.scrollTick -= 10;
                if(self.scrollTick <= 0)
                    self.scrollTick = 0;
            }
        // Key 3 steps back one line, but only when not already at the top.
        if(KeyState.wasPressed(3) && self.scrollTick == 0 && self.scrollOffset2 > 0)
        {
            self.scrollOffset2--;
            self.scrollDir = -1;
            self.scrollTick = 10;
        }
        // Key 4 only starts the tick here; the offset itself advances when the tick reaches 20 in
        // a later call, and only up to maxScroll.
        if(KeyState.wasPressed(4) && self.scrollTick == 0 && self.scrollOffset2 < self.maxScroll)
        {
            self.scrollDir = 1;
            self.scrollTick = 10;
        }
    }

    /**
     * Decides whether a cell takes a row: cells of type 2 or 150, or with a nonzero byte 7, are
     * skipped both when drawing and when counting rows for the cursor window.
     */
    private static boolean isUnlocked(byte abyte0[])
    {
        return MenuController.getType(abyte0) != 2 && MenuController.getType(abyte0) != 150 && abyte0[7] == 0;
    }

    /**
     * Stops track 4 when sound is on, raises counter bit 2 and records the mode, which
     * showOptionsMenu later reads.
     */
    private void setConfirmMode(boolean flag)
    {
        if(GameMain.getOption(2) > 0)
            GameMain.stopTrack(4);
        counter |= 2;
        confirmMode = flag;
    }

    /**
     * Top of the lowest row in the window (rows are 18 px tall). Rows are drawn from here upward:
     * drawItem is given a step of -20 and returns the next row's y. Example: 101 + 198 - 18 = 281.
     */
    private int getBottomY()
    {
        return (listTop + viewHeight) - 18;
    }

    public static void resetStatics()
    {
        pendingTransition = false;
        transitioning = false;
        lastFrame = 0;
    }

    private static boolean isAnimating()
    {
        return animFrame != -1;
    }

    /**
     * i is the row's y, j the signed row step (callers pass -20), k the extra x offset used by the
     * slide animation, flag turns tinting off when true, and flag1 marks type-20 cells, which are
     * never tinted. Returns the y of the next row.
     */
    private int drawItem(Graphics g, byte abyte0[], int i, int j, int k, boolean flag, boolean flag1)
    {
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        boolean flag2 = isSameCell(abyte0);
        boolean flag3 = isAnimating();
        boolean flag4 = MenuController.isSelectable(abyte0);
        boolean flag5 = MenuController.isLocked(abyte0);
        // Selectable cells use font 9 and the others font 10. A selected cell gets the flame
        // overlay unless an animation is running.
        int k1 = 0 | (flag4 ? FLAG_TEXT : FLAG_PLAIN);
        if(flag2 && !flag3)
            k1 |= FLAG_OVERLAY;
        // Tint applies only when flag is false, which callers arrange on pages 16, 17 and 18. It
        // also needs no animation, an unlocked selectable cell, and a cell that is not type 20.
        if(!flag && !flag3 && !flag5 && flag4 && !flag1)
            k1 |= FLAG_TINT;
        int l1 = k1;
        if((l1 & FLAG_JITTER) != 0)
        {
            l = GameMain.randomRange(-1, 1);
            i1 = GameMain.randomRange(-1, 1);
        }
        if((l1 & FLAG_BAR) != 0)
        {
            int i2 = -j;
            int j2 = i;
            byte abyte1[] = abyte0;
            Graphics g1 = g;
            if(isSameCell(abyte1) && !isAnimating() && MenuController.getType(abyte1) != 2 && MenuController.getType(abyte1) != 1 && MenuController.getTypeName(abyte1).length() != 0)
            {
                int k2 = i2 >> 3;
                g1.setColor(0xff301e0c);
                g1.fillRect(0, j2, GameMain.getScreenWidth(), i2);
                g1.setColor(0xff37230f);
                g1.fillRect(0, j2 + k2, GameMain.getScreenWidth(), i2 - (k2 << 1));
            }
        }
        if((l1 & FLAG_TEXT) != 0)
            j1 = 9;
        if((l1 & FLAG_PLAIN) != 0)
            j1 = 10;
        // Submenu cells are drawn as an input field whose id is stored in byte 8, orange when
        // selected and white otherwise. drawInputField returns the next y itself.
        if(isSubmenu(abyte0))
        {
            if(MenuController.isSelectable(abyte0))
            {
                byte byte0 = abyte0[8];
                GameMain.setInputColor(byte0, isSameCell(abyte0) ? 0xffffaf1f : 0xffffffff);
                i = GameMain.drawInputField(byte0, 7, contentWidth, i, j, j1);
            }
        } else
        {
            // Horizontal marquee offset for a selected label wider than the row
            byte abyte2[] = abyte0;
            MainMenuScreen self = this;
            int l2 = 0;
            // Byte 0 of the cell holds the current scroll offset and byte 1 its signed step. Cells
            // that are not selected get the offset reset to 0, so a label always starts from its
            // left edge when it is selected again.
            if(!self.isSameCell(abyte2))
            {
                abyte2[0] = 0;
            } else
            {
                int k3;
                // Only labels more than 4 px wider than the content area scroll. The offset
                // bounces between 0 and the overflow by flipping the sign of byte 1. Example: a
                // 200 px label in a 146 px area has overflow 54, so the offset runs 0..54 and
                // back.
                if((k3 = BitmapFont.stringWidth(MenuController.getTypeName(abyte2))) - self.contentWidth > 4)
                {
                    int i3 = k3 - self.contentWidth;
                    // Byte 0 is read unsigned so offsets up to 255 survive the byte store at the
                    // end.
                    l2 = (abyte2[0] & 0xff) + GameMain.sign(abyte2[1]);
                    if(l2 > i3)
                    {
                        l2 = i3;
                        abyte2[1] = (byte)-abyte2[1];
                    } else
                    if(l2 < 0)
                    {
                        l2 = 0;
                        abyte2[1] = (byte)-abyte2[1];
                    }
                    abyte2[0] = (byte)l2;
                }
            }
            // When both flags are set, the overlay wins over the tint. Both draw into a
            // full-width, 20-row ARGB buffer and then blit it in one call.
            if((l1 & FLAG_OVERLAY) != 0)
            {
                // The buffer is zeroed first because createRGBImage is called with alpha
                // processing on, and zero pixels are fully transparent, so the previous row's
                // glyphs do not show through.
                clearArray(rowPixels);
                // Glyph pixels take their colour from the flame effect's pixels at the same
                // position, which is why the flame buffer is also one row of screen width.
                BitmapFont.drawGlyphsWithMask(MenuController.getTypeName(abyte0), rowPixels, GameMain.getScreenWidth(), (7 - l2) + l + k, i + i1, j1, flames.pixels);
                // The image height is -j, that is 20 for the usual -20 step, which matches the
                // rowPixels size of width * 20.
                g.drawImage(Image.createRGBImage(rowPixels, GameMain.getScreenWidth(), -j, true), 0, i, 20);
            } else
            if((l1 & FLAG_TINT) != 0)
            {
                clearArray(rowPixels);
                BitmapFont.drawGlyphsToBuffer(MenuController.getTypeName(abyte0), rowPixels, GameMain.getScreenWidth(), (7 - l2) + l + k, i + i1, j1, 0xffddbb00);
                g.drawImage(Image.createRGBImage(rowPixels, GameMain.getScreenWidth(), -j, true), 0, i, 20);
            } else
            {
                BitmapFont.drawString(MenuController.getTypeName(abyte0), g, (7 - l2) + l + k, i + i1, j1);
            }
            // With a negative j this moves the y up to the row above.
            i += j;
        }
        return i;
    }

    private static void clearArray(int ai[])
    {
        int i = ai.length;
        for(int j = 0; j < i; j++)
            ai[j] = 0;

    }

    /**
     * Repeats frame i of the strip image across the width, stepping down by a fifth of the image
     * height (one strip) from y = l until j1.
     */
    private static void tileImage(Image image, int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = image.getHeight() / 5;
        for(int l1 = l; l1 < j1; l1 += k1)
        {
            for(int i2 = 0; i2 < i1; i2 += image.getWidth())
                GameMain.drawSpriteFrame(image, i2, l1, 0, i, 5);

        }

    }

    /**
     * The header is three strips, each a fifth of image 21's height. Example: a 100 px image gives
     * 20 px strips and a 60 px header.
     */
    private int getHeaderRowHeight()
    {
        Image image = ImageCache.getImage(21);
        int i = image.getHeight() / 5;
        return 0 + i + (i * 2);
    }

    /**
     * Paints background, header, badge, label, soft keys and then the list, in that order, so
     * later layers overlap earlier ones. It also advances the static animation frame once per
     * paint, so the animation speed follows the paint rate.
     */
    public final void paintScreen(Graphics g)
    {
        Graphics g1 = g;
        MainMenuScreen self = this;
        Image image = ImageCache.getImage(21);
        int i = image.getHeight() / 5;
        int j = self.getHeaderRowHeight();
        // Background strip 3 fills between header and footer, except on page 26, where the
        // showroom covers that area.
        if(self.getCurrentPage() != 26)
            tileImage(image, 3, 5, 0, j, GameMain.getScreenWidth(), GameMain.getScreenHeight() - i);
        Graphics g2 = g1;
        MainMenuScreen self1 = self;
        if(self.getCurrentPage() == 26)
        {
            // The cell under the cursor on page 26 holds a car's getMaxHealthOf value as its type.
            // findLevelIndex maps it back to a car index, and the showroom switches to that car
            // whenever it differs from the one shown.
            int k = findLevelIndex(MenuController.getType(self1.getCurrentCell()));
            if(k != -1 && k != self1.showroom.getSelectedIndex())
            {
                self1.itemIndex = k;
                self1.showroom.selectCar(k);
            }
            if(self1.itemIndex != self1.showroom.getSelectedIndex())
                self1.showroom.selectCar(self1.itemIndex);
            self1.showroom.draw(75, g2, self1.getHeaderRowHeight(), GameMain.getScreenHeight() - self1.getHeaderRowHeight());
        }
        // Page 1 shows the car passed to showOptionsMenu as pendingItem, if one was given.
        if(self1.getCurrentPage() == 1 && self1.pendingItem != -1)
        {
            if(self1.pendingItem != self1.showroom.getSelectedIndex())
                self1.showroom.selectCar(self1.pendingItem);
            self1.showroom.draw(75, g2, self1.getHeaderRowHeight(), GameMain.getScreenHeight() - self1.getHeaderRowHeight());
        }
        int j1 = i;
        int k1 = j;
        // Header: strip 0 at the top, then strips 1 and 2 below it with logo image 22 centred on
        // strip 1, drawn only when the header is taller than one strip.
        tileImage(image, 0, 5, 0, 0, GameMain.getScreenWidth(), j1);
        int l1 = j1 + 0;
        if(k1 > j1)
        {
            tileImage(image, 1, 5, 0, l1, GameMain.getScreenWidth(), l1 + j1);
            int i2 = l1 + j1;
            tileImage(image, 2, 5, 0, i2, GameMain.getScreenWidth(), i2 + j1);
            Image image1 = ImageCache.getImage(22);
            GameMain.drawImageAt(image1, (GameMain.getScreenWidth() / 2 - image1.getWidth() / 2) + 0, (j1 + j1 / 2) - image1.getHeight() / 2, 0);
        }
        // Footer strip 4 at the bottom, skipped on page 26 like the background.
        if(self1.getCurrentPage() != 26)
        {
            int j2 = GameMain.getScreenHeight();
            tileImage(image, 4, 5, 0, j2 - i, GameMain.getScreenWidth(), j2);
        }
        Graphics g3 = g1;
        MainMenuScreen self2 = self1;
        // badgeIndex selects image 2 + badgeIndex, drawn at the top right with a 7 px margin.
        if(self1.badgeIndex >= 0)
        {
            Image image2 = ImageCache.getImage(2 + self2.badgeIndex);
            g3.drawImage(image2, (GameMain.getScreenWidth() - image2.getWidth() - 7) + 0, 0, 20);
        }
        Graphics g4 = g1;
        MainMenuScreen self3 = self;
        byte abyte0[] = self3.getCurrentPageData();
        if(self3.hasText())
        {
            int k2 = self3.contentWidth;
            int l2 = self3.getHeaderRowHeight();
            int j3 = BitmapFont.stringWidth(MenuController.getLabel(abyte0));
            String s = MenuController.getLabel(abyte0);
            int k3 = j3;
            String s1 = s;
            // A label that fits in one line and has neither a real newline nor a literal
            // backslash-n is drawn directly. Otherwise it is wrapped from its text id to
            // contentWidth and drawn centred.
            if(!(k3 <= k2 && s1.indexOf('\n') == -1 && s1.indexOf("\\n") == -1))
            {
                int l3 = MenuController.getTextId(abyte0);
                int i4 = k2;
                int j4 = j3;
                MainMenuScreen self4 = self3;
                int k4 = self3.contentWidth;
                if(j4 < self4.contentWidth)
                    k4 = i4;
                String as[] = GameMain.getStringArray(l3, k4);
                // textHeight is 20 px per line, and the list clip below starts at textHeight + 14
                // or getListTop, whichever is lower on the screen, so a long label pushes the list
                // down.
                self3.textHeight = as.length * 20;
                BitmapFont.drawCenteredLines(as, 0, 0, g4, 7, l2, self3.contentWidth, 100, 9, true);
            } else
            {
                self3.textHeight = 20;
                BitmapFont.drawString(MenuController.getLabel(abyte0), g4, 7, l2, 9);
            }
        } else
        {
            self3.textHeight = 0;
        }
        Graphics g5 = g;
        MainMenuScreen self5 = this;
        byte abyte1[] = self5.getCurrentPageData();
        int l4 = self5.getCurrentPage();
        Graphics g6 = g5;
        // Soft key captions, or soft key icons when the page has no captions
        if(abyte1[6] != -1 || abyte1[7] != -1)
        {
            MainMenuScreen self6 = self5;
            String s2 = null;
            String s3 = null;
            byte abyte2[] = self6.getCurrentPageData();
            // Bytes 6 and 7 of the page select soft-key captions through messageIds; -1 means no
            // caption on that side.
            if(abyte2[6] != -1)
                s2 = GameMain.strings[messageIds[abyte2[6]]];
            if(abyte2[7] != -1)
                s3 = GameMain.strings[messageIds[abyte2[7]]];
            // Without the feature the two captions change sides; the icon branch below applies the
            // same swap, so each key keeps its place in both modes.
            if(!GameMain.hasFeature())
            {
                String s4 = s3;
                s3 = s2;
                s2 = s4;
            }
            // Captions sit 7 px above the bottom edge and take one 18 px row; the right one is
            // right-aligned to the 7 px margin.
            int i5 = (GameMain.getScreenHeight() - 7) - 18;
            if(s2 != null)
                BitmapFont.drawString(s2, g6, 7, i5, 9);
            if(s3 != null)
            {
                int j5 = BitmapFont.stringWidth(s3);
                BitmapFont.drawString(s3, g6, (GameMain.getScreenWidth() - 7) + 0 - j5, i5, 9);
            }
        } else
        {
            int j6 = -1;
            int l6 = -1;
            // Icon 5 appears on every page except 0, 9, 10, 11, 12 and 24.
            if(l4 != 0 && l4 != 10 && l4 != 12 && l4 != 11 && l4 != 9 && l4 != 24)
                j6 = 5;
            // Byte 8 picks the other icon: 0 gives none, 1 gives icon 6 and any other value gives
            // icon 7.
            switch(abyte1[8])
            {
            case 0:
                break;

            case 1:
                l6 = 6;
                break;

            default:
                l6 = 7;
                break;
            }
            int i7 = GameMain.hasFeature() ? j6 : l6;
            int k7 = GameMain.hasFeature() ? l6 : j6;
            if(i7 >= 0)
            {
                Image image3 = ImageCache.getImage(i7);
                int i8 = image3.getHeight();
                g6.drawImage(image3, 7, GameMain.getScreenHeight() - i8 - 7, 20);
            }
            if(k7 >= 0)
            {
                Image image4 = ImageCache.getImage(k7);
                int l7 = image4.getWidth();
                int j8 = image4.getHeight();
                g6.drawImage(image4, GameMain.getScreenWidth() - l7 - 7, GameMain.getScreenHeight() - j8 - 7, 20);
            }
        }
        // An animation ends once every row has slid in and the old rows have slid out. animFrame
        // becomes -1, and lastFrame 1000 marks that the next slide-in must wait for the next
        // slide-out to reach its start.
        if(isAnimating())
        {
            if(slideIn && slideDone)
            {
                animFrame = -1;
                lastFrame = 1000;
            } else
            {
                animFrame++;
            }
        }
        flames.generate();
        // The clip runs from below the label or list top to one pixel above the footer, so rows
        // sliding sideways never cover the header, label or soft keys.
        int k8 = Math.max(textHeight + 14, getListTop()) + 0;
        int k9 = GameMain.getScreenWidth();
        MainMenuScreen self8 = this;
        int k10 = getFooterTop();
        g.setClip(0, k8, k9, k10 - 1 - k8);
        Graphics g7 = g;
        MainMenuScreen self9 = this;
        // Previous page's items slide out while the new page slides in
        if(isAnimating() && pendingTransition && transitioning && self9.getPose() != null)
        {
            byte abyte3[];
            // getPose gives the page being left. Its rows are drawn from its last visible index
            // upward, shifted right by 25 px per frame.
            byte byte2 = (abyte3 = self9.getPose())[4];
            int l8 = self9.getBottomY();
            int i10 = self9.getCellFromIndex(abyte3);
            slideDone = true;
            boolean flag2 = true;
            for(int j10 = abyte3[3]; j10 >= i10 && l8 >= self9.listTop; j10--)
            {
                byte abyte4[];
                if(MenuController.getType(abyte4 = self9.getCellData(abyte3[j10])) != 2 && abyte4[7] == 0 && MenuController.getType(abyte4) != 150)
                {
                    if(byte2 == 2)
                    {
                        int j11;
                        self9.drawTextList(GameMain.getStringArray(j11 = MenuController.getType(abyte4), self9.contentWidth), g7);
                    } else
                    {
                        int l10 = 0;
                        // Each row except the chosen command waits a random 0 to 9 frames before
                        // moving. Seeding with the row index times frameStep gives the same delay
                        // on every repaint until frameStep changes. Example: delay 4 at frame 6
                        // shifts the row 50 px.
                        if(abyte3[j10] != MenuController.pendingCommand)
                        {
                            GameMain.seedRandom((long)(j10 * frameStep));
                            l10 = GameMain.randomBelow(10);
                        }
                        int i11;
                        // A row whose delay has not run out stays in place, and it stops the
                        // slide-in from being released this frame.
                        if((i11 = (animFrame - l10) * 25) < 0)
                        {
                            i11 = 0;
                            flag2 = false;
                        }
                        // The slide-out counts as done only when every row has moved at least to
                        // the right margin.
                        if(i11 < GameMain.getScreenWidth() - 7)
                            slideDone = false;
                        l8 = self9.drawItem(g7, abyte4, l8, (0 - 20) + 0, i11 + 0, self9.getCurrentPage() != 26 && self9.getCurrentPage() != 16 && self9.getCurrentPage() != 17 && self9.getCurrentPage() != 18, MenuController.getType(abyte4) == 20);
                    }
                }
            }

            // Once every old row is moving, lastFrame takes the current frame, and the new page's
            // slide-in counts its frames from there. Until then animFrame - 1000 is hugely
            // negative, so the new rows stay far off to the left.
            if(flag2 && lastFrame == 1000)
                lastFrame = animFrame;
        }
        Graphics g8 = g;
        MainMenuScreen self10 = this;
        byte abyte5[] = self10.getCurrentPageData();
        int k11 = self10.getBottomY();
        int l11 = self10.listTop;
        // Keep the cursor row inside the visible window
        if(self10.getCursor() > abyte5[3])
            abyte5[3] = (byte)self10.getCursor();
        else
        if(abyte5[4] != 2)
        {
            int i12 = 0;
            // When the cursor is not below the window, the code walks up from the last visible
            // index and spends 20 px for each row-taking cell while space remains, stopping at
            // index 12. If the topmost index reached is still below the cursor, the window moves
            // up by that difference. Example: the walk stops at 16 with the cursor at 14, so the
            // last visible index drops by 2.
            for(int j12 = abyte5[3]; j12 >= 12 && k11 >= l11; j12--)
            {
                byte abyte6[] = self10.getCellData(abyte5[j12]);
                i12 = j12;
                if(isUnlocked(abyte6))
                    k11 -= 20;
            }

            if(i12 > self10.getCursor())
                abyte5[3] -= i12 - self10.getCursor();
        }
        MainMenuScreen self11 = self;
        byte abyte7[];
        // When the last visible index changes, the list is offset by the change in pixels so rows
        // glide into place. Example: moving from index 20 to 22 starts with a 40 px offset.
        if((abyte7 = self11.getCurrentPageData())[3] != self11.lastRow)
        {
            if(self11.lastRow != -1)
                self11.scrollDelta = (abyte7[3] - self11.lastRow) * 20;
            self11.lastRow = abyte7[3];
        }
        // A page change cancels the glide, so a new page never starts scrolled.
        if(self11.getCurrentPage() != self11.lastStateId)
        {
            self11.scrollDelta = 0;
            self11.lastStateId = self11.getCurrentPage();
        }
        if(self11.scrollDelta != 0)
        {
            int k12 = GameMain.sign(self11.scrollDelta);
            // Each frame removes half of the remaining offset, at least 3 px, and stops at zero
            // once the sign would flip. Example: 40, 20, 10, 5, 2, then -1, which is clamped to 0.
            self11.scrollDelta -= k12 * Math.max(Math.abs(self11.scrollDelta >> 1), 3);
            if(GameMain.sign(self11.scrollDelta) != k12)
                self11.scrollDelta = 0;
        }
        byte abyte8[];
        byte byte3 = (abyte8 = self8.getCurrentPageData())[4];
        int l12 = self8.getBottomY() + self8.scrollDelta;
        int i13 = self8.getCellFromIndex(abyte8);
        boolean flag3 = false;
        int j13 = self8.listTop;
        // While gliding, the top limit is lowered by one row so the row being revealed is drawn
        // too.
        j13 += self8.scrollDelta != 0 ? -20 : 0;
        slideIn = true;
        int k13 = abyte8[3];
        while(k13 >= i13) 
        {
            if(l12 < j13)
                break;
            // Reaching the first cell means nothing lies above the window, which suppresses the up
            // arrow below.
            if(k13 == i13)
                flag3 = true;
            byte abyte9[];
            if(isUnlocked(abyte9 = self8.getCellData(abyte8[k13])))
                if(byte3 != 2)
                {
                    int l13;
                    // During an animation, rows start 25 px times the number of frames left of
                    // eight to the left of their place. Example: animFrame - lastFrame = 3 gives
                    // -125 px. Any negative offset keeps slideIn false; otherwise the offset is 0.
                    if((l13 = (-(self8.isAnimating() ? 1 : 0) * 25 * (8 - (animFrame - lastFrame))) + 0) < 0)
                        slideIn = false;
                    else
                        l13 = 0;
                    l12 = self8.drawItem(g8, abyte9, l12, (0 - 20) + 0, l13 + 0, self8.getCurrentPage() != 16 && self8.getCurrentPage() != 17 && self8.getCurrentPage() != 18, MenuController.getType(abyte9) == 20);
                } else
                {
                    int i14;
                    self8.drawTextList(GameMain.getStringArray(i14 = MenuController.getType(abyte9), self8.contentWidth), g8);
                }
            k13--;
        }
        Graphics g9 = g;
        MainMenuScreen self14 = this;
        byte abyte10[] = self14.getCurrentPageData();
        g9.setClip(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
        // The down arrow shows while the last visible index is before the last byte of the page
        // data.
        if(abyte10[3] < abyte10.length - 1)
            self14.drawScrollArrow(g9, 1);
        if(!flag3)
            self14.drawScrollArrow(g9, 0);
        return;
    }

    /**
     * Text id 2 means the page has no label.
     */
    private boolean hasText()
    {
        return MenuController.getTextId(getCurrentPageData()) != 2;
    }

    /**
     * Loads language i, raises counter bit 0x100 and stores the options.
     */
    private void applyOption(int i)
    {
        GameMain.loadLanguage(i);
        counter |= 0x100;
        GameMain.saveOptions();
    }

    /**
     * Ranges 0, 1 and 2 cover cells 32-39, 41-48 and 50-57, the level cells on pages 16, 17 and
     * 18.
     */
    private static boolean inRange(int i, int j)
    {
        return j >= rangeMin[i] && j <= rangeMax[i];
    }

    /**
     * Leaving a level cell shows the badge of that cell's level. Byte 8 of the cell holds the
     * level id, and any other cell clears the badge.
     */
    protected final void leavePage(int i, int j)
    {
        super.leavePage(i, j);
        badgeIndex = -1;
        for(int k = 0; k < 3; k++)
            if(inRange(k, j))
            {
                byte abyte0[];
                byte byte0;
                badgeIndex = Level.getLevel(byte0 = (abyte0 = getCellData(j))[8]).getPendingTarget();
            }

    }

    protected final void onPageChanged()
    {
        paused = false;
        counter |= 0x20;
    }

    /**
     * Level cells store the chosen cell, its level id and that level's pending target for
     * showOptionsMenu and handleConfirm. Car slots 100-104 record the chosen car for page 26 and
     * leave confirm mode. Any other command goes through the switch.
     */
    protected final void setPendingCommand(int i)
    {
        super.setPendingCommand(i);
        int j = i;
        MainMenuScreen self = this;
        boolean flag = false;
        for(int k = 0; k < 3; k++)
            if(inRange(k, j))
            {
                self.lastSelection = j;
                int l = j;
                MainMenuScreen self1 = self;
                self.selectedIndex = self1.getItemType(l);
                Level ap;
                if((ap = Level.getLevel(self1.selectedIndex)) != null)
                    self1.selectedValue = ap.getPendingTarget();
                flag = true;
                break;
            }

        if(!flag)
        {
            boolean flag1 = false;
            int i1 = j;
            MainMenuScreen self2 = self;
            // The slot's cell type maps back to a car index; a type with no match leaves
            // focusIndex unchanged.
            if(i1 >= 100 && i1 <= 104)
            {
                int j1 = self2.getTypeOf(i1);
                MainMenuScreen self3 = self2;
                int k1;
                if((k1 = findLevelIndex(j1)) != -1)
                    self3.focusIndex = k1;
                self2.setConfirmMode(false);
                flag1 = true;
            }
            if(!flag1)
            {
                // Cases that return leave the main menu as it is; cases 63 and 62 break out so
                // buildMainMenu refreshes the on/off labels they change.
                switch(i)
                {
                case 64: // '@'
                    onPageChanged();
                    return;

                // 80 turns sound off, while 81 only turns it on (value 2) when it was off. Turning
                // it on away from page 23 also restarts playback with track 3.
                case 80: // 'P'
                    counter |= 0x200;
                    GameMain.setOption(2, 0);
                    return;

                case 81: // 'Q'
                    counter |= 0x200;
                    if(GameMain.getOption(2) == 0)
                    {
                        GameMain.setOption(2, 2);
                        if(getCurrentPage() != 23)
                        {
                            GameMain.stopAllPlayers();
                            GameMain.playTrack(3, false);
                        }
                        GameMain.saveOptions();
                        return;
                    }
                    return;

                // Commands 19-23 each load one language index and then grey out their own tab;
                // enterPage for page 13 uses the same pairing in reverse.
                case 21: // '\025'
                    applyOption(3);
                    setActiveTab(21);
                    return;

                case 22: // '\026'
                    applyOption(2);
                    setActiveTab(22);
                    return;

                case 23: // '\027'
                    applyOption(4);
                    setActiveTab(23);
                    return;

                case 19: // '\023'
                    applyOption(0);
                    setActiveTab(19);
                    return;

                case 59: // ';'
                    return;

                case 20: // '\024'
                    applyOption(1);
                    setActiveTab(20);
                    return;

                // Option 3 is toggled and stored, with a 100 ms vibration as feedback when it
                // becomes 1.
                case 63: // '?'
                    GameMain.toggleFlag(3);
                    GameMain.saveOptions();
                    if(GameMain.getOption(3) == 1)
                        GameMain.vibrate2(100);
                    break;

                // updateSoundOption(1) flips option 2 and saves by itself, so the following save
                // is a second write.
                case 62: // '>'
                    updateSoundOption(1);
                    GameMain.saveOptions();
                    break;

                default:
                    return;

                // Resets all levels and copies the option data, stops playback if sound ends up
                // off, then rebuilds the main menu and clears the remembered car, badge and
                // pending item.
                case 7: // '\007'
                    Level.resetAll();
                    GameMain.copyOptionsData();
                    if(GameMain.getOption(2) == 0)
                        GameMain.stopAllPlayers();
                    GameMain.saveOptions();
                    buildMainMenu();
                    focusIndex = -1;
                    badgeIndex = -1;
                    pendingItem = -1;
                    return;

                case 27: // '\033'
                    return;

                // Passes the current mode back in, so the mode is kept while the music stops and
                // counter bit 2 is raised.
                case 9: // '\t'
                    setConfirmMode(confirmMode);
                    return;

                case 11: // '\013'
                    GameMain.openCatalogUrl(0);
                    // Counter bit 4 is raised only when the catalog is enabled after the open
                    // call.
                    if(GameMain.isCatalogEnabled())
                        counter |= 4;
                    return;

                case 5: // '\005'
                    Flatout3D.instance.quit();
                    return;

                // Only raises counter bit 0x80.
                case 3: // '\003'
                    counter |= 0x80;
                    return;
                }
                buildMainMenu();
            }
        }
    }

    /**
     * A nonzero i flips option 2 between 0 and 2 and saves. Turning sound on starts track 3 (false
     * flag) when paused and track 4 (true flag) otherwise. With i = 0 only the label text in
     * string 3 is refreshed.
     */
    private void updateSoundOption(int i)
    {
        if(i != 0)
            if(GameMain.getOption(2) == 0)
            {
                GameMain.setOption(2, 2);
                if(paused)
                    GameMain.playTrack(3, false);
                else
                    GameMain.playTrack(4, true);
            } else
            {
                GameMain.setOption(2, 0);
                GameMain.stopAllPlayers();
            }
        GameMain.strings[3] = GameMain.formatWithArg(134, GameMain.getOption(2) != 0 ? GameMain.strings[21] : GameMain.strings[22]);
        if(i != 0)
            GameMain.saveOptions();
    }

    public final int getFocusIndex()
    {
        return focusIndex;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Returns the car index 0-4 whose getMaxHealthOf value equals i, or -1 when none does; page 26
     * stores these values as cell types.
     */
    private static int findLevelIndex(int i)
    {
        for(int j = 0; j < 5; j++)
            if(i == Car.getMaxHealthOf(j))
                return j;

        return -1;
    }

    /**
     * Byte 4 equal to 2 marks a page shown as wrapped text, so true means the page is a list of
     * cells that can slide.
     */
    private static boolean isUnlockedByte(byte abyte0[])
    {
        return abyte0[4] != 2;
    }

    /**
     * Runs at most once per GameMain.frameCount unless forced. frameStep rises on every run, which
     * changes the random slide-out delays.
     */
    public final void updateFrame(boolean flag)
    {
        if(lastFrameId == GameMain.frameCount && !flag)
            return;
        lastFrameId = GameMain.frameCount;
        frameStep++;
        // A slide-out is needed only when the page being left, given by getPose, was a cell list,
        // the previous call recorded pendingTransition, and the call is not forced.
        if(flag || !pendingTransition || !isUnlockedByte(getPose()))
            transitioning = false;
        else
            transitioning = true;
        pendingTransition = isUnlockedByte(getCurrentPageData());
        // Entering a cell page without a slide-out starts the slide-in at once. lastFrame 0 and
        // slideDone true let paintScreen count the eight slide-in frames from frame 0.
        if(pendingTransition && !transitioning)
        {
            animFrame = 0;
            lastFrame = 0;
            slideDone = true;
        }
        // Otherwise a finished animation is restarted with slideDone false, so the slide-out loop
        // in paintScreen must complete before it can end.
        if(!isAnimating())
        {
            animFrame = 0;
            slideDone = false;
        }
    }

    /**
     * i is the page being left and j the page entered. The layout is recomputed here from
     * getListTop, which depends on page j and its label, so the row count differs from what
     * layout() computes from the header height.
     */
    protected final void enterPage(int i, int j)
    {
        updateFrame(false);
        clearPage(i);
        fillPage(j);
        badgeIndex = -1;
        maxScroll = 0;
        scrollOffset2 = 0;
        MainMenuScreen self = this;
        contentWidth = GameMain.getScreenWidth() - 14;
        self.visibleRows = (getFooterTop() - self.getListTop() + 2) / 20;
        self.viewHeight = ((self.visibleRows * 20) - 2) + 0;
        self.listTop = self.getListTop() + (getFooterTop() - self.getListTop() - self.viewHeight >> 1);
        self.showroom.setViewport(0, 0, GameMain.getScreenWidth(), GameMain.getScreenHeight());
        self.setCellType(13, 42);
        self.setCellType(30, 57);
        switch(j)
        {
        default:
            return;

        // Page -1 only raises counter bit 0x20, and only when leaving page 20.
        case -1: 
            if(i == 20)
                counter |= 0x20;
            return;

        case 4: // '\004'
            setCursor(6);
            return;

        case 3: // '\003'
            setCursor(2);
            return;

        case 5: // '\005'
            setCursor(4);
            return;

        case 6: // '\006'
            setCursor(8);
            return;

        // Builds the about text as the app name, a newline, the template part before "%1", the app
        // version, a newline, versionText and the template part after "%1" (skipping its two
        // characters).
        case 0: // '\0'
            versionText = GameMain.strings[153];
            // The filled text is written over string 54, so its template is kept for the next visit.
            String s = aboutTemplate = GameMain.strings[54].indexOf("%1") != -1 ? GameMain.strings[54] : aboutTemplate;
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append(((MIDlet)Flatout3D.instance).getAppProperty("MIDlet-Name"));
            stringbuffer.append("\n");
            int j1 = s.indexOf("%1");
            stringbuffer.append(s.substring(0, j1));
            stringbuffer.append(((MIDlet)Flatout3D.instance).getAppProperty("MIDlet-Version"));
            stringbuffer.append("\n");
            stringbuffer.append(versionText);
            stringbuffer.append(s.substring(j1 + 2, s.length()));
            GameMain.strings[54] = stringbuffer.toString();
            return;

        case 14: // '\016'
            showInfo();
            return;

        // Fills car slots 100-104. Each unlocked level gets its car's getMaxHealthOf value as type
        // and becomes selectable, and k records the first slot filled this way.
        case 26: // '\032'
            MainMenuScreen self1 = this;
            int k = -1;
            int l = 0;
            for(int i1 = 0; i1 < 5; i1++)
                if(Level.isUnlocked(i1))
                {
                    if(k == -1)
                        k = l;
                    self1.setCellType(100 + l, Car.getMaxHealthOf(i1));
                    MenuController.setSelectable(self1.getCellData(100 + l));
                    l++;
                } else
                if(!allUnlocked)
                {
                    self1.setCellType(100 + l, 150);
                    MenuController.clearSelectable(self1.getCellData(100 + l));
                    l++;
                }

            if(allUnlocked)
            {
                for(int j2 = l; j2 < 5; j2++)
                {
                    self1.setCellType(100 + j2, 150);
                    MenuController.clearSelectable(self1.getCellData(100 + j2));
                }

            }
            // With no remembered car the showroom shows the first unlocked one; otherwise the
            // cursor moves to the slot holding the remembered car.
            if(self1.focusIndex == -1)
            {
                int k1 = findLevelIndex(MenuController.getType(self1.getCellData(100 + k)));
                self1.itemIndex = k1;
                self1.showroom.selectCar(k1);
            } else
            {
                for(int l1 = 0; l1 < l; l1++)
                    if(findLevelIndex(MenuController.getType(self1.getCellData(100 + l1))) == self1.focusIndex)
                    {
                        self1.setCursor(100 + l1);
                        break;
                    }

                self1.itemIndex = self1.focusIndex;
                self1.showroom.selectCar(self1.focusIndex);
            }
            return;

        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
            // Pages 16, 17 and 18 map to ranges 0, 1 and 2. The page is stored in savedState so
            // handleConfirm and showOptionsMenu can come back to it.
            refreshRange(j - 16);
            savedState = j;
            // A pending selection from showOptionsMenu is restored once on its own page, then cleared.
            if(pendingSelection != 0 && restoreState == j)
            {
                setCursor(pendingSelection);
                leavePage(0, pendingSelection);
                pendingSelection = 0;
                restoreState = 0;
            }
            return;

        case 21: // '\025'
            for(int i2 = 0; i2 < 3; i2++)
            {
                refreshRange(i2);
                byte abyte0[] = getCellData(70 + i2);
                // Cells 70-72 lead to pages 16-18 and are selectable only when their page has a
                // selectable cell.
                if(hasSelectableChild(16 + i2))
                    MenuController.setSelectable(abyte0);
                else
                    MenuController.clearSelectable(abyte0);
            }

            return;

        case 20: // '\024'
            GameMain.stopAllPlayers();
            setCellState(20, -1, -1);
            return;

        case 19: // '\023'
            buildMainMenu();
            return;

        // Highlights the tab for the current language: language 0-4 maps to cells 19, 20, 22, 21
        // and 23, the reverse of the commands in setPendingCommand.
        case 13: // '\r'
            int i3 = 19;
            switch(GameMain.language)
            {
            case 0: // '\0'
                i3 = 19;
                break;

            case 1: // '\001'
                i3 = 20;
                break;

            case 2: // '\002'
                i3 = 22;
                break;

            case 3: // '\003'
                i3 = 21;
                break;

            case 4: // '\004'
                i3 = 23;
                break;
            }
            setActiveTab(i3);
            return;
        }
    }

    /**
     * Reads byte 8 unsigned but keeps -1 as a marker, since a plain & 0xff would turn it into 255.
     */
    private int getItemType(int i)
    {
        byte abyte0[];
        if((abyte0 = getCellData(i))[8] == -1)
            return -1;
        else
            return abyte0[8] & 0xff;
    }

    /**
     * Refreshes each level cell in range i: its type becomes the level's icon id, and active
     * levels become unselectable and locked while others become selectable. It then calls
     * setCellState for page 16 + i with 21 and cell 70 + i.
     */
    private void refreshRange(int i)
    {
        int j = (rangeMax[i] - rangeMin[i]) + 1;
        for(int k = 0; k < j; k++)
        {
            byte abyte0[];
            byte byte0;
            Level ap = Level.getLevel(byte0 = (abyte0 = getCellData(rangeMin[i] + k))[8]);
            MenuController.setType(abyte0, ap.iconId);
            if(ap.isActive())
                MenuController.clearSelectable(abyte0);
            else
                MenuController.setSelectable(abyte0);
            if(ap.isActive())
                MenuController.setLocked(abyte0);
        }

        setCellState(i + 16, 21, i + 70);
    }

    /**
     * Without a catalog URL, cell 27 is hidden and made unselectable.
     */
    public final void showInfo()
    {
        if(GameMain.getCatalogUrl() == null)
        {
            MenuController.clearSelectable(getCellData(27));
            setCellType(27, 2);
        }
    }

    /**
     * ai holds string ids for row names, al the matching values, and flag formats the values as
     * times. i chooses the badge and the text in string 41 (a negative i stops early), s is an
     * optional message for cell 1, and k is a car index or -1.
     */
    public final void showOptionsMenu(int ai[], long al[], int i, int j, boolean flag, String s, int k)
    {
        boolean flag1 = Level.allVisited();
        // Outside confirm mode the Back target is worked out. It is normally the level just
        // played, but if the next entry in navigationTable holds a level that is not active, the
        // target moves to that entry, which may be on the next page. Example: after cell 35, an
        // inactive level at 36 makes page 16, cell 36 the target.
        if(!confirmMode)
        {
            MainMenuScreen self1 = this;
            restoreState = self1.savedState;
            pendingSelection = self1.lastSelection;
            for(int l = 0; l < navigationTable.length - 1; l++)
            {
                int i1;
                Level ap1;
                if(navigationTable[l][1] == self1.lastSelection && !(ap1 = Level.getLevel(i1 = self1.getItemType(navigationTable[l + 1][1]))).isActive())
                {
                    self1.restoreState = navigationTable[l + 1][0];
                    self1.pendingSelection = navigationTable[l + 1][1];
                }
            }

        }
        String as[] = new String[al.length];
        int j1 = 0;
        String s1 = GameMain.formatTime(0);
        // The value column is as wide as the widest value. Times are measured with formatTime(0),
        // so every time is taken as one fixed width.
        for(int k1 = 0; k1 < al.length; k1++)
        {
            int i2;
            if(flag)
            {
                as[k1] = GameMain.formatTime((int)al[k1]);
                i2 = BitmapFont.stringWidth(s1);
            } else
            {
                as[k1] = (new StringBuffer()).append("").append(al[k1]).toString();
                i2 = BitmapFont.stringWidth(as[k1]);
            }
            if(i2 > j1)
                j1 = i2;
        }

        int i3;
        // i3 is the width left for names, and j3 the same space counted in space characters, which
        // is passed into each row's text.
        int j3 = (i3 = contentWidth - j1) / BitmapFont.charWidth(' ');
        for(int i4 = 0; i4 < ai.length; i4++)
        {
            int j4 = i4 + 75;
            setCellType(j4, i4 + 3);
            // Cell 75 + n gets type n + 3, the same index whose string is rewritten here. With
            // more than one row each name is numbered, so room for "0. " is kept.
            if(ai.length > 1)
            {
                String s2 = BitmapFont.ellipsize(GameMain.strings[ai[i4]], i3 - BitmapFont.stringWidth("0. "), "...");
                GameMain.strings[i4 + 3] = GameMain.formatString(129, (new StringBuffer()).append("").append(i4 + 1).toString(), s2, (new StringBuffer()).append("").append(j3).toString(), (new StringBuffer()).append("").append(as[i4]).toString());
            } else
            {
                String s3 = BitmapFont.ellipsize(GameMain.strings[ai[i4]], i3 - BitmapFont.charWidth(' '), "...");
                // A single row is built as the name, the two characters backslash and t, the space
                // count, a space and the value.
                String s4 = (new StringBuffer()).append(s3).append("\\t").append(j3).append(" ").append(flag ? GameMain.formatTime((int)al[i4]) : (new StringBuffer()).append("").append(al[i4]).toString()).toString();
                GameMain.strings[i4 + 3] = s4;
            }
            MenuController.setSelectable(getCellData(j4));
        }

        // Unused rows up to the fourth are hidden with type 2.
        for(int k3 = ai.length; k3 < 4; k3++)
            setCellType(k3 + 75, 2);

        byte abyte0[] = getCellData(73);
        // Cell 73 leads to page 14 in confirm mode and to the computed Back target otherwise.
        if(confirmMode)
            MenuController.setCellArgs(abyte0, 1, 14);
        else
            MenuController.setCellArgs(abyte0, 1, restoreState);
        setCellType(74, 2);
        if(i < 0)
        {
            GameMain.strings[41] = GameMain.strings[40];
            return;
        }
        // When all levels are visited and the chosen level had no pending target, string 141 is
        // put before the message, or becomes the message.
        if(flag1 && selectedValue == -1)
            if(s == null)
            {
                s = GameMain.strings[141];
            } else
            {
                s = (new StringBuffer()).append(GameMain.strings[141]).append("\n\n").append(s).toString();
            }
        badgeIndex = i;
        if(i == 0)
            GameMain.strings[41] = GameMain.strings[39];
        else
            GameMain.strings[41] = GameMain.strings[1];
        if(!confirmMode)
        {
            Level.saveGame();
            if(s != null)
            {
                byte abyte1[];
                // The message goes into cell 1's label, and the given car is shown by the showroom
                // on page 1 and remembered for page 26.
                MenuController.setLabel(abyte1 = getCellData(1), 10, s);
                pendingItem = k;
                if(pendingItem != -1)
                {
                    showroom.selectCar(pendingItem);
                    focusIndex = pendingItem;
                }
                MenuController.setCellArgs(abyte1, 1, restoreState);
            }
            if(s != null)
                initCell(73, 1, 1);
        }
    }

    /**
     * Cell 61 is unselectable when page 19's byte 1 is 20. The labels of cells 62 and 63 show
     * options 2 and 3 as strings 21 or 22 (on or off, by the nonzero test).
     */
    private void buildMainMenu()
    {
        byte abyte0[];
        if((abyte0 = getPageData(19))[1] == 20)
            MenuController.clearSelectable(getCellData(61));
        else
            MenuController.setSelectable(getCellData(61));
        setCellType(59, 2);
        setCellLabel(62, 8, GameMain.formatWithArg(133, GameMain.getOption(2) != 0 ? GameMain.strings[21] : GameMain.strings[22]));
        setCellLabel(63, 9, GameMain.formatWithArg(131, GameMain.getOption(3) != 0 ? GameMain.strings[21] : GameMain.strings[22]));
        updateSoundOption(0);
    }

    /**
     * Makes all five language cells selectable except the active one and moves the cursor off it:
     * 22 goes to 21, 21 to 23, 20 to 22, 19 to 20 and 23 to 19. Nothing changes when
     * skipAnimations is set.
     */
    private void setActiveTab(int i)
    {
        if(skipAnimations)
            return;
        MenuController.setSelectable(getCellData(19));
        MenuController.setSelectable(getCellData(20));
        MenuController.setSelectable(getCellData(22));
        MenuController.setSelectable(getCellData(21));
        MenuController.setSelectable(getCellData(23));
        MenuController.clearSelectable(getCellData(i));
        switch(i)
        {
        case 22: // '\026'
            setCursor(21);
            break;

        case 21: // '\025'
            setCursor(23);
            break;

        case 20: // '\024'
            setCursor(22);
            break;

        case 19: // '\023'
            setCursor(20);
            break;

        case 23: // '\027'
            setCursor(19);
            break;
        }
    }

    /**
     * Shows page 24 with the cursor on cell 79, only on the first call.
     */
    public final void load()
    {
        if(!loaded)
        {
            MainMenuScreen self = this;
            fillPage(24);
            self.setPage(24);
            self.setCursor(79);
            loaded = true;
        }
    }

    /**
     * Called when the splash screens end: drops any command queued by the keys that skipped them.
     */
    public final void finish()
    {
        resetCounter();
    }

    public final boolean isConfirmMode()
    {
        return confirmMode;
    }

    /**
     * Maps page bytes 6 and 7 to string ids for the soft-key captions.
     */
    private static final int messageIds[] = {
        20, 142, 143
    };
    /**
     * Pairs of page and level cell in play order; showOptionsMenu moves from an entry to the one
     * after it.
     */
    private static final int navigationTable[][] = {
        {
            16, 32
        }, {
            16, 33
        }, {
            16, 34
        }, {
            16, 35
        }, {
            16, 36
        }, {
            16, 37
        }, {
            16, 38
        }, {
            16, 39
        }, {
            17, 41
        }, {
            17, 42
        }, {
            17, 43
        }, {
            17, 44
        }, {
            17, 45
        }, {
            17, 46
        }, {
            17, 47
        }, {
            17, 48
        }, {
            18, 50
        }, {
            18, 51
        }, {
            18, 52
        }, {
            18, 53
        }, {
            18, 54
        }, {
            18, 55
        }, {
            18, 56
        }, {
            18, 57
        }
    };
    /**
     * Paired with rangeMax: range n covers the level cells on page 16 + n.
     */
    private static final int rangeMin[] = {
        32, 41, 50
    };
    private static final int rangeMax[] = {
        39, 48, 57
    };
    /**
     * Page whose level cell was last chosen; handleConfirm and showOptionsMenu return to it.
     */
    private int savedState;
    private int selectedIndex;
    private int selectedValue;
    /**
     * restoreState and pendingSelection are the page and cell enterPage restores once, on the next
     * visit to that page.
     */
    private int restoreState;
    private int pendingSelection;
    private int lastSelection;
    private int focusIndex;
    private CarShowroom showroom;
    private int itemIndex;
    private int badgeIndex;
    private boolean active;
    private int pendingItem;
    private boolean paused;
    private boolean exitAllowed;
    private FlameEffect flames;
    /**
     * When true, setActiveTab leaves the language tabs as they are.
     */
    public boolean skipAnimations;
    private int contentWidth;
    private int viewHeight;
    private int visibleRows;
    private int scrollOffset2;
    private int scrollTick;
    private int scrollDir;
    private int maxScroll;
    private int listTop;
    private boolean confirmMode = false;
    private int scrollDelta = 0;
    private int lastRow = -1;
    private int lastStateId = -1;
    /**
     * One row of screen width and 20 px, reused for every overlaid or tinted row.
     */
    private int rowPixels[] = new int[GameMain.getScreenWidth() * 20];
    /**
     * animFrame counts frames of the slide animation, and -1 means no animation; lastFrame is the
     * frame the slide-in counts from, with 1000 meaning not yet known.
     */
    private static int animFrame = 0;
    private static int lastFrame = 0;
    private static boolean slideIn = true;
    private static boolean slideDone = true;
    private static boolean transitioning = false;
    private static boolean pendingTransition = false;
    private static int FLAG_TEXT = 1;
    private static int FLAG_PLAIN = 2;
    private static int FLAG_TINT = 4;
    private static int FLAG_JITTER = 8;
    private static int FLAG_BAR = 16;
    private static int FLAG_OVERLAY = 32;
    private int textHeight;
    /**
     * Starts at 1000 and rises by one per updateFrame, which varies the random slide-out delays
     * between page changes.
     */
    private static int frameStep = 1000;
    private static int lastFrameId = 0;
    private static String versionText = new String();
    private static String aboutTemplate;
    /**
     * Decides how locked car slots are placed on page 26; see enterPage.
     */
    private static boolean allUnlocked = true;
    private boolean loaded;

    static 
    {
        new Random(100L);
    }
}
