/*
 * Holds five display and sound preferences with defaults and converts them to and from text made
 * of key=value entries, each ended by ";;". toString builds that text. fromBytes reads one string
 * from a byte array with DataInputStream.readUTF and passes it to parseSettings, which overwrites
 * only the fields whose keys it finds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Settings {
    /**
     * These initial values are what a parsed instance keeps for any key missing from the stored
     * text.
     */
    private boolean timestampsEnabled = false;
    private boolean invertScrolling = false;
    private boolean audioEnabled = false;
    private int tabFontSize = 22;
    private int textFontSize = 18;

    public final boolean getTimestampsEnabled() {
        return this.timestampsEnabled;
    }

    public final void setTimestampsEnabled(boolean enabled) {
        this.timestampsEnabled = enabled;
    }

    public final void setInvertScrolling(boolean inverted) {
        this.invertScrolling = inverted;
    }

    public final boolean getInvertScrolling() {
        return this.invertScrolling;
    }

    public final int getTabFontSize() {
        return this.tabFontSize;
    }

    public final void setTabFontSize(int size) {
        this.tabFontSize = size;
    }

    public final int getTextFontSize() {
        return this.textFontSize;
    }

    public final void setTextFontSize(int size) {
        this.textFontSize = size;
    }

    /**
     * Flags are written as "1" or "0" so that parseFlag can read them back.
     */
    private static String toFlag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Any value other than exactly "0" reads as true, including an empty value or "false".
     */
    private static boolean parseFlag(String s) {
        return !s.equals("0");
    }

    /**
     * Every entry, including the last, ends with ";;", so the text always ends with the delimiter.
     */
    public final String toString() {
        String result = "timestampsEnabled=" + toFlag(this.timestampsEnabled) + ";;";
        result = result + "audioEnabled=" + toFlag(this.audioEnabled) + ";;";
        result = result + "tabFontSize=" + this.tabFontSize + ";;";
        result = result + "textFontSize=" + this.textFontSize + ";;";
        result = result + "invertScrolling=" + toFlag(this.invertScrolling) + ";;";
        return result;
    }

    private void parseSettings(String data) {
        // The trailing ";;" leaves an empty last part, which matches no key and is skipped; a
        // limit of 0 means split cuts at every delimiter.
        String[] parts = StringUtils.split(data, ";;", 0);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].startsWith("timestampsEnabled")) {
                // The +1 skips the '=' after the key; a part that is only the key name throws
                // StringIndexOutOfBoundsException.
                this.timestampsEnabled = parseFlag(parts[i].substring("timestampsEnabled".length() + 1));
            }
            if (parts[i].startsWith("audioEnabled")) {
                this.audioEnabled = parseFlag(parts[i].substring("audioEnabled".length() + 1));
            }
            if (parts[i].startsWith("tabFontSize")) {
                // For "tabFontSize=24" the key is 11 characters long, so substring(12) gives "24";
                // a non-numeric value throws NumberFormatException out of fromBytes.
                this.tabFontSize = Integer.parseInt(parts[i].substring("tabFontSize".length() + 1));
            }
            if (parts[i].startsWith("textFontSize")) {
                this.textFontSize = Integer.parseInt(parts[i].substring("textFontSize".length() + 1));
            }
            if (parts[i].startsWith("invertScrolling")) {
                this.invertScrolling = parseFlag(parts[i].substring("invertScrolling".length() + 1));
            }
        }
    }

    public static Settings fromBytes(byte[] data) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        Settings defaults = new Settings();
        // readUTF expects a two-byte length followed by modified UTF-8 bytes, and throws
        // EOFException when the array holds fewer bytes than that.
        String settings = dis.readUTF();
        defaults.parseSettings(settings);
        dis.close();
        return defaults;
    }
}
