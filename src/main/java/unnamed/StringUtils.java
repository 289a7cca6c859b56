package unnamed;

import java.util.Vector;

public final class StringUtils {
    // Splits text on delimiter; maxParts <= 0 means no limit.
    public static String[] split(String text, String delimiter, int maxParts) {
        Vector result = new Vector();
        int splits = 0;
        String remaining = text;
        int pos = remaining.indexOf(delimiter);
        // With maxParts 3 there are at most two splits, and the rest of the text goes in the last part.
        while (pos >= 0 && (maxParts <= 0 || splits != maxParts - 1)) {
            result.addElement(remaining.substring(0, pos));
            remaining = remaining.substring(pos + delimiter.length());
            pos = remaining.indexOf(delimiter);
            ++splits;
        }
        // The result always has at least one element. Example: "a;;b;;" gives ["a", "b", ""], and
        // "" gives [""].
        result.addElement(remaining);
        String[] output = new String[result.size()];
        for (int i = 0; i < result.size(); ++i) {
            output[i] = (String)result.elementAt(i);
        }
        return output;
    }

    // Always pads to two digits; the second argument is not used.
    public static String padTwoDigits(int value, int minDigits) {
        String result;
        // Only lengths below two are padded: 7 gives "07", 123 stays "123".
        for (result = String.valueOf(value); result.length() < 2; result = "0" + result) {
        }
        return result;
    }
}
