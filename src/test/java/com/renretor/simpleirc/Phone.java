/*
 * Boots the MIDlet in MicroEmulator's headless host and gives the tests a small vocabulary for
 * working it: finding the current screen, pressing commands by label, typing lines, filling forms,
 * and reading chat buffers and record stores. Most helpers act on the current screen, so callers
 * must keep the order the app needs; addServer and connectTo, for example, must begin on the main
 * screen because they press Servers there. Waiting goes through await, since the app changes
 * screens on other threads. Private fields and methods of the app and the emulator are reached by
 * reflection through get, set and call.
 */
package com.renretor.simpleirc;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.ChatLog;
import unnamed.TabBar;

/**
 * Test helper: starts the real MIDlet from its JAD in MicroEmulator's headless host and works its
 * screens as the device does (commands through the screen's CommandListener, typed lines through
 * the emulator's input method).
 */
final class Phone
{
    static void start() throws Exception
    {
        // The JAD from the build output; start(String) takes any other one, such as a file made by
        // jadWith.
        start("target/SimpleIRC.jad");
    }

    static void start(String jad) throws Exception
    {
        // Record stores are kept in memory and the app classes load from the test classpath; the
        // JAD supplies the app's attributes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                SimpleIRCMIDlet.class.getName(), "--propertiesjad", Path.of(jad).toAbsolutePath().toString()});
        // A start may open on an Alert instead of the main screen, and either one counts.
        await(() -> current() instanceof MainForm || current() instanceof Alert, "a screen after the start");
    }

    // A JAD like the built one with one attribute set to another value.
    static String jadWith(String name, String value) throws Exception
    {
        Path jad = Files.createTempFile("SimpleIRC", ".jad");
        // (?m) makes ^ and $ match at each line, so only the line that begins with the name is
        // replaced, e.g. "Name: old" becomes "Name: localhost:54321"; if no line matches, the text
        // is written unchanged.
        Files.writeString(jad, Files.readString(Path.of("target/SimpleIRC.jad"))
                .replaceAll("(?m)^" + name + ":.*$", name + ": " + value));
        return jad.toString();
    }

    // A new start of the suite: the emulator ends the running MIDlet and starts a new one.
    static void restart() throws Exception
    {
        // Common's singleton field and its startMidlet method are not public, so both are opened
        // by reflection.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        startMidlet.setAccessible(true);
        MIDlet old = midlet();
        startMidlet.invoke(instance.get(null), SimpleIRCMIDlet.class, MIDletBridge.getMIDletAccess(old));
        // Requiring a different MIDlet instance keeps the old screen from passing the check.
        await(() -> midlet() != old && (current() instanceof MainForm || current() instanceof Alert), "a screen after the restart");
    }

