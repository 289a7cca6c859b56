/*
 * Exercises the tab bar by feeding key and pointer events straight into its handlers by
 * reflection, on a connection where three channels were joined. The class setup joins #aaaaaa, #bb
 * and #cc and waits until #cc, the last one, is selected. select moves one LEFT or RIGHT press at
 * a time toward a named tab. The first test closes #aaaaaa, so the tabs the second test works on
 * depend on which test runs first.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ChatLog;
import unnamed.TabBar;

/**
 * Job 8: the tabs, switched by keys and taps, scrolled by keys and drags, and closed.
 */
public class TabsTest
{
    /**
     * Shared by both tests and connected once in the class setup.
     */
    static IrcPeer peer;

    @BeforeClass
    public static void connect() throws Exception
    {
        peer = IrcPeer.connected();
        for(String c : new String[] {"#aaaaaa", "#bb", "#cc"})
            peer.send(":me!m@h JOIN :" + c);
        // Waits until the most recently joined channel is selected.
        await(() -> "#cc".equals(main().getCurrentBufferName()), "#cc selected");
    }

    // Presses the device key of this game action.
    static void key(int gameAction)
    {
        // A throwaway Canvas, used only to turn a game action into this device's key code.
        Canvas keys = new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        };
        call(tabs(), TabBar.class, "keyPressed", keys.getKeyCode(gameAction));
    }

    static void pointer(String what, int x, int y)
    {
        call(tabs(), TabBar.class, "pointer" + what, x, y);
    }

    static void select(String tab)
    {
        // At most five presses, each toward the target by comparing its index with the current
        // tab's; the loop stops as soon as the target is selected.
        for(int i = 0; i < 5 && !tab.equals(main().getCurrentBufferName()); i++)
            key(tabs().getTabNames().indexOf(tab) < tabs().getTabNames().indexOf(main().getCurrentBufferName()) ? Canvas.LEFT : Canvas.RIGHT);
    }

    @Test
    public void keysSwitchTabsCloseRemovesThemAndATapSelectsTheTabDrawnThere() throws Exception
    {
        select("#cc");
        // RIGHT on the last tab does not wrap around.
        key(Canvas.RIGHT);
        assertEquals("#cc", main().getCurrentBufferName());
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        assertEquals("#aaaaaa", main().getCurrentBufferName());
        assertEquals("#aaaaaa", main().getTitle());
        press("Close");
        // Close parts the channel with the message Leaving.
        peer.expect("PART #aaaaaa :Leaving");
        assertEquals(Arrays.asList(MainForm.statusKey, "#bb", "#cc"), tabs().getTabNames());

        int w = main().getWidth(), h = 100;
        // Painting at this width lays the tabs out, which the tap below depends on.
        call(tabs(), TabBar.class, "paint", Image.createImage(w, h).getGraphics(), w, h);
        Font font = (Font)get(tabs(), "boldFont");
        // Each tab takes its bold text width plus 14 px, so x lands 5 px into the third tab, #cc;
        // e.g. widths 40 and 20 give 40 + 14 + 20 + 14 + 5 = 93.
        int x = font.stringWidth(MainForm.statusKey) + 14 + font.stringWidth("#bb") + 14 + 5;
        pointer("Pressed", x, 5);
        pointer("Released", x, 5);
        assertEquals("#cc", main().getCurrentBufferName());

        peer.send(":dan!d@h PRIVMSG me :yo");
        awaitLine("dan", "<dan> yo");
        select("dan");
        press("Close");
        // The buffer is gone; since the next line from the client must be the PONG, closing the
        // private tab sent nothing to the server.
        assertNull(main().findBuffer("dan"));
        peer.send("PING :after");
        peer.expect("PONG :after");

        select(MainForm.statusKey);
        // The status tab has no Close command, and the title shows the server name again.
        assertFalse(commands(main()).contains("Close"));
        assertEquals("Peer", main().getTitle());
    }

    @Test
    public void upDownKeysAndDragsScrollTheChatInvertedWhenSet() throws Exception
    {
        select("#bb");
        for(int i = 0; i < 30; i++)
            peer.send(":bob!b@h PRIVMSG #bb :line " + i);
        awaitLine("#bb", "line 29");
        ChatLog log = main().findBuffer("#bb");
        // Thirty lines are more than one screen, so the bottom offset is positive.
        int bottom = log.getScrollOffset();
        assertTrue(bottom > 0);
        key(Canvas.UP);
        assertEquals(bottom - 1, log.getScrollOffset());
        key(Canvas.DOWN);
        assertEquals(bottom, log.getScrollOffset());

        // Dragging down three line heights and then one more scrolls back four lines, to bottom -
        // 4.
        int y = 60, step = 3 * log.getLineHeight();
        pointer("Pressed", 20, y);
        pointer("Dragged", 20, y + step);
        pointer("Dragged", 20, y + step + log.getLineHeight());
        pointer("Released", 20, y + step + log.getLineHeight());
        assertEquals(bottom - 4, log.getScrollOffset());

        // With inverted scrolling on, the same downward drag of three lines scrolls forward
        // instead, from bottom - 4 to bottom - 1.
        chooseYes(5);
        pointer("Pressed", 20, y);
        pointer("Dragged", 20, y + step);
        assertEquals(bottom - 1, log.getScrollOffset());
    }
}
