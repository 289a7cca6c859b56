/*
 * A CustomItem that draws a row of named tabs across its top and, beneath them, the ChatLog of the
 * selected tab; key presses, drags and taps switch tabs or scroll that log. tabNames keeps tab
 * order, tabViews maps each name to its ChatLog, and selectedTab and selectedView track the
 * current tab, which changes only through selectTab, which also tells MainForm which buffer to
 * show. paint records each tab's horizontal extent in tabBounds, and pointerReleased hit-tests
 * taps against those extents. The focused flag makes traverse keep focus on the item while the log
 * can still scroll down.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.renretor.simpleirc.MainForm;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TabBar
extends CustomItem {
    /**
     * The whole item size; the tab strip takes tabHeight + 2 rows and the log gets the rest, as
     * getViewHeight computes.
     */
    private int contentWidth;
    private int contentHeight;
    private Vector tabNames;
    private Hashtable tabViews = null;
    /**
     * Stays null until selectTab accepts a name, which is why paint and the input handlers check
     * selectedView for null.
     */
    private String selectedTab;
    private ChatLog selectedView = null;
    private boolean dragging = false;
    private int dragDelta = 0;
    /**
     * Moved on by whole lines during a drag, so any pixels left over from a partial line carry
     * into the next event.
     */
    private int dragStartY = 0;
    private Font boldFont = null;
    private Font normalFont = null;
    private int tabHeight = 0;
    /**
     * Maps a tab name to {x, width} from the last paint; entries for removed tabs stay here, but
     * pointerReleased only looks up names still in tabNames.
     */
    private Hashtable tabBounds = null;
    private boolean focused = true;
    private MainForm mainForm = null;

    public TabBar(int width, int height, MainForm form) {
        super(null);
        this.mainForm = form;
        this.contentWidth = width;
        this.contentHeight = height;
        this.tabNames = new Vector();
        this.tabBounds = new Hashtable();
        this.tabViews = new Hashtable();
        // The +6 leaves room around the label, which is drawn at y 4.
        this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.tabHeight = this.boldFont.getHeight() + 6;
    }

    /**
     * An existing name keeps its ChatLog, and no new log is created; a new log is sized to
     * contentWidth by getViewHeight and is given this bar. With select true, the tab is selected
     * whether it is new or not.
     */
    public final ChatLog addTab(String name, boolean select) {
        ChatLog chatLog;
        if (!this.tabNames.contains(name)) {
            this.tabNames.addElement(name);
            chatLog = new ChatLog(this.contentWidth, this.getViewHeight(), this);
            chatLog.setFont(this.normalFont);
            this.tabViews.put(name, chatLog);
        } else {
            chatLog = this.getTab(name);
        }
        if (select) {
            this.selectTab(name);
        }
        this.repaint();
        return chatLog;
    }

    /**
     * Hashtable.get throws NullPointerException for a null key, and that case returns null here,
     * as an unknown name does.
     */
    public final ChatLog getTab(String name) {
        try {
            return (ChatLog)this.tabViews.get(name);
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    private int getViewHeight() {
        // The 2 covers the separator line at tabHeight + 1; for example, a height of 200 with
        // tabHeight 20 leaves 178 for the log.
        return this.contentHeight - (this.tabHeight + 2);
    }

    public final void removeTab(String name) {
        // The first tab in the list can never be removed; an unknown name only triggers a repaint.
        if (this.tabNames.contains(name) && this.tabNames.indexOf(name) != 0) {
            // The next tab is found before removal, while the selected tab's position is still in
            // the list. It is selected only when the removed tab was the selected one.
            String nextTab = this.findNextTab();
            this.tabNames.removeElement(name);
            this.tabViews.remove(name);
            this.mainForm.removeChannelUsers(name);
            if (name.equals(this.selectedTab)) {
                this.selectTab(nextTab);
            }
        }
        this.repaint();
    }

    /**
     * Names not in tabNames are ignored, so a null or stale name leaves the selection unchanged.
     */
    private void selectTab(String name) {
        if (this.tabNames.contains(name)) {
            this.selectedTab = name;
            this.selectedView = this.getTab(name);
            this.mainForm.selectBuffer(name);
        }
        this.repaint();
    }

    public final String getSelectedTab() {
        return this.selectedTab;
    }

    // Tab after the selected one, or the status tab if the selected one is last.
    private String findNextTab() {
        String nextTab = null;
        for (int i = 0; i < this.tabNames.size(); ++i) {
            String curTab = (String)this.tabNames.elementAt(i);
            // Returns null when selectedTab is not in the list; past the last tab, the
            // out-of-range exception yields MainForm.statusKey.
            if (!curTab.equals(this.selectedTab)) continue;
            try {
                nextTab = (String)this.tabNames.elementAt(i + 1);
            }
            catch (IndexOutOfBoundsException e) {
                nextTab = MainForm.statusKey;
            }
            break;
        }
        return nextTab;
    }

    /**
     * Returns the bar's own Vector, so a caller that changes it changes the tab list.
     */
    public final Vector getTabNames() {
        return this.tabNames;
    }

    public final Hashtable getTabViews() {
        return this.tabViews;
    }

    /**
     * The minimum and preferred sizes are both the size last given by the constructor or
     * setContentSize.
     */
    protected final int getMinContentHeight() {
        return this.contentHeight;
    }

    protected final int getMinContentWidth() {
        return this.contentWidth;
    }

    protected final int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    }

    protected final int getPrefContentWidth(int height) {
        return this.getMinContentWidth();
    }

    /**
     * This stores the size but does not resize the logs; sizeChanged does that later from these
     * fields.
     */
    public final void setContentSize(int width, int height) {
        this.contentWidth = width;
        this.contentHeight = height;
        this.repaint();
    }

    public final void refresh() {
        this.repaint();
    }

    protected final void paint(Graphics g, int w, int h) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, w, this.tabHeight);
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, w, this.tabHeight);
        g.drawLine(0, this.tabHeight + 1, w, this.tabHeight + 1);
        int x = 0;
        g.setFont(this.boldFont);
        for (int i = 0; i < this.tabNames.size(); ++i) {
            String name = (String)this.tabNames.elementAt(i);
            // The 14 gives 7 pixels each side, since the label is drawn at x + 7.
            int tabWidth = this.boldFont.stringWidth(name) + 14;
            // Bounds are stored each time a tab is painted, so they follow a close.
            // pointerReleased hit-tests against them.
            this.tabBounds.put(name, new int[]{x, tabWidth});
            if (name.equals(this.selectedTab)) {
                g.fillRect(x, 0, tabWidth, h - 1);
                g.setColor(255, 255, 255);
            } else {
                g.setColor(0, 0, 0);
                g.drawLine(x + tabWidth, 0, x + tabWidth, h - 1);
            }
            // A name starting with "$" is shown without the "$" and in upper case, so "$abc" reads
            // "ABC".
            String label = name.startsWith("$") ? name.substring(1).toUpperCase() : name;
            g.drawString(label, x + 7, 4, Graphics.LEFT | Graphics.TOP);
            x += tabWidth;
        }
        if (this.selectedView != null) {
            // The log is drawn last, below the separator line.
            this.selectedView.paint(g, 0, this.tabHeight + 2, w, this.getViewHeight());
        }
    }

    private void handleGameAction(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (gameAction == 0) {
            // MicroEmulator's CustomItem.getGameAction answers 0 for every key. A Canvas maps the
            // keys as the device does.
            gameAction = new Canvas() {
                protected void paint(Graphics g) {
                }
            }.getGameAction(keyCode);
        }
        // If nothing is selected, the index is -1, so LEFT does nothing and RIGHT selects the tab
        // at index 0.
        int index = this.tabNames.indexOf(this.selectedTab);
        // Left and right stop at the ends and do not wrap.
        if (gameAction == Canvas.LEFT) {
            if (index > 0) {
                this.selectTab((String)this.tabNames.elementAt(index - 1));
            }
        } else if (gameAction == Canvas.RIGHT) {
            if (index < this.tabNames.size() - 1) {
                this.selectTab((String)this.tabNames.elementAt(index + 1));
            }
        } else if (gameAction == Canvas.UP) {
            if (this.selectedView != null) {
                this.selectedView.scrollUp();
            }
        } else if (gameAction == Canvas.DOWN) {
            if (this.selectedView != null) {
                this.selectedView.scrollDown();
                // While the log can still scroll down, DOWN keeps focus on this item so that
                // traverse does not leave it.
                if (this.selectedView.canScrollDown()) {
                    this.focused = true;
                }
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        this.handleGameAction(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        this.handleGameAction(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // Only presses below the tab strip start a drag; every press is still passed to the log.
        if (y > this.tabHeight + 2) {
            this.dragging = true;
            this.dragStartY = y;
        }
        if (this.selectedView != null) {
            this.selectedView.onPointerPressed(x, y);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (this.dragging && this.selectedView != null) {
            this.dragDelta = y - this.dragStartY;
            int scrollOffset = this.selectedView.getScrollOffset();
            // This is integer division, so the line count truncates toward zero. A 25-pixel drag at
            // 12 pixels per line gives 2 lines.
            int lines = this.dragDelta / this.selectedView.getLineHeight();
            // The start moves by the lines scrolled, so the next drag event adds only what is new.
            this.dragStartY += lines * this.selectedView.getLineHeight();
            // With 50 lines and 10 visible, the offset is capped at 40. The cap runs before the
            // floor, so when there are fewer lines than visible rows the negative cap is lifted
            // back to 0.
            int newOffset = this.mainForm.getPrefs().getInvertScrolling() ? scrollOffset + lines : scrollOffset - lines;
            if (newOffset > this.selectedView.getLineCount() - this.selectedView.getVisibleLines()) {
                newOffset = this.selectedView.getLineCount() - this.selectedView.getVisibleLines();
            }
            if (newOffset < 0) {
                newOffset = 0;
            }
            this.selectedView.setScrollOffset(newOffset);
            this.repaint();
        }
    }

    protected final void pointerReleased(int x, int y) {
        // Any release ends the drag, even one outside the tab strip.
        this.dragging = false;
        this.dragDelta = 0;
        for (int i = 0; i < this.tabNames.size(); ++i) {
            String name = (String)this.tabNames.elementAt(i);
            int[] bounds = (int[])this.tabBounds.get(name);
            // The hit test is strict, so a tap on a tab's left or right edge pixel, or below
            // tabHeight, selects nothing; tapping the selected tab only ends the loop.
            if (x <= bounds[0] || x >= bounds[0] + bounds[1] || y >= this.tabHeight + 1) continue;
            if (!name.equals(this.selectedTab)) {
                this.selectTab(name);
            }
            return;
        }
    }

    protected final void sizeChanged(int w, int h) {
        // Every log is resized, not only the selected one, using the stored content size rather
        // than w and h.
        Enumeration e = this.tabViews.elements();
        while (e.hasMoreElements()) {
            ChatLog log = (ChatLog)e.nextElement();
            log.resize(this.contentWidth, this.getViewHeight());
        }
        this.repaint();
    }

    /**
     * UP always takes focus back; DOWN gives it up only when the log cannot scroll further.
     * Returning false lets the form move focus to the next item, and with no selected view, DOWN
     * leaves focused as it was.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (dir == Canvas.UP) {
            this.focused = true;
        }
        if (dir == Canvas.DOWN && this.selectedView != null && !this.selectedView.canScrollDown()) {
            this.focused = false;
        }
        return this.focused;
    }

    protected final void traverseOut() {
        this.focused = false;
        this.repaint();
    }
}
