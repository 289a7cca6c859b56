/*
 * Checks that Settings values take effect as soon as OK is pressed and survive a restart, and that
 * the server list adds and edits entries and rejects a bad one. Values are typed into the forms'
 * text fields and choice groups by index through Phone. They are read back from the prefs object,
 * or by reopening the form after a restart.
 */
package com.renretor.simpleirc;

import static com.renretor.simpleirc.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 and 4: the settings and the server list, kept in the record store.
 */
public class SettingsServersTest
{
    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start();
    }

    /**
     * Returns the text of the settings field at this index; the screen must be a SettingsForm.
     */
    static String field(Displayable form, int index)
    {
        return ((TextField)((SettingsForm)form).get(index)).getString();
    }

    @Test
    public void settingsAreSavedUsedAtOnceAndReadAfterARestart() throws Exception
    {
        press("Settings");
        SettingsForm form = await(() -> current() instanceof SettingsForm ? (SettingsForm)current() : null, "Settings");
        String[] values = {"alice", "alice_", "ali", "Alice Liddell"};
        for(int i = 0; i < values.length; i++)
            ((TextField)form.get(i)).setString(values[i]);
        ((ChoiceGroup)form.get(4)).setSelectedIndex(0, true);
        ((ChoiceGroup)form.get(5)).setSelectedIndex(0, true);
        press("OK");
        await(() -> current() instanceof MainForm, "the main screen");
        // Checked before any restart, which shows that the new values apply at once.
        assertTrue(main().getPrefs().getTimestampsEnabled());
        assertTrue(main().getPrefs().getInvertScrolling());

        // The new MIDlet reads the same in-memory record store, so everything checked next comes
        // from storage.
        restart();
        assertTrue(main().getPrefs().getInvertScrolling());
        press("Settings");
        Displayable again = await(() -> current() instanceof SettingsForm ? current() : null, "Settings");
        for(int i = 0; i < values.length; i++)
            assertEquals(values[i], field(again, i));
        // Timestamps are still set to Yes after the restart.
        assertEquals(0, ((ChoiceGroup)((SettingsForm)again).get(4)).getSelectedIndex());
        press("OK");
        await(() -> current() instanceof MainForm, "the main screen");
    }

    @Test
    public void serversAreAddedEditedAndListed()
    {
        addServer("Local", "127.0.0.1", 6667, "");
        press("Servers");
        List list = await(() -> current() instanceof ServerListForm ? (List)current() : null, "Servers");
        // The new server is expected at the end of the list, whatever entries were there before.
        int last = list.size() - 1;
        assertEquals("Local", list.getString(last));

        list.setSelectedIndex(last, true);
        press("Edit");
        ServerEditForm edit = await(() -> current() instanceof ServerEditForm ? (ServerEditForm)current() : null, "the server form");
        assertEquals("127.0.0.1", ((TextField)edit.get(1)).getString());
        assertEquals("6667", ((TextField)edit.get(2)).getString());
        ((TextField)edit.get(0)).setString("Renamed");
        press("OK");
        await(() -> current() == list, "the list");
        // Editing changes the entry in place: the size is unchanged and the new name is at the
        // same index.
        assertEquals(last + 1, list.size());
        assertEquals("Renamed", list.getString(last));

        press("Add");
        ServerEditForm add = await(() -> current() instanceof ServerEditForm ? (ServerEditForm)current() : null, "the server form");
        ((TextField)add.get(2)).setString("");
        press("OK");
        assertEquals("Invalid IRC Server Port", alertTitle());
        // Returning to the add form and pressing Back discards it; the unchanged size shows that
        // nothing was added.
        dismiss(add);
        press("Back");
        await(() -> current() == list, "the list");
        assertEquals(last + 1, list.size());
        press("Back");
        await(() -> current() instanceof MainForm, "the main screen");
    }
}
