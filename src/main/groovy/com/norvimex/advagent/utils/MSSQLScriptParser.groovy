/*
 * Splits an MSSQL script into batches at lines holding only the delimiter, GO by default. Each
 * line is trimmed for classification but stored untrimmed, and blank lines are left out. Comment
 * lines can switch the delimiter, and that change stays on the instance for later calls. Leftover
 * text without a closing delimiter, or any error while parsing, is reported as a ParseException.
 */
package com.norvimex.advagent.utils

class MSSQLScriptParser implements ScriptParser {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n")
    private String delimiter = 'GO'
    /**
     * Only assigned here, so a command ends only on a line exactly equal to the delimiter, case
     * included; 'go' does not end one.
     */
    private boolean fullLineDelimiter = true

    /**
     * Parses the sql commands from a sql script string.  This method uses a simple "mssql compatible sql" parser
     * to split commands on the delimiter, which is 'GO' by default.  Lines that are comments, 'USE ' statements
     * or empty are ignored.  The other lines are concatenated into a command, keeping the line separators.
     *
     * Line comments begin with the characters '--' or '//',
     * and must be on an otherwise empty line for this parser. Block comments
     * are not recognized, and will corrupt the returned commands.
     *
     * A comment may contain an @DELIMITER directive, whose following character
     * becomes the new delimiter.
     *
     * A line consisting only of the delimiter ends the current command.
     *
     * @param sqlCommands the script as a single string
     * @return a List of SQL commands, one per element in the list
     * @throws ParseException if the script can't be parsed or the last command has no delimiter
     */
    @Override
    List<String> parseSQLCommands(String sqlCommands) throws ParseException {
        List<String> ret = new ArrayList<>()
        StringBuilder command = new StringBuilder()

        try {
            List<String> lines = sqlCommands.readLines()
            String line = null

            for (int i = 0; i < lines.size(); i++) {
                line = lines[i]
                String trimmedLine = line.trim()
                if (lineIsComment(trimmedLine)) {
                    // substring(2) drops the comment marker and replaceFirst one further '//', so
                    // '-- //@DELIMITER ;' becomes '@DELIMITER ;'.
                    String cleanedString = trimmedLine.substring(2).trim().replaceFirst("//", '')
                    // When matched, the character at index 11, right after '@DELIMITER ', becomes
                    // the delimiter; a line too short for that throws and is rethrown as
                    // ParseException.
                    if (cleanedString.toUpperCase().startsWith('@DELIMITER')) {
                        // override the default delimiter used to lookup a command
                        delimiter = cleanedString.substring(11, 12)
                    }
                } else if (commandReadyToExecute(trimmedLine)) {
                    //we reached the end of the command
                    command.append(line.substring(0, line.lastIndexOf(delimiter)))
                    // With full-line delimiters the text before the delimiter is only its leading
                    // indentation, e.g. '  GO' adds '  ', so the batch ends with that and a
                    // separator.
                    command.append(LINE_SEPARATOR)
                    ret.add(command.toString())
                    // Clearing here lets the final check see only text after the last delimiter.
                    command.setLength(0) // start building the next command
                } else {
                    if (trimmedLine.length() > 0) {
                        command.append(line)
                        command.append(LINE_SEPARATOR)
                    }
                }
            }
            // Catch any statements not followed by delimiter
            checkForMissingLineTerminator(command)
            return ret
        } catch (Exception e) {
            String message = "Error executing: " + command + ".  Cause: " + e
            throw new ParseException(message, e)
        }
    }

    private void checkForMissingLineTerminator(StringBuilder command) throws ParseException {
        if (command != null && command.toString().trim().length() > 0) {
            throw new ParseException("Line missing end-of-line terminator ("+delimiter+") => " + command)
        }
    }

    /**
     * @param trimmedLine
     * @return true if the line starts with '//', '--' or 'USE '
     */
    private boolean lineIsComment(String trimmedLine) {
        // Case-sensitive, so 'use db' stays in the batch while 'USE db' lines are discarded.
        return trimmedLine.startsWith("//") || trimmedLine.startsWith("--") || trimmedLine.startsWith("USE ")
    }

    /**
     * The current line, if terminated with the current delimiter, is ready to execute.
     * Unless full line delimiters are used, the line may contain the delimiter in any position;
     * otherwise the line must consist of the delimiter only (such as mssql GO).
     *
     * @param trimmedLine
     * @return true if the line ends the current command
     */
    private boolean commandReadyToExecute(String trimmedLine) {
        return (!fullLineDelimiter && trimmedLine.contains(delimiter)) ||
                (fullLineDelimiter && trimmedLine.equals(delimiter))
    }

}
