/*
 * Stand-in for the org.dtools.ini INI reader, which no registry serves: only the members that
 * IniFileUtil calls, and what the reader needs to fill them.
 */
package org.dtools.ini;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads "[section]" and "name = value" lines into an IniFile; blank lines and ";" or "#" comments are skipped. */
public class IniFileReader {
    private final IniFile iniFile;
    private final File file;

    public IniFileReader(IniFile iniFile, File file) {
        this.iniFile = iniFile;
        this.file = file;
    }

    public void read() throws IOException, FormatException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            IniSection section = null;
            String line;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = iniFile.addSection(line.substring(1, line.length() - 1).trim());
                } else if (eq > 0 && section != null) {
                    section.addItem(new IniItem(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
                } else {
                    throw new FormatException("line " + lineNo + " of " + file + ": " + line);
                }
            }
        }
    }
}