    static MIDlet midlet()
    {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet()).getCurrent();
    }

    static MainForm main()
    {
        // The main form is held in the MIDlet's private controller field.
        return (MainForm)get(midlet(), "controller");
    }

    static TabBar tabs()
    {
        return (TabBar)get(main(), "chatView");
    }

    static <T> T await(Supplier<T> value, String what)
    {
        // The deadline is 5 seconds from now; the value is polled every 20 ms until then.
        long end = System.currentTimeMillis() + 5000;
        for(;;)
        {
            T v = value.get();
            // Null or Boolean.FALSE means not yet; anything else is returned, so a supplier can
            // yield either a flag or the object it found.
            if(v != null && !Boolean.FALSE.equals(v))
                return v;
            // The value is polled once more before this check, so one that arrives right at the
            // deadline still counts.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch(InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static List<String> commands(Displayable d)
    {
        List<String> labels = new ArrayList<>();
        // getCommands is reached by reflection on Displayable; the labels follow the Vector's
        // order, which StartTest compares with the expected menu.
        for(Object c : (Vector<?>)call(d, Displayable.class, "getCommands"))
            labels.add(((Command)c).getLabel());
        return labels;
    }

    // Presses the command with this label on the current screen.
    static void press(String label)
    {
        Displayable d = current();
        for(Object c : (Vector<?>)call(d, Displayable.class, "getCommands"))
            if(((Command)c).getLabel().equals(label))
            {
                ((CommandListener)call(d, Displayable.class, "getCommandListener")).commandAction((Command)c, d);
                return;
            }
        // An unknown label fails with the labels that were present.
        throw new AssertionError(label + " not in " + commands(d));
    }

    // Pastes a line that ends in a newline into the main screen's input through the emulator's
    // input method, as Ctrl+V does in its window, once the last line has left the input.
    static void type(String line)
    {
        // Waiting for an empty input keeps a new paste from landing on a previous line the app has
        // not yet taken.
        await(() -> main().getInput().getString().isEmpty(), "an empty input");
        ((J2SEInputMethod)DeviceFactory.getDevice().getInputMethod()).clipboardPaste(line + "\n");
    }

    // Enters nickname, alt. nick, username and real name on the Settings screen and saves them.
    static void saveSettings(String... values)
    {
        press("Settings");
        Form form = await(() -> current() instanceof SettingsForm ? (Form)current() : null, "Settings");
        // Fields are filled by form index: 0 nickname, 1 alt nick, 2 username, 3 real name;
        // passing fewer values leaves the later fields as they were.
        for(int i = 0; i < values.length; i++)
            ((TextField)form.get(i)).setString(values[i]);
        press("OK");
        await(() -> current() instanceof MainForm, "the main screen");
    }

    // Chooses "Yes" for the Settings screen's choices at these item indices and saves them.
    static void chooseYes(int... items)
    {
        press("Settings");
        Form form = await(() -> current() instanceof SettingsForm ? (Form)current() : null, "Settings");
        for(int item : items)
            ((ChoiceGroup)form.get(item)).setSelectedIndex(0, true);
        press("OK");
        await(() -> current() instanceof MainForm, "the main screen");
    }

    // Adds a server through the server list's Add form, starting from the main screen.
    static void addServer(String name, String address, int port, String password)
    {
        press("Servers");
        Displayable list = await(() -> current() instanceof ServerListForm ? current() : null, "Servers");
        press("Add");
        Form form = await(() -> current() instanceof ServerEditForm ? (Form)current() : null, "the server form");
        // The port goes in as text, so a value such as 0 reaches the app's own checks.
        String[] values = {name, address, String.valueOf(port), password};
        for(int i = 0; i < values.length; i++)
            ((TextField)form.get(i)).setString(values[i]);
        press("OK");
        // Waits for the very same list instance that the Add form was opened from.
        await(() -> current() == list, "the list");
        press("Back");
        await(() -> current() instanceof MainForm, "the main screen");
    }

    // Selects the server with this name in the server list and presses Connect.
    static void connectTo(String name)
    {
        press("Servers");
        javax.microedition.lcdui.List list = await(() -> current() instanceof ServerListForm ? (javax.microedition.lcdui.List)current() : null, "Servers");
        for(int i = 0; i < list.size(); i++)
            if(list.getString(i).equals(name))
                list.setSelectedIndex(i, true);
        press("Connect");
    }

    static String alertTitle()
    {
        return await(() -> current() instanceof Alert ? current().getTitle() : null, "an alert");
    }

    static void dismiss(Displayable back)
    {
        // Sets the screen directly instead of waiting for the alert to go away by itself.
        Display.getDisplay(midlet()).setCurrent(back);
        await(() -> current() == back, "the screen after the alert");
    }

    static List<String> lines(String tab)
    {
        ChatLog log = main().findBuffer(tab);
        // Only the first getLineCount entries of the log's private lines array are read.
        String[] lines = (String[])get(log, "lines");
        List<String> list = new ArrayList<>();
        for(int i = 0; i < log.getLineCount(); i++)
            list.add(lines[i]);
        return list;
    }

    // Waits for the text in the tab, where a long line may be wrapped.
    static void awaitLine(String tab, String text)
    {
        // Joining with spaces puts a wrapped message back together, e.g. "hello" on one line and
        // "world" on the next match "hello world"; a tab that does not exist yet counts as not
        // found.
        await(() -> main().findBuffer(tab) != null && String.join(" ", lines(tab)).contains(text), text + " in " + tab);
    }

    static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // Record ids start at 1, so this reads the first record, or gives null for an empty store;
        // opening with true creates a missing store instead of failing.
        byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return data;
    }

    static void setRecord(String store, byte[] data) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        // On an empty store the data is added as the first record; otherwise record 1 is
        // overwritten.
        if(rs.getNumRecords() < 1)
            rs.addRecord(data, 0, data.length);
        else
            rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
    }

    static Object get(Object o, String name)
    {
        // Only the object's own class is searched; a field inherited from a superclass needs the
        // three-argument form naming its declaring class.
        return get(o, o.getClass(), name);
    }

    static Object get(Object o, Class<?> c, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static void set(Object o, Class<?> c, String name, Object value)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        }
        catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    static Object call(Object o, Class<?> c, String name, Object... args)
    {
        try
        {
            // Takes the first method declared on c itself with this name and argument count,
            // without checking parameter types; invoke unboxes wrapped primitive arguments.
            for(Method m : c.getDeclaredMethods())
                if(m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            throw new NoSuchMethodException(name);
        }
        catch(ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
}
