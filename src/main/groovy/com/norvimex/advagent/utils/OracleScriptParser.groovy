/*
 * Splits an Oracle script into statements. A plain statement ends at a line ending in ';', which
 * is dropped because Oracle's driver rejects it. A PL/SQL block keeps its inner semicolons and
 * ends at a line holding only '/'. Blank and '--' comment lines are skipped, and text left
 * without its end is reported as a ParseException.
 */
package com.norvimex.advagent.utils

class OracleScriptParser implements ScriptParser {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n")
    private static final String PLSQL_START = /(?i)^(DECLARE|BEGIN|CREATE\s+(OR\s+REPLACE\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE))\b.*/

    @Override
    List<String> parseSQLCommands(String sqlCommands) throws ParseException {
        List<String> ret = new ArrayList<>()
        StringBuilder command = new StringBuilder()
        boolean plsql = false

        for (String line : sqlCommands.readLines()) {
            String trimmedLine = line.trim()
            if (trimmedLine.startsWith("--") || trimmedLine.length() == 0) {
                continue
            }
            if (command.length() == 0) {
                plsql = trimmedLine ==~ PLSQL_START
            }
            if (plsql && trimmedLine == "/") {
                ret.add(command.toString())
                command = new StringBuilder()
            } else if (!plsql && trimmedLine.endsWith(";")) {
                command.append(trimmedLine.substring(0, trimmedLine.length() - 1))
                ret.add(command.toString())
                command = new StringBuilder()
            } else {
                command.append(line).append(LINE_SEPARATOR)
            }
        }
        if (command.toString().trim().length() > 0) {
            throw new ParseException("Line missing end-of-line terminator (" + (plsql ? "/" : ";") + ") => " + command)
        }
        return ret
    }
}
