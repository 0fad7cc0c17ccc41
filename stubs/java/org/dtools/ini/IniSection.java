/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A section's items in file order; a later item of the same name replaces the earlier one. */
public class IniSection implements Iterable<IniItem> {
    private final Map<String, IniItem> items = new LinkedHashMap<>();

    /** The named item, or null when the section has none. */
    public IniItem getItem(String name) {
        return items.get(name);
    }

    @Override
    public Iterator<IniItem> iterator() {
        return items.values().iterator();
    }

    void addItem(IniItem item) {
        items.put(item.getName(), item);
    }
}
