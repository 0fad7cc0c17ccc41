/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

import java.util.LinkedHashMap;
import java.util.Map;

/** An INI file's sections by name; names keep their case. */
public abstract class IniFile {
    private final Map<String, IniSection> sections = new LinkedHashMap<>();

    /** The named section, or null when the file has none. */
    public IniSection getSection(String name) {
        return sections.get(name);
    }

    /** The named section, made when absent. */
    IniSection addSection(String name) {
        return sections.computeIfAbsent(name, n -> new IniSection());
    }
}
