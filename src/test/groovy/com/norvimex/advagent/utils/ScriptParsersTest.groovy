/*
 * Splits small scripts with the MSSQL, HSQLDB and Oracle parsers and compares the commands
 * exactly. The expected strings use the platform line separator, because the parsers join a
 * command's lines with it.
 */
package com.norvimex.advagent.utils

import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.fail

class ScriptParsersTest {

    static final String NL = System.getProperty("line.separator", "\n")

    @Test
    void mssqlSplitsOnGoAndOnASwitchedDelimiter() {
        String script = 'USE mydb\nCREATE TABLE t (id INT)\nGO\n\n-- @DELIMITER ;\nINSERT INTO t VALUES (1)\n;\n'
        // As expected here, the 'USE mydb' line is in neither command.
        assertEquals(['CREATE TABLE t (id INT)' + NL + NL, 'INSERT INTO t VALUES (1)' + NL + NL],
                new MSSQLScriptParser().parseSQLCommands(script))
    }

    @Test(expected = ParseException)
    void mssqlRejectsABatchWithoutItsDelimiter() {
        // The batch after GO ends without its delimiter, so parsing must throw.
        new MSSQLScriptParser().parseSQLCommands('CREATE TABLE t (id INT)\nGO\nINSERT INTO t VALUES (1)\n')
    }

    @Test
    void hsqldbClosesACommandAtASemicolonAndSkipsComments() {
        // 'left over' has no ';' and is simply not returned, with no exception.
        String script = '-- table\nCREATE TABLE t (\n  id INT);\n\nINSERT INTO t VALUES (1);\nleft over'
        assertEquals(['CREATE TABLE t (' + NL + 'id INT);', 'INSERT INTO t VALUES (1);'],
                new HSQLDBScriptParser().parseSQLCommands(script))
    }

    @Test
    void oracleDropsTheSemicolonAndKeepsAPlsqlBlockUpToTheSlash() {
        String script = '-- tables\nCREATE TABLE t (\n  id NUMBER);\n\n' +
                'CREATE OR REPLACE PROCEDURE p AS\nBEGIN\n  INSERT INTO t VALUES (1);\nEND;\n/\nINSERT INTO t VALUES (2);'
        // A plain statement loses its indentation and ';'. The PL/SQL block keeps its lines, inner
        // semicolons and a trailing separator up to the '/'.
        assertEquals(['CREATE TABLE t (' + NL + 'id NUMBER)',
                      'CREATE OR REPLACE PROCEDURE p AS' + NL + 'BEGIN' + NL + '  INSERT INTO t VALUES (1);' + NL + 'END;' + NL,
                      'INSERT INTO t VALUES (2)'],
                new OracleScriptParser().parseSQLCommands(script))
    }

    @Test
    void oracleRejectsTextLeftWithoutItsEnd() {
        // A plain statement without ';' and a block without '/' must both throw.
        ['INSERT INTO t VALUES (1)\n', 'BEGIN\n  NULL;\nEND;\n'].each { String script ->
            try {
                new OracleScriptParser().parseSQLCommands(script)
                fail("no ParseException for: $script")
            } catch (ParseException expected) {
            }
        }
    }
}
