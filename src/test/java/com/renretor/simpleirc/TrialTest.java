/*
 * Checks the demo time limit by writing a trial start time into the "demostart" record, restarting
 * the MIDlet through the Phone helpers and inspecting the screen. A start 71 hours ago must reach
 * the main form with Settings and tabs. A start 73 hours ago, or one in the future, must show the
 * expiry alert with only Exit.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 2: the 72-hour trial counted from the first start.
 */
public class TrialTest
{
    static final long HOUR = 60L * 60L * 1000L;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    static void restartWithTrialStartedAgo(long ago) throws Exception
    {
        // The start time is stored as decimal milliseconds text, so a negative ago places the
        // start in the future.
        setRecord("demostart", String.valueOf(System.currentTimeMillis() - ago).getBytes());
        restart();
    }

    @Test
    public void startWithin72HoursWorks() throws Exception
    {
        restartWithTrialStartedAgo(71 * HOUR);
        MainForm form = await(() -> current() instanceof MainForm ? (MainForm)current() : null, "the main screen");
        assertTrue(commands(form).contains("Settings"));
        assertNotNull(tabs());
    }

    @Test
    public void after72HoursOrWithTheClockSetBackOnlyExitAndTheAlertRemain() throws Exception
    {
        // -HOUR stands for a clock set back an hour before the recorded start.
        for(long ago : new long[] {73 * HOUR, -HOUR})
        {
            restartWithTrialStartedAgo(ago);
            assertEquals("Time-limited Demo Expired", alertTitle());
            MainForm form = main();
            assertEquals(Arrays.asList("Exit"), commands(form));
            dismiss(form);
            // Once the alert is dismissed, the main form holds no items.
            assertEquals(0, form.size());
            press("Exit");
            await(() -> !(midlet() instanceof SimpleIRCMIDlet), "the MIDlet to end");
        }
    }
}
