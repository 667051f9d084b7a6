/*
 * Holds database connection settings, reports whether they are still unconfigured, and decrypts
 * the stored password via Services.
 */
package com.norvimex.advagent.model

import com.norvimex.advagent.Services
import groovy.util.logging.Log4j

@Log4j
class AdvSqlParams {
    String server, port, dbName, dbInstance, user, pass, bkpDir, dbType = 'mssql', oracleBinDir, oracleTempDir

    boolean notConfigured() {
        log.debug("adv sql params[server:$server, port:$port, dbName:$dbName,dbInstance:$dbInstance" +
                " , user:$user ,pass:${pass ? '****' : pass} ,bkpDir:$bkpDir ,dbType:$dbType ,oracleBinDir:$oracleBinDir" +
                " ,oracleTempDir:$oracleTempDir")
        if ((dbType != 'mssql') &&
                (dbType != 'oracle')&&
                (dbType != 'hsqldb')) {
            log.debug("dbType: '$dbType' is not valid.  Accepted types:  mssql, oracle, hsqldb")
            return true
        }

        if (dbType == 'hsqldb') {
            // hsqldb needs only a database name that no longer contains the placeholder text
            // sql.db.
            return !dbName || dbName.toLowerCase().contains('sql.db')
        }

        // Other types need server, dbName, user and pass all set, and none may still hold its
        // placeholder; matching lowercases first, so 'SQL.USER' is rejected.
        return !(server && !server.toLowerCase().contains('sql.server') &&
                dbName && !dbName.toLowerCase().contains('sql.db') &&
                user && !user.toLowerCase().contains('sql.user') &&
                pass && !pass.toLowerCase().contains('sql.pass'))
    }

    String getDecriptedPass()
    {
        String ret = ''
        try
        {
            // On failure the error is logged and an empty string is returned.
            ret = new Services().decryptTDes(pass.bytes)
        }
        catch(Exception ex)
        {
            log.error("error decrypting sql password " + ex.message)
        }
        return ret
    }
}
