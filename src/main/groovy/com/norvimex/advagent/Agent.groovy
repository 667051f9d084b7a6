/*
 * The agent: runs the update and install commands that the HTTP handlers receive, reports each
 * task's result to advServer, and answers the status request.
 */
package com.norvimex.advagent

import com.norvimex.advagent.http.ServerConnect
import com.norvimex.advagent.model.AdvAgentInfo
import com.norvimex.advagent.model.AdvEventHandler
import com.norvimex.advagent.model.AdvSqlParams
import com.norvimex.advagent.model.AdvStatusHandler
import com.norvimex.advagent.model.BackupInfo
import com.norvimex.advagent.utils.AdvUtils
import groovy.json.JsonOutput
import groovy.util.logging.Log4j

import java.text.SimpleDateFormat
import java.util.regex.Pattern

/**
 * Holds the settings and one shared Services instance for all requests. handle() runs update and
 * install, and then calls report() whether the task failed or not. handleStatus() answers the
 * status request. The versions and dates that update and install save through services are the
 * ones a later install and handleStatus read back.
 */
@Log4j
class Agent implements AdvEventHandler, AdvStatusHandler {

    static final Pattern SQL_FILES = ~/.*\.sql/
    static final Pattern CHANGESET_MARKER = ~/--changeset::.*/
    /**
     * Loaded from the classpath root in runChangeSets() to create STS_DB_CHANGE_LOG when reading
     * it fails.
     */
    static final String SCHEMA_SCRIPT = 'sts_db_change_log.sql'

    Services services = new Services()
    AdvSqlParams sqlParams = new AdvSqlParams()
    String productName, repoDir, appDir, sqlDir, ignoreFile
    String advServerUrl, advServerResultPath, advServerOAuthPath, advServerUser, advServerPass

    /**
     * update: (taskUUID, repoUrl, toVersion, repoUser, repoPass); install: (taskUUID, dbbackup)
     */
    void handle(String command, String taskUUID, String repoUrlOrBackup, String toVersion, String repoUser, String repoPass) {
        log.info("$command task $taskUUID received")
        String error
        try {
            // Any command other than 'update' runs as install, and the third argument is then read
            // as the dbbackup flag. Both methods return null on success or the error text.
            error = command == 'update' ? update(repoUrlOrBackup, toVersion, repoUser, repoPass) : install(taskUUID, repoUrlOrBackup)
        } catch (Exception e) {
            // An exception becomes the error text, so the task still ends in a report with code
            // '1'.
            error = "$command failed: " + e.message
            log.error(error, e)
        }
        // An update reports the version it was asked for, and an install reports the installed
        // version read after it ran. performInstall is true only for a successful update to a
        // version other than the installed one. For example, installed v1 and update to v2 gives
        // 'true', while update to v1 or a failed update gives 'false'.
        boolean update = command == 'update'
        String installedVersion = services.installedVersion
        report(taskUUID, command, error, update ? toVersion : installedVersion,
                update && error == null && toVersion != installedVersion)
    }

    String update(String repoUrl, String toVersion, String repoUser, String repoPass) {
        File repo = new File(repoDir)
        // The checkout needs its target folder to exist, even on the first update.
        repo.mkdirs()
        String error = new CheckoutJGit().doCheckout(repoUrl, repo, repoUser, repoPass, toVersion, services)
        // Versions are saved only after a clean checkout, so a failed update leaves the previous
        // updatedVersion for the next install.
        if (error == null) {
            services.saveUpdatedVersion(toVersion)
            services.saveUpdatedDate()
        }
        return error
    }

    String install(String taskUUID, String dbbackup) {
        // Database steps run only when sqlParams is configured, and any database error returns
        // before a single file is touched.
        if (!sqlParams.notConfigured()) {
            // Only the exact string 'true' asks for a backup. Changesets run only if there was no
            // backup or it succeeded.
            String error = dbbackup == 'true' ? backup(taskUUID) : null
            error = error ?: runChangeSets()
            if (error) {
                return error
            }
        }
        File repo = new File(repoDir)
        // The ignore patterns come from the checked-out repo. As the tests show, files matching
        // them stay in the app folder, while other old files are removed before the copy.
        List<String> ignored = services.readIgnoreFilesDefinition(new File(repo, ignoreFile))
        File app = new File(appDir)
        app.mkdirs()
        services.cleanDirectory(appDir, ignored, true)
        services.copyDirectory(repo, app, ignored)
        // Install always takes the last updated version, never a version given in the request.
        services.saveInstalledVersion(services.updatedVersion)
        services.saveInstalledDate()
        return null
    }

