package com.renretor.simpleirc;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Nicknames list.
 */
public final class UserListForm extends List implements CommandListener
{
    // The containing midlet.
    private MIDlet midlet = null;

    // The previous displayable.
    private Displayable previousDisplayable = null;

    // Return to the previous screen.
    private Command backCommand = null;


    /**
     * Constructor.
     *
     * @param mm Instance of the containing midlet.
     * @param mf Previous displayable.
     * @param channel Name of the channel.
     * @param users Users in the channel.
     */
    public UserListForm(MIDlet mm, Displayable mf, String channel, Vector users)
    {
        super("Users on " + channel, List.IMPLICIT);
        midlet = mm;
        previousDisplayable = mf;

        // Sort the users in alphabetical order.
        String []usersArray = new String[users.size()];
        users.copyInto(usersArray);

        // Sort the array.
        for(int i = 1; i < usersArray.length; ++i)
        {
            String key = usersArray[i];
            int j = i - 1;

            while(j >= 0 && usersArray[j].toLowerCase().compareTo(key.toLowerCase()) > 0)
            {
                usersArray[j + 1] = usersArray[j];
                --j;
            }

            usersArray[j + 1] = key;
        }

        // Populate the list.
        for(int i = 0; i < usersArray.length; ++i)
        {
            this.append(usersArray[i], null);
        }

        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * From CommandListener; Called when an option from the menu was invoked.
     * @param command Menu option selected.
     * @param displayable Instance of the form where the option was selected from.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.equals(backCommand))
        {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }

}
