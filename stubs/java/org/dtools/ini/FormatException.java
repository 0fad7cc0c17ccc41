/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

/** A line that is neither a section, an item, a comment nor blank. */
public class FormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
        super(message);
    }
}
