/*
 * Contract of the parsers that split a SQL script into the commands run one by one.
 */
package com.norvimex.advagent.utils

interface ScriptParser {
    List<String> parseSQLCommands(String sqlCommands) throws ParseException
}
