package com.renretor.simpleirc;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ServerConfig;

/**
 * IRC server list form.
 */
public final class ServerListForm extends List implements CommandListener
{
    // The containing midlet and the previous displayable in the device.
    private MIDlet midlet = null;
    private Displayable previousDisplayable = null;

    // The main application controller.
    private MainForm controller = null;

    // Return to the previous screen.
    private Command backCommand = null;

    // Add or edit a server.
    private Command addCommand = null;
    private Command editCommand = null;

    // Connect to the selected server.
    private Command connectCommand = null;

    // The name of the record where the servers are saved on the device.
    public static String serversStoreName = "servers";

    /**
     * Constructor.
     *
     * @param mm Instance of the  containing midlet.
     * @param c Main application controller.
     */
    public ServerListForm(MIDlet mm, MainForm c)
    {
        super("Servers", List.EXCLUSIVE);
        midlet = mm;
        controller = c;
        previousDisplayable = c;
        backCommand = new Command("Back", Command.BACK, 1);
        connectCommand = new Command("Connect", Command.ITEM, 1);
        addCommand = new Command("Add", Command.ITEM, 1);
        editCommand = new Command("Edit", Command.ITEM, 1);
        this.addCommand(backCommand);
        this.addCommand(connectCommand);
        this.addCommand(addCommand);
        this.addCommand(editCommand);
        this.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);
        loadServers();
    }

    /**
     * Loads the list of servers from the device.
     *
     */
    private void loadServers()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(ServerListForm.serversStoreName, true);

            for(int i = 0; i < rs.getNumRecords(); i++)
            {
                byte[] data = rs.getRecord(i + 1);
                ServerConfig server = ServerConfig.fromBytes(data);
                this.append(server.getName(), null);
            }
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            System.out.println("RecordStoreException in getServers");
        }
        catch(IOException ioe)
        {
            System.out.println("IOException in getServers");
        }
    }

    /**
     * Reloads the servers into the list view.
     *
     */
    public final void reloadServers()
    {
        this.deleteAll();
        loadServers();
    }

    /**
     * From CommandListener; Called when an option from the menu was invoked.
     *
     * @param command Menu option selected.
     * @param displayable Instance of the form where the option was selected from.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command.equals(backCommand))
        {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
        else if(command.equals(addCommand))
        {
            new ServerEditForm(midlet, this);
        }
        else if(command.equals(editCommand))
        {
            new ServerEditForm(midlet, this, this.getSelectedIndex() + 1);
        }
        else if(command.equals(connectCommand))
        {
            try
            {
                ServerConfig s = loadServer(this.getSelectedIndex() + 1, ServerListForm.serversStoreName);
                Display.getDisplay(midlet).setCurrent(previousDisplayable);
                controller.connect(s);
            }
            catch(RecordStoreException rse)
            {
                System.out.println("RSE occured in ServerList.commandAction");
            }
            catch(IOException ioe)
            {
                System.out.println("IOE occured in ServerList.commandAction");
            }
        }
    }

    /**
     * Retrieves a specific server information set from the server list.
     *
     * @param serverIndex Index of the server in the list.
     * @return Server information set.
     */
    public static ServerConfig getServer(int serverIndex) throws RecordStoreException, IOException
    {
        return (loadServer(serverIndex, ServerListForm.serversStoreName));
    }

    /**
     * Load a given server.
     * @param serverIndex Index of the RecordStore where the server information
     * is stored.
     * @param storeName Name of the store.
     * @return ServerConfig instance from the store for the given index.
     */
    public static ServerConfig loadServer(int serverIndex, String storeName) throws RecordStoreException, IOException
    {
        RecordStore rs = RecordStore.openRecordStore(storeName, true);
        try
        {
            return ServerConfig.fromBytes(rs.getRecord(serverIndex));
        }
        finally
        {
            // The store is closed also when the read throws.
            rs.closeRecordStore();
        }
    }
}
