package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.AlertType;

import com.renretor.simpleirc.MainForm;

/**
 * Handles all transmission between the client and an IRC server. This
 * is the class that does much of the work behind the scenes.
 */
public final class IrcConnection implements Runnable {

    private UserInfo userInfo = null;
    private Settings prefs = null;
    private ServerConfig server = null;
    private MainForm ui = null;
    private SocketConnection socket = null;
    private String nick = null;
    private boolean connected = false;
    private boolean motdReceived = false;
    private boolean nickRetried = false;
    private boolean quitting = false;
    private InputStream input = null;
    private OutputStream output = null;

    // Chat buffer formats for chat viewer

    private static int[] noticeStyle;
    private static int[] joinPartStyle;
    private static int[] actionStyle;

    // Set static style arrays for chat output

    static {

        // Each style is a three-element array passed to ChatLog.addLine, and unset entries stay 0.
        // The arrays are static and shared by all connections.
        noticeStyle = new int[3];
        noticeStyle[0] = 160;
        noticeStyle[2] = 160;

        joinPartStyle = new int[3];
        joinPartStyle[1] = 160;

        actionStyle = new int[3];
        actionStyle[0] = 200;

    }

    /**
     * Creates an IRC connection object associated with the specified settings
     * and server.
     */
    public IrcConnection(UserInfo userInfo, Settings prefs, ServerConfig server, MainForm ui) {

        this.userInfo = userInfo;
        this.prefs = prefs;
        this.server = server;
        this.ui = ui;

    }

