/*
 * Splits an HSQLDB script into statements by reading it line by line and closing a statement at
 * each line ending in a semicolon.
 */
package com.norvimex.advagent.utils

/**
 * Parser for HSQLDB scripts.
 */
class HSQLDBScriptParser implements ScriptParser {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n")

    /**
     * Parses the sql commands from a sql script string.  Lines that are comments
     * or empty are ignored.  The other lines are concatenated into a single sql command,
     * keeping the line separators.
     *
     * Line comments begin with the characters '--' and must be on an otherwise
     * empty line for this parser. Block comments are not recognized.
     *
     * Commands are terminated by a ';' ending the line.  Lines after the last
     * terminated command are dropped.
     *
     * @param sqlCommands the script as a single string
     * @return a List of SQL commands, one per element in the list
     */
    @Override
    List<String> parseSQLCommands(String sqlCommands) throws ParseException {
        List<String> ret = new ArrayList<>()
        // readLines drops the original separators, so they are re-added below with the platform
        // separator.
        List<String> lines = sqlCommands.readLines()
        String command = ""

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i)
            String trimmedLine = line.trim()
            // ignore commented lines and empty lines.  NOTE: assumes no block comments
            if (trimmedLine.startsWith("--") ||
                    trimmedLine.length() == 0
            ) {
                // A '--' line inside an unfinished command is skipped without breaking that
                // command.
                continue
            } else if (trimmedLine.endsWith(";")) {
                // the line ends the command, add it to the list
                command += trimmedLine
                // The closing line is trimmed and gets no separator, and the semicolon stays in
                // the command; e.g. 'CREATE TABLE t (' then '  id INT);' yields 'CREATE TABLE t ('
                // + separator + 'id INT);'.
                ret.add(command)
                command = ""
            } else {
                // start a command or concat to command being built, we need to keep line separators
                command += line
                command += LINE_SEPARATOR
            }
        }
        return ret
    }
}