    String backup(String taskUUID) {
        String error
        // Any dbType other than 'oracle' or 'hsqldb' is backed up with the MSSQL statement.
        if (sqlParams.dbType == 'oracle') {
            error = services.execOracleBackup(sqlParams, '', 'oracle backup')
        } else if (sqlParams.dbType == 'hsqldb') {
            error = services.execSqlCommand(sqlParams, "BACKUP DATABASE TO '" + sqlParams.bkpDir + "/' BLOCKING", 'hsqldb backup')
        } else {
            // The file name is the database name, '_', a 14-digit timestamp and '.bak', placed in
            // bkpDir.
            String bkpFile = sqlParams.bkpDir + File.separator + sqlParams.dbName + '_' + new Date().format('yyyyMMddHHmmss') + '.bak'
            error = services.execSqlCommand(sqlParams, 'BACKUP DATABASE ? TO DISK = ?', 'mssql backup', [sqlParams.dbName, bkpFile])
        }
        // The backupInfo file, named after the task, is written only when the backup succeeded.
        if (error == null) {
            BackupInfo info = new BackupInfo(taskUUID: taskUUID, productName: productName)
            info.setCreatedDate(new Date())
            AdvUtils.saveToFile(info, sqlParams.bkpDir + File.separator + taskUUID + '.backupInfo')
        }
        return error
    }

    /**
     * Runs the changesets of the SQL scripts not yet recorded as done in STS_DB_CHANGE_LOG, files
     * in name order, and records each one; stops at the first failure and returns its error.
     */
    String runChangeSets() {
        File scripts = new File(services.getSqlScriptsPath(repoDir, sqlDir))
        // A repo without a scripts folder is not an error, so the install goes on to copy files.
        if (!scripts.isDirectory()) {
            log.info("no sql scripts folder $scripts")
            return null
        }
        // Repeated changeset ids anywhere in the folder stop the install before any SQL runs.
        if (!services.fetchChangeSetIDsFromPath(scripts, SQL_FILES, CHANGESET_MARKER).unique) {
            return "ChangeSet ids are repeated in $scripts"
        }
        Map processed = services.fetchChangeSetsByProductId(sqlParams, productName)
        // Any error reading the log is taken to mean the table is missing. The schema script's own
        // result is ignored, and only the second read's error is returned.
        if (processed.error) {
            log.info("creating STS_DB_CHANGE_LOG")
            services.execSqlCommand(sqlParams, getClass().getResource('/' + SCHEMA_SCRIPT).text, SCHEMA_SCRIPT)
            processed = services.fetchChangeSetsByProductId(sqlParams, productName)
            if (processed.error) {
                return processed.error
            }
        }
        Map changeSets = services.narrowChangeSetIDsForContentAndProcessed(scripts, SQL_FILES, CHANGESET_MARKER, processed.result)
        int order = 0
        // Files run in name order, and the counter runs across files. A first install of 01_base
        // (2 changesets) and 02_more (1) records orders 1, 2 and 3.
        for (File file : changeSets.output.keySet().sort { it.name }) {
            for (Map.Entry changeSet : changeSets.output[file]) {
                String error = services.execSqlCommands(sqlParams, changeSet.value, file.name)
                // A failed changeset is still recorded, with status 1 and its error text. The
                // return just after means the changesets after it get no row.
                services.insertOrUpdateChangeSetID(sqlParams, changeSet.key, productName, file.name, ++order, error ?: '', error ? 1 : 0)
                if (error) {
                    return error
                }
            }
        }
        return null
    }

    String handleStatus(String checkapp, String extinfo) {
        SimpleDateFormat df = new SimpleDateFormat(AdvAgentInfo.DATE_FORMAT)
        AdvAgentInfo info = new AdvAgentInfo(product: productName, installedVersion: services.installedVersion,
                updatedVersion: services.updatedVersion, lastInstallDate: df.format(services.lastInstalledDate),
                lastUpdateDate: df.format(services.updatedDate), agentIp: services.getAgentIpAddressFromSrvUrl(advServerUrl, 5))
        // Both flags are compared to the string 'true', so a missing flag leaves the field unset.
        if (checkapp == 'true') {
            info.appFolderOk = new File(appDir).isDirectory()
        }
        if (extinfo == 'true') {
            info.systemInfo = services.systemInfo
        }
        return JsonOutput.toJson([advAgent: info])
    }

    void report(String taskUUID, String command, String error, String newVersion, boolean performInstall) {
        // The code is '1' with the error text, or '0' with "<command> done".
        AdvResult result = new AdvResult(code: error ? '1' : '0', message: error ?: "$command done".toString(),
                product: productName, newVersion: newVersion, performInstall: String.valueOf(performInstall))
        String body = JsonOutput.toJson([taskUUID: taskUUID, code: result.code, message: result.message,
                product: result.product, newVersion: result.newVersion, performInstall: result.performInstall])
        // The password is kept encrypted and decrypted only for this post. An unset password is
        // sent as ''.
        String pass = advServerPass ? services.decryptTDes(advServerPass.bytes) : ''
        // The answer is only logged, so a failed report changes no agent state.
        String answer = new ServerConnect().postText(advServerUrl, advServerResultPath, [:], body, advServerUser, pass, advServerOAuthPath)
        log.info("report of $command task $taskUUID: $answer")
    }
}