    /**
     * Called from run() for each line of data received from the server.
     */
    private void handleLine(String data) {

        // It's safe to split this into at most 4 tokens, because there can
        // only be at most a "prefix" section (from :host to the first space),
        // a command, an address (target for command), and the text portion.
        // Count those as four segments.

        String[] ircTokens = StringUtils.split(data, " ", 4);

        int[] style = null;
        boolean showOutput = true;

        // Any index or number error in a malformed line drops the whole line silently, including
        // any reply not yet sent.
        try {

            String from = ircTokens[0];

            // Without a ':' prefix the first token is the command itself. This check only picks
            // the notice style for such lines.
            if (from.equalsIgnoreCase("NOTICE"))
                style = noticeStyle;

            // Put _from IRC server name in _from variable (strip the : from
            // the beginning so it will match nick-based checks later)

            from = from.substring(1);
            String command = ircTokens[1];
            String address = ircTokens[2].trim();

            // And the text portion is at ircTokens[3] (if there is one)

            String text = (ircTokens.length > 3 ? ircTokens[3].trim() : address);

            String output = "";

            if (text.startsWith(":"))
                text = text.substring(1);

            if (address.startsWith(":"))
                address = address.substring(1);

            // Split a user prefix into nick and user@host

            String userHost = null;

            // "nick!user@host" gives from "nick" and userHost "user@host". Server prefixes have
            // no '!', so userHost stays null.
            if (from.indexOf("!") > -1) {
                userHost = from.substring(from.indexOf("!") + 1);
                from = from.substring(0, from.indexOf("!"));
            }

            String dateStr = "";

            if (prefs.getTimestampsEnabled())
                dateStr = dateStamp();

            if (command.equalsIgnoreCase("001")) {
                ui.setTitle(server.getName());
            } else if (command.equalsIgnoreCase("MODE")) {

                // Check for a server-settable user mode. If not, display
                // mode message.

                if (from.equalsIgnoreCase(address)) {
                    output = from + " sets mode: " + text;
                } else if (text.substring(1, 2).equalsIgnoreCase("b")) {

                    // MODE results are sent as <flags> <nick>.

                    String[] banParts = StringUtils.split(text, " ", 2);
                    // "+b mask" gives "has banned mask". The flag letter is the second character
                    // of text, so a mode string shorter than two characters throws and the line is
                    // dropped.
                    output = "* " + from + (banParts[0].startsWith("+") ? " has banned " : " removes ban on ") + banParts[1];

                } else {
                    output = from + " has set the following modes for " + address + ": " + text;
                }

            } else if (command.equalsIgnoreCase("PRIVMSG")) {

                // trim() removes characters up to U+0020, so the closing 0x01 of a CTCP body is
                // already gone. Only the opening marker is left, which is why the equality checks
                // below match a bare "VERSION" or "PING". Empty text throws, and the line is
                // dropped.
                if (text.toCharArray()[0] == 1) {
                    // Parse CTCP request or reply

                    String ctcp = text.substring(1); // Strip out CTCP marker
                    // at the beginning

                    if (!ctcp.startsWith("ACTION")) {
                        // Non-ACTION CTCP requests are reported in the current buffer rather than
                        // by their target.
                        output = "* Received a CTCP " + ctcp + " from " + from;
                        address = ui.getCurrentBufferName();
                    }

                    style = actionStyle;

                    if (ctcp.equalsIgnoreCase("PING")) {
                        // don't do anything yet
                    } else if (ctcp.equalsIgnoreCase("VERSION")) {
                        // send CTCP with client information

                        String phoneInfo = System.getProperty("microedition.platform");
                        String platform = phoneInfo;

                        if (platform.indexOf('/') > -1)
                            platform = platform.substring(0, platform.indexOf('/'));

                        // A platform string such as
                        // "Maker/Model/sw_platform=X;sw_platform_version=2" yields "Maker Xv2".
                        // Without a '/', the raw string is used unchanged. With fewer than two ';'
                        // parts the index throws, and no reply is sent.
                        if (!platform.equalsIgnoreCase(phoneInfo)) {
                            phoneInfo = phoneInfo.substring(phoneInfo.lastIndexOf('/') + 1);
                            String[] phoneParts = StringUtils.split(phoneInfo, ";", 0);

                            if (phoneParts[0].startsWith("sw_platform="))
                                platform = platform + " " + phoneParts[0].substring("sw_platform=".length());

                            if (phoneParts[1].startsWith("sw_platform_version="))
                                platform = platform + "v" + phoneParts[1].substring("sw_platform_version=".length());
                        }

                        // The reply goes back to the sender as a NOTICE, framed by 0x01 as a CTCP reply.
                        sendLine(formatCommand("NOTICE", from, "\001" + ctcp + " SimpleIRC v" + ui.getVersion() + " [" + platform + "]\001"));

                    } else if (ctcp.equalsIgnoreCase("TIME")) {
                        // send CTCP with current time

                        sendLine(formatCommand("NOTICE", from, "\001" + ctcp + " " + new Date(System.currentTimeMillis()).toString() + "\001"));

                    } else if (ctcp.startsWith("ACTION")) {
                        // "ACTION waves" gives "* nick waves", keeping the space after ACTION.
                        output = "* " + from + ctcp.substring("ACTION".length());
                    }
                } else {
                    // Messages to our own nick go to a private buffer named after the sender and
                    // are added there directly. The common output at the end is therefore skipped.
                    if (address.equalsIgnoreCase(nick)) {

                        ChatLog queryLog = this.ui.getOrCreateBuffer(from);
                        output = "<" + from + "> " + text;

                        queryLog.addLine(dateStr + output);
                        showOutput = false;
                        address = from;

                    } else {
                        output = "<" + from + "> " + text;
                    }
                }
            } else if (command.equalsIgnoreCase("NOTICE")) {
                output = "-" + from + "- " + text;

                // Notices to us appear in the current buffer, while AUTH notices go to the status
                // buffer without the sender prefix.
                if (address.equalsIgnoreCase(nick)) {
                    address = ui.getCurrentBufferName();
                } else if (address.equalsIgnoreCase("AUTH")) {
                    output = text;
                    address = MainForm.statusKey;
                }

                style = noticeStyle;
            } else if (command.equalsIgnoreCase("433")) {
                // Nickname is already in use. Show error sequence in the status
                // window and prompt user for a new nickname.

                output = text;

                // The nick is retried automatically only once, and only before the end of the
                // MOTD. After that the user is prompted with "/nick ".
                if (!motdReceived && !nickRetried) {
                    output = output + " Retrying with " + userInfo.getAltNick() + "...";
                    sendLine("NICK " + userInfo.getAltNick());
                    this.nick = userInfo.getAltNick();
                    this.nickRetried = true;
                } else {
                    ui.getInput().setString("/nick ");
                }

            } else if (command.equalsIgnoreCase("376") || command.equalsIgnoreCase("422")) {
                // End of MOTD or MOTD not found.

                output = text;

                if (!motdReceived) {
                    // This marks registration as finished, and the 433 handling above depends on
                    // it.
                    motdReceived = true;
                }
            } else if (command.equalsIgnoreCase("332")) {

                // Topic
                // <server> <command> <channel> :<topic>

                String[] topicParts = StringUtils.split(text, " ", 2);
                // Numeric replies carry our own nick as the address, so text is "<channel>
                // :<topic>". "#c :hello" gives channel "#c" and topic "hello".
                address = topicParts[0];
                String topic = topicParts[1];
                if (topic.startsWith(":"))
                    topic = topic.substring(1);

                output = "Topic for " + address + " is: " + topic;

                style = noticeStyle;

            } else if (command.equalsIgnoreCase("333")) {

                // Topic set by
                // <server> <command> <channel> <setter> <timestamp>

                String[] setterParts = StringUtils.split(text, " ", 3);
                address = setterParts[0];
                String setter = setterParts[1];
                // The timestamp is in seconds and is scaled to milliseconds. A non-numeric value
                // throws NumberFormatException, and the line is dropped.
                Date timestamp = new Date(Long.parseLong(setterParts[2]) * 1000);

                if (setter.indexOf("!") > 0)
                    setter = setter.substring(0, setter.indexOf("!"));

                output = "Set by " + setter + " on " + timestamp.toString();

                style = noticeStyle;

            } else if (command.equalsIgnoreCase("353")) {

                // User list. May span multiple lines, storing all of the user
                // names in a Vector in the MainForm.

                // Modifications to handle non RFC 1459 Standard server replys

                if (text.startsWith("=") || text.startsWith("*") || text.startsWith("@"))
                    text = text.substring(2);

                // After a leading "= ", "* " or "@ " is dropped, text looks like "#c :@a +b c".
                // The names keep their mode prefixes.
                String[] channelAndNames = StringUtils.split(text, " ", 2);
                String ircChannel = channelAndNames[0].trim();
                // substring(1) drops the colon in front of the name list.
                String[] names = StringUtils.split(channelAndNames[1].substring(1).trim(), " ", 0);

                Vector userList = new Vector();

                for (int n = 0; n < names.length; n++)
                    userList.addElement(names[n]);

                ui.putChannelUsers(ircChannel, userList);

            } else if (command.equalsIgnoreCase("404")) {
                // 404 "Cannot send to channel"

                String[] errorTokens = StringUtils.split(text, " ", 2);
                address = errorTokens[0];
                style = noticeStyle;
                output = "* " + text;
            } else if (command.equalsIgnoreCase("JOIN")) {

                style = joinPartStyle;

                // For our own JOIN, a new buffer gets the line directly. An existing buffer is
                // selected instead, and the line reaches it through the common path below.
                if (from.equalsIgnoreCase(nick)) {

                    ChatLog chatbuff = ui.findBuffer(text);

                    if (chatbuff == null) {
                        chatbuff = ui.getOrCreateBuffer(text);

                        chatbuff.addLine("* Now talking on " + text, style);

                        showOutput = false;
                    } else {
                        if (!ui.getCurrentBufferName().equalsIgnoreCase(text))
                            ui.selectBuffer(text);

                        output = "* Now talking on " + text;

                    }

                } else {

                    ui.addUser(address, from);

                    output = from + " (" + userHost + ") has joined " + address;
                }

            } else if (command.equalsIgnoreCase("PART")) {
                // Text line is optional
                if (!from.equalsIgnoreCase(nick)) {
                    ui.removeUser(address, from);
                    output = from + " (" + userHost + ")  has left " + address;

                    // Without a part message, text equals the channel through the fallback above,
                    // so the channel name is appended in parentheses.
                    if (text != null && text.length() > 0)
                        output = output + " (" + text + ")";

                } else {
                    // Our own PART closes the buffer. Output stays empty, so nothing else is
                    // shown.
                    ui.removeBuffer(address);
                }
                style = joinPartStyle;
            } else if (command.equalsIgnoreCase("NICK")) {
                showOutput = false;

                String[] buffers;

                if (from.equalsIgnoreCase(nick)) {
                    // The nick is updated before the loop. In each channel, the old name (from) is
                    // removed and the new one is added.
                    nick = text;

                    buffers = ui.getBufferNames();
                    output = "* You are now known as " + nick;

                } else {

                    buffers = ui.getChannelsWithUser(from);
                    output = "* " + from + " is now known as " + text;
                }

                for (int n = 0; n < buffers.length; n++) {
                    String ircChannel = buffers[n];

                    // Only '#' buffers hold user lists; private buffers just receive the line.
                    if (ircChannel.startsWith("#")) {

                        ui.removeUser(ircChannel, from);
                        ui.addUser(ircChannel, text);

                    }

                    ChatLog thebuff = this.ui.findBuffer(buffers[n]);

                    if (thebuff != null)
                        thebuff.addLine((dateStr) + output);

                }

            } else if (command.equalsIgnoreCase("KICK")) {
                // User was kicked from the channel, display a message

                String[] kickParts = StringUtils.split(text, " ", 2);
                String who = kickParts[0];
                // "bob :spam" gives the reason "spam". Without a reason the index throws, and the
                // whole KICK is dropped, even when it is our own.
                String comment = kickParts[1].substring(1);

                if (who.equalsIgnoreCase(nick)) {
                    output = "* You have been kicked from " + address;

                    // Update userlist to it's pre-join state
                    ui.removeChannelUsers(address);

                } else {
                    ui.removeUser(address, who);
                    output = "* " + from + " has kicked " + who + " from " + address + " (" + comment + ")";
                }

                style = actionStyle;

            } else if (command.equalsIgnoreCase("TOPIC")) {

                // Topic changed by <who>

                output = from + " has changed the topic to: " + text;

            } else if (command.equalsIgnoreCase("QUIT")) {

                showOutput = false;
                String[] buffers;

                // Our own QUIT shows nothing.
                if (!from.equalsIgnoreCase(nick)) {

                    buffers = ui.getChannelsWithUser(from);

                    // The four-token split spreads the reason over address and text, so both are
                    // joined back. ":Client exited" gives "Client" and "exited". A one-word reason
                    // is in address alone.
                    output = "* " + from + " has quit (" + (ircTokens.length > 3 ? address + " " + text : address) + ")";

                    style = actionStyle;

                    for (int n = 0; n < buffers.length; n++) {

                        ui.removeUser(buffers[n], from);

                        ChatLog theBuff = ui.findBuffer(buffers[n]);

                        if (theBuff != null)
                            theBuff.addLine((dateStr) + output, style);

                    }
                }

            } else {
                output = text;
            }

            // Show the output unless it has already been added to its buffers.

            if (showOutput && (output.trim().length() > 0)) {

                // Addresses without a buffer fall back to the status buffer.
                ChatLog thebuff = this.windowFor(address);

                thebuff.addLine((dateStr) + output, style);

            }

        } catch (StringIndexOutOfBoundsException e) {
            // ignore malformed messages
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignore malformed messages
        } catch (NumberFormatException e) {
            // ignore malformed messages
        }

    }

