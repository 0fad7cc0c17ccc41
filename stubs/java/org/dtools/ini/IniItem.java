/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

public class IniItem {
    private final String name;
    private final String value;

    IniItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
