/*
 * Shows a fixed quick start guide and interface notes in small text, and the OK command returns to
 * the screen that opened it. Constructing the form makes it current right away, so callers only
 * need to pass the midlet and the screen to return to.
 */
package com.renretor.simpleirc;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * Help form.
 */
public final class HelpForm extends Form implements CommandListener
{
    // The containing midlet.
    private MIDlet midlet = null;

    // The previous displayable on the device.
    private Displayable previousDisplayable = null;

    // OK menu option.
    private Command okCommand = null;

    /**
     * Constructor.
     * @param mm Instance of the containing midlet.
     * @param mainForm Previous displayable.
     */
    public HelpForm(MIDlet mm, Displayable mainForm)
    {
        // The title is fixed, and no item besides the help text is ever appended.
        super("SimpleIRC Help");
        midlet = mm;
        previousDisplayable = mainForm;
        // OK is the only command, so it is the only way to leave this form.
        okCommand = new Command("OK", Command.OK, 1);
        this.addCommand(okCommand);
        // The text is one literal built at construction; the blank lines come from the embedded
        // newlines, since a StringItem has no separate layout for sections.
        StringItem string = new StringItem(null, "QUICK START GUIDE\n\n" +
                                                "1. Open Options > Settings and enter user and nickname information.\n\n" +
                                                "2. Open Options > Servers to access the server list. From the server list, you can add a new server through Options > Add.\n\n" +
                                                "3. Enter the server details on the Add/Edit Server form and click OK to return to the server list.\n\n" +
                                                "4. Options > Connect.\n\n\n\n" +
                                                "USER INTERFACE NOTES\n\n" +
                                                "1. To send a message that you entered in the text input area, use the Return character.\n\n" +
                                                "2. If you are using a touch-input device, you can scroll by dragging your finger across the text area. " +
                                                "To invert the scrolling direction, enable the option from the Settings screen.\n\n" +
                                                "3. The list of windows open in the tab bar does not scroll, so it is recommended that " +
                                                "you keep the number of chat windows open to three. It is however possible to navigate the windows " +
                                                "using the left and right direction buttons on the device's keypad.*\n\n\n*This issue will be addressed " +
                                                "in future updates.\n\n\nHappy chatting!");
        // A small proportional font lets more of the long text fit on a screen.
        string.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.append(string);
        // The listener is set after the command is added, and commandAction then handles OK.
        this.setCommandListener(this);
        // The form displays itself here, so constructing a HelpForm already switches the screen.
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * From CommandListener; Called when an option from the menu was invoked.
     *
     * @param command Menu option selected.
     * @param displayable Instance of the form where the option was selected from.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Any command other than OK is ignored, leaving this form shown.
        if(command.equals(okCommand))
        {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }
}