    /**
     * Parses a string of text sent from the user to the current chat channel. If the string starts with a slash, it is interpreted as a command.
     */
    public final void sendInput(String text) {

        // Blank input is ignored.
        if (text != null) {
            if (text.trim().length() == 0)
                return;
        }

        String command = null;
        String address;
        String output = "";
        boolean isCTCP = false;
        String localTime = dateStamp();

        // Input typed while disconnected is dropped without notice.
        if (connected) {

            if (text.startsWith("/"))
                command = (text.indexOf(' ') > -1 ? text.substring(1, text.indexOf(' ')) : text.substring(1));

            if (command != null) {

                address = null;
                String ircCommand;

                ircCommand = command.toUpperCase();
                // This skips the slash and the space after the command word, so "/join #c" gives
                // "#c". A command word alone, such as "/quit", gives "".
                String commandText = (text.length() > ircCommand.length() + 1 ? text.substring(ircCommand.length() + 2) : "");

                if ((ircCommand.equalsIgnoreCase("QUOTE"))) {

                    // "/quote MODE #c +i" sends "MODE #c +i" as typed. The address stays null, so
                    // nothing is added to it.
                    ircCommand = commandText;

                    // JOIN commands must force the address as the main text command
                } else if ((ircCommand.equalsIgnoreCase("JOIN"))) {
                    // The whole remainder, including any key, becomes the address. Output
                    // therefore stays empty, and nothing is sent after a colon.
                    address = commandText;

                    // Handle special case of '/me' , 'Action'
                } else if ((ircCommand.equalsIgnoreCase("ME")) || (ircCommand.equalsIgnoreCase("ACTION"))) {

                    ircCommand = "ACTION";
                    address = ui.getCurrentBufferName();
                    output = commandText;
                    isCTCP = true;

                    // Actions are echoed locally except in the status buffer.
                    if (!address.equalsIgnoreCase(MainForm.statusKey)) {

                        ChatLog chatbuff = windowFor(address);
                        chatbuff.addLine(localTime + "* " + nick + " " + output, actionStyle, true, true);

                    }

                } else {

                    // The address runs up to and including the first space;
                    // what follows it is the message text.

                    address = (commandText.indexOf(' ') > -1 ? commandText.substring(0, commandText.indexOf(' ') + 1) : commandText);
                }

                if (ircCommand.equals("MSG")) {
                    // A private buffer is opened so the conversation has a window before any
                    // reply.
                    ircCommand = "PRIVMSG";
                    ui.getOrCreateBuffer(address.trim());
                }

                // This only fills output if QUOTE or ME did not. "/msg bob hi there" has the
                // address "bob " including its space, so the remainder is "hi there". The address
                // is trimmed afterwards.
                if (address != null && output.length() == 0 && commandText.length() > address.length())
                    output = commandText.substring(address.length());

                command = ircCommand;
            } else {
                // input is consider as a simple chat message

                command = "PRIVMSG";
                address = ui.getCurrentBufferName();
                output = text;
            }

            if (address != null)
                address = address.trim();

            // Save outgoing text to the active window, but only for privmsg, and not for the status buffer

            if (command.equalsIgnoreCase("PRIVMSG") && !address.equalsIgnoreCase(MainForm.statusKey)) {

                ChatLog chatbuff = windowFor(address);
                chatbuff.addLine(localTime + "<" + nick + "> " + output, null, true, true);

            }

            if (!isCTCP) {
                sendLine(formatCommand(command, address, output));
            } else {
                sendCtcp(command, address, output);
            }
        }
    }

