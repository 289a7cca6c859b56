package com.renretor.simpleirc;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ServerConfig;

/**
 * IRC server edit form.
 */
public final class ServerEditForm extends Form implements CommandListener
{
    // The current server's information data.
    private ServerConfig server = null;

    // The current server's index in the RecordStore.
    private int serverIndex = -1;

    // The containing midlet.
    private MIDlet midlet = null;

    // The previous displayable on the device.
    private Displayable previousDisplayable = null;

    // OK and back menu options.
    private Command okCommand = null;
    private Command backCommand = null;

    // Input fields.
    private TextField nameField = null;
    private TextField addressField = null;
    private TextField portField = null;
    private TextField passwordField = null;


    /**
     * Constructor.
     *
     * @param mm Instance of the containing midlet.
     * @param mainForm Previous displayable.
     */
    public ServerEditForm(MIDlet mm, Displayable mainForm)
    {
        super("Add/Edit Server");
        midlet = mm;
        previousDisplayable = mainForm;

        okCommand = new Command("OK", Command.OK    , 1);
        backCommand = new Command("Back", Command.BACK, 1);
        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);
        nameField = new TextField("Name", "", 50, TextField.ANY);
        addressField = new TextField("Address", "irc.server.net", 50, TextField.ANY);
        portField = new TextField("Port", "6667", 5, TextField.NUMERIC);
        passwordField = new TextField("Password", "", 50, TextField.PASSWORD);

        this.append(nameField);
        this.append(addressField);
        this.append(portField);
        this.append(passwordField);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Constructor.
     *
     * @param mm Instance of the containing midlet.
     * @param mainForm Previous displayable.
     * @param serverIndex Index of the server to be edited.
     */
    public ServerEditForm(MIDlet mm, Displayable mainForm, int serverIndex)
    {
        this(mm, mainForm);

        if(serverIndex > 0)
        {
            this.serverIndex = serverIndex;

            try
            {
                server = ServerListForm.getServer(this.serverIndex);
            }
            catch(Exception ex)
            {

            }

            if(server == null)
                server = new ServerConfig();
            nameField.setString(server.getName());
            addressField.setString(server.getHost());
            portField.setString(String.valueOf(server.getPort()));
            passwordField.setString(server.getPassword());
        }
    }

    /**
     * From CommandListener; Called when an option from the menu was invoked.
     *
     * @param command Menu option selected.
     * @param displayable Instance of the form where the option was selected from.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.equals(okCommand))
        {
            // Save the server to the record store. When the port is not a number or the save
            // fails, an alert says so and the form stays, so the entry is not lost.
            try
            {
                server = new ServerConfig(nameField.getString(), addressField.getString(),
                                        Integer.parseInt(portField.getString()),
                                        passwordField.getString());

                RecordStore rs = RecordStore.openRecordStore(ServerListForm.serversStoreName, true);
                byte[] data = server.toBytes();

                if(serverIndex > 0)
                    rs.setRecord(serverIndex, data, 0, data.length);
                else
                    rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
            catch(NumberFormatException nfe)
            {
                showError("Invalid IRC Server Port", "Please enter the port number of the server.");
                return;
            }
            catch(RecordStoreException rse)
            {
                System.out.println("RecordStoreException occured in getServerDetails");
                showError("Save Error", "The server could not be saved.");
                return;
            }
            catch(IOException ioe)
            {
                System.out.println("IOException occured in getServerDetails");
                showError("Save Error", "The server could not be saved.");
                return;
            }
        }

        try
        {
            ((ServerListForm)previousDisplayable).reloadServers();
        }
        catch(Exception ex)
        {
            System.out.println("Exception occured in ServerForm.commandAction");
        }

        Display.getDisplay(midlet).setCurrent(previousDisplayable);
    }

    /**
     * Shows an error alert, after which this form is shown again.
     *
     * @param title Title of the alert.
     * @param text Text of the alert.
     */
    private void showError(String title, String text)
    {
        Display.getDisplay(midlet).setCurrent(new Alert(title, text, null, AlertType.ERROR));
    }

}
