package com.renretor.simpleirc;

import javax.microedition.midlet.MIDlet;

/**
 * Main IRC application class.
 */
public class SimpleIRCMIDlet extends MIDlet
{
    // The main application controller.
    private MainForm controller = null;

    /**
     * Constructor;
     */
    public SimpleIRCMIDlet()
    {

    }

    /**
     * From MIDlet; Called when the application should start.
     */
    public void startApp()
    {
        try
        {
            // startApp runs again when the MIDlet resumes. The new controller replaces the
            // previous one, whose connection is quit first.
            if(controller != null)
                controller.disconnect(true);
            controller = new MainForm(this);
        }
        catch (Exception ex)
        {
            System.out.println("Exception in the midlet: " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * From MIDlet; Called when the application should pause.
     */
    public void pauseApp()
    {

    }

    /**
     * From MIDlet; Called when the application should exit.
     */
    public void destroyApp(boolean unconditional)
    {
        if(this.controller != null)
            this.controller.disconnect(true);
    }

}