    /**
     * Builds a command for sending to the server from the command text, address, and message portions. This is used by methods in the class itself
     * to format the most common types of messages for consistency.
     */
    private static String formatCommand(String commandText, String address, String message) {

        // Null or empty parts are left out. The message follows " :" so it may contain spaces:
        // ("PRIVMSG", "#c", "hi there") gives "PRIVMSG #c :hi there".
        String returnStr = commandText;

        if ((address != null) && (address.length() > 0))
            returnStr = returnStr + " " + address;

        if ((message != null) && (message.length() > 0))
            returnStr = returnStr + " :" + message;

        return returnStr;

    }

    /**
     * Sends an arbitrary line of data (command) to the server. CR/LF ("\r\n") is automatically appended, and the hope is the command is formatted
     * correctly.
     */
    private void sendLine(String commandLine) {

        try {

            // getBytes() uses the platform default encoding. Errors are only logged and never
            // rethrown.
            byte[] out = (commandLine + "\r\n").getBytes();
            output.write(out);
            output.flush();

        } catch (IOException e) {

            // Keep the server password out of the log
            String logged = (commandLine.startsWith("PASS ") ? "PASS ****" : commandLine);
            System.out.println("IOException occurred in sendData when trying to send:\n" + logged + "\n" + e.toString());

        }
    }

