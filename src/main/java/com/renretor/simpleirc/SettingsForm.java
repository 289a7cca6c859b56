package com.renretor.simpleirc;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Settings;
import unnamed.UserInfo;

/**
 * Application settings management form.
 */
public final class SettingsForm extends Form implements CommandListener, ItemStateListener
{
    // Names of the RecordStore in which the user settings are to be saved.
    public static String settingsStoreName      = "settings";
    public static String additionalSettingsStoreName = "additionalSettings";

    // User information and application settings objects.
    private UserInfo userProfile = null;
    private Settings displaySettings = null;

    // The main application controller.
    private MainForm controller = null;

    // The previous displayable instance and the containing midlet.
    private Displayable previousDisplayable = null;
    private MIDlet midlet = null;

    // OK menu option.
    private Command okCommand = null;

    // Input fields.
    private TextField nicknameField = null;
    private TextField altNicknameField = null;
    private TextField usernameField = null;
    private TextField realNameField = null;
    private TextField tabBarFontSizeField = null;
    private TextField textAreaFontSizeField = null;
    private ChoiceGroup timestampsChoice = null;
    private ChoiceGroup invertScrollingChoice = null;

    /**
     * Constructor.
     *
     * @param mm Instance of the containing midlet.
     * @param mainForm Previous displayable.
     */
    public SettingsForm(MIDlet mm, MainForm mainForm)
    {
        super("Settings");
        midlet = mm;
        previousDisplayable = mainForm;
        controller = mainForm;

        okCommand = new Command("OK", Command.OK    , 1);
        this.addCommand(okCommand);
        this.setCommandListener(this);
        this.setItemStateListener(this);

        loadSettings();
        nicknameField = new TextField("Nickname", userProfile.getNick(), 50, TextField.ANY);
        altNicknameField = new TextField("Alt. Nick", userProfile.getAltNick(), 50, TextField.ANY);
        usernameField = new TextField("Username", userProfile.getUsername(), 50, TextField.ANY);
        realNameField = new TextField("Real name", userProfile.getRealName(), 50, TextField.ANY);
        tabBarFontSizeField = new TextField("Tab Bar Font Size", String.valueOf(displaySettings.getTabFontSize()), 2, TextField.NUMERIC);
        textAreaFontSizeField = new TextField("Text Area Font Size", String.valueOf(displaySettings.getTextFontSize()), 2, TextField.NUMERIC);
        timestampsChoice = new ChoiceGroup("Enable Timestamps", ChoiceGroup.EXCLUSIVE);
        timestampsChoice.append("Yes", null);
        timestampsChoice.append("No", null);
        timestampsChoice.setSelectedIndex((displaySettings.getTimestampsEnabled() ? 0 : 1), true);
        invertScrollingChoice = new ChoiceGroup("Invert Touch Scrolling", ChoiceGroup.EXCLUSIVE);
        invertScrollingChoice.append("Yes", null);
        invertScrollingChoice.append("No", null);
        invertScrollingChoice.setSelectedIndex((displaySettings.getInvertScrolling() ? 0 : 1), true);
        this.append(nicknameField);
        this.append(altNicknameField);
        this.append(usernameField);
        this.append(realNameField);
        this.append(timestampsChoice);
        this.append(invertScrollingChoice);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Loads the user settings from a record store.
     *
     */
    private void loadSettings()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(SettingsForm.settingsStoreName, true);
            byte[] data = rs.getRecord(1);
            userProfile = UserInfo.fromBytes(data);
            rs.closeRecordStore();
            rs = RecordStore.openRecordStore(SettingsForm.additionalSettingsStoreName, true);
            data = rs.getRecord(1);
            displaySettings = Settings.fromBytes(data);
            rs.closeRecordStore();
        }
        catch(RecordStoreException rse)
        {
            System.out.println("RecordStoreException for " + SettingsForm.settingsStoreName + "\n" + rse.toString());
        }
        catch(IOException ioe)
        {
            System.out.println("IOException in loadSettings");
        }

        if(userProfile == null)
        {
            // Create new user settings.
            userProfile = new UserInfo();
        }

        if(displaySettings == null)
            displaySettings = new Settings();
    }

    /**
     * From ItemStateListener; Called when an item's value is changed.
     *
     * @param item Item whose state has been changed.
     */
    public final void itemStateChanged(Item item)
    {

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
            // Save the setting information.
            userProfile = new UserInfo(nicknameField.getString(), altNicknameField.getString(),
                                        usernameField.getString(), realNameField.getString());

            // Parse the font sizes.
            int tabFontSize = 0;
            int textFontSize = 0;

            try
            {
                tabFontSize = Integer.parseInt(tabBarFontSizeField.getString());
                textFontSize = Integer.parseInt(textAreaFontSizeField.getString());
            }
            catch(NumberFormatException nfe)
            {
                // Sizes that could not be parsed stay at 0 and are clamped below.
            }

            displaySettings.setTimestampsEnabled(timestampsChoice.getSelectedIndex() == 0);
            displaySettings.setInvertScrolling(invertScrollingChoice.getSelectedIndex() == 0);

            // The font sizes need to be checked so that they are not too small or too big.
            // The tab bar size is kept within 18 - 30 and the text area size within 18 - 24.
            if(tabFontSize < 18)
                tabFontSize = 18;

            if(textFontSize < 18)
                textFontSize = 18;

            if(tabFontSize > 30)
                tabFontSize = 30;

            if(textFontSize > 24)
                textFontSize = 24;

            displaySettings.setTabFontSize(tabFontSize);
            displaySettings.setTextFontSize(textFontSize);

            try
            {
                // Write the user's settings to a RecordStore so
                // it can be loaded the next startup.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                dos.writeUTF(userProfile.getNick());
                dos.writeUTF(userProfile.getAltNick());
                dos.writeUTF(userProfile.getUsername());
                dos.writeUTF(userProfile.getRealName());
                dos.close();

                byte[] data = baos.toByteArray();

                // Save the display settings.
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);

                dos.writeUTF(displaySettings.toString());
                dos.close();
                byte[] settingsData = baos.toByteArray();

                RecordStore rs = RecordStore.openRecordStore(SettingsForm.settingsStoreName, true);

                if(rs.getNumRecords() < 1)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
                rs.closeRecordStore();

                rs = RecordStore.openRecordStore(SettingsForm.additionalSettingsStoreName, true);

                if(rs.getNumRecords() < 1)
                    rs.addRecord(settingsData, 0, settingsData.length);
                else
                    rs.setRecord(1, settingsData, 0, settingsData.length);
                rs.closeRecordStore();
            }
            catch(RecordStoreException rse)
            {
                System.out.println("RecordStoreException occured at saveSettings\n" + rse.toString());
            }
            catch(IOException ioe)
            {
                System.out.println("IOException occured at saveSettings");
            }

            // Reload the settings into the application.
            controller.reloadSettings();

            // Return to the previous form.
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }


}
