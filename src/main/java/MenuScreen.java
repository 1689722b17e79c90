/*
 * Runs the game's menu screens as a stack of numbered UI states, each with enter, update and draw
 * routines chosen by a switch on the state number. The static initializer reads sprite specs and
 * layout frames from one resource and images from another, then caches every marker rectangle
 * found in the layouts, so these loads must finish before any lookup or draw. Callers push a
 * state, call updateState each tick so only the top state reads KeyInput, and call renderStates to
 * paint every stacked state from bottom to top. Screens share static fields such as scrollY, the
 * cursor arrays and the popup flags.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * One spec per sprite id. For drawable sprites, [0] is the index into images, [1] and [2] go
     * to the image blit, [3] and [4] are the width and height used for centring, and an optional
     * [5] is the transform. A negative [0] marks a layout rectangle that is not drawn, and
     * buildLayoutCache reads its width and height from [4] and [5].
     */
    public static short[][] spriteData;
    /**
     * Indexed [state][layer][frame]. Each frame is a flat run of short triples (sprite id, x
     * offset, y offset), and the offsets are measured from the centre of the anchor rect.
     */
    public static short[][][][] layoutData;
    /**
     * Maps the decimal string of (state << 16 | layer << 8 | frame) to rows of {id, x, y, width,
     * height}. Only frames that place at least one negative-id sprite get an entry, so
     * lookupLayout returns null for any other key.
     */
    private static Hashtable frameCache;
    /**
     * Same {id, x, y, width, height} shape as the cached rects. Its centre (120, 160) is the
     * anchor that buildLayoutCache also assumes, which keeps cached rectangles aligned with
     * sprites drawn through drawLayout.
     */
    private static final int[] screenBounds = {0, 0, 0, 240, 320};
    /**
     * Filled by loadImages at the slot index stored in the resource, so those indices must stay
     * below 15. A slot stays null if its entry is missing or fails to decode.
     */
    public static Image[] images = new Image[15];
    /**
     * Always equals stateStack[stackIndex] while the stack is non-empty, and -1 once it is empty,
     * so dispatchUpdate then does nothing.
     */
    private static int currentState = -1;
    /**
     * Holds at most 15 states. Entries at positions above stackIndex are stale and are never read.
     */
    private static int[] stateStack = new int[15];
    private static int stackIndex = -1;
    /**
     * Set through setPlayer. The sell, bag, skill and store screens read and change this Hero,
     * while the equipment and system screens read GameState.player instead.
     */
    private static Hero player;
    private static final String[] mainMenuLabels;
    private static byte[] mainMenuCursor;
    private static final String[] titleMenuLabels;
    private static byte[] titleMenuCursor;
    /**
     * While true, updateTitleMenu handles only confirm (quit the game) or back (cancel), and
     * drawTitleMenu overlays the question.
     */
    private static boolean confirmingExit;
    public static int[] scrollLimits;
    /**
     * Shared vertical offset for every scrolling text box. Draw methods lower it by 1 or 3 each
     * frame and reset it once -scrollY passes the height drawWrappedText reports. Because every
     * screen shares it, each screen resets it on entry and whenever the selection changes.
     */
    private static int scrollY;
    public static byte[] inGameMenuCursor;
    public static final String[] inGameMenuLabels;
    public static int inGameMenuIndex;
    private static int[] equipSlots;
    private static String[] equipDescriptions;
    /**
     * Forge level of the piece in equip slot 0. Each successful forge adds one, and from level 5
     * on a forge can fail (see updateShopMenu).
     */
    public static int redSwordUses;
    public static int flySwordUses;
    /**
     * Accumulated forge bonuses, one entry per statNames index. They are added from
     * ItemData.getBonusStats and listed in that slot's description by enterEquipMenu.
     */
    public static int[] redSwordStats;
    public static int[] flySwordStats;
    /**
     * Position i names player.stats[i] for i from 0 to 8. statDelta, redSwordStats and
     * flySwordStats use the same order, which is what lets the result messages name each change.
     */
    private static final String[] statNames;
    private static int[] equipIcons;
    private static int equipCursor;
    private static boolean equipPopupOpen;
    public static int systemMenuCursor;
    public static boolean itemMenuOpen;
    public static boolean sellPopupOpen;
    public static boolean levelTooLowPopup;
    public static boolean equipSuccessPopup;
    public static boolean enhanceSuccessPopup;
    public static int itemMenuChoice;
    /**
     * Held at 1 between sell popups. drawShopMenu multiplies the row's price by it, so the price
     * box shows the total for the chosen amount.
     */
    public static int sellQuantity;
    /**
     * Rows built by rebuildShopList: [0] name with "X" and count, [1] half the item price, [2]
     * description, [3] icon id, [4] item key, [5] kind (0 equipment, 1 bag item), [6] count that
     * can be sold.
     */
    public static String[][] shopRows;
    /**
     * Before putOnEquip it holds a copy of the first nine stats; afterwards each entry holds new
     * minus old. For example, stats[1] going from 10 to 15 leaves 5 there, which adds statNames[1]
     * + "+5;" to messageText.
     */
    public static int[] statDelta;
    public static String messageText;
    public static int shopIndex;
    /**
     * One seven-byte paged cursor per entry of itemCategories, in the layout described at
     * initPagedCursor.
     */
    public static byte[][] subMenuStates;
    /**
     * Horizontal cursor over itemCategories. Its selection is copied into subMenuIndex every bag
     * tick, which picks both the paged cursor and the row list.
     */
    public static byte[] mainCursor;
    public static boolean itemUsePopupOpen;
    public static boolean itemDiscardPopupOpen;
    public static byte subMenuIndex;
    public static byte[] popupCursor;
    private static final String[] itemCategories;
    private static final String[] itemUseOptions;
    private static final String[] confirmOptions;
    /**
     * categoryRows[c] holds the rows for bag category c: [0] "key name", [1] " X count", [2]
     * description. rebuildBagLists refills them.
     */
    public static String[][][] categoryRows;
    public static byte[] shopCursor;
    public static String[][] skillRows;
    public static byte[] skillCursor;
    private static int skillScrollOffset;
    private static int skillCursorIndex;
    public static int storeSelection;
    public static int purchaseQuantity;
    public static int purchaseTimer;
    public static byte[] buyCursor;
    public static boolean purchaseSuccessPopup;
    public static boolean storePopupOpen;
    private static ItemData[] storeItemObjects;
    /**
     * Rows built by rebuildStoreList: [0] name, [1] full price, [2] description, [3] icon id, [4]
     * the item's values[3], whose bits 12-15 pick where a purchase goes.
     */
    public static String[][] storeRows;
    public static byte[] tradeCursor;
    /**
     * The scroll start value for the current screen. Moving the selection copies it back into
     * scrollY so the new description scrolls from its start.
     */
    private static int savedScrollY;
    /**
     * drawX, drawY and the lastDraw and sweep fields are drawAnimatedBorder's state. The sweep
     * positions survive between frames and restart only when the border moves.
     */
    public static int drawX;
    public static int sweepX;
    public static int lastDrawX;
    public static int drawY;
    public static int lastDrawY;
    public static int sweepY;
    // Bag-page window slots in GameState.effectSlots (-1 = none), their styles (stored in [5] only)
    // and the store MenuScreen shows.
    private static int bagCategoryWindow = -1, bagItemWindow = -1, bagPopupWindow = -1;
    private static final int panelWindowStyle = 0, popupWindowStyle = 1;
    /**
     * Read through getShopId by both the store and the skill screens to pick which item set
     * ItemData.loadShopItems returns.
     */
    public static byte shopId;

    // Simple cursor: [0] selection, [1] item count, [2] orientation (0 horizontal, 1 vertical).
    private static void initCursor(byte[] cursor, int itemCount, int orientation) {
        cursor[0] = 0;
        cursor[1] = (byte) itemCount;
        cursor[2] = (byte) orientation;
    }

    // Paged cursor. Field semantics:
    //   [0] itemIndex         item index within current page
    //   [1] pageIndex         current page
    //   [2] totalPages        total pages
    //   [3] itemsPerPage      items per page
    //   [4] itemsLastPage     items on last page
    //   [5], [6]              extra settings, carried over when the cursor is rebuilt
    private static void initPagedCursor(byte[] cursor, int totalItems, int itemsPerPage, byte leftKey, byte rightKey) {
        cursor[0] = 0;
        cursor[1] = 0;
        // Worked example: 7 items at 3 per page gives 7 / 3 = 2 pages, plus one for the remainder,
        // so 3 pages with 7 % 3 = 1 item on the last page.
        byte pages = (byte) (totalItems / itemsPerPage);
        if (totalItems % itemsPerPage != 0) pages++;
        cursor[2] = pages;
        cursor[3] = (byte) itemsPerPage;
        byte lastPage = (byte) (totalItems % itemsPerPage);
        // An exact multiple leaves a remainder of 0, so the last page is full instead. For
        // example, 6 items at 3 per page gives 2 pages with 3 on the last. With 0 items, both the
        // page count and the last-page count stay 0.
        if (totalItems != 0 && totalItems % itemsPerPage == 0) lastPage = cursor[3];
        cursor[4] = lastPage;
        cursor[5] = leftKey;
        cursor[6] = rightKey;
    }

    // Update the paged cursor's item count (handles cursor wrap/reset when list shrinks).
    private static void setPageItemCount(byte[] cursor, int totalItems) {
        // An empty list zeroes the selection and page counts but keeps itemsPerPage and the
        // settings in [5] and [6], so a later non-empty count can rebuild the cursor from them.
        if (totalItems == 0) {
            cursor[0] = 0;
            cursor[1] = 0;
            cursor[2] = 0;
            cursor[4] = 0;
            return;
        }
        byte prevPages = cursor[2];
        // If the selection is on the last item of the last page and the list has shrunk, it steps
        // back one item. A step below 0 goes to the end of the page, and the page-index check that
        // follows pulls it back a page. For example, with 3 per page, 7 items and the cursor at
        // page 2 item 0, dropping to 6 items moves it to item 2 and then to page 1, which is
        // absolute index 5, the new last item.
        if (cursor[1] == cursor[2] - 1 && totalItems < (cursor[2] - 1) * cursor[3] + cursor[4] && cursor[0] == cursor[4] - 1) {
            cursor[0]--;
            if (cursor[0] < 0) cursor[0] = (byte) (cursor[3] - 1);
        }
        cursor[2] = (byte) (totalItems / cursor[3]);
        if (totalItems % cursor[3] != 0) cursor[2]++;
        // The page index drops only when the page count fell and the total is below the old count,
        // and it never goes below 0.
        if (cursor[2] < prevPages && totalItems < (prevPages - 1) * cursor[3] + cursor[4]) {
            cursor[1]--;
            if (cursor[1] < 0) cursor[1] = 0;
        }
        cursor[4] = (byte) (totalItems % cursor[3]);
        if (totalItems % cursor[3] == 0) cursor[4] = cursor[3];
        // Last resort: if the selection still points past the end, the cursor is rebuilt at the
        // first item, keeping items per page and the [5] and [6] settings.
        if (getAbsoluteIndex(cursor) > (cursor[2] - 1) * cursor[3] + cursor[4]) {
            initPagedCursor(cursor, totalItems, cursor[3], cursor[5], cursor[6]);
        }
    }

    // Advance the paged cursor and check for confirm/back.
    // Returns: 0 otherwise, -1 confirm, -2 back/cancel.
    private static int handlePagedInput(byte[] cursor) {
        // The keys are checked in a fixed order and only the first pressed one acts, so a movement
        // press in the same tick hides confirm or back.
        if (KeyInput.isPressed(2)) {
            // Next item
            if (cursor[2] <= 0) return 0;
            cursor[0]++;
            // Going past the last item of a page moves to the first item of the next page. Going
            // past the last page wraps to page 0.
            if (cursor[0] > getPageItemCount(cursor) - 1) {
                cursor[0] = 0;
                cursor[1]++;
                if (cursor[1] > cursor[2] - 1) cursor[1] = 0;
            }
        } else if (KeyInput.isPressed(1)) {
            // Previous item
            if (cursor[2] <= 0) return 0;
            cursor[0]--;
            if (cursor[0] < 0) {
                cursor[1]--;
                // Stepping back from the first item of page 0 wraps to the last item of the last
                // page, found from cursor[4] because that page may be partly filled.
                if (cursor[1] < 0) {
                    cursor[1] = (byte) (cursor[2] - 1);
                    cursor[0] = (byte) (cursor[4] - 1);
                } else {
                    cursor[0] = (byte) (cursor[3] - 1);
                }
            }
        } else if (KeyInput.isPressed(20480)) {
            return -1;
        } else if (KeyInput.isPressed(8192)) {
            return -2;
        }
        return 0;
    }

    private static byte getPageItemCount(byte[] cursor) {
        // Only the last page can be short. Every other page holds itemsPerPage items.
        if (cursor[1] == cursor[2] - 1) return cursor[4];
        return cursor[3];
    }

    private static byte getAbsoluteIndex(byte[] cursor) {
        // The absolute index across all pages, narrowed to byte like the fields it is built from.
        return (byte) (cursor[1] * cursor[3] + cursor[0]);
    }

    private static void resetCursorX(byte[] cursor) {
        cursor[0] = 0;
    }

    // Simple linear cursor with wrap-around (cursor[2]==0 horizontal, ==1 vertical).
    private static int pollMenuInput(byte[] cursor) {
        int result = 0;
        // Orientation decides the keys: horizontal cursors step back on 4 and forward on 8,
        // vertical ones on 1 and 2. Both directions are tested, so they can cancel out in one
        // tick. For example, with 5 entries, stepping back from 0 gives 4 and stepping forward
        // from 4 gives 0.
        if (cursor[2] == 0 && KeyInput.isPressed(4) || cursor[2] == 1 && KeyInput.isPressed(1)) {
            cursor[0]--;
            cursor[0] = (byte) (cursor[0] < 0 ? cursor[1] - 1 : cursor[0]);
        }
        if (cursor[2] == 0 && KeyInput.isPressed(8) || cursor[2] == 1 && KeyInput.isPressed(2)) {
            cursor[0]++;
            cursor[0] = (byte) (cursor[0] > cursor[1] - 1 ? 0 : cursor[0]);
        }
        // Confirm is checked before back, so a tick with both pressed reports confirm.
        if (KeyInput.isPressed(20480)) {
            result = -1;
        } else if (KeyInput.isPressed(8192)) {
            result = -2;
        }
        return result;
    }

    private static int[][] lookupLayout(int key) {
        // The key is turned into its decimal string, matching how buildLayoutCache stores entries.
        return (int[][]) frameCache.get(String.valueOf(key));
    }

    private static void buildLayoutCache() {
        frameCache = new Hashtable();
        Hashtable sharedSprites = new Hashtable();
        for (int si = 0; si < spriteData.length; si++) {
            // Sprites with a negative image index are the layout rectangles that the screens
            // position their content by, so only those are collected.
            if (spriteData[si][0] < 0) {
                sharedSprites.put(String.valueOf(si), spriteData[si]);
            }
        }
        // Without any marker sprites the cache stays empty, and every lookupLayout call returns
        // null.
        if (sharedSprites.size() == 0) return;

        for (int state = 0; state < layoutData.length; state++) {
            for (int layer = 0; layer < layoutData[state].length; layer++) {
                for (int frame = 0; frame < layoutData[state][layer].length; frame++) {
                    Vector frameRows = new Vector();
                    // Slots are triples, so the slot count is the length divided by three. A frame
                    // shorter than one triple still checks its first short as a sprite id.
                    int maxSlot = layoutData[state][layer][frame].length / 3;
                    if (maxSlot == 0) maxSlot = 1;
                    for (int slot = 0; slot < maxSlot; slot++) {
                        String sharedKey = String.valueOf(layoutData[state][layer][frame][slot * 3]);
                        if (sharedSprites.containsKey(sharedKey)) {
                            short[] sharedDef = (short[]) sharedSprites.get(sharedKey);
                            short imgIdx = sharedDef[0];
                            short sx = sharedDef[4];
                            short sy = sharedDef[5];
                            short ox = layoutData[state][layer][frame][slot * 3 + 1];
                            short oy = layoutData[state][layer][frame][slot * 3 + 2];
                            // The offset is relative to the screen centre and is turned into a
                            // top-left corner. For example, ox = -50 and width 40 gives -50 - 20 +
                            // 120 = 50. Rows keep slot order, and the screens rely on that order,
                            // such as row 0 being the panel background.
                            frameRows.addElement(new int[]{imgIdx, ox - (sx >> 1) + 120, oy - (sy >> 1) + 160, sx, sy});
                        }
                    }
                    // Frames without marker sprites get no entry, so looking them up returns null.
                    if (frameRows.size() == 0) continue;
                    int[][] rows = new int[frameRows.size()][5];
                    for (int ri = 0; ri < rows.length; ri++) {
                        rows[ri] = (int[]) frameRows.elementAt(ri);
                    }
                    // Each part must stay below 256 to survive the unpacking in drawLayoutSprites.
                    // For example, state 2, layer 8 and frame 0 give 0x20800, the in-game menu
                    // key.
                    frameCache.put(String.valueOf((state << 16) | (layer << 8) | frame), rows);
                }
            }
        }
    }

    private static void drawLayoutSprites(Graphics layoutGraphics, int frameKey, int[] anchor) {
        // Unpacks the key built by buildLayoutCache. For example, 0x20801 gives state 2, layer 8,
        // frame 1.
        int state = (frameKey >> 16) & 0xFF;
        int layer = (frameKey >> 8) & 0xFF;
        int frame = (frameKey >> 0) & 0xFF;
        // The anchor's centre. Sprite offsets are relative to it, just as the cached rects are
        // relative to the screen centre.
        int cx = anchor[1] + (anchor[3] >> 1);
        int cy = anchor[2] + (anchor[4] >> 1);
        short[] slots = layoutData[state][layer][frame];
        int slotIdx = 0;
        int len = slots.length;
        // Each slot is three shorts: sprite id, x offset, y offset.
        while (slotIdx < len) {
            short spriteId = slots[slotIdx++];
            short[] spec = spriteData[spriteId];
            // Marker rectangles are not drawn, but their two offset shorts must still be skipped
            // to keep the triples aligned.
            if (spec[0] < 0) {
                slotIdx++;
                slotIdx++;
                continue;
            }
            int transform = 0;
            if (spec.length > 5) transform = spec[5];
            short offX = slots[slotIdx++];
            short offY = slots[slotIdx++];
            if (images[spec[0]] == null) {
                System.out.println("UI image=null! subImgID=" + spriteId);
                System.out.println("\tid=" + state + "  state=" +
                        layer + "  frameID=" + frame);
            }
            // The sprite is centred on centre plus offset by subtracting half its width and
            // height, then drawn with anchor 20 (TOP|LEFT). This is the same arithmetic
            // buildLayoutCache uses.
            GameState.drawImageRotated(layoutGraphics, images[spec[0]], spec[1], spec[2],
                    spec[3], spec[4], cx + offX - (spec[3] >> 1),
                    cy + offY - (spec[4] >> 1), 20, transform);
        }
    }

    // Draws a layout frame anchored to the full screen.
    private static void drawLayout(Graphics g, int frameKey) {
        drawLayoutSprites(g, frameKey, screenBounds);
    }

    // Draws text wrapped to the rect ('&' starts a new line); returns the height used.
    private static int drawWrappedText(Graphics g, String text, int offsetY, int[] frame, int anchor) {
        String found = null;
        int width = 0;
        int currentX = frame[1];
        int currentY = frame[2];
        int maxWidth = frame[3];
        int visibleHeight = 0;
        int maxHeight = frame[4];
        int begin = 0;
        // Only text that does not fit the rect scrolls by offsetY.
        boolean allowNudge = Tables.charWidth * text.length() * (Tables.lineHeight + 2) > maxHeight * maxWidth;
        for (int i = 0; i < text.length(); i++) {
            // Widths add up per character with the current font. A line ends at '&', when the
            // width passes the rect width, or at the last character.
            width += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                found = text.substring(begin, i - 1 + 1);
                begin = i + 1;
                width = 0;
            } else if (width > maxWidth) {
                // The overflowing character is stepped back over, so it starts the next line. The
                // emitted line ends just before it.
                i--;
                found = text.substring(begin, i + 1);
                width = 0;
                begin = i + 1;
            } else if (i == text.length() - 1) {
                found = text.substring(begin, i + 1);
                width = 0;
            }
            if (found == null) continue;
            if (!allowNudge) {
                // The clip confines each line to the rect and is reset to the full 240x320 screen
                // after every line, so callers get an unclipped Graphics back.
                g.setClip(frame[1], frame[2], frame[3], frame[4]);
                // Each line is placed inside a rect of one line step at the current y, so the
                // anchor positions it within that line and not within the whole box.
                int[] pen = computeTextAnchor(new int[]{-1, currentX, currentY, frame[3], Tables.lineHeight + 2}, anchor);
                g.drawString(found, pen[0], pen[1], anchor);
                currentY += Tables.lineHeight;
                visibleHeight += Tables.lineHeight;
                found = null;
            } else {
                g.setClip(frame[1], frame[2], frame[3], frame[4]);
                int[] pen = computeTextAnchor(new int[]{-1, currentX, currentY, frame[3], Tables.lineHeight + 2}, anchor);
                g.drawString(found, pen[0], pen[1] + offsetY, anchor);
                // Scrolling text steps lineHeight + 2 per line and static text only lineHeight.
                // The sum returned is what callers compare with -scrollY to restart the scroll.
                currentY += Tables.lineHeight + 2;
                visibleHeight += Tables.lineHeight + 2;
                found = null;
            }
            g.setClip(0, 0, 240, 320);
        }
        return visibleHeight;
    }

    // Returns the pen position inside a rect for a Graphics anchor.
    private static int[] computeTextAnchor(int[] button, int style) {
        int[] pos = new int[2];
        // The cases are MIDP anchor combinations, such as 17 (TOP|HCENTER), 33 (BOTTOM|HCENTER),
        // 20 (TOP|LEFT) and 3 (VCENTER|HCENTER). Any other value leaves the point at (0, 0).
        switch (style) {
            case 17:
                pos[0] = button[1] + (button[3] >> 1);
                pos[1] = button[2];
                break;
            case 33:
                pos[0] = button[1] + (button[3] >> 1);
                pos[1] = button[2] + button[4];
                break;
            case 20:
                pos[0] = button[1];
                pos[1] = button[2];
                break;
            case 24:
                pos[0] = button[1] + button[3];
                pos[1] = button[2];
                break;
            case 36:
                pos[0] = button[1];
                pos[1] = button[2] + button[4];
                break;
            case 40:
                pos[0] = button[1] + button[3];
                pos[1] = button[2] + button[4];
                break;
            case 3:
                pos[0] = button[1] + (button[3] >> 1);
                pos[1] = button[2] + (button[4] >> 1);
                break;
            case 6:
                pos[0] = button[1];
                pos[1] = button[2] + (button[4] >> 1);
                break;
            case 10:
                pos[0] = button[1] + button[3];
                pos[1] = button[2] + (button[4] >> 1);
                break;
            case 65:
                pos[0] = button[1] + (button[3] >> 1);
                // Case 65 is BASELINE|HCENTER. It uses the vertical centre plus
                // Tables.baselineOffset, because a baseline anchor sits below the top of the
                // glyphs.
                pos[1] = button[2] + (button[4] >> 1) + Tables.baselineOffset;
                break;
        }
        return pos;
    }

    public static void setPlayer(Hero hero) {
        player = hero;
    }

    public static void updateState() {
        // Only the top state gets input each tick. Lower states are only drawn.
        dispatchUpdate(currentState);
    }

    public static void renderStates(Graphics g) {
        // Bottom to top, so overlay screens paint over the screens beneath them.
        for (int i = 0; i <= stackIndex; i++) {
            dispatchDraw(g, stateStack[i]);
        }
    }

    public static void pushState(int state) {
        // Pushing a state already on the stack cuts the stack back to that entry, dropping
        // everything above it, instead of adding a duplicate. For example, with [0, 1] on the
        // stack, pushState(0) leaves just [0]. In both cases enterState runs, so the screen
        // resets.
        boolean alreadyOnStack = false;
        int idx = 0;
        while (idx <= stackIndex) {
            if (stateStack[idx] == state) {
                alreadyOnStack = true;
                stackIndex = idx;
                currentState = stateStack[stackIndex];
                if (stackIndex > 0) {
                }
                break;
            }
            idx++;
        }
        if (!alreadyOnStack) {
            currentState = state;
            stackIndex++;
            stateStack[stackIndex] = currentState;
        }
        enterState(currentState);
    }

    private static void popState() {
        // Once the stack is empty, currentState becomes -1 and stackIndex is held at -1 so a later
        // push starts at slot 0.
        stackIndex--;
        if (stackIndex >= 0) {
            currentState = stateStack[stackIndex];
            if (stackIndex > 0) {
            }
        } else {
            currentState = -1;
            if (stackIndex < -1) {
                stackIndex = -1;
            }
        }
    }

    private static final void updateTitleMenu() {
        if (confirmingExit) {
            if (KeyInput.isPressed(20480)) {
                // The title state is popped before GameState.exitGame runs.
                popState();
                GameState.exitGame();
            } else if (KeyInput.isPressed(8192)) {
                confirmingExit = false;
            }
            return;
        }
        switch (pollMenuInput(titleMenuCursor)) {
            case -1:
                // Entries 0 and 1 only close the title state. Help and about replace it by popping
                // first, so the title is not left under them. Exit only raises the confirmation.
                switch (titleMenuCursor[0]) {
                    case 0:
                    case 1:
                        popState();
                        break;
                    case 2:
                        popState();
                        pushState(1);
                        break;
                    case 3:
                        popState();
                        pushState(3);
                        break;
                    case 4:
                        confirmingExit = true;
                        break;
                }
                break;
        }
    }

    private static final void drawTitleMenu(Graphics g) {
        // The background image in slot 9 is centred on the screen (anchor 3). Only the selected
        // label is shown, bottom-centred near the lower edge.
        g.drawImage(images[9], 120, 160, 3);

        g.setColor(16777215);
        g.drawString(titleMenuLabels[titleMenuCursor[0]], 120, 307, 0x21);
        if (confirmingExit) {
            g.setColor(16777215);
            g.drawString("退出游戏吗？", 120, 160, 65);
        }
    }

    private static final void resetControlsScroll() {
        // Starting at the rect height pushes the text one box height below the rect top, so it
        // scrolls in from below.
        scrollY = scrollLimits[4];
    }

    private static final void updateHelpMenu() {
        // Back returns to the title. pushState(0) runs enterState, which leaves the title cursor
        // where it was.
        if (KeyInput.isPressed(8192)) {
            popState();
            pushState(0);
        }
    }

    private static final void drawControlsHelp(Graphics g) {
        int wrapHeight = 0;
        g.setColor(16777215);
        // Each '&' ends a line. scrollY drops by 3 before the text is drawn, so the scroll speed
        // follows the frame rate.
        wrapHeight = drawWrappedText(g, "　　　主菜单操作&"
                + "方向键：移动选项&" + "左软键：确定&" + "右软键：返回&"
                + "　　　战斗菜单操作&" + "方向键：移动选项&" + "左软键：确定&"
                + "右软键：返回&" + "0键查看怪物血和名称&"
                + "#键关闭打开快捷面板与小地图&"
                + "　　　游戏操作&" + "2,4,6,8键及方向键：&" + "四方向移动&" + "5键及中间键：攻击和对话&"
                + "1、3、7、9、*键快捷补药及施放技能&"
                + "左软键：游戏菜单&" + "右软键：游戏帮助&", (scrollY -= 3), scrollLimits,
                20);
        // Once the text has moved up by more than its drawn height, the scroll restarts from the
        // bottom.
        if (-scrollY > wrapHeight) {
            scrollY = scrollLimits[4];
        }
    }

    private static final void resetAboutScroll() {
        scrollY = scrollLimits[4];
    }

    private static final void updateAboutMenu() {
        if (KeyInput.isPressed(8192)) {
            popState();
            pushState(0);
        }
    }

    private static final void drawAboutText(Graphics g) {
        int wrapHeight = 0;
        g.setColor(16777215);
        // Anchor 65 centres each line horizontally on its baseline.
        wrapHeight = drawWrappedText(g, "示例游戏工作室&www.studio.example&"
                + "000-00000000&help@studio.example&制作人员&"
                + "策划：张三&程序：李四　王五　赵六&"
                + "美术：孙七&" + "测试：周八", (scrollY -= 3),
                scrollLimits, 65);
        if (-scrollY > wrapHeight) {
            scrollY = scrollLimits[4];
        }
    }

    public static final void drawState(Graphics g, int state) {
        // A state number below 256 unpacks to layout 0, layer 0, frame equal to the state, so this
        // reads that frame's first marker rect.
        int rect[] = getLayoutRects(state)[0];
        g.setColor(0x1D4D5B);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        // The rect is filled, shaded by DrawUtil.drawGradient, and then the frame's sprites are
        // drawn on top.
        DrawUtil.drawGradient(g, rect, 2338, 1589858, true);
        drawLayout(g, state);
    }

    public static final int[][] getLayoutRects(int state) {
        return lookupLayout(state);
    }

    private static void enterState(int state) {
        // The screen numbers are 0 title, 1 controls help, 3 about, 101 in-game menu, 102
        // equipment, 103 bag, 104 sell and forge, 105 skills, 106 store and 110 system menu.
        // States without a case need no setup.
        switch (state) {
            case 0:
                break;

            case 1:
                resetControlsScroll();
                break;

            case 3:
                resetAboutScroll();
                break;

            case 101:
                resetInGameMenu();
                break;

            case 102:
                enterEquipMenu();
                break;

            case 103:
                enterBagMenu();
                break;

            case 104:
                enterShopMenu();
                break;

            case 105:
                enterSkillListMenu();
                break;

            case 106:
                enterStoreMenu();
                break;

            case 110:
                resetSystemMenuCursor();
                break;
        }
    }

    private static void dispatchUpdate(int state) {
        // Unknown states, including -1 for an empty stack, fall through and do nothing.
        switch (state) {
            case 0:
                updateTitleMenu();
                break;

            case 1:
                updateHelpMenu();
                break;

            case 3:
                updateAboutMenu();
                break;

            case 101:
                updateInGameMenu();
                break;

            case 102:
                updateEquipMenu();
                break;

            case 103:
                updateBagMenu();
                break;

            case 104:
                updateShopMenu();
                break;

            case 105:
                updateSkillList();
                break;

            case 106:
                updateStoreMenu();
                break;

            case 110:
                updateSystemMenu();
                break;
        }
    }

    private static void dispatchDraw(Graphics g, int state) {
        switch (state) {
            case 0:
                drawTitleMenu(g);
                break;

            case 1:
                drawControlsHelp(g);
                break;

            case 3:
                drawAboutText(g);
                break;

            case 101:
                drawInGameMenu(g);
                break;

            case 102:
                drawEquipMenu(g);
                break;

            case 103:
                drawBagMenu(g);
                break;

            case 104:
                drawShopMenu(g);
                break;

            case 105:
                drawSkillList(g);
                break;

            case 106:
                drawStoreMenu(g);
                break;

            case 110:
                drawSystemMenu(g);
                break;
        }
    }

    private static void loadSpriteData() {
        try {
            DataInputStream dis = new DataInputStream(
                    ("").getClass().getResourceAsStream("/bin/uidata_n73.bin"));
            // The format is big-endian shorts: a sprite count, then for each sprite its length and
            // values. After that comes the layout tree, each level prefixed by its count and the
            // leaves by their length.
            spriteData = new short[dis.readShort()][];
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = new short[dis.readShort()];
                for (int j = 0; j < spriteData[i].length; j++) {
                    spriteData[i][j] = dis.readShort();
                }
            }

            layoutData = new short[dis.readShort()][][][];
            for (int i = 0; i < layoutData.length; i++) {
                layoutData[i] = new short[dis.readShort()][][];
                for (int j = 0; j < layoutData[i].length; j++) {
                    layoutData[i][j] = new short[dis.readShort()][];
                    for (int k = 0; k < layoutData[i][j].length; k++) {
                        layoutData[i][j][k] = new short[dis.readShort()];
                        for (int l = 0; l < layoutData[i][j][k].length; l++) {
                            layoutData[i][j][k][l] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            // On any exception only a log line is printed. The arrays keep whatever was read
            // before the failure.
            System.out.println("readDataInfo()");
        }
    }

    private static void loadImages() {
        try {
            DataInputStream dataInputStream = new DataInputStream(
                    ("").getClass().getResourceAsStream("/bin/uires.bin"));
            // The first short sizes the raw table, which bounds the indices. The second is the
            // number of entries, each a short slot index, an int byte length and the encoded
            // bytes.
            byte[][] rawImages = new byte[dataInputStream.readShort()][];
            short imageCount = dataInputStream.readShort();
            for (int i = 0; i < imageCount; i++) {
                short index = dataInputStream.readShort();
                int fileLength = dataInputStream.readInt();
                byte[] fileData = new byte[fileLength];
                dataInputStream.readFully(fileData);
                rawImages[index] = fileData;
                try {
                    // Each image is decoded separately, so one bad entry leaves only its own slot
                    // null and loading goes on.
                    images[index] = Image.createImage(rawImages[index], 0,
                            rawImages[index].length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataInputStream.close();
        } catch (Exception e) {
            System.out.println("readPicInfo()");
        }
    }

    private static final void resetInGameMenu() {
        inGameMenuIndex = 0;
    }

    private static final void drawInGameMenu(Graphics g) {
        // Layout state 2, layer 8 has one frame per highlighted entry. Frame 0's first rect
        // supplies the panel background, and the frame for inGameMenuIndex is drawn over it.
        int rect[] = lookupLayout(0x20800)[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        switch (inGameMenuIndex) {
            case 0:
                drawLayout(g, 0x20800);
                break;

            case 1:
                drawLayout(g, 0x20801);
                break;

            case 2:
                drawLayout(g, 0x20802);
                break;
        }
    }

    private static void drawItemList(Graphics g, byte[] cursor, String[][] rows, int buttonIndex) {
        // Only the current page is drawn. The slice runs from page times itemsPerPage up to that
        // page's item count, and i % itemsPerPage gives the row on screen.
        int firstIndex = cursor[1] * cursor[3];
        int lastIndex = firstIndex + getPageItemCount(cursor);
        for (int i = firstIndex; i < lastIndex; i++) {
            // The selected row is drawn in red (0xFF0000), the rest in the dimmer colour.
            if (i == getAbsoluteIndex(cursor)) {
                g.setColor(16711680);
            } else {
                g.setColor(8713868);
            }
            int buttonX = GameState.effectSlots[buttonIndex][1];
            int buttonY = GameState.effectSlots[buttonIndex][2];
            // An empty list still gives a page size of itemsPerPage, because the page index 0
            // differs from pageCount - 1 = -1. The loop therefore runs once, draws the placeholder
            // centred and returns.
            if (rows.length <= 0) {
                g.drawString("无道具 ", 120, buttonY + (i % cursor[3]) * Tables.lineHeight, 17);
                return;
            }
            // The name is drawn without its leading key, and the count string starts one estimated
            // width (charWidth per character) later.
            g.drawString(stripLeadingInt(rows[i][0]), buttonX,
                    buttonY + (i % cursor[3]) * Tables.lineHeight, 20);
            g.drawString(rows[i][1], buttonX
                    + (Tables.charWidth * stripLeadingInt(rows[i][0]).length()),
                    buttonY + (i % cursor[3]) * Tables.lineHeight, 20);
        }
    }

    private static void drawOptionList(Graphics g, byte[] cursor, String[] options, int buttonIndex, boolean centered) {
        for (int i = 0; i < options.length; i++) {
            if (i == cursor[0]) {
                g.setColor(16711680);
            } else {
                g.setColor(8713868);
            }
            int buttonX = GameState.effectSlots[buttonIndex][1];
            int buttonY = GameState.effectSlots[buttonIndex][2];
            int buttonWidth = GameState.effectSlots[buttonIndex][3];
            int buttonHeight = GameState.effectSlots[buttonIndex][4];
            int textWidth = Tables.charWidth * options[i].length();
            // Vertical lists stack centred lines. Horizontal ones space entries by the current
            // label's width, which lines up because every option array here has labels of equal
            // length. With centered false the text sits at the window bottom.
            if (cursor[2] == 1) {
                g.drawString(options[i], buttonX + buttonWidth / 2, buttonY
                        + (centered ? 0 : buttonHeight) + i * Tables.lineHeight, 17);
            } else {
                g.drawString(options[i], buttonX + textWidth * i + 2, buttonY
                        + (centered ? 0 : (buttonHeight - Tables.lineHeight)), 20);
            }
        }
    }

    private static void drawItemDescription(Graphics g, byte[] cursor, String[][] rows, int buttonIndex) {
        int idx;
        idx = getAbsoluteIndex(cursor);
        if (rows.length > 0) {
            // The description column is wrapped to the window width and drawn line by line from
            // the window's top-left.
            String[] lines = GameState.wrapText(rows[idx][2], Tables.font,
                    GameState.effectSlots[buttonIndex][3]);
            g.setColor(8713868);
            int buttonX = GameState.effectSlots[buttonIndex][1];
            int buttonY = GameState.effectSlots[buttonIndex][2];
            if (rows.length > 0) {
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], buttonX, buttonY + i * Tables.lineHeight, 20);
                }
            } else {
                g.drawString("无描述 ", 120, buttonY * Tables.lineHeight, 17);
            }
        }
    }

    private static final void updateInGameMenu() {
        // Up and down cycle through the three entries with wrap-around.
        if (KeyInput.isPressed(2)) {
            inGameMenuIndex++;
            if (inGameMenuIndex >= inGameMenuLabels.length) {
                inGameMenuIndex = 0;
            }
        }
        if (KeyInput.isPressed(1)) {
            inGameMenuIndex--;
            if (inGameMenuIndex < 0) {
                inGameMenuIndex = inGameMenuLabels.length - 1;
            }
        }
        if (KeyInput.isPressed(20480)) {
            // Entry 0 opens the store (106), 1 the sell and forge screen (104) and 2 the equipment
            // screen (102), each replacing this menu on the stack.
            switch (inGameMenuIndex) {
                case 0:
                    popState();
                    pushState(106);
                    break;

                case 1:
                    popState();
                    pushState(104);
                    break;

                case 2:
                    popState();
                    pushState(102);
                    break;
            }
        }
        if (KeyInput.isPressed(8192)) {
            popState();
            // Back returns to the previous game screen when it was screen 13, and to screen 4
            // otherwise.
            if (GameState.previousScreen == 13) {
                GameState.setScreen(GameState.previousScreen);
            } else {
                GameState.setScreen(4);
            }
        }
    }

    private static final void enterEquipMenu() {
        equipCursor = 0;
        // The four slots read player stats 20, 21, 23 and 24. A negative id means the slot is
        // empty, and that slot's icon and description are left untouched.
        equipSlots[0] = GameState.player.stats[20];
        equipSlots[1] = GameState.player.stats[21];
        equipSlots[2] = GameState.player.stats[23];
        equipSlots[3] = GameState.player.stats[24];
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] >= 0) {
                ItemData item = GameState.player.findEquip(equipSlots[i]);
                equipIcons[i] = item.getIconId();
                // Slots 0 and 1 add their forge level and every nonzero accumulated bonus. The '&'
                // puts the level on a new line when the text is wrapped.
                if (i == 0) {
                    String bonus = ";";
                    for (int j = 0; j < redSwordStats.length; j++) {
                        if (redSwordStats[j] != 0) {
                            bonus += statNames[j] + "+" + redSwordStats[j];
                        }
                    }
                    equipDescriptions[i] = item.getName() + "—" + item.getDescription() + "&当前等级*"
                            + redSwordUses + bonus;
                } else if (i == 1) {
                    String bonus = ";";
                    for (int j = 0; j < flySwordStats.length; j++) {
                        if (flySwordStats[j] != 0) {
                            bonus += statNames[j] + "+" + flySwordStats[j];
                        }
                    }
                    equipDescriptions[i] = item.getName() + "—" + item.getDescription() + "&当前等级*"
                            + flySwordUses + bonus;
                } else {
                    equipDescriptions[i] = item.getName() + "—" + item.getDescription();
                }
            }
        }
        int rect[] = lookupLayout(0x20500)[0];
        // The popup text starts half the popup's height below its top.
        savedScrollY = rect[4] / 2;
        scrollY = savedScrollY;
    }

    private static final void updateEquipMenu() {
        // While the popup is open it takes all input. Confirm or back closes it and resets the
        // scroll for the next opening.
        if (equipPopupOpen) {
            if (KeyInput.isPressed(8192)
                    || KeyInput.isPressed(20480)) {
                equipPopupOpen = false;
                scrollY = savedScrollY;
            }
        } else {
            if (KeyInput.isPressed(8192)) {
                popState();
                pushState(101);
            }
            if (KeyInput.isPressed(20480)) {
                equipPopupOpen = true;
            }
            // The slot cursor is clamped to 0 through 3 and does not wrap.
            if (KeyInput.isPressed(1) && equipCursor > 0) {
                equipCursor--;
            }
            if (KeyInput.isPressed(2) && equipCursor < equipSlots.length - 1) {
                equipCursor++;
            }
        }
    }

    private static final void drawEquipMenu(Graphics g) {
        int[][] equipRects = lookupLayout(0x20100);
        int rect[] = equipRects[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawLayout(g, 0x20100);
        rect = equipRects[1];
        // Rects 1 to 9 each show one stat or a current/max pair, drawn with GameState.numberImage
        // and given the rect's right edge as x.
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[19]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = equipRects[2];
        GameState.drawDigits(g,
                (new StringBuffer()).append(GameState.player.stats[14]).append("/")
                        .append(GameState.player.stats[11]).toString(), GameState.numberImage, rect[1]
                        + rect[3], rect[2], 5, 8);
        rect = equipRects[3];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[4]).append("/")
                .append(GameState.player.stats[5]).toString(), GameState.numberImage, rect[1] + rect[3],
                rect[2], 5, 8);
        rect = equipRects[4];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[0]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = equipRects[5];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[6]).append("/")
                .append(GameState.player.stats[7]).toString(), GameState.numberImage, rect[1] + rect[3],
                rect[2], 5, 8);
        rect = equipRects[6];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[1]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = equipRects[7];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[2]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = equipRects[8];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[3]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = equipRects[9];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[8]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        // Rects 11 to 14 hold the icons of the four slots. Empty slots stay blank.
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] >= 0) {
                rect = equipRects[0xb + i];
                GameState.drawPublicFrame(g, equipIcons[i] - 1, rect[1] + rect[3] / 2,
                        rect[2] + rect[4] / 2);
            }
        }
        rect = equipRects[0xb + equipCursor];
        // The animated border is square, because drawAnimatedBorder uses the rect width for both
        // sides.
        drawAnimatedBorder(g, rect[1], rect[2], rect[3], GameState.countdownImage);
        rect = equipRects[10];
        GameState.drawPublicFrame(g, 0, rect[1] + rect[3] / 2, rect[2] + rect[4] / 2);
        if (equipPopupOpen) {
            // drawAnimatedBorder leaves a one-pixel clip set, so the full clip is restored before
            // the popup is painted.
            g.setClip(0, 0, 240, 320);
            equipRects = lookupLayout(0x20500);
            rect = equipRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawLayout(g, 0x20500);
            g.setColor(0xffff00);
            if (equipSlots[equipCursor] < 0) {
                int wrapHeight = drawWrappedText(g, "装备无",
                        --scrollY, rect, 20);
                if (-scrollY > wrapHeight) {
                    scrollY = rect[4];
                }
            } else {
                int wrapHeight = drawWrappedText(g,
                        equipDescriptions[equipCursor], --scrollY, rect, 20);
                if (-scrollY > wrapHeight) {
                    scrollY = rect[4];
                }
            }
        }
    }

    private static final void resetSystemMenuCursor() {
        systemMenuCursor = 0;
    }

    private static final void drawSystemMenu(Graphics g) {
        int[][] menuRects = lookupLayout(0x20700);
        int rect[] = menuRects[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawLayout(g, 0x20700);
        for (int i = 0; i < GameState.pauseMenuItems.length; i++) {
            rect = menuRects[1 + i];
            g.setColor(16777215);
            if (systemMenuCursor == i) {
                g.setColor(16776960);
            }
            // Each pause entry is drawn bottom-centred (0x21) in its own rect, starting at rect 1.
            // The selected one is yellow.
            g.drawString(GameState.pauseMenuItems[i], rect[1] + rect[3] / 2, rect[2] + rect[4], 0x21);
        }
    }

    private static final void updateSystemMenu() {
        if (KeyInput.isPressed(2)) {
            systemMenuCursor++;
            if (systemMenuCursor >= GameState.pauseMenuItems.length) {
                systemMenuCursor = 0;
            }
        }
        if (KeyInput.isPressed(1)) {
            systemMenuCursor--;
            if (systemMenuCursor < 0) {
                systemMenuCursor = GameState.pauseMenuItems.length - 1;
            }
        }
        if (KeyInput.isPressed(20480)) {
            // Each entry pops this menu and switches to a game screen: 23, 25, 4, or 2 after
            // GameState.releaseResources(true).
            switch (systemMenuCursor) {
                case 0:
                    popState();
                    GameState.setScreen(23);
                    break;

                case 1:
                    popState();
                    GameState.setScreen(25);
                    break;

                case 2:
                    popState();
                    GameState.setScreen(4);
                    break;

                case 3:
                    popState();
                    GameState.setScreen(2);
                    GameState.releaseResources(true);
                    break;
            }
        }
        if (KeyInput.isPressed(8192)) {
            popState();
            if (GameState.previousScreen == 13) {
                GameState.setScreen(GameState.previousScreen);
            } else {
                GameState.setScreen(4);
            }
        }
    }

    private static void enterShopMenu() {
        shopIndex = 0;
        // The scroll start comes from rect 18 of the store layout (0x10000).
        int rect[] = lookupLayout(0x10000)[18];
        savedScrollY = rect[4] / 2;
        scrollY = savedScrollY;
        rebuildShopList();
    }

    private static void updateShopMenu() {
        // Popups are checked in a fixed order and each returns early, so only the topmost active
        // popup takes input in a tick.
        if (sellPopupOpen) {
            if (KeyInput.isPressed(4) && sellQuantity > 1) {
                sellQuantity--;
            }
            if (KeyInput.isPressed(8)
                    && sellQuantity < Integer.parseInt(shopRows[shopIndex][6])) {
                sellQuantity++;
            }
            if (KeyInput.isPressed(20480)) {
                sellPopupOpen = false;
                // The sale adds the row price times the amount to stats[12], the same value the
                // store subtracts purchases from.
                player.stats[12] += Integer.parseInt(shopRows[shopIndex][1])
                        * sellQuantity;
                // Kind 0 removes worn-type equipment and kind 1 drops bag items. The list is
                // rebuilt at once so the counts and indices stay current.
                if (Integer.parseInt(shopRows[shopIndex][5]) == 0) {
                    player.removeItem(
                            Integer.parseInt(shopRows[shopIndex][4]),
                            sellQuantity);
                    rebuildShopList();
                } else if (Integer.parseInt(shopRows[shopIndex][5]) == 1) {
                    player.dropBagItem(
                            Integer.parseInt(shopRows[shopIndex][4]),
                            sellQuantity);
                    rebuildShopList();
                }
                sellQuantity = 1;
            }
            if (KeyInput.isPressed(8192)) {
                sellPopupOpen = false;
                sellQuantity = 1;
            }
            return;
        }
        if (levelTooLowPopup) {
            if (KeyInput.isPressed(20480)
                    || KeyInput.isPressed(8192)) {
                levelTooLowPopup = false;
            }
            return;
        }
        if (equipSuccessPopup) {
            if (KeyInput.isPressed(20480)
                    || KeyInput.isPressed(8192)) {
                equipSuccessPopup = false;
            }
            return;
        }
        if (enhanceSuccessPopup) {
            if (KeyInput.isPressed(20480)
                    || KeyInput.isPressed(8192)) {
                enhanceSuccessPopup = false;
            }
            return;
        }
        if (itemMenuOpen) {
            if (KeyInput.isPressed(2) || KeyInput.isPressed(1)) {
                itemMenuChoice = itemMenuChoice == 1 ? 0 : 1;
            }
            if (KeyInput.isPressed(20480)) {
                itemMenuOpen = false;
                switch (itemMenuChoice) {
                    case 0:
                        // Choice 0 on equipment tries putOnEquip and reports the stat changes. A
                        // false result shows the level-too-low popup.
                        if (Integer.parseInt(shopRows[shopIndex][5]) == 0) {
                            for (int i = 0; i < statDelta.length; i++) {
                                statDelta[i] = GameState.player.stats[i];
                            }
                            if (player
                                    .putOnEquip(Integer
                                            .parseInt(shopRows[shopIndex][4]))) {
                                messageText = "：&";
                                for (int i = 0; i < statDelta.length; i++) {
                                    statDelta[i] = (short) (GameState.player.stats[i] - statDelta[i]);
                                    if (statDelta[i] > 0) {
                                        messageText += statNames[i] + "+"
                                                + statDelta[i] + ";";
                                    }
                                    if (statDelta[i] < 0) {
                                        messageText += statNames[i]
                                                + statDelta[i] + ";";
                                    }
                                }
                                rebuildShopList();
                                itemMenuOpen = false;
                                equipSuccessPopup = true;
                            } else {
                                levelTooLowPopup = true;
                            }
                        } else if (Integer.parseInt(shopRows[shopIndex][5]) == 1) {
                            ItemData forgeItem = (ItemData) GameState.player.bagItems
                                    .get(shopRows[shopIndex][4]);
                            switch (forgeItem.values[1]) {
                                case 0:
                                case 2:
                                    // From level 5 on, forging fails half of the time.
                                    if (DrawUtil.randomInt(0, 100) >= 50
                                            && redSwordUses >= 5) {
                                        player.dropBagItem(
                                                Integer.parseInt(shopRows[shopIndex][4]),
                                                1);
                                        // On failure one forge item is removed, menuChoice records
                                        // which piece failed, and the game moves to screen 26
                                        // after popping this state.
                                        GameState.menuChoice = 0;
                                        popState();
                                        GameState.setScreen(26);
                                        break;
                                    }
                                    enhanceSuccessPopup = true;
                                    redSwordUses++;
                                    short[] swordBonus = forgeItem.getBonusStats();
                                    messageText = "：&残红剑属性增加:";
                                    for (int i = 0; i < redSwordStats.length; i++) {
                                        redSwordStats[i] += swordBonus[i];
                                        if (swordBonus[i] > 0) {
                                            messageText += statNames[i]
                                                    + "+"
                                                    + swordBonus[i] + ";";
                                        }
                                        if (swordBonus[i] < 0) {
                                            messageText += statNames[i]
                                                    + swordBonus[i] + ";";
                                        }
                                    }
                                    // On success one forge item is used up through useBagItem,
                                    // after the bonus is added.
                                    player.useBagItem(Integer
                                            .parseInt(shopRows[shopIndex][4]));
                                    break;
                                case 1:
                                case 3:
                                    if (DrawUtil.randomInt(0, 100) >= 50
                                            && flySwordUses >= 5) {
                                        player.dropBagItem(
                                                Integer.parseInt(shopRows[shopIndex][4]),
                                                1);
                                        GameState.menuChoice = 1;
                                        popState();
                                        GameState.setScreen(26);
                                        break;
                                    }
                                    enhanceSuccessPopup = true;
                                    flySwordUses++;
                                    messageText = "：&飞仙袍属性增加:";
                                    short[] robeBonus = forgeItem.getBonusStats();
                                    for (int i = 0; i < flySwordStats.length; i++) {
                                        flySwordStats[i] += robeBonus[i];
                                        if (robeBonus[i] > 0) {
                                            messageText += statNames[i]
                                                    + "+"
                                                    + robeBonus[i] + ";";
                                        }
                                        if (robeBonus[i] < 0) {
                                            messageText += statNames[i]
                                                    + robeBonus[i] + ";";
                                        }
                                    }
                                    player.useBagItem(Integer
                                            .parseInt(shopRows[shopIndex][4]));
                                    break;
                            }
                            rebuildShopList();
                            itemUsePopupOpen = false;
                        }
                        break;
                    case 1:
                        sellPopupOpen = true;
                        break;
                }
            }
            if (KeyInput.isPressed(8192)) {
                itemMenuOpen = false;
            }
            return;
        }
        if (shopRows.length != 0) {
            if (KeyInput.isPressed(2) || KeyInput.isPressed(1)) {
                // Up and down jump between the first eight slots and the next eight. For example,
                // with 12 rows, index 3 goes to 11 and back, but with 10 rows index 3 stays
                // because 11 is past the end.
                if (shopIndex < 8) {
                    if (shopIndex + 8 < shopRows.length) {
                        shopIndex += 8;
                    }
                } else if (shopIndex > 7) {
                    shopIndex -= 8;
                }
                scrollY = savedScrollY;
            }
            // Left and right step one slot and wrap at both ends. Every selection change restarts
            // the description scroll.
            if (KeyInput.isPressed(4)) {
                if (shopIndex == 0) {
                    shopIndex = shopRows.length - 1;
                } else {
                    shopIndex--;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(8)) {
                if (shopIndex == shopRows.length - 1) {
                    shopIndex = 0;
                } else {
                    shopIndex++;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(20480)) {
                itemMenuOpen = true;
                itemMenuChoice = 0;
            }
        }
        if (KeyInput.isPressed(8192)) {
            popState();
            pushState(101);
        }
    }

    private static void drawShopMenu(Graphics g) {
        int[] rect;
        int[][] shopRects = lookupLayout(0x20000);
        rect = shopRects[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawLayout(g, 0x20000);
        g.setColor(16777215);
        if (shopRows.length != 0) {
            // Marker rects 0x11 to 0x14 hold the name, description, price times sellQuantity and
            // money. Rects 1 onward form the icon grid, one per row.
            rect = shopRects[0x11];
            g.drawString(shopRows[shopIndex][0], rect[1] + rect[3] / 2, rect[2]
                    + rect[4], 0x21);
            rect = shopRects[0x12];
            g.setColor(16777215);
            int wrapHeight = drawWrappedText(g, shopRows[shopIndex][2],
                    --scrollY, rect, 20);
            if (-scrollY > wrapHeight) {
                scrollY = rect[4];
            }
            rect = shopRects[0x13];
            GameState.drawDigits(g,
                    (new StringBuffer()).append(
                            Integer.parseInt(shopRows[shopIndex][1])
                                    * sellQuantity).append("").toString(),
                    GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
            for (int i = 0; i < shopRows.length; i++) {
                rect = shopRects[1 + i];
                GameState.drawPublicFrame(g,
                        Integer.parseInt(shopRows[i][3]) - 1, rect[1] + rect[3]
                                / 2, rect[2] + rect[4] / 2);
            }
            rect = shopRects[1 + shopIndex];
            drawAnimatedBorder(g, rect[1], rect[2], rect[3], GameState.countdownImage);
        }
        rect = shopRects[0x14];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[12]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        if (itemMenuOpen) {
            // The clip is restored to the full screen because drawAnimatedBorder leaves a narrow
            // one.
            g.setClip(0, 0, 240, 320);
            shopRects = lookupLayout(0x20400);
            rect = shopRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            switch (itemMenuChoice) {
                case 0:
                    drawLayout(g, 0x20400);
                    break;

                case 1:
                    drawLayout(g, 0x20401);
                    break;
            }
        }
        if (sellPopupOpen) {
            g.setClip(0, 0, 240, 320);
            shopRects = lookupLayout(0x10100);
            rect = shopRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawLayout(g, 0x10100);
            g.setColor(16777215);
            rect = shopRects[1];
            g.drawString("出售数量", rect[1] + rect[3] / 2, rect[2] + rect[4], 0x21);
            rect = shopRects[2];
            GameState.drawDigits(g,
                    (new StringBuffer()).append(sellQuantity).append("")
                            .toString(), GameState.numberImage, rect[1] + rect[3] / 2, rect[2],
                    5, 8);
            rect = shopRects[3];
            // The digits 4 and 6 are drawn beside the amount as fixed labels.
            GameState.drawDigits(g, "4", GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
            rect = shopRects[4];
            GameState.drawDigits(g, "6", GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        }
        if (levelTooLowPopup) {
            g.setClip(0, 0, 240, 320);
            shopRects = lookupLayout(0x20500);
            rect = shopRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawLayout(g, 0x20500);
            g.setColor(16777215);
            g.drawString("等级不足！", rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, 0x21);
        }
        if (equipSuccessPopup) {
            g.setClip(0, 0, 240, 320);
            shopRects = lookupLayout(0x20500);
            rect = shopRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            g.setColor(16777215);
            drawLayout(g, 0x20500);
            int wrapHeight = drawWrappedText(g, "装备成功" + messageText,
                    --scrollY, rect, 20);
            if (-scrollY > wrapHeight) {
                scrollY = rect[4];
            }
        }
        if (enhanceSuccessPopup) {
            g.setClip(0, 0, 240, 320);
            shopRects = lookupLayout(0x20500);
            rect = shopRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawLayout(g, 0x20500);
            g.setColor(16776960);
            int wrapHeight = drawWrappedText(g, "恭喜锻造成功" + messageText,
                    --scrollY, rect, 20);
            if (-scrollY > wrapHeight) {
                scrollY = rect[4];
            }
        }
    }

    private static final void rebuildShopList() {
        Vector playerItems = new Vector();
        // Every row built here has the column layout described at shopRows.
        Enumeration ek = player.equipItems.keys();
        while (ek.hasMoreElements()) {
            String key = (String) ek.nextElement();
            ItemData item = (ItemData) player.equipItems.get(key);
            int quantity = item.values[2];
            // The piece currently worn is not listed for sale.
            if (Integer.parseInt(key) == player.stats[20]
                    || Integer.parseInt(key) == player.stats[21]
                    || Integer.parseInt(key) == player.stats[22]
                    || Integer.parseInt(key) == player.stats[23]
                    || Integer.parseInt(key) == player.stats[24]) {
                // Each worn copy is held back. For example, a worn item with a count of 3 is
                // listed as 2, and one with a count of 1 is left out.
                quantity--;
                if (quantity == 0) {
                    continue;
                }
            }
            Vector row = new Vector();
            row.addElement(item.getName() + "X" + String.valueOf(quantity));
            // Items sell for half their price, using integer division, so a price of 25 sells for
            // 12.
            row.addElement(String.valueOf(item.getPrice() / 2));
            row.addElement(item.getDescription());
            row.addElement(String.valueOf(item.getIconId()));
            row.addElement(key);
            row.addElement(String.valueOf(item.getKind()));
            row.addElement(String.valueOf(quantity));
            playerItems.addElement(row);
        }
        ek = player.bagItems.keys();
        while (ek.hasMoreElements()) {
            String key = (String) ek.nextElement();
            ItemData bagItem = (ItemData) player.bagItems.get(key);
            Vector row = new Vector();
            row.addElement(bagItem.getName() + "X"
                    + String.valueOf(bagItem.values[2]));
            row.addElement(String.valueOf(bagItem.getPrice() / 2));
            row.addElement(bagItem.getDescription());
            row.addElement(String.valueOf(bagItem.getIconId()));
            row.addElement(key);
            row.addElement(String.valueOf(bagItem.getKind()));
            row.addElement(String.valueOf(bagItem.values[2]));
            playerItems.addElement(row);
        }
        shopRows = toStringMatrix(playerItems);
        // The selection is clamped after items leave the list. On an empty list it becomes -1,
        // which drawShopMenu avoids by checking the length first.
        if (shopIndex >= shopRows.length) {
            shopIndex = shopRows.length - 1;
        }
        // The game is saved after every rebuild, so each sale, equip or forge is stored right
        // away.
        GameState.saveGame(false);
    }

    private static final void enterBagMenu() {
        // Each addEffect call returns a GameState.effectSlots index. drawBagMenu uses that index
        // both to animate the window and to read its rect.
        bagCategoryWindow = GameState
                .addEffect(40, 53, 160, 213, 1, panelWindowStyle, 3);
        bagItemWindow = GameState
                .addEffect(48, 106, 144, 80, 1, panelWindowStyle, 3);
        rebuildBagLists();
    }

    private static final void updateBagMenu() {
        if (itemUsePopupOpen) {
            switch (pollMenuInput(popupCursor)) {
                case -2:
                    GameState.resetAnimation(bagPopupWindow);
                    itemUsePopupOpen = false;
                    resetCursorX(popupCursor);
                    break;

                case -1:
                    switch (popupCursor[0]) {
                        case 0:
                            // The key is taken from the text before the first space in column [0]
                            // of the consumables list. The use popup opens only for category 0, so
                            // that is the list in view.
                            int itemId = parseLeadingInt(categoryRows[0][getAbsoluteIndex(subMenuStates[subMenuIndex])][0]);
                            player.useBagItem(itemId);
                            rebuildBagLists();
                            // falls through to close the popup
                        case 1:
                            itemUsePopupOpen = false;
                            GameState.resetAnimation(bagPopupWindow);
                            resetCursorX(popupCursor);
                            break;
                    }
                    break;
            }
            return;
        }
        if (itemDiscardPopupOpen) {
            switch (pollMenuInput(popupCursor)) {
                case -2:
                    resetCursorX(popupCursor);
                    GameState.resetAnimation(bagPopupWindow);
                    itemDiscardPopupOpen = false;
                    break;

                case -1:
                    switch (popupCursor[0]) {
                        case 0:
                            itemDiscardPopupOpen = false;
                            GameState.resetAnimation(bagPopupWindow);
                            resetCursorX(popupCursor);
                            break;

                        case 1:
                            itemDiscardPopupOpen = false;
                            GameState.resetAnimation(bagPopupWindow);
                            resetCursorX(popupCursor);
                            break;
                    }
                    break;
            }
            return;
        }
        // The category cursor and the paged item cursor are polled in the same tick. Left and
        // right switch categories, up and down move through items, and only the paged cursor's
        // confirm or back result is acted on.
        pollMenuInput(mainCursor);
        subMenuIndex = mainCursor[0];
        switch (handlePagedInput(subMenuStates[subMenuIndex])) {
            case -2:
                popState();
                // Leaving the bag drops every effect window before returning to the in-game menu.
                GameState.clearEffects();
                pushState(101);
                break;

            case -1:
                // Confirm opens a popup only when the category has items. It is the use popup for
                // category 0 and the confirm popup for every other category.
                if (categoryRows[subMenuIndex].length > 0) {
                    bagPopupWindow = GameState.addEffect(24, 80, 192, 80, 1, popupWindowStyle, 3);
                    if (subMenuIndex == 0) {
                        itemUsePopupOpen = true;
                    } else {
                        itemDiscardPopupOpen = true;
                    }
                }
                break;
        }
    }

    private static final void drawBagMenu(Graphics g) {
        GameState.updateAnimation(g, bagCategoryWindow);
        // Each window is animated and drawn first, then its text is drawn inside its rect.
        drawOptionList(g, mainCursor, itemCategories, bagCategoryWindow, true);
        GameState.updateAnimation(g, bagItemWindow);
        drawItemList(g, subMenuStates[subMenuIndex],
                categoryRows[subMenuIndex], bagItemWindow);
        if (itemUsePopupOpen) {
            GameState.updateAnimation(g, bagPopupWindow);
            drawItemDescription(g, subMenuStates[subMenuIndex],
                    categoryRows[subMenuIndex], bagPopupWindow);
            drawOptionList(g, popupCursor, itemUseOptions, bagPopupWindow, false);
        } else if (itemDiscardPopupOpen) {
            GameState.updateAnimation(g, bagPopupWindow);
            drawItemDescription(g, subMenuStates[subMenuIndex],
                    categoryRows[subMenuIndex], bagPopupWindow);
            drawOptionList(g, popupCursor, confirmOptions, bagPopupWindow, false);
        }
    }

    private static final void rebuildBagLists() {
        Vector consumables = new Vector();
        Vector questItems = new Vector();
        Enumeration ek = player.bagItems.keys();
        while (ek.hasMoreElements()) {
            String key = (String) ek.nextElement();
            ItemData item = (ItemData) player.bagItems.get(key);
            Vector row = new Vector();
            // The key stays at the front of column [0] so parseLeadingInt can recover it, and
            // stripLeadingInt hides it when drawing.
            row.addElement(key + " " + item.getName());
            row.addElement(" X " + String.valueOf(item.values[2]));
            row.addElement(item.getDescription());
            short cat = item.getCategory();
            // Only categories 0 and 1 are listed. Items of any other category do not appear.
            if (cat == 0) {
                consumables.addElement(row);
            } else if (cat == 1) {
                questItems.addElement(row);
            }
        }
        categoryRows[0] = toStringMatrix(consumables);
        categoryRows[1] = toStringMatrix(questItems);
        // The paged cursors are brought up to date so a selection past the new end moves back onto
        // a real item.
        setPageItemCount(subMenuStates[0], categoryRows[0].length);
        setPageItemCount(subMenuStates[1], categoryRows[1].length);
    }

    private static final void enterSkillListMenu() {
        storeItemObjects = ItemData.loadShopItems(getShopId());
        int[] rect = lookupLayout(0x20200)[5];
        scrollY = rect[4];
        savedScrollY = scrollY;
        rebuildSkillList();
    }

    private static void rebuildSkillList() {
        Vector skillList = new Vector();
        ItemData[] allSkills = player.skillItems;
        for (int i = 0; i < allSkills.length; i++) {
            Vector row = new Vector();
            row.addElement(" " + allSkills[i].getName());
            // A values[2] of 0 marks the skill as not learned. Any other value counts as learned.
            if (allSkills[i].values[2] == 0) {
                row.addElement("未学会");
            } else {
                row.addElement("已掌握");
            }
            row.addElement(allSkills[i].getDescription());
            skillList.addElement(row);
        }
        skillRows = toStringMatrix(skillList);
    }

    private static final void updateSkillList() {
        if (KeyInput.isPressed(2)) {
            skillCursorIndex++;
            // The skill cursor wraps through every row. Each change restarts the description
            // scroll.
            if (skillCursorIndex == skillRows.length) {
                skillCursorIndex = 0;
            }
            scrollY = savedScrollY;
        }
        if (KeyInput.isPressed(1)) {
            skillCursorIndex--;
            if (skillCursorIndex < 0) {
                skillCursorIndex = skillRows.length - 1;
            }
            scrollY = savedScrollY;
        }
        if (KeyInput.isPressed(8192)) {
            popState();
            pushState(101);
        }
    }

    private static final void drawSkillList(Graphics g) {
        int[] partRect;
        int[][] skillRects = lookupLayout(0x20200);
        int rect[] = skillRects[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        partRect = skillRects[1];
        g.setColor(0);
        g.fillRect(partRect[1], partRect[2], partRect[3], partRect[4]);
        drawLayout(g, 0x20200);
        // Three highlight boxes in rects 2 to 4. The box matching skillCursorIndex gets the
        // lighter colour.
        for (int i = 0; i < 3; i++) {
            partRect = skillRects[2 + i];
            g.setColor(104, 44, 44);
            if (skillCursorIndex == i) {
                g.setColor(148, 120, 120);
            }
            g.fillRect(partRect[1], partRect[2], partRect[3], partRect[4]);
        }
        for (int i = skillScrollOffset; i < skillRows.length; i++) {
            partRect = skillRects[2 + i];
            g.setColor(16777215);
            g.drawString(skillRows[i][0], partRect[1] + partRect[3] / 2,
                    partRect[2] + partRect[4], 0x21);
        }
        partRect = skillRects[5];
        g.setColor(104, 44, 44);
        g.fillRect(partRect[1], partRect[2], partRect[3], partRect[4]);
        g.setColor(16777215);
        // The selected skill's description scrolls in rect 5, one pixel per frame.
        int wrapHeight = drawWrappedText(g, skillRows[skillCursorIndex][2],
                --scrollY, partRect, 20);
        if (-scrollY > wrapHeight) {
            scrollY = partRect[4];
        }
    }

    private static byte getShopId() {
        return shopId;
    }

    private static final void enterStoreMenu() {
        // The list must be built before the layout lookup so the draw that follows has rows.
        storeItemObjects = ItemData.loadShopItems(getShopId());
        rebuildStoreList();
        int rect[] = lookupLayout(0x10000)[20];
        scrollY = rect[4];
        savedScrollY = scrollY;
    }

    private static void rebuildStoreList() {
        Vector itemList = new Vector();
        for (int i = 0; i < storeItemObjects.length; i++) {
            String rawType = String.valueOf(storeItemObjects[i].values[3]);
            Vector row = new Vector();
            row.addElement(storeItemObjects[i].getName());
            row.addElement(String.valueOf(storeItemObjects[i].getPrice()));
            row.addElement(storeItemObjects[i].getDescription());
            row.addElement(String.valueOf(storeItemObjects[i].getIconId()));
            row.addElement(rawType);
            itemList.addElement(row);
        }
        storeRows = toStringMatrix(itemList);
        if (storeSelection >= storeRows.length) {
            storeSelection = storeRows.length - 1;
        }
    }

    private static final void updateStoreMenu() {
        if (purchaseSuccessPopup) {
            // The success popup closes itself after more than 20 updates, or earlier on confirm or
            // back.
            purchaseTimer++;
            if (purchaseTimer > 20
                    || KeyInput.isPressed(20480)
                    || KeyInput.isPressed(8192)) {
                purchaseSuccessPopup = false;
                purchaseQuantity = 1;
                purchaseTimer = 0;
                storePopupOpen = false;
            }
        } else if (storePopupOpen) {
            if (KeyInput.isPressed(4) && purchaseQuantity > 1) {
                purchaseQuantity--;
            }
            // The amount has a floor of 1 but no upper bound. Cost is checked only when the
            // purchase is confirmed.
            if (KeyInput.isPressed(8)) {
                purchaseQuantity++;
            }
            if (KeyInput.isPressed(20480)) {
                storePopupOpen = true;
                // The money left after paying. For example, 100 money, a price of 30 and an amount
                // of 3 leave 10. A negative result buys nothing and switches to screen 23.
                int totalCost = player.stats[12]
                        - Integer.parseInt(storeRows[storeSelection][1])
                        * purchaseQuantity;
                if (totalCost < 0) {
                    popState();
                    GameState.setScreen(23);
                } else {
                    // Money is stored back as a short.
                    player.stats[12] = (short) totalCost;
                    int itemType = Integer
                            .parseInt(storeRows[storeSelection][4]);
                    // Bits 12-15 of the item type pick equipment (0) or bag (1).
                    switch ((itemType >> 12) & 15) {
                        case 0:
                            // One copy is added per unit bought. For example, a type of 0x1005 has
                            // 1 in bits 12-15 and goes to the bag.
                            for (int j = 0; j < purchaseQuantity; j++) {
                                player.addEquip(storeItemObjects[storeSelection]);
                            }
                            break;

                        case 1:
                            for (int j = 0; j < purchaseQuantity; j++) {
                                player.addBagItem(storeItemObjects[storeSelection]);
                            }
                            break;
                    }
                    purchaseSuccessPopup = true;
                    purchaseQuantity = 1;
                    GameState.saveGame(false);
                }
            }
            if (KeyInput.isPressed(8192)) {
                storePopupOpen = false;
                purchaseQuantity = 1;
            }
        } else {
            // Up and down move by eight slots but stop at the ends without wrapping. Left and
            // right step one slot and wrap.
            if (KeyInput.isPressed(1)) {
                if (storeSelection - 8 >= 0) {
                    storeSelection -= 8;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(2)) {
                if (storeSelection + 8 < storeRows.length) {
                    storeSelection += 8;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(4)) {
                if (storeSelection == 0) {
                    storeSelection = storeRows.length - 1;
                } else {
                    storeSelection--;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(8)) {
                if (storeSelection == storeRows.length - 1) {
                    storeSelection = 0;
                } else {
                    storeSelection++;
                }
                scrollY = savedScrollY;
            }
            if (KeyInput.isPressed(20480)) {
                storePopupOpen = true;
                purchaseQuantity = 1;
            }
            if (KeyInput.isPressed(8192)) {
                popState();
                pushState(101);
            }
        }
    }

    private static final void drawStoreMenu(Graphics g) {
        int[] rect;
        int[][] storeRects = lookupLayout(0x10000);
        rect = storeRects[0];
        g.setColor(0x3E4785);
        g.fillRect(rect[1], rect[2], rect[3], rect[4]);
        drawLayout(g, 0x10000);
        g.setColor(16777215);
        rect = storeRects[0x11];
        // The rects use the same positions as the sell screen: 0x11 name, 0x12 description, 0x13
        // price times purchaseQuantity, 0x14 money, and rect 1 onward the icon grid.
        g.drawString(storeRows[storeSelection][0], rect[1] + rect[3] / 2,
                rect[2] + rect[4], 0x21);
        rect = storeRects[0x12];
        g.setColor(16777215);
        int wrapHeight = drawWrappedText(g, storeRows[storeSelection][2],
                --scrollY, rect, 20);
        if (-scrollY > wrapHeight) {
            scrollY = rect[4];
        }
        rect = storeRects[0x13];
        GameState.drawDigits(g,
                (new StringBuffer())
                        .append(Integer.parseInt(storeRows[storeSelection][1])
                                * purchaseQuantity).append("").toString(),
                GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        rect = storeRects[0x14];
        GameState.drawDigits(g, (new StringBuffer()).append(GameState.player.stats[12]).append("")
                .toString(), GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        for (int i = 0; i < storeRows.length; i++) {
            rect = storeRects[1 + i];
            GameState.drawPublicFrame(g, Integer.parseInt(storeRows[i][3]) - 1, rect[1] + rect[3]
                    / 2, rect[2] + rect[4] / 2);
        }
        rect = storeRects[1 + storeSelection];
        drawAnimatedBorder(g, rect[1], rect[2], rect[3], GameState.countdownImage);
        if (storePopupOpen) {
            g.setClip(0, 0, 240, 320);
            storeRects = lookupLayout(0x10100);
            rect = storeRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            drawLayout(g, 0x10100);
            g.setColor(16777215);
            rect = storeRects[1];
            g.drawString("购买数量", rect[1] + rect[3] / 2, rect[2] + rect[4], 0x21);
            rect = storeRects[2];
            GameState.drawDigits(g, (new StringBuffer())
                    .append(purchaseQuantity).append("").toString(),
                    GameState.numberImage, rect[1] + rect[3] / 2, rect[2], 5, 8);
            rect = storeRects[3];
            GameState.drawDigits(g, "4", GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
            rect = storeRects[4];
            GameState.drawDigits(g, "6", GameState.numberImage, rect[1] + rect[3], rect[2], 5, 8);
        }
        if (purchaseSuccessPopup) {
            storeRects = lookupLayout(0x10200);
            g.setClip(0, 0, 240, 320);
            rect = storeRects[0];
            g.setColor(0x3E4785);
            g.fillRect(rect[1], rect[2], rect[3], rect[4]);
            rect = storeRects[1];
            drawLayout(g, 0x10200);
            g.setColor(16777215);
            g.drawString("购买成功", rect[1] + rect[3] / 2, rect[2] + rect[4], 0x21);
        }
    }

    private static String[] toStringArray(Vector vector) {
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    private static String[][] toStringMatrix(Vector vector) {
        String[][] matrix = new String[vector.size()][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = toStringArray((Vector) vector.elementAt(i));
        }
        // The source vector is emptied after copying, so callers must not reuse it.
        vector.removeAllElements();
        return matrix;
    }

    private static int parseLeadingInt(String text) {
        int radix = 10;
        try {
            // The text before the first space is parsed as decimal, so "12 Herb" gives 12. A
            // non-numeric prefix prints the error and gives 0.
            int endIdx = text.indexOf(" ");
            String numStr = text.substring(0, endIdx);
            return Integer.parseInt(numStr, radix);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return 0;
        }
    }

    private static String stripLeadingInt(String text) {
        try {
            // Everything after the first space is returned, so "12 Herb" gives "Herb". With no
            // space, indexOf returns -1 and the whole text comes back.
            return text.substring(text.indexOf(" ") + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return "无名称";
        }
    }

    private static void drawAnimatedBorder(Graphics g, int x, int y, int length, Image edgeImage) {
        drawX = x;
        drawY = y;
        // The sweep restarts only when the border moves, so a border held on one slot keeps
        // running from frame to frame.
        if (lastDrawX != drawX || lastDrawY != drawY) {
            lastDrawX = drawX;
            sweepX = lastDrawX;
            lastDrawY = drawY;
            sweepY = lastDrawY;
        }
        // Each side is drawn inside a one-pixel strip. The left side's clip window slides down
        // with sweepY, while the top and right clips shrink as the sweep grows, so the edges seem
        // to run. The last setClip stays in force for the caller.
        g.setClip(drawX, sweepY, 1, length);
        g.drawImage(edgeImage, drawX, drawY, 0);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        g.setClip(drawX, drawY, (drawX + length) - sweepX, 1);
        // The DirectGraphics manipulation values 270, 90 and 180 rotate the one edge image so it
        // can serve as the top, bottom and right sides.
        dg.drawImage(edgeImage, drawX, drawY, 0, 270);
        g.setClip(sweepX, drawY + length, length, 1);
        dg.drawImage(edgeImage, drawX, drawY + length, 0, 90);
        g.setClip(drawX + length, drawY, 1, (drawY + length) - sweepY);
        dg.drawImage(edgeImage, drawX + length, drawY, 0, 180);
        // Both sweeps advance one pixel per call and wrap at the far edge. For example, with x =
        // 10 and length 30, sweepX runs from 10 to 40 and then returns to 10.
        sweepX++;
        if (sweepX > drawX + length) {
            sweepX = drawX;
        }
        sweepY++;
        if (sweepY > drawY + length) {
            sweepY = drawY;
        }
    }

   static {
        currentState = -1;
        // Every slot starts at -1 so no stale state number can be read.
        for (int i = stateStack.length - 1; i >= 0; i--)
            stateStack[i] = -1;

        // The order matters: buildLayoutCache reads the arrays that loadSpriteData fills, and
        // every screen's lookupLayout call reads that cache.
        loadSpriteData();
        loadImages();
        buildLayoutCache();

        String columnHeaders[][] = { { "名称", "价格", "数量" },
                { "名称", "熟练度", "消耗MP" } };
        mainMenuLabels = new String[] { "xx", "yy" };
        mainMenuCursor = new byte[3];
        initCursor(mainMenuCursor, mainMenuLabels.length, 0);

        // Title menu. Indices match updateTitleMenu switch:
        //   0 new game, 1 continue (both close the menu), 2 help, 3 about, 4 exit
        titleMenuLabels = new String[] { "新游戏", "继续", "帮助", "关于", "退出" };
        titleMenuCursor = new byte[3];
        initCursor(titleMenuCursor, titleMenuLabels.length, 0);

        // Text rect of the help and about screens: {id, x, y, width, height}
        scrollLimits = new int[] { -1, 20, 20, 200, 280 };

        // In-game menu: 装备道具 / 人物属性 / 技能菜单
        inGameMenuLabels = new String[] { "装备道具", "人物属性", "技能菜单" };
        inGameMenuIndex = 0;
        inGameMenuCursor = new byte[3];
        initCursor(inGameMenuCursor, inGameMenuLabels.length, 1);

        equipSlots = new int[4];
        equipDescriptions = new String[4];
        redSwordUses = 0;
        flySwordUses = 0;
        redSwordStats = new int[9];
        flySwordStats = new int[9];
        statNames = new String[] { "生命回复", //
                "攻击", "防御", "爆击", "生命", //
                "最大生命值", "怒气", "最大怒气值", "躲避" };
        equipIcons = new int[4];
        equipCursor = 0;

        systemMenuCursor = 0;
        sellQuantity = 1;

        // Nine entries, matching statNames and the two forge bonus arrays.
        statDelta = new int[9];
        messageText = ";";

        itemCategories = new String[] { "普通物品", "任务道具" };
        itemUseOptions = new String[] { "使用", "取消" };
        confirmOptions = new String[] { "确定", "取消" };

        // Seven bytes per cursor, the paged layout described at initPagedCursor.
        subMenuStates = new byte[2][7];
        categoryRows = new String[itemCategories.length][][];
        for (int i = 0; i < itemCategories.length; i++) {
            // 3 items per page; setPageItemCount sets the real count
            // once rebuildBagLists runs.
            initPagedCursor(subMenuStates[i], 0, 3, (byte) -1, (byte) 2);
        }
        mainCursor = new byte[3];
        initCursor(mainCursor, itemCategories.length, 0);
        popupCursor = new byte[3];
        initCursor(popupCursor, 2, 0);

        String skillConfirmOptions[] = { "确定", "取消" };
        String skillLevelMessages[] = { "技能达到最高等级", "技能等级增加一点",
                "技能未习得", "技能等级减少一点", "技能达到最低等级" };
        skillScrollOffset = 0;
        skillCursorIndex = 0;
        shopCursor = new byte[7];
        // The sell screen's paged cursor holds 6 items per page and the store's below holds 4.
        // Both start empty with the same -1 and 2 settings.
        initPagedCursor(shopCursor, 0, 6, (byte) -1, (byte) 2);
        skillCursor = new byte[3];
        initCursor(skillCursor, 2, 0);

        storeSelection = 0;
        purchaseQuantity = 1;
        purchaseTimer = 0;
        String storePopupOptions[] = { "购买", "返回" };
        String storeConfirmOptions[] = { "确定", "取消" };
        buyCursor = new byte[7];
        initPagedCursor(buyCursor, 0, 4, (byte) -1, (byte) 2);
        tradeCursor = new byte[3];
        initCursor(tradeCursor, 2, 0);

        savedScrollY = 0;
        drawX = 0;
        drawY = 0;
        lastDrawX = 0;
        sweepX = 0;
        lastDrawY = 0;
        sweepY = 0;
    }
}