    /**
     * Sends a CTCP message to the server. Raw text specified as the command and text are converted to the appropriate byte values for 0x01
     * encoding.
     */
    private void sendCtcp(String commandText, String address, String message) {

        Vector ctcpCmd = new Vector();
        // This frames "PRIVMSG <address> :", 0x01, command, a space, message, 0x01, then CRLF.
        byte[] ctcpPrefix = new StringBuffer().append("PRIVMSG ").append(address).append(" :").toString().getBytes();

        for (int n = 0; n < ctcpPrefix.length; n++)
            ctcpCmd.addElement(new Byte(ctcpPrefix[n]));

        ctcpCmd.addElement(new Byte((byte)0x01));

        byte[] ctcpMsg = (commandText + " " + message).getBytes();

        for (int n = 0; n < ctcpMsg.length; n++)
            ctcpCmd.addElement(new Byte(ctcpMsg[n]));

        ctcpCmd.addElement(new Byte((byte)0x01));

        byte[] crlf = "\r\n".getBytes();

        for (int n = 0; n < crlf.length; n++)
            ctcpCmd.addElement(new Byte(crlf[n]));

        byte[] out = new byte[ctcpCmd.size()];

        for (int n = 0; n < out.length; n++)
            out[n] = ((Byte)ctcpCmd.elementAt(n)).byteValue();

        // The full line, message included, is printed to the console.
        System.out.print("sendCtcp=" + new String(out));

        try {

            output.write(out);
            output.flush();

        } catch (IOException e) {
            System.out.println("IOException occurred in sendCtcp when trying to send:\n" + message + "\n" + e.toString());
        }

    }

