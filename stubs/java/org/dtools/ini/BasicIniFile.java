/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

public class BasicIniFile extends IniFile {
}
