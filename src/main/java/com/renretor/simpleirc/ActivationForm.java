/*
 * Shows an activation screen and, when the Activate command is chosen, asks a remote HTTP server
 * to activate this device. The constructor displays the form at once and adds the Activate command
 * only when the controller reports no activation yet. commandAction finds the device IMEI in a
 * list of system properties and sends it in a GET request to the host named by the
 * Renretor-Activation-Server application property. On an exact ACTIVATED reply it stores YES as
 * the first record of the activation record store and calls controller.activate(true). Each
 * failing stage is reported through controller.showAlert, and Close returns to the MainForm that
 * opened the form.
 */
package com.renretor.simpleirc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Application activation form.
 */
public final class ActivationForm extends Form implements CommandListener
{
    // The main application controller.
    private MainForm controller = null;

    // The containing midlet.
    private MIDlet midlet = null;

    // The previous displayable on the device.
    private Displayable previousDisplayable = null;

    // The status item.
    private StringItem statusItem = null;

    /**
     * Stays null when the application is already activated, so the activate branch in
     * commandAction can never match, since equals against null is false.
     */
    private Command activateCommand = null;
    private Command closeCommand = null;

    // Names of the system properties that may hold the device IMEI, in the order they are checked.
    private static final String []imeiPropertyNames = {"com.siemens.IMEI",
            "com.samsung.imei",
            "com.sonyericsson.imei",
            "IMEI",
            "com.motorola.imei",
            "com.nokia.mid.imei"};

    /**
     * Constructor.
     * @param mm Instance of the containing midlet.
     * @param mainForm Previous displayable.
     */
    public ActivationForm(MIDlet mm, MainForm mainForm)
    {
        super("SimpleIRC Activation");
        // The same MainForm serves as controller and as the screen that Close goes back to.
        controller = mainForm;
        midlet = mm;
        previousDisplayable = mainForm;
        statusItem = new StringItem("Activation Details", "");
        statusItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.setCommandListener(this);

        if(!mainForm.isActivated())
        {
            activateCommand = new Command("Activate", Command.OK, 1);
            this.addCommand(activateCommand);
            statusItem.setText("Your application has not yet been activated. " +
                    "To activate, press the Activate button. " +
                    "Please note that a data connection is required for activation.");
        }

        closeCommand = new Command("Close", Command.EXIT, 1);
        this.addCommand(closeCommand);
        this.append(statusItem);
        // Building the form also makes it current, so callers only need to construct it.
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
        if(command.equals(activateCommand))
        {
            String activationServer = midlet.getAppProperty("Renretor-Activation-Server");
            String imei = null;

            // Use the first IMEI property that the device provides.
            for(int i = 0; i < imeiPropertyNames.length; ++i)
            {
                // The first non-null property wins, so a device that answers the earlier names is
                // never queried for the later ones.
                imei = System.getProperty(imeiPropertyNames[i]);

                if(imei != null)
                    break;
            }

            // Proceed if an IMEI was found.
            if(imei != null)
            {
                statusItem.setText("Waiting for response from the activation server...");
                String activationUrl = "http://" + activationServer + "/activate.php?id=SimpleIRC&imei=" + imei;
                String responseString = "";
                HttpConnection conn = null;

                try
                {
                    conn = (HttpConnection)Connector.open(activationUrl, Connector.READ);
                    // getResponseCode sends the request and blocks until the status line arrives;
                    // a failure here lands in the IOException handler.
                    int code = conn.getResponseCode();

                    // Check for an OK response code.
                    if(code == HttpConnection.HTTP_OK)
                    {
                        InputStream is = conn.openInputStream();
                        byte[] data = new byte[1024];
                        int totalRead = 0;
                        int read = 0;

                        // Reading stops at end of stream or once the 1024-byte buffer is full, so
                        // a longer body is cut to its first 1024 bytes; a 9-byte body ACTIVATED
                        // leaves totalRead at 9.
                        while(totalRead < data.length && (read = is.read(data, totalRead, data.length - totalRead)) >= 0)
                        {
                            totalRead += read;
                        }
                        is.close();

                        // Build the string.
                        responseString = new String(data, 0, totalRead);

                        // The match is exact, so a body of ACTIVATED followed by a newline falls
                        // to the error branch and, not starting with ERROR:, shows the generic
                        // server message.
                        if(responseString.equals("ACTIVATED"))
                        {
                            // Record the activation in the RMS.
                            try
                            {
                                final String activationStoreName = "activation";
                                byte[] data1 = "YES".getBytes();
                                final boolean lock = true;

                                // The boolean tells openRecordStore to create the store if it does
                                // not exist yet.
                                RecordStore rs = RecordStore.openRecordStore(activationStoreName, lock);

                                // A fresh store gets the flag as its first record; otherwise
                                // record 1 is overwritten, so repeated activations keep a single
                                // record.
                                if(rs.getNumRecords() < 1)
                                    rs.addRecord(data1, 0, data1.length);
                                else
                                    rs.setRecord(1, data1, 0, data1.length);
                                rs.closeRecordStore();
                                // Removing Activate after a successful save stops the user from
                                // sending a second request from this form.
                                this.removeCommand(activateCommand);
                                Date date = new Date();
                                statusItem.setText("Successfully activated on " + date.toString() + ".");
                                controller.activate(true);
                                controller.showAlert("Activation Complete", "You have successfully activated your application. " +
                                        "Thank you for puchasing SimpleIRC.",
                                        AlertType.CONFIRMATION);
                            }
                            catch(RecordStoreException rse)
                            {
                                controller.showAlert("Activation Error", "A fatal error occurred while trying to activate the application. " +
                                        "Please contact the software vendor.",
                                        AlertType.ERROR);
                            }
                        }
                        else
                        {
                            // Check for an error response.
                            String errorMessage = "";

                            // substring(7) drops the six characters of ERROR: plus one more, so
                            // ERROR: Bad id becomes Bad id.
                            if(responseString.startsWith("ERROR:"))
                                errorMessage = responseString.substring(7);
                            else
                                errorMessage = "An internal server error occurred with your request. Please try again.";

                            controller.showAlert("Activation Error", errorMessage, AlertType.ERROR);
                            statusItem.setText(errorMessage);
                        }
                    }
                    else
                    {
                        controller.showAlert("Request Error", "Your activation request was unsuccessful. " +
                                "Please try again.",
                                AlertType.ERROR);
                        statusItem.setText("Server request error.");
                    }
                }
                catch(IOException ioe)
                {
                    controller.showAlert("Connection Error", "Unable to connect to the activation server. " +
                            "Please check data connectivity.",
                            AlertType.ERROR);
                }
            }
            else
            {
                controller.showAlert("Device Unsupported", "Unable to retrieve your IMEI number. You are using " +
                        "an unsupported device.", AlertType.ERROR);
            }
        }
        else if(command.equals(closeCommand))
        {
            // Close only switches the screen back and leaves the activation state untouched.
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }
}
