package com.renretor.simpleirc;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ChatLog;
import unnamed.IrcConnection;
import unnamed.ServerConfig;
import unnamed.Settings;
import unnamed.TabBar;
import unnamed.UserInfo;

/**
 * Main screen holding the tabbed chat view and one input line. It is its own command and
 * item-state listener, so every menu choice and every edit of the input goes through commandAction
 * and itemStateChanged.
 */
public final class MainForm extends Form implements CommandListener,
		ItemStateListener {

	/* Pointer back to midlet for switching between screens */
	private SimpleIRCMIDlet midlet = null;

	/*
	 * The chat view supports multiple tabs to allow for switching between
	 * different conversations.
	 */
	/* Text entry. */
	private TextField input = null;

	/*
	 * Each channel buffer has a corresponding entry in the userLists table
	 * where the key is the channel name and the value is a Vector of nicks of
	 * people on that channel.
	 */
	private Hashtable userLists = null;

	/* Commands supported by the main form. */
	private Command
		activationCommand = null,
		settingsCommand = null,
		serversCommand = null,
		namesCommand = null,
		closeCommand = null,
		disconnectCommand = null,
		connectCommand = null,
		helpCommand = null,
		aboutCommand = null,
		okCommand = null,
		exitCommand = null;

	/* Alert for Help > About command. */
	private Alert aboutAlert = null;

	/* User and account settings. */
	private UserInfo userInfo = null;
	private Settings prefs = null;

	/*
	 * This is the last server connected to, so that it can be used in the
	 * "Connect to (last server)" command.
	 */
	private ServerConfig lastServer = null;

	/* Connection to IRC. */
	private IrcConnection connection = null;

	/*
	 * Stores the activation state, so that it is only looked up once.
	 */
	private boolean
		activationChecked = false,
		activated = false;

	/* Timer that clears the input line after a line is sent. */
	private Timer timer = null;

	/* Whether demonstration period has ended. */
	private boolean demoExpired = false;

	/* User interface components. */
	private TabBar
		chatView = null;

	/**
	 * The status key never starts with "#", so the channel checks in this class never treat it as
	 * a channel.
	 */
	public static String
		/* Internal name of status buffer. */
		statusKey = "$status";

	/* Record store name for the last server. */
	private static String
		lastServerKey = "lastServer";

	/* Constructor. */
	public MainForm(SimpleIRCMIDlet midlet) {
		
		super("SimpleIRC");
		
		this.midlet = midlet;
		
		/* Only set up chat view etc. if demo period hasn't expired. */
		demoExpired = isDemoExpired();
		// When the demo has expired, only Exit is added and input and chatView stay null.
		if (!demoExpired) {

			/* Commands in main form. */
			settingsCommand = new Command("Settings", Command.ITEM, 2);
			// Names, Close and Disconnect are created but not added here. selectBuffer and
			// showDisconnectCommand add them when they apply.
			serversCommand = new Command("Servers", Command.ITEM, 2);
			namesCommand = new Command("Names", Command.ITEM, 2);
			closeCommand = new Command("Close", Command.ITEM, 3);
			disconnectCommand = new Command("Disconnect", Command.ITEM, 4);
			helpCommand = new Command("Help", Command.HELP, 5);
			aboutCommand = new Command("About", Command.ITEM, 5);
			activationCommand = new Command("Activation", Command.ITEM, 5);
			addCommand(settingsCommand);
			addCommand(serversCommand);
			addCommand(helpCommand);
			addCommand(aboutCommand);
			addCommand(activationCommand);
			
			/*
			 * Load the last server device connected to and set up the connect
			 * command.
			 */
			lastServer = loadLastServer();
			if (lastServer != null) {
				
				// Priority 1 ranks this ahead of the priority 2 to 5 item commands in the menu.
				connectCommand = new Command("Connect to "
						+ lastServer.getName(), Command.ITEM, 1);
				addCommand(connectCommand);
				
			}
			
		}

		/* Exit command available all the time. */
		exitCommand = new Command("Exit", Command.EXIT, 1);
		addCommand(exitCommand);
		setCommandListener(this);

		/* Set up views. */
		if (!demoExpired) {

			/* The text input control. */
			input = new TextField(null, "", 512, TextField.ANY);
			input.setPreferredSize(this.getWidth() - 5, 28);
			input.setLayout(Item.LAYOUT_2);

			/* Set up the chat view. */
			chatView = new TabBar(this.getWidth(), this.getHeight()
					- inputAreaHeight(), this);
			/* Add status tab, which is always there. */
			chatView.addTab(statusKey, true);

			/* Load settings without laying out the form again. */
			loadSettings(false);

			append(chatView);
			append(input);
			
			/* Needs to know what the user is typing. */
			setItemStateListener(this);

		}

		/* Set ourselves as current, once the views exist. */
		Display.getDisplay(this.midlet).setCurrent(this);
		
		/* Give the input field focus if possible. */
		if (!demoExpired) focusInput();

		/* Let the user know that the demo has expired. */
		if (demoExpired) {
			showAlert("Time-limited Demo Expired",
					"This is a time-limited demo and it has expired. If you " +
					"wish to continue to use SimpleIRC, please purchase the " +
					"full version. Thank you for trying SimpleIRC.",
					AlertType.INFO);
		}
		
	}

	/* Calculate height of input area at the bottom of the screen. */
	private int inputAreaHeight() {
		// For example, a minimum height of 28 gives an input area of 48.
		return input.getMinimumHeight() + 20;
	}

	/* Get buffer with the specified name, creating it if necessary. */
	public final ChatLog getOrCreateBuffer(String name) {

		// Names starting with "#" are channels. Any other name is a query with a nick.
		boolean isChannel = name.startsWith("#");

		/* Create a new tab and return the associated buffer. */
		return chatView.addTab(name, isChannel);

	}

	public final void removeBuffer(String name) {
		chatView.removeTab(name);
	}

	public final void removeChannelUsers(String channelName) {
		// userLists is created on the first putChannelUsers call and stays null until then.
		if (userLists == null) return;
		if (userLists.containsKey(channelName)) {
			userLists.remove(channelName);
		}
	}

	public final void clearAllUsers() {
		if (userLists == null) return;
		Enumeration i = userLists.keys();
		while (i.hasMoreElements()) {
			String channel = (String) i.nextElement();
			userLists.remove(channel);
		}
	}

	public final void selectBuffer(String name) {

		// For an unknown name, the title and commands are left as they are, but focus still moves
		// to the input.
		if (chatView.getTab(name) != null) {

			// "STATUS" stays as the title only when the status tab is selected and no connection
			// exists yet.
			String title = "STATUS";

			if (name.equals(statusKey)) {
				if (connection != null) title = connection.getServer().getName();
			} else {
				title = name;
			}

			setTitle(title);

			/* Close command not in status view. */
			if (!name.equals(statusKey))
				addCommand(closeCommand);
			else
				this.removeCommand(closeCommand);

			/* Names command only in a channel. */
			if (name.startsWith("#"))
				addCommand(namesCommand);
			else
				this.removeCommand(namesCommand);

		}

		focusInput();

	}

	/*
	 * Called when the text input changes. A line ending in a newline is sent
	 * to the connection.
	 */
	public final void itemStateChanged(Item item) {

		if (item.equals(input)) {

			try {

				if (input.getString().length() > 0) {

					/* The character just before the caret. */
					char last = input.getString().charAt(
							input.getCaretPosition() - 1);

					if (last == '\n') {

						// trim drops the newline and any surrounding spaces. The field is cleared
						// even when not connected, so the typed text is not kept.
						String text = input.getString().trim();
						// The emulator's input method sets the caret to its own position after this
						// listener returns, past the end of a field emptied here, so the field is
						// cleared a moment later.
						if (timer == null) timer = new Timer();
						timer.schedule(new TimerTask() {
							public void run() {
								input.delete(0, input.getString().length());
							}
						}, 100);

						if (connection != null) {
							connection.sendInput(text);
						} else {
							showAlert("Not Connected", "You are currently not "
									+ "connected to any IRC server",
									AlertType.ERROR);
						}

					}
					
				}
				
			} catch (StringIndexOutOfBoundsException sioobe) {
				/* Ignore. Happens when the caret is at the start. */
			}

		}

	}
	
	/*
	 * Implementation of commandAction for any user-interface driven commands.
	 */
	public final void commandAction(Command c, Displayable d) {
		
		// The About alert uses this listener too, so its commands are handled first and never
		// compared with the form's own commands.
		if (d.equals(aboutAlert)) {
			
			/* Only one command in the About box. */
			if (c.equals(okCommand)) Display.getDisplay(midlet).setCurrent(this);
			return;
			
		}
		
		if (c.equals(settingsCommand)) {

			/* Open the settings form. */
			new SettingsForm(midlet, this);
			
		}

		else if (c.equals(serversCommand)) {

			/*
			 * Lets user choose an IRC server to connect to.
			 */
			new ServerListForm(midlet, this);

		}

		else if (c.equals(connectCommand)) {

			/* Connect to last host. */
			connect(lastServer);

		}

		else if (c.equals(namesCommand)) {

			/*
			 * Verify we are in a channel, then show the list of users in it.
			 */
			String bufName = chatView.getSelectedTab();

			if (bufName.startsWith("#")) {
				// Before a NAMES reply for the channel its list is shown empty.
				Vector users = (userLists == null ? null : (Vector) userLists.get(bufName));
				new UserListForm(midlet, this, bufName,
						(users == null ? new Vector() : users));
			}

		}

		else if (c.equals(closeCommand)) {

			/* Close (part) current channel/query. */
			String bufName = chatView.getSelectedTab();

			/* Don't close status view. */
			if (!bufName.equals(statusKey)) {

				// Only channel tabs send a PART before closing. A query tab is just removed.
				if (bufName.startsWith("#")) {
					/*
					 * Part the channel as well as closing its view if it is a
					 * channel view.
					 */
					connection.sendInput("/PART " + bufName + " Leaving");
				}

				/*
				 * Remove the view of the channel or query. For a query the
				 * tab name is the nick.
				 */
				removeBuffer(bufName);

			}

		}

		else if (c.equals(disconnectCommand)) {
			
			/* Disconnect from current server. */
			disconnect(false);
			
		}

		else if (c.equals(helpCommand)) {

			new HelpForm(midlet, this);

		}

		else if (c.equals(aboutCommand)) {

			// A new alert and OK command are built each time. The fields are replaced so that the
			// aboutAlert check above matches the alert now on screen.
			okCommand = new Command("OK", Command.OK, 1);
			aboutAlert = new Alert("About SimpleIRC v1.0.9",
					"IRC client for mobile devices.\n" +
					"\u00a9 2009 Example Software.\nAll rights reserved.",
					null, AlertType.INFO);
			aboutAlert.addCommand(okCommand);
			// After 7 s or OK, the display returns to this form, the screen current before the
			// alert. The one-argument setCurrent is queued, so it follows the emulator's Menu.
			aboutAlert.setTimeout(7000);
			aboutAlert.setCommandListener(this);
			Display.getDisplay(midlet).setCurrent(aboutAlert);
			
		}
		
		else if (c.equals(activationCommand)) {

			new ActivationForm(midlet, this);

		}

		else if (c.equals(exitCommand)) {
			
			// MIDP does not call destroyApp after notifyDestroyed, so cleanup has to be run first.
			midlet.destroyApp(false);
			midlet.notifyDestroyed();
			
		}

	}

	/*
	 * Reloads settings from the record store and lays out the form again.
	 */
	public final void reloadSettings() {
		loadSettings(true);
	}

	/*
	 * Loads user and account settings from the record store. If user settings
	 * are changed they are loaded by means of this method so that they take
	 * effect.
	 */
	private void loadSettings(boolean relayout) {

		try {

			RecordStore store = null;

			/* Load user settings. */
			store = RecordStore.openRecordStore(
					SettingsForm.settingsStoreName, true);
			// Each store keeps its whole blob in record 1. On a first run the store is created
			// empty, getRecord(1) throws, and the defaults below are used.
			userInfo = UserInfo.fromBytes(store.getRecord(1));
			store.closeRecordStore();

			/* Load account settings. */
			store = RecordStore.openRecordStore(
					SettingsForm.additionalSettingsStoreName, true);
			prefs = Settings.fromBytes(store.getRecord(1));
			store.closeRecordStore();

		} catch (RecordStoreException rse) {
			System.out.println("RecordStoreException in loadSettings\n" +
					rse.toString());
		} catch (IOException ioe) {
			System.out.println("IOException in loadSettings\n" +
					ioe.toString());
		}

		/* Ensure something exists for settings. */
		if (prefs == null) prefs = new Settings();
		// The connection is updated only when userInfo is non-null on entry here, not with freshly
		// made defaults.
		if (userInfo == null) {
			userInfo = new UserInfo();
		} else {
			/* Connection will get updated copies of new settings. */
			if (connection != null) {
				connection.setUserInfo(userInfo);
				connection.setPrefs(prefs);
			}
		}

		/* Lay out the form again if requested. */
		if (prefs != null && relayout) {
			relayout();
		}

	}

	/* Shows an alert to the user. */
	public final void showAlert(String title, String message, AlertType type) {
		Alert a = new Alert(title, message, null, type);
		// With no next screen given, MIDP shows the screen that was current before the alert once
		// it times out after 10 s.
		a.setTimeout(10000);
		Display.getDisplay(midlet).setCurrent(a);
	}

	/* Connects to an IRC server. */
	public final void connect(ServerConfig server) {

		boolean connect = false;

		/* Can't proceed unless settings have been loaded. */
		if (userInfo == null || prefs == null) {
			loadSettings(true);
		}

		if (server == null) {

			showAlert("Invalid Server Specified",
					"An invalid server was specified. " +
					"Please check the server list and try again.",
					AlertType.ERROR);
			return;

		}

		// A different server replaces the Connect to command and is saved as record 1 of the
		// lastServer store, which loadLastServer reads at startup.
		if (!server.isSameAs(lastServer)) {

			/*
			 * Different last IRC server. Changes the connect command (the last
			 * one) to point to the new lastServer.
			 */
			lastServer = server;

			if (connectCommand != null) this.removeCommand(connectCommand);

			connectCommand = new Command("Connect to "
					+ lastServer.getName(), Command.ITEM, 1);
			addCommand(connectCommand);

			if (lastServer != null) {

				/* Save last server for display in Connect to (server) command. */
				try {
					RecordStore store = RecordStore.openRecordStore(
							lastServerKey, true);
					byte storeBytes[] = lastServer.toBytes();
					// The first save adds the record, which gets ID 1 in a fresh store. Later
					// saves overwrite ID 1.
					if (store.getNumRecords() < 1) {
						store.addRecord(storeBytes, 0, storeBytes.length);
					} else {
						store.setRecord(1, storeBytes, 0, storeBytes.length);
					}
					store.closeRecordStore();
				} catch (RecordStoreException rse) {
					System.out.println("RecordStoreException occurred in " +
							"saveLastServer.");
				} catch (IOException ioe) {
					System.out.println("IOException occurred in " +
							"saveLastServer.");
				}

			}

		}

		// There are three cases: no connection yet, so one is created; disconnected, so it is
		// reused with the new server; connected elsewhere, so it quits first. If already connected
		// to the same server, nothing starts.
		if (connection == null) {
			/* Create a new connection. */
			connection = new IrcConnection(userInfo, prefs, server, this);
			connect = true;
		} else {
			if (!connection.isConnected()) {
				connect = true;
				connection.setServer(server);
			} else if (!connection.getServer().isSameAs(server)) {
				connection.quit();
				connection.setServer(server);
				connect = true;
			}
		}

		if (connect) {
			// Each connect runs the same connection object on a new thread.
			new Thread(connection).start();
		}

	}

	/* Loads last server connected to. */
	private static ServerConfig loadLastServer() {

		try {

			// Any failure, including a missing store or record, yields null, so no Connect to
			// command is added.
			return ServerListForm.loadServer(1, lastServerKey);

		} catch (Exception e) {
			/* Return null on any error. */
			return null;
		}

	}

	/* Give input field focus only if it is possible. */
	private void focusInput() {

		/*
		 * Only set focus when this form is the current screen.
		 */
		Displayable curScreen = Display.getDisplay(midlet).getCurrent();

		try {
			// setCurrentItem also makes this form the current screen, so it is called only while
			// the form is already showing. Otherwise focusing the input would pull the user back
			// from a settings form or an alert.
			if (curScreen != null && curScreen.equals(this)) {
				if (input != null) {
					Display.getDisplay(midlet).setCurrentItem(input);
				}
			}
		} catch (IllegalStateException ise) {
			/* Ignore if the input field cannot take focus. */
			return;
		}

	}

	/* Disconnects from the IRC server. */
	public final void disconnect(boolean connecting) {

		// disconnect(true) keeps the Disconnect command in the menu.
		if (connection != null) connection.quit();

		if (!connecting) {
			/* Disconnecting - but not from original connect. */
			this.removeCommand(disconnectCommand);
		}

	}

	public final void markAllDisconnected() {

		/*
		 * Add message to each buffer indicating this.
		 */
		Enumeration
			i = chatView.getTabViews().elements();

		while (i.hasMoreElements()) {
			ChatLog view = (ChatLog) i.nextElement();
			// Only a marker line is added. User lists are left as they are.
			view.addLine("(Disconnected)");
		}

	}

	/*
	 * Makes the disconnect command be visible. The connect command is left
	 * in place.
	 */
	public final void showDisconnectCommand() {
		this.addCommand(disconnectCommand);
	}

	/*
	 * Returns the chat view associated with the specified name, or null.
	 */
	public final ChatLog findBuffer(String bufferName) {
		return chatView.getTab(bufferName);
	}

	/* Returns the name of the current buffer. */
	public final String getCurrentBufferName() {
		return chatView.getSelectedTab();
	}

	/*
	 * Adds a Vector of nicks of people in a channel with the Hashtable
	 * userLists.
	 */
	public final void putChannelUsers(String channel, Vector nicks) {

		Vector users = null;

		/* Create the table in which we store user lists. */
		if (userLists == null) userLists = new Hashtable();

		// Lists are kept only for channels that have a tab.
		if (chatView.getTabViews().containsKey(channel)) {

			/* A user list already exists for this channel. */
			if (userLists.containsKey(channel)) {
				users = (Vector) userLists.get(channel);
				for (int n = 0; n < nicks.size(); n++) {
					if (!users.contains(nicks.elementAt(n))) users.addElement(nicks.elementAt(n));
				}
				userLists.put(channel, users);
			} else {
				userLists.put(channel, nicks);
			}

		}

	}

	/*
	 * Associates a new user with the specified channel. If the channel doesn't
	 * already have an associated user list, the user is not added.
	 */
	public final void addUser(String channel, String user) {
		if (userLists == null) return;
		if (userLists.containsKey(channel)) {
			Vector users = (Vector) userLists.get(channel);
			// A nick already in the list is not added twice.
			if (!users.contains(user)) {
				users.addElement(user);
				userLists.put(channel, users);
			}
		}
	}

	public final void removeUser(String channel, String user) {
		if (userLists == null) return;
		if (userLists.containsKey(channel)) {
			Vector users = (Vector) userLists.get(channel);
			if (users.contains(user)) {
				users.removeElement(user);
				userLists.put(channel, users);
			}
		}
	}

	/* Locates channels (buffers) with the specified user's nick in them. */
	public final String[] getChannelsWithUser(String user) {
		Vector targets = new Vector();
		if (userLists == null) return new String[] {};
		Enumeration i = userLists.keys();
		String channel = null;
		while (i.hasMoreElements()) {
			channel = (String) i.nextElement();
			Vector nicks = (Vector) userLists.get(channel);
			/* DEBUG: Checking channel nicks. */
			for (int n = 0; n < nicks.size(); n++) {
				System.out.println("i=" + nicks.elementAt(n));
			}
			// A nick counts as present either bare or with an "@" prefix.
			if (nicks.contains(user) || nicks.contains("@" + user)) {
				targets.addElement(channel);
			}
		}
		// This yields an empty array when there are no lists or no matches.
		String chans[] = new String[targets.size()];
		targets.copyInto(chans);
		return chans;
	}

	/* Returns the names of all the buffers as an array. */
	public final String[] getBufferNames() {
		Vector buffers = chatView.getTabNames();
		String array[] = new String[buffers.size()];
		buffers.copyInto(array);
		return array;
	}

	public final TextField getInput() {
		return input;
	}

	/* Returns the version of this product. */
	public final String getVersion() {
		// Read from the application descriptor. It is null if the attribute is absent.
		return midlet.getAppProperty("MIDlet-Version");
	}

	/*
	 * Returns whether the time limited demo period has expired or not. Returns
	 * false if the start time cannot be read.
	 */
	private boolean isDemoExpired() {

		/* Demo period is 72 hours. */
		String startString = null;
		// start stays -1 unless a stored value is read.
		long now = new Date().getTime(), start = -1;
		boolean newStart = false;

		try {

			/* Open or create as needed. */
			RecordStore store = RecordStore.openRecordStore("demostart", true);

			if (store.getNumRecords() > 0) {
				// The start time is stored as decimal text of milliseconds.
				startString = new String(store.getRecord(1));
				start = Long.parseLong(startString);
			} else {
				/*
				 * Record never existed. This is the first start, so the
				 * current time is stored as the start of the demo period.
				 */
				startString = String.valueOf(now);
				byte[] startBytes = startString.getBytes();
				store.addRecord(startBytes, 0, startBytes.length);
				newStart = true;
			}

		} catch (RecordStoreException rse) {
			showAlert("Demo Error",
					"Unable to access record store for time-limited demo " +
					"information.", AlertType.ERROR);
		}
		/* Time difference between now and start. */
		long interval = now - start;

		/*
		 * Demo period started more than 72 hours ago, or the clock was set
		 * back before its start.
		 */
		if (!newStart && start > 0 &&
				(interval < 0 || interval > (72L * 60L * 60L * 1000L))) {
			// The 72 hours are 72 * 60 * 60 * 1000 = 259,200,000 ms. A run that has just stored
			// its start never reaches this line.
			return true;
		}

		/* Demo still running or there was no record. */
		return false;

	}

	/* Returns whether activation is okay. */
	public final boolean isActivated() {

		/* String that is returned by the Java Application Descriptor. */
		String distributionCode = null;

		// The result is cached only after the activation store was read. A store error leaves
		// activationChecked false, so the next call reads it again.
		if (activationChecked) return activated;

		// Without this descriptor attribute, the result is false.
		if ((distributionCode = midlet.getAppProperty("Renretor-Distribution"))
				!= null) {

			if (distributionCode.equals("RGF")) {

				try {

					String isActivated = null;
					RecordStore store = RecordStore.openRecordStore(
							"activation", true);

					if (store.getNumRecords() > 0) {
						isActivated =
							new String(store.getRecord(1));
						// Only the exact text "YES" in record 1 counts as activated.
						if (isActivated.equals("YES")) activated = true;
					}

					store.closeRecordStore();

					activationChecked = true;

				} catch (RecordStoreException rse) {
					showAlert("License Error",
							"Unable to get activation information. Please " +
							"contact software vendor.", AlertType.ERROR);
				}

			} else if (distributionCode.equals("__OVI-DIST")) {
				/* This distribution counts as activated. */
				activated = true;
			}
			
		}

		return activated;

	}

	/* Activate. */
	public final void activate(boolean doit) {
		// This sets the flag in memory only. Nothing is written to the activation store.
		this.activated = true;
	}

	private void relayout() {

		// The items are removed and appended again in the same order, with the chat view resized
		// to leave inputAreaHeight at the bottom.
		deleteAll();

		chatView.setContentSize(getWidth(), this.getHeight() -
				this.inputAreaHeight());

		append(chatView);
		append(input);

	}

	protected final void sizeChanged(int w, int h) {
		// There are no views to lay out when the demo has expired.
		if (chatView != null) relayout();
	}

	public final Settings getPrefs() {
		return prefs;
	}

}
