/*
 * A single static helper with no state.
 */
package unnamed;

/**
 * Text helpers for the notification texts.
 */
public class StringUtil {

    /**
     * Cuts text to at most maxLength characters; with ellipsis set, a cut text ends in "...".
     * Text that already fits (or null) comes back unchanged.
     */
    public static String truncate(String text, int maxLength, boolean ellipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        // The ellipsis is added after the cut, so truncate("abcdef", 4, true) gives "abcd...",
        // seven characters; a negative maxLength with non-null text makes substring throw.
        return ellipsis ? text.substring(0, maxLength) + "..." : text.substring(0, maxLength);
    }
}
