/*
 * Checks the main screen as the MIDlet first shows it, Help and About, the alert for a line typed
 * while offline, and the layout after a height change. All tests share the MIDlet started in the
 * class setup. Help, About and the typed line each end back on the main screen, so the later tests
 * find it there.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1, 6 (not connected), 11 and 14: the main screen, Help, About, and a new screen size.
 */
public class StartTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    @Test
    public void startShowsStatusTabInputAndMenuAndRecordsTrialStart() throws Exception
    {
        MainForm form = await(() -> current() instanceof MainForm ? (MainForm)current() : null, "the main screen");
        assertEquals("STATUS", form.getTitle());
        // At start the only tab is the status tab.
        assertEquals(Arrays.asList(MainForm.statusKey), tabs().getTabNames());
        // Two items: the chat view, then the text input at index 1.
        assertEquals(2, form.size());
        assertSame(form.getInput(), form.get(1));
        assertEquals(Arrays.asList("Exit", "Settings", "Servers", "Help", "About", "Activation"), commands(form));
        // The demostart record holds the start time in milliseconds as decimal text; being under a
        // minute old shows that this start wrote it.
        long start = Long.parseLong(new String(record("demostart")));
        assertTrue(System.currentTimeMillis() - start < 60000);
    }

    @Test
    public void helpAndAboutReturnToTheMainScreen()
    {
        Displayable form = main();
        press("Help");
        assertTrue(await(() -> current() instanceof HelpForm, "Help"));
        press("OK");
        await(() -> current() == form, "the main screen");
        // As the emulator's Menu does: on its event thread, the screen is made current, then its command runs.
        Display.getDisplay(midlet()).callSerially(() -> { Display.getDisplay(midlet()).setCurrent(form); press("About"); });
        // The About alert carries the version in its title.
        assertEquals("About SimpleIRC v1.0.9", alertTitle());
        press("OK");
        await(() -> current() == form, "the main screen");
        assertTrue(commands(form).contains("About"));
    }

    @Test
    public void lineTypedWithoutConnectionAlertsNotConnected()
    {
        Displayable form = main();
        type("hello");
        assertEquals("Not Connected", alertTitle());
        // The typed line is cleared from the input even though it could not be sent.
        await(() -> main().getInput().getString().isEmpty(), "an empty input");
        dismiss(form);
    }

    @Test
    public void newScreenSizeLaysTheChatViewOutAgain()
    {
        MainForm form = main();
        set(form, Displayable.class, "height", 300);
        call(form, MainForm.class, "sizeChanged", form.getWidth(), 300);
        // The chat view gets the height minus the input's minimum height minus 20, e.g. 300 - 40 -
        // 20 = 240 for a 40 px input.
        assertEquals(300 - form.getInput().getMinimumHeight() - 20, call(tabs(), unnamed.TabBar.class, "getMinContentHeight"));
        // The form still has two items, so the layout is redone without adding items.
        assertEquals(2, form.size());
    }
}
