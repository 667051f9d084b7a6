/*
 * Tests the agent end to end against an HSQLDB file database and git repositories made in a temp
 * folder. send() posts a command to the agent's HTTP context and then waits until the
 * AdvServerStub has received one more report, which it returns parsed. The tests share static
 * state in order: test1 creates the work and bare repos that test7 pushes to again, test2 creates
 * the database and app folder that later tests check, and test5 changes sqlParams and restores
 * them in finally blocks.
 */
package com.norvimex.advagent

import groovy.json.JsonSlurper
import groovy.sql.Sql
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.transport.RefSpec
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

/**
 * Update, install and status as advServer sends them: HTTP to a RestServer holding a real Agent,
 * which reports to the advServer stand-in. The tests run in name order, each on the last one's
 * state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AgentTest {

    /**
     * These static fields are shared across all tests. git and bare are set by test1 and reused by
     * test7.
     */
    static File tmp
    static def stub
    static Agent agent
    static String agentUrl
    static Git git
    static File bare

    @BeforeClass
    static void start() {
        tmp = File.createTempDir()
        // The app state file goes into the temp folder, so saved versions and dates start empty
        // and are removed in stop().
        Services.appStateProps = new File(tmp, 'appState.props').path
        // The stub is compiled from its source file relative to the working directory. Port 0 lets
        // it take any free port, which is read back from stub.server.
        stub = new GroovyClassLoader().parseClass(new File('stubs/AdvServerStub.groovy'))
                .newInstance(user: 'agent', pass: 'secret').start(0)
        CipherUtil cipher = new CipherUtil()
        // Both passwords are given encrypted, because the agent decrypts them before use.
        agent = new Agent(productName: 'prod', repoDir: "$tmp/repo", appDir: "$tmp/app", sqlDir: 'sql', ignoreFile: '.advignore',
                advServerUrl: "http://localhost:${stub.server.address.port}", advServerResultPath: '/advserver/result',
                advServerOAuthPath: '/oauth/token', advServerUser: 'agent', advServerPass: cipher.encryptTDes('secret'))
        agent.sqlParams.with {
            // Even the empty SA password is stored encrypted, the same way as the other settings.
            dbType = 'hsqldb'; dbName = "$tmp/db/advdb"; user = 'SA'; pass = cipher.encryptTDes(''); bkpDir = "$tmp/backup"
        }
        // With listeningPort 0, the real port is known only after initialize() and is read from
        // thisServerPort.
        RestServer server = new RestServer(advAgent: agent, listeningPort: 0)
        server.initialize()
        agentUrl = "http://localhost:${server.thisServerPort}/advagent"
    }

    @AfterClass
    static void stop() {
        stub.server.stop(0)
        tmp.deleteDir()
    }

    static Map send(String command, Map body) {
        // The number of reports is counted before posting, because the HTTP answer and the report
        // are awaited separately. The loop waits up to 300 × 100 ms = 30 s for one more report. If
        // none comes, last() returns the previous report.
        int reports = stub.received.size()
        HttpURLConnection conn = (HttpURLConnection) new URL("$agentUrl/$command").openConnection()
        conn.requestMethod = 'POST'
        conn.doOutput = true
        conn.outputStream.withWriter { it << groovy.json.JsonOutput.toJson(body) }
        assertEquals(200, conn.responseCode)
        for (int i = 0; i < 300 && stub.received.size() == reports; i++) {
            sleep(100)
        }
        return new JsonSlurper().parseText(stub.received.last())
    }

    static List rows(String query) {
        // shutdown=true makes closing the last connection close the database file, so the agent
        // can open it next.
        Sql sql = Sql.newInstance("jdbc:hsqldb:file:$tmp/db/advdb;shutdown=true", 'SA', '')
        try {
            return sql.rows(query)
        } finally {
            sql.close()
        }
    }

    @Test
    void test0HelpOverHttpListsTheContexts() {
        String help = new URL("$agentUrl/help").text

        assertTrue(help.contains('/advagent/status') && help.contains('/advagent/update') && help.contains('/advagent/install'))
    }

    @Test
    void test1UpdateChecksOutTheRequestedBranchFromABareRepository() {
        File work = new File(tmp, 'work')
        git = Git.init().setDirectory(work).call()
        new File(work, 'sql').mkdirs()
        // The two scripts hold three changesets. settings.local matches the '*.local' pattern in
        // .advignore.
        new File(work, 'sql/01_base.sql').text = '--changeset::base-1\nCREATE TABLE PRODUCT_A (ID INTEGER);\n' +
                '--changeset::base-2\nINSERT INTO PRODUCT_A VALUES (1);\n'
        new File(work, 'sql/02_more.sql').text = '--changeset::more-1\nCREATE TABLE PRODUCT_B (ID INTEGER);\n'
        new File(work, 'app.txt').text = 'v1'
        new File(work, 'settings.local').text = 'from repo'
        new File(work, '.advignore').text = '*.local'
        git.add().addFilepattern('.').call()
        git.commit().setMessage('v1').call()
        bare = new File(tmp, 'remote.git')
        Git.init().setBare(true).setDirectory(bare).call()
        // The commit is pushed as branch v1 of a bare repo, which the agent clones by its file
        // URI.
        git.push().setRemote(bare.toURI().toString()).setRefSpecs(new RefSpec('HEAD:refs/heads/v1')).call()

        Map report = send('update', [taskUUID: 'task-1', repoUrl: bare.toURI().toString(), toVersion: 'v1', repoUser: '', repoPass: ''])

        // performInstall is 'true' because nothing is installed yet.
        assertEquals(['task-1', '0', 'v1', 'true'], [report.taskUUID, report.code, report.newVersion, report.performInstall])
        assertEquals('v1', new File(tmp, 'repo/app.txt').text)
        assertEquals('v1', agent.services.updatedVersion)
    }

    @Test
    void test2InstallBacksUpRunsChangeSetsAndCopiesAllButIgnoredFiles() {
        new File(tmp, 'app').mkdirs()
        // settings.local matches the ignore pattern, so it must keep its text. old.txt is neither
        // in the repo nor ignored, so it must be removed.
        new File(tmp, 'app/settings.local').text = 'kept'
        new File(tmp, 'app/old.txt').text = 'removed'

        Map report = send('install', [taskUUID: 'task-2', dbbackup: 'true'])

        assertEquals(['task-2', '0', 'v1'], [report.taskUUID, report.code, report.newVersion])
        // All changesets have status 0, and their order runs 1 to 3 across both files.
        assertEquals([['base-1', 0, 1], ['base-2', 0, 2], ['more-1', 0, 3]],
                rows('select CHANGE_SET_ID, STATUS, ORDEREXECUTED from STS_DB_CHANGE_LOG order by ORDEREXECUTED')*.values()*.toList())
        assertEquals(1, rows('select * from PRODUCT_A').size())
        assertEquals('v1', new File(tmp, 'app/app.txt').text)
        assertEquals('kept', new File(tmp, 'app/settings.local').text)
        assertFalse(new File(tmp, 'app/old.txt').exists())
        assertEquals('v1', agent.services.installedVersion)
        Map backupInfo = new JsonSlurper().parse(new File(tmp, 'backup/task-2.backupInfo'))
        assertEquals(['task-2', 'prod'], [backupInfo.taskUUID, backupInfo.productName])
        assertTrue(new File(tmp, 'backup').list().any { it.startsWith('advdb-') })
    }

    @Test
    void test3InstallAgainRunsNoChangeSetAgain() {
        // Every changeset is already logged, so this run adds no rows and inserts no second
        // PRODUCT_A row.
        Map report = send('install', [taskUUID: 'task-3', dbbackup: 'false'])

        assertEquals('0', report.code)
        assertEquals(1, rows('select * from PRODUCT_A').size())
        assertEquals([1, 2, 3], rows('select ORDEREXECUTED from STS_DB_CHANGE_LOG order by ORDEREXECUTED')*.ORDEREXECUTED)
    }

    @Test
    void test4FailingChangeSetStopsTheInstallWithStatus1() {
        // The bad script is written straight into the checkout, without git. bad-1 fails, so
        // after-bad must get no log row.
        new File(tmp, 'repo/sql/03_bad.sql').text = '--changeset::bad-1\nINSERT INTO NO_SUCH_TABLE VALUES (1);\n' +
                '--changeset::after-bad\nCREATE TABLE PRODUCT_C (ID INTEGER);\n'

        Map report = send('install', [taskUUID: 'task-4', dbbackup: 'false'])

        assertEquals('1', report.code)
        assertTrue(report.message.contains('NO_SUCH_TABLE'))
        List bad = rows("select STATUS, LOGEXECUTED from STS_DB_CHANGE_LOG where CHANGE_SET_ID='bad-1'")
        assertEquals(1, bad[0].STATUS)
        assertTrue(bad[0].LOGEXECUTED.contains('NO_SUCH_TABLE'))
        assertTrue(rows("select * from STS_DB_CHANGE_LOG where CHANGE_SET_ID='after-bad'").isEmpty())
    }

    @Test
    void test5FailedBackupStopsTheInstallAndOracleBackupWritesNoPassword() {
        File notAFolder = new File(tmp, 'backup.txt')
        notAFolder.text = ''
        // A plain file as bkpDir makes the hsqldb backup fail. bkpDir is restored in finally so
        // the later tests see the real folder.
        agent.sqlParams.bkpDir = notAFolder.path
        try {
            Map report = send('install', [taskUUID: 'task-5', dbbackup: 'true'])

            assertEquals('1', report.code)
            assertTrue(report.message.contains('hsqldb backup'))
        } finally {
            agent.sqlParams.bkpDir = "$tmp/backup"
        }

        File oraTemp = new File(tmp, 'oratemp')
        oraTemp.mkdirs()
        String hsqldbPass = agent.sqlParams.pass
        // The oracle settings carry a known password, and the install is expected to report a
        // failure. Every file left in oracleTempDir is then checked for that plain password.
        agent.sqlParams.with { dbType = 'oracle'; server = 'localhost'; oracleTempDir = oraTemp.path; pass = new CipherUtil().encryptTDes('oraSecret') }
        try {
            Map report = send('install', [taskUUID: 'task-5o', dbbackup: 'true'])

            assertEquals('1', report.code)
            assertTrue(oraTemp.list().length > 0)
            assertFalse(oraTemp.listFiles().any { it.text.contains('oraSecret') })
        } finally {
            agent.sqlParams.with { dbType = 'hsqldb'; pass = hsqldbPass }
        }
    }

    @Test
    void test6StatusGivesVersionsAppFolderAndSystemInfo() {
        // Both flags are set, so the status carries appFolderOk and systemInfo. The dates must
        // match AdvAgentInfo.DATE_FORMAT.
        Map status = new JsonSlurper().parseText(new URL("$agentUrl/status?checkapp=true&extinfo=true").text).advAgent

        assertEquals(['prod', 'v1', 'v1', true], [status.product, status.installedVersion, status.updatedVersion, status.appFolderOk])
        assertTrue(status.lastInstallDate ==~ /\d{4}\/\d\d\/\d\d \d\d:\d\d:\d\d/)
        assertTrue(status.systemInfo.containsKey('java.version'))
    }

    @Test
    void test7UpdateToAnotherVersionPullsThatBranch() {
        new File(tmp, 'work/app.txt').text = 'v2'
        // A second commit is pushed as a new branch v2 of the same bare repo.
        git.commit().setAll(true).setMessage('v2').call()
        git.push().setRemote(bare.toURI().toString()).setRefSpecs(new RefSpec('HEAD:refs/heads/v2')).call()

        Map report = send('update', [taskUUID: 'task-6', repoUrl: bare.toURI().toString(), toVersion: 'v2', repoUser: '', repoPass: ''])

        // performInstall is 'true' because the installed version is still v1.
        assertEquals(['0', 'v2', 'true'], [report.code, report.newVersion, report.performInstall])
        assertEquals('v2', new File(tmp, 'repo/app.txt').text)
    }
}