    /**
     * Quits by sending QUIT to the server.
     */
    public final void quit() {

        String quitMessage = "SimpleIRC v" + ui.getVersion();
        quit(quitMessage);

    }

    /**
     * Quit with a specific message (if supported).
     */
    private void quit(String message) {

        // This is set before sending, so run() stops reading and its IOException handler stays
        // silent once the socket closes.
        quitting = true;

        if (connected) {

            sendLine(formatCommand("QUIT", null, message));
            disconnect();

        }
    }

    /**
     * Closes the socket and resets the connection state.
     */
    private void disconnect() {
        try {

            // There is no socket when the first connect failed before it was opened.
            if (this.socket != null)
                this.socket.close();

        } catch (IOException e) {
            System.out.println("IOException occurred in disconnect");
        } finally {

            // Clear nicklist
            ui.clearAllUsers();
            // State is reset in finally, so it clears even when close fails. Clearing motdReceived
            // and nickRetried allows one automatic nick retry on the next connection.
            connected = false;
            motdReceived = false;
            nickRetried = false;

            ui.markAllDisconnected();
        }
    }

    /**
     * Runs in a separate thread to handle the connection to the server and listen for commands.
     */
    public final void run() {

        // Validate required input for connection (nick, etc)

        if (userInfo.getNick().trim().length() == 0 || userInfo.getUsername().trim().length() == 0) {
            ui.showAlert("Missing Nickname/Username", "You need to enter a nickname and a username on the settings page.", AlertType.ERROR);
            return;
        }

        // Validate server settings
        if (server.getHost().trim().length() == 0) {
            ui.showAlert("Missing IRC Server Host", "The selected IRC server does not have a host specified.", AlertType.ERROR);
            return;
        }
        if (server.getPort() <= 0) {
            ui.showAlert("Invalid IRC Server Port", "The selected IRC server has an invalid port numnber specified.", AlertType.ERROR);
            return;
        }

        // An existing connection is quit first.
        if (connected)
            quit();

        nick = userInfo.getNick();

        // The order of the handlers below matters. InterruptedIOException extends IOException, so
        // it must be caught before the general case.
        try {
            ChatLog thebuff = ui.findBuffer(MainForm.statusKey);
            thebuff.addLine("Connecting to " + server.getName() + "...");

            this.socket = (SocketConnection)Connector.open("socket://" + server.getHost() + ":" + String.valueOf(server.getPort()), Connector.READ_WRITE);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            // connected is set only after both streams are open.
            connected = true;
            quitting = false;

            ui.showDisconnectCommand();

            StringBuffer receiveBuffer = new StringBuffer();
            int received;

            // Send PASS command (if password exists), before NICK and USER.

            if (server.getPassword().trim().length() > 0)
                sendLine("PASS " + server.getPassword());

            // Send NICK/USER commands

            sendLine("NICK " + this.nick);

            // This sends USER with the username, "localhost" and the host, with the real name as
            // the trailing parameter, which USER needs even when empty.
            sendLine("USER " + userInfo.getUsername() + " localhost " + server.getHost() + " :" + userInfo.getRealName());

            while (connected) {

                // This reads byte by byte up to '\n', casting each byte to a char, so the '\r'
                // stays in data. quitting is checked after every byte.
                while ((received = input.read()) != '\n' && (received != -1) && !quitting) {
                    receiveBuffer.append((char)received);
                }
                // -1 is the end of the stream: the server has closed the connection.
                if (received == -1 && !quitting)
                    throw new IOException("Connection closed by the server");
                if (!quitting) {

                    String data = receiveBuffer.toString();

                    receiveBuffer.delete(0, receiveBuffer.length());

                    // PING is answered here before any parsing: "PING :abc" gives "PONG :abc".
                    if (data.startsWith("PING :")) {
                        String ping = data.substring(6);
                        sendLine(formatCommand("PONG", null, ping));
                    } else {
                        this.handleLine(data);
                    }

                    // This is a short pause between lines. An interrupt lands in the
                    // InterruptedException handler, which quits.
                    Thread.sleep(10);
                }
            }

        } catch (InterruptedIOException e) {
            // Abnormal disconnect

            ui.showAlert("Connection closed", "The connection to the server was unexpectedly closed.", AlertType.ERROR);

            disconnect();

        } catch (IOException e) {
            // When quit() closes the socket, the blocked read fails here. The quitting flag
            // suppresses the alert and a second disconnect.
            if (!quitting) {
                // connected is still false if opening the socket or its streams failed, which
                // separates a failed connect from a dropped link.
                if (connected == false) {
                    // A socket opened before its streams failed is closed again.
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException ce) {
                            System.out.println("IOException occurred closing the socket");
                        }
                    ui.showAlert("Unable to connect", "Unable to connect to the selected IRC server. Please check network connectivity and try again.",
                            AlertType.ERROR);
                } else {
                    ui.showAlert("Connection closed", "Unable to send or receive data over the network. Please check network connectivity.",
                            AlertType.ERROR);
                    disconnect();
                }
            }
        } catch (InterruptedException e) {
            System.out.println("InterruptedException occurred in connect");
            quit();
        }
    }

    /**
     * Gets the chat log object based on an "address" used for the associated output. Returns status, channel, or nick objects as necessary.
     */
    private ChatLog windowFor(String address) {

        ChatLog chatbuff = ui.findBuffer(address);

        if (chatbuff == null)
            chatbuff = ui.findBuffer(MainForm.statusKey);

        return chatbuff;
    }

    public final ServerConfig getServer() {
        return server;
    }

    public final void setServer(ServerConfig server) {
        this.server = server;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public final void setPrefs(Settings prefs) {
        this.prefs = prefs;
    }

    private static String dateStamp() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

        // This gives a 24-hour "[09:05] " with a trailing space, so it can prefix lines directly.
        return "[" + StringUtils.padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), 2) + ":" + StringUtils.padTwoDigits(calendar.get(Calendar.MINUTE), 2)
                + "] ";

    }

}
