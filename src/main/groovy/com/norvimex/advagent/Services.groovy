/*
 * Gathers the agent's helper operations: listing and reading SQL script files, running them
 * against an Oracle, HSQLDB or SQL Server database through Groovy Sql, and tracking applied change
 * sets in the STS_DB_CHANGE_LOG table. Change-set ids come from script lines that fully match a
 * caller-supplied pattern; the id is the second '::'-separated field. fetchChangeSetsByProductId
 * yields the processed ids that narrowChangeSetIDsForContentAndProcessed skips, and
 * insertOrUpdateChangeSetID records each outcome. Install/update state and the token expiry live
 * in a properties file in the working directory, which each state accessor reloads and each setter
 * rewrites whole. Directory cleaning and copying with wildcard ignore lists, host and JVM
 * information, and an rman backup run through a generated batch file complete the set.
 */
package com.norvimex.advagent

import com.sun.management.OperatingSystemMXBean
import com.norvimex.advagent.model.AdvAgentInfo
import com.norvimex.advagent.model.AdvSqlParams
import com.norvimex.advagent.utils.HSQLDBScriptParser
import com.norvimex.advagent.utils.MSSQLScriptParser
import com.norvimex.advagent.utils.OracleScriptParser
import com.norvimex.advagent.utils.ScriptParser
import groovy.io.FileType
import groovy.sql.BatchingStatementWrapper
import groovy.sql.Sql
import groovy.util.logging.Log4j
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.io.IOCase
import org.apache.commons.io.filefilter.WildcardFileFilter

@Log4j
class Services {

    /**
     * Relative name, so it resolves against the process working directory, the same directory
     * getBasePath reports.
     */
    static String appStateProps = 'appState.props'
    /**
     * Single pattern used both to write and to parse every date kept in the state file, so
     * changing it makes previously stored dates unparsable; they then read as the epoch.
     */
    static String dateTimeFormat = AdvAgentInfo.DATE_FORMAT

    /**
     * Added to the current time whenever the token expiry is renewed, e.g. renewal at 10:00 stores
     * 12:00.
     */
    static int tokenMinutesExpiration = 120 // values in minutes
    /**
     * Kept only in memory for this instance, while the expiry is kept in the state file; a new
     * instance starts empty, so its first getToken always generates a new token.
     */
    public String lastToken = ""

    /**
     * Matches any name whose lowercased form ends with 'sql', so 'a.SQL' is included; the result
     * is in listFiles order, unsorted. Returns null when the path is missing or not a directory,
     * or when listing throws.
     */
    File[] loadScripts(File fileSqlScripts) {
        try {
            if (fileSqlScripts.exists() && fileSqlScripts.isDirectory()) {
                File[] sqls = fileSqlScripts.listFiles(new FilenameFilter() {
                    boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith('sql')
                    }
                })
                return sqls
            }
        } catch (Exception ex) {
            log.error('Error listing sql scripts : ' + ex.message, ex)
        }
        return null
    }

    /**
     * get basePath, in this case the current working directory
     * @return
     */
    String getBasePath() {
        // An empty relative path made absolute resolves to the process working directory.
        Path currentRelativePath = Paths.get("")
        return currentRelativePath.toAbsolutePath().toString()
    }

    /**
     * Path for the directory holding the sql scripts
     * @param baseDir
     * @param dirScripts
     * @return
     */
    String getSqlScriptsPath(String baseDir, String dirScripts) {
        // Plain concatenation with no normalisation, e.g. '/opt/agent' and 'scripts' give
        // '/opt/agent/scripts'.
        return baseDir + File.separator + dirScripts
    }

    /**
     * returns the full path for the application root directory
     * @param baseDir
     * @param appRelativePath
     * @return
     */
    String getAppPath(String baseDir, String appRelativePath) {
        return baseDir + File.separator + appRelativePath
    }

    /**
     * Each line of the file becomes one wildcard pattern for cleanDirectory or copyDirectory.
     * Because readScript ends every line with '\n', split drops only the trailing empty piece,
     * while blank interior lines stay as empty patterns. A read failure makes readScript return
     * null, which gives an empty list.
     */
    List<String> readIgnoreFilesDefinition(File ignoreFile){
        try {
            String igstr = readScript(ignoreFile.absolutePath)
            if (igstr!=null && igstr.length()>0){
                return igstr.split("\n").toList()
            }else{
                return []
            }
        } catch (Exception ec) {
            log.warn("cannot load ignore files from [${ignoreFile}]", ec)
            return []
        }

    }

    /**
     * Load script from file
     * @param fileName
     * @return
     */
    String readScript(String fileName){
        // Reads with the platform default charset and rebuilds the text with '\n' after every
        // line, including the last, whatever the original line endings. Any failure is logged and
        // null is returned instead of throwing.
        try {
            log.debug("reading script " + fileName)
            FileInputStream inp = new FileInputStream(fileName)
            BufferedReader br   = new BufferedReader( new InputStreamReader(inp) )
            StringBuffer sb=new StringBuffer()
            String line = br.readLine()
            while(line!=null){
                sb.append(line).append('\n')
                line = br.readLine()
            }
            br.close()
            log.debug("script read ok, len " + sb.toString().length())
            return sb.toString()
        }catch (Exception e){
            log.error("Error reading script '" + fileName + "'  " + e.message)
        }
        return null
    }

    /**
     * Exec DDBB commands
     * @param sqlParams default sql params
     * @param queryString  commands text to be executed
     * @param params values for the ? placeholders of queryString
     * @return null if no errors, the error message otherwise
     */
    String execSqlCommand(AdvSqlParams sqlParams, String queryString, String scriptName, List params = []) {

        String bret = null

        // jTDS SQL Server is the default URL for any dbType other than 'oracle' or 'hsqldb'; the
        // Instance part is appended only when dbInstance is Groovy-truthy, i.e. neither null nor
        // empty.
        String cnxUrl = "jdbc:jtds:sqlserver://" + sqlParams.server + ":" + sqlParams.port + ";DatabaseName=" + sqlParams.dbName + (sqlParams.dbInstance?";Instance="+sqlParams.dbInstance:"")
        if (sqlParams.dbType=='oracle'){
            cnxUrl = "jdbc:oracle:thin:@" + sqlParams.server + ":" + sqlParams.port + ":" + sqlParams.dbName
        }

        if (sqlParams.dbType=='hsqldb'){
            // Embedded file database in SQL Server syntax mode; write_delay=false writes each
            // commit at once, and shutdown=true closes the database when its last connection
            // closes.
            cnxUrl = "jdbc:hsqldb:file:" + sqlParams.dbName + ";sql.syntax_mss=true;hsqldb.write_delay=false;shutdown=true;"
        }

        Sql conn = null
        try {
            if (sqlParams.dbType=='oracle'){
                // Loads the driver class so Sql.newInstance can find it; a missing driver jar
                // throws ClassNotFoundException into the catch and becomes the returned error
                // text.
                Class.forName("oracle.jdbc.OracleDriver")
            }else if(sqlParams.dbType=='hsqldb'){
                Class.forName("org.hsqldb.jdbc.JDBCDriver")
            }else{
                Class.forName("net.sourceforge.jtds.jdbc.Driver")
            }
            conn = Sql.newInstance(cnxUrl, sqlParams.user, sqlParams.decriptedPass)
            log.debug("connected to sql " + sqlParams.server + "  db " + sqlParams.dbName)
            // The whole queryString is sent as one statement with positional parameters; nothing
            // splits it into commands.
            conn.execute(queryString, params)
            log.debug("query executed ")
            bret = null

        } catch (Exception e) {
            // Callers treat null as success and any string as failure, so this message must never
            // be null.
            bret ="Error running script: " + scriptName + ", against server sql " + sqlParams.server + " , db " + sqlParams.dbName + " , " + e.message
            log.error(bret, e)
        }finally {
            if (conn!=null){
                conn.close()
            }
        }

        return bret
    }

    /**
     * Unlike execSqlCommand, the script is split into commands by a dialect parser, and an unknown
     * dbType is rejected before any connection; that early return still runs the finally block,
     * where conn is null.
     */
    String execSqlCommands(AdvSqlParams sqlParams, String sqlCommands, String scriptName) {

        String bret = null
        String cnxUrl = ""
        ScriptParser scriptParser = null
        List sqlCommandList = null

        long init = System.currentTimeMillis()
        Sql conn = null
        try {

            String dbType = sqlParams.dbType

            if ( dbType == 'oracle') {
                scriptParser = new OracleScriptParser()
                cnxUrl = "jdbc:oracle:thin:@" + sqlParams.server + ":" + sqlParams.port + ":" + sqlParams.dbName
                Class.forName("oracle.jdbc.OracleDriver")
            }else if ( dbType == 'hsqldb') {
                scriptParser = new HSQLDBScriptParser()
                cnxUrl = "jdbc:hsqldb:file:" + sqlParams.dbName + ";sql.syntax_mss=true;hsqldb.write_delay=false;shutdown=true;"
                Class.forName("org.hsqldb.jdbc.JDBCDriver")
            }else if ( dbType == 'mssql') {
                scriptParser = new MSSQLScriptParser()
                cnxUrl = "jdbc:jtds:sqlserver://" + sqlParams.server + ":" + sqlParams.port + ";DatabaseName=" + sqlParams.dbName + (sqlParams.dbInstance?";Instance="+sqlParams.dbInstance:"")
                Class.forName("net.sourceforge.jtds.jdbc.Driver")
            }else{
                String error = "ABORTING. DDBB engine not supported: ${sqlParams.dbType}"
                log.error(error)
                return error
            }

            // Statement boundaries depend entirely on the chosen parser; the commands run in the
            // list's order.
            sqlCommandList = scriptParser.parseSQLCommands(sqlCommands)

            log.debug("Trying to connect DDBB Server ${sqlParams.server} DDBB ${sqlParams.dbName}")

            conn = Sql.newInstance(cnxUrl, sqlParams.user, sqlParams.decriptedPass)

            log.debug("Connected to Server ${sqlParams.server} DDBB ${sqlParams.dbName} succesfully")

            // Groovy Sql commits when the closure ends and rolls back and rethrows if a command
            // fails, so the error reaches the catch below and becomes the returned message.
            conn.withTransaction {
                for(int i=0;i<sqlCommandList.size();i++){
                    log.info("About to execute sql command: ${sqlCommandList[i]}")
                    // Each command is sent as its own one-statement batch, executed when this
                    // withBatch closure returns, before the next command is logged.
                    conn.withBatch { BatchingStatementWrapper stmt ->
                        stmt.addBatch((String) sqlCommandList[i])
                    }
                }
            }

            // init is taken before parsing and connecting, so the reported time includes both.
            log.debug("SQL Commands executed succesfully in ${System.currentTimeMillis()-init}ms")
            bret = null

        } catch (Exception e) {
            bret ="Error running script: " + scriptName + ", against server sql " + sqlParams.server + " , db " + sqlParams.dbName + " , " + e.message
            log.error(bret, e)
        }finally {
            if (conn!=null){
                conn.close()
            }
        }

        return bret
    }

    /**
     * Deletes the content of a directory, except files and directories matching the ignored files list parameter
     * @param directory
     * @param ignoredFiles
     * @return
     */
    boolean cleanDirectory(String directory, List ignoredFiles, boolean ignoreError = false){
        // we must support patterns like;
        // toBeDeleted*  , toBeDeleted.* , *.toBeDeleted.*
        try {
            // Patterns are matched against the item's name only, case-insensitively, e.g. '*.log'
            // keeps 'App.LOG'. An empty list still builds a filter, which matches nothing.
            FileFilter fileFilter = null

            if (ignoredFiles != null){
                fileFilter = new WildcardFileFilter(ignoredFiles, IOCase.INSENSITIVE)
            }

            File dirToClean = new File(directory)

            // Only the top-level call can hit this, since nested calls pass paths taken from a
            // listing.
            if (dirToClean.exists() == false){
                log.error("directory to clean [${directory}] does not exist")
                return false
            }

            // listFiles returns null for a non-directory or on an I/O error; the loop is then
            // skipped and true is returned.
            File[] files = dirToClean.listFiles()

            if ( files != null ){
                for(File dirItem in files) {
                    if (dirItem.isDirectory()){
                        // first determine if dir must be ignored
                        if (fileFilter != null && fileFilter.accept(dirItem)){
                            // An ignored directory is left with all its content; the recursion
                            // never enters it.
                            log.info("ignore directory match [${dirItem}]. It will no be deleted")
                            continue
                        }else{
                            // clean directory found
                            if (cleanDirectory(dirItem.absolutePath, ignoredFiles, ignoreError)){
                                // re check if dir is empty, then delete it
                                File deletedDir = new File(dirItem.absolutePath)
                                // The directory is deleted only if the recursive clean left it
                                // empty; it may still hold ignored entries, in which case it stays
                                // and the loop moves on.
                                if (deletedDir.listFiles().size()==0){
                                    log.debug("Directory [${dirItem}] will be deleted")
                                    // With ignoreError set, a failed delete is only logged and the
                                    // loop continues, so true can be returned while items remain.
                                    if (!dirItem.delete()){
                                        if(!ignoreError){
                                            log.error("cant delete directory [${dirItem.name}]. Aborting process")
                                            return false
                                        }else{
                                            log.warn("cant delete directory [${dirItem.name}]")
                                        }
                                    }
                                }
                            }else{
                                // A false from the nested call (undeletable item without
                                // ignoreError, or an exception) aborts the whole clean; everything
                                // deleted before stays deleted.
                                log.error("Errors trying to delete directoy [${dirItem}]. Aborting process")
                                return false
                            }

                        }
                    }else{
                        // check if file must be ignored
                        if (fileFilter != null && fileFilter.accept(dirItem)){
                            log.info("ignore file match [${dirItem}]. It will not be deleted")
                            continue
                        }else{
                            log.debug("File [${dirItem}] will be deleted")
                            // File.delete reports failure by returning false rather than throwing,
                            // which is why the result is checked here.
                            if (!dirItem.delete()){
                                if(!ignoreError){
                                    log.error("cant delete file: [${dirItem.name}]. Aborting process")
                                    return false
                                }else{
                                    log.warn("cant delete file: [${dirItem.name}]")
                                }
                            }
                        }

                    }

                }
            }

            // Reached when every non-ignored item was deleted or its failure tolerated via
            // ignoreError.
            return true

        }catch ( Exception e){
            log.error("error listing dir [${directory}] to clean", e)
            return false
        }

    }

    /**
     * copies files and directories, from one directory to another.
     *
     * @param sourceFolder
     * @param destinationFolder
     * @param ignoredFiles
     * @throws Exception
     */
    boolean copyDirectory(File sourceFolder, File destinationFolder, List<String> ignoredFiles) throws Exception {

        // The filter is built only for a non-empty list and checks the item name
        // case-insensitively, the same matching cleanDirectory uses.
        FileFilter fileFilter = null

        if (ignoredFiles != null && ignoredFiles.size()>0){
            fileFilter = new WildcardFileFilter(ignoredFiles, IOCase.INSENSITIVE)
        }

        //Check if sourceFolder is a directory or file
        //If sourceFolder is file; then copy the file directly to new location
        if (sourceFolder.isDirectory()) {

            //skip possible .git folders
            if (sourceFolder.absolutePath.endsWith(".git")) {
                // Any directory whose path ends in '.git' is left out with its whole subtree, and
                // this counts as success.
                return true
            }

            // skip ignored files
            if (fileFilter != null && fileFilter.accept(sourceFolder)){
                // Returning before the mkdir below means an ignored directory leaves no trace in
                // the destination.
                log.info("ignore dir match [${sourceFolder}]. It will not be copied")
                return true
            }

            //Verify if destinationFolder is already present; If not then create it
            if (!destinationFolder.exists()) {
                // mkdir creates one level only; nested levels exist because the recursion creates
                // each parent before its children, so only the top destination's parent must
                // already exist. Its boolean result is not checked, and a failure shows up as an
                // exception from the file copy below.
                destinationFolder.mkdir()
                log.info("directory created: " + destinationFolder)
            }

            //Get all files from source directory
            String[] files =  sourceFolder.list()
            if (files != null){

                // The recursive results are not inspected; failures travel as exceptions from
                // Files.copy up to the caller.
                for (String file in files) {
                    //Construct the src and dest file structure
                    File srcFile = new File(sourceFolder, file)
                    File destFile = new File(destinationFolder, file)
                    //Recursive copy
                    copyDirectory(srcFile,destFile, ignoredFiles)
                }

            }

        } else {

            // The same name filter applies to files, so a pattern such as '*.tmp' skips matching
            // files at every depth.
            if (fileFilter != null && fileFilter.accept(sourceFolder)){
                log.info("ignore file match [${sourceFolder}]. It will not be copied")
                return true
            }

            //if file then copy it
            Files.copy(sourceFolder.toPath(), destinationFolder.toPath(), StandardCopyOption.REPLACE_EXISTING)
            // Existing destination files are overwritten because REPLACE_EXISTING is passed to
            // Files.copy.
            log.info("file copied: " + destinationFolder)

        }

        // Returns true whenever it finishes; unlike cleanDirectory, errors are not turned into
        // false but propagate.
        return true

    }

    /**
     * loads the app state properties
     * @return
     */
    Properties loadAppDefaults(){
        // A missing or unreadable file yields an empty Properties, so each getter falls back to
        // its own default.
        Properties defaultProps=new Properties()
        try {
            FileInputStream inp = new FileInputStream(appStateProps)
            defaultProps.load(inp)
            inp.close()
        }catch (Exception e){
            log.error("Cannot access file '" + appStateProps + "' " + e.message)
        }
        return defaultProps
    }

    /**
     * saves app defaults
     * @param props
     */
    void saveAppDefaults(Properties props){
        // Writes the whole property set, with a header comment and the timestamp line that
        // Properties.store adds; a write failure is only logged.
        try {
            FileOutputStream out = new FileOutputStream(appStateProps)
            props.store(out, "advAgentProperties")
            out.close()
        }catch (Exception e){
            log.error("Cannot access file '" + appStateProps + "' " + e.message)
        }
        return
    }

    /**
     * The epoch stands for never installed, both when the key is absent and when it cannot be
     * parsed.
     */
    Date getLastInstalledDate(){
        Properties defProp = loadAppDefaults()
        Date date = dateFromStr(defProp.getProperty("lastInstallTime"))
        if (date == null){
            date = new Date(0)
        }
        return date
    }

    /**
     * Same epoch fallback as getLastInstalledDate, for the last update time.
     */
    Date getUpdatedDate(){
        Properties defProp = loadAppDefaults()
        Date date = dateFromStr(defProp.getProperty("lastUpdateTime"))
        if (date==null){
            date = new Date(0)
        }
        return date
    }

    String getInstalledVersion(){
        Properties defProp = loadAppDefaults()
        String instVer = defProp.getProperty("installedVersion")
        // An absent installed version reads as an empty string.
        return (instVer==null)?"":instVer
    }

    String getUpdatedVersion(){
        Properties defProp = loadAppDefaults()
        String updVer = defProp.getProperty("updatedVersion")
        // An absent updated version reads as "0", unlike the installed version's empty default.
        return (updVer==null)?"0":updVer
    }

    String getRepositoryUrl(){
        Properties defProp = loadAppDefaults()
        String rpoUrl = defProp.getProperty("repositoryUrl")
        // An absent repository URL reads as an empty string.
        return (rpoUrl==null)?"":rpoUrl
    }

    String getRepositoryUsr(){
        Properties defProp = loadAppDefaults()
        String repoUsr = defProp.getProperty("repositoryUsr")
        // An absent repository user reads as an empty string.
        return (repoUsr==null)?"":repoUsr
    }

    /**
     * With renew, or when no parsable expiry is stored, the expiry becomes now plus
     * tokenMinutesExpiration, e.g. 10:00 gives 12:00. saveTokenExpiration writes it through its
     * own load and save, and then defProp, loaded earlier, is saved again with the same value, so
     * the file ends holding it once.
     */
    Date getAsDateTokenExpiration(boolean renew){
        Properties defProp = loadAppDefaults()
        Date date = dateFromStr(defProp.getProperty("tokenExpiration"))
        if (date==null || renew){
            Calendar cal = Calendar.instance
            cal.time = new Date()
            cal.add(Calendar.MINUTE, tokenMinutesExpiration)
            date = cal.time
            saveTokenExpiration(date)
            defProp.setProperty("tokenExpiration", date.format(getDateTimeFormat()))
            saveAppDefaults(defProp)
        }
        return date
    }

    String getTokenExpiration(){
        // Passing false only reads the expiry unless none is stored, in which case a new one is
        // created and saved.
        Date date = getAsDateTokenExpiration(false)
        return date.format(getDateTimeFormat())
    }

    void saveInstalledDate(){
        Properties defProp = loadAppDefaults()
        // The current time is stored as text in dateTimeFormat, the form dateFromStr parses back.
        defProp.setProperty("lastInstallTime", (new Date()).format(getDateTimeFormat()))
        saveAppDefaults(defProp)
    }

    void saveUpdatedDate(){
        Properties defProp = loadAppDefaults()
        // Stored in the same format, under lastUpdateTime, which getUpdatedDate reads.
        defProp.setProperty("lastUpdateTime", (new Date()).format(getDateTimeFormat()))
        saveAppDefaults(defProp)
    }

    void saveUpdatedVersion(String version){
        Properties defProp = loadAppDefaults()
        // Stored as given; Properties.setProperty throws on a null version.
        defProp.setProperty("updatedVersion", version)
        saveAppDefaults(defProp)
    }

    void saveInstalledVersion(String version){
        Properties defProp = loadAppDefaults()
        // Stored as given; a null version throws, as in saveUpdatedVersion.
        defProp.setProperty("installedVersion", version)
        saveAppDefaults(defProp)
    }

    void saveRepositoryAddr(String repoUrl, String repoUsr){
        Properties defProp = loadAppDefaults()
        // Both values are set before the single save, so URL and user are written together.
        defProp.setProperty("repositoryUrl", repoUrl)
        defProp.setProperty("repositoryUsr", repoUsr)
        saveAppDefaults(defProp)
    }

    void saveTokenExpiration(Date date){
        Properties defProp = loadAppDefaults()
        // The Date is formatted before storing, so any precision finer than the pattern is lost.
        defProp.setProperty("tokenExpiration", date.format(getDateTimeFormat()))
        saveAppDefaults(defProp)
    }

    void saveTokenExpiration(String strDate){

        // Unparsable or null text is stored as the epoch, so getToken then sees the token as
        // expired.
        Date date = dateFromStr(strDate)
        if (date == null){
            date = new Date(0)
        }
        Properties defProp = loadAppDefaults()
        defProp.setProperty("tokenExpiration", date.format(getDateTimeFormat()))
        saveAppDefaults(defProp)
    }

    Date dateFromStr(String str){
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe; a null
        // string makes parse throw, which is caught, so the result is null.
        SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat)
        try {
            return df.parse(str)
        }catch (Exception e){
            log.trace("cannot get date from '" + str + "' ")
        }
        return null
    }

    Map<String, String> getSystemInfo(){

        HashMap info = new HashMap<>()
        long totalMem = 0
        long freeMem = 0
        long totalDisk = 0
        long freeDisk = 0

        try {
            // The cast needs the com.sun extension of the MXBean; if it is absent the Throwable is
            // caught and both memory figures stay 0.
            OperatingSystemMXBean mxbean = (OperatingSystemMXBean) ManagementFactory.operatingSystemMXBean
            totalMem = mxbean.totalPhysicalMemorySize
            freeMem = mxbean.freePhysicalMemorySize
        }catch (Throwable e){
            log.trace("error getting system memory info " + e.message)
        }

        // Figures are stored as decimal strings in bytes, and 0 means the value could not be read.
        info.put("memory.total", "" + totalMem)
        info.put("memory.free", "" + freeMem)

        try {
            // Measures the file system holding '/'; File returns 0 for these sizes when they
            // cannot be determined.
            totalDisk = new File("/").totalSpace
            freeDisk = new File("/").freeSpace
        }catch (Throwable e){
            log.trace("error getting system disk info " + e.message)
        }

        info.put("disk.total", "" + totalDisk)
        info.put("disk.free", "" + freeDisk)
        info.put("measure.unit", "bytes")

        info.put("java.vendor", System.properties.getProperty("java.vendor", "-"))
        info.put("java.version", System.properties.getProperty("java.version", "-"))
        // sun.arch.data.model gives the JVM's bitness, e.g. "64"; "-" means the property is not
        // set.
        info.put("java.arch",   System.properties.getProperty("sun.arch.data.model", "-"))
        info.put("os.name", System.properties.getProperty("os.name", "-"))
        info.put("os.version", System.properties.getProperty("os.version", "-"))
        info.put("os.arch", System.properties.getProperty("os.arch", "-"))


        return info

    }

    /**
     * Connecting a socket to the server makes the OS choose the outgoing interface, whose address
     * is returned. If the connection fails, the local host address already stored is kept, or an
     * empty string if even that lookup threw.
     */
    String getAgentIpAddressFromSrvUrl(String urlString, int timeOutSeconds){

        String ret = ""
        Socket s1 = new Socket()
        try {
            ret = InetAddress.localHost.hostAddress
            URL srvUrl = new URL(urlString)
            // Without an explicit port the scheme default is used, e.g. 443 for https; the timeout
            // converts seconds to milliseconds.
            s1.connect( new InetSocketAddress(srvUrl.host, srvUrl.port != -1 ? srvUrl.port : srvUrl.defaultPort), timeOutSeconds*1000 )
            ret = s1.localAddress.hostAddress
        } catch (Exception e) {
            log.info("No connection to server: ${urlString} , " + e.message)
        } finally {
            s1.close()
        }
        return ret
    }

    /**
     * Exec Oracle DB Backup using rman, through a generated batch file
     * (runOraBkp.bat) written in the oracle temp directory.
     *
     * @param sqlParams
     * @param queryString
     * @param scriptName
     * @return null if no errors, the error message otherwise
     */
    String execOracleBackup(AdvSqlParams sqlParams, String queryString, String scriptName) {

        String bret = null
        try {

            // Both the batch file and the rman log live in oracleTempDir, which must exist and be
            // writable.
            String batchBkpFile = sqlParams.oracleTempDir + File.separator +  "runOraBkp.bat"
            String logOraBkFile = sqlParams.oracleTempDir + File.separator +  "bkplog.txt"
            log.debug("batchBkpFile " + batchBkpFile)

            // Overwrites any earlier batch file; writeBytes keeps only the low byte of each char,
            // so the paths written here must be single-byte text.
            DataOutputStream out = new DataOutputStream(new FileOutputStream(batchBkpFile))
            out.writeBytes("set startdir=" + sqlParams.oracleTempDir + "\n")
            out.writeBytes("set DBNAME=" + sqlParams.dbName + "\n")
            // DBPASSW comes from the process environment and rman reads it from the command file,
            // deleted after the run, so neither the batch file nor a command line holds it
            out.writeBytes("set LOGFILE=" + logOraBkFile + "\n")
            // rman reads its commands from this text file, which the batch file fills by echo and
            // deletes after the run.
            out.writeBytes("set BACHFILE=%startdir%\\advBkt.txt" + "\n")
            out.writeBytes("echo connect target %DBNAME%/%DBPASSW%; > %BACHFILE%" + "\n")
            out.writeBytes("echo shutdown immediate; >> %BACHFILE%" + "\n")
            out.writeBytes("echo startup mount >> %BACHFILE%" + "\n")
            out.writeBytes("echo backup database; >> %BACHFILE%" + "\n")
            out.writeBytes("echo sql 'alter database open'; >> %BACHFILE%" + "\n")
            // Removing the old log means the log read after the run reflects only this run.
            out.writeBytes("del %LOGFILE%" + "\n")
            out.writeBytes("cd " + sqlParams.oracleBinDir + "\n")
            out.writeBytes("rman @%BACHFILE% LOG %LOGFILE%" + "\n")
            out.writeBytes("del %BACHFILE%" + "\n")
            out.writeBytes("cd %startdir%" + "\n")
            out.close()

            ProcessBuilder pb = new ProcessBuilder(batchBkpFile)
            // The child process inherits the agent's environment plus this variable, which cmd
            // expands when it echoes the connect line into the command file.
            pb.environment().put("DBPASSW", sqlParams.decriptedPass)
            final Process p = pb.start()
            BufferedReader input = new BufferedReader(new InputStreamReader(p.inputStream))
            StringBuffer sb=new StringBuffer()

            // Standard output is drained before waitFor so the child cannot block on a full pipe;
            // reading stops when the process closes its output. Line breaks are replaced by ' -nl-
            // ' for single-line logging.
            String line = input.readLine()
            while(line!=null){
                sb.append(line).append(' -nl- ')
                line = input.readLine()
            }

            // If the process has not ended within 120 seconds, exitValue throws
            // IllegalThreadStateException, which the catch turns into the returned error.
            boolean done = p.waitFor(120, TimeUnit.SECONDS)
            int exitVal = p.exitValue()
            log.info("process oracle backup ended with code " + exitVal + ' done:' + (done?'true':'false'))
            log.debug('process oracle backup output: "' +sb.toString() +'"' )
            // The rman log is only logged for diagnosis; success depends solely on the exit code
            // below.
            String txtResult = this.readScript(logOraBkFile)
            log.debug('process oracle backup log: "' + txtResult +'"' )
            // A non-zero exit becomes an exception so it flows through the same error message path
            // as other failures.
            if (exitVal != 0)
                throw new IOException("oracle backup exited with code " + exitVal)
            bret = null
        } catch (Exception e) {
            bret ="Error running script: " + scriptName + ", against server sql " + sqlParams.server + " , db " + sqlParams.dbName + " , " + e.message
            log.error(bret, e)
        }

        return bret
    }


    /**
     * The Base64 input is decoded and decrypted with DES in ECB mode without padding, so the
     * decoded length must be a multiple of 8 or doFinal throws. Each remaining byte maps to one
     * char, which assumes single-byte text.
     */
    String decryptTDes(byte... messageB64) throws Exception {

        final byte[] decodedValue = Base64.decoder.decode(messageB64)

        final SecretKeySpec myDesKey = new SecretKeySpec(new CipherUtil().bytesKey, "DES")

        final Cipher desCipher = Cipher.getInstance("DES/ECB/NoPadding")
        desCipher.init(Cipher.DECRYPT_MODE, myDesKey)

        final byte[] textDecrypted = desCipher.doFinal(decodedValue)
        StringBuilder result = new StringBuilder()
        if (textDecrypted!=null){
            // keep only printable characters
            for(byte b in textDecrypted) {
                // Java bytes are signed, so values 0x80 to 0xFF are negative and are dropped along
                // with control characters below 0x20; trailing zero bytes from block filling
                // disappear this way.
                if (b >= 0x20) {
                    result = result.append((char) b)
                }
            }
        }

        return result.toString()

    }

    /**
     * Returns the cached token unless it is empty or the stored expiry has passed; reading the
     * expiry with false also creates one if none is stored.
     */
    String getToken(){
        Date dexp = this.getAsDateTokenExpiration(false)
        Date date = new Date()
        String strToken = this.lastToken

        if (date.after(dexp) || strToken==null || strToken.length()==0){
            strToken = generateToken()
        }

        // getTokenExpiration reloads the state file just for this trace message.
        log.trace("token expiration: " + getTokenExpiration())

        return strToken
    }

    /**
     * Each new token also renews the expiry, so the token stays valid for tokenMinutesExpiration
     * minutes from its creation.
     */
    String generateToken(){
        log.trace("generateToken")
        String uuid = UUID.randomUUID().toString()
        lastToken = uuid
        getAsDateTokenExpiration(true)
        return uuid
    }

    Map fetchChangeSetsByProductId(AdvSqlParams sqlParams, String productId){
        String bret = null
        // The query text also serves as the script name in the error message; only rows with
        // STATUS 0 count, which the log below describes as successfully processed.
        String scriptName = "select CHANGE_SET_ID from STS_DB_CHANGE_LOG where PRODUCT_ID=? and STATUS=0"
        Sql conn = null
        def result = []

        String cnxUrl = "jdbc:jtds:sqlserver://" + sqlParams.server + ":" + sqlParams.port + ";DatabaseName=" + sqlParams.dbName + (sqlParams.dbInstance?";Instance="+sqlParams.dbInstance:"")
        if (sqlParams.dbType=='oracle'){
            cnxUrl = "jdbc:oracle:thin:@" + sqlParams.server + ":" + sqlParams.port + ":" + sqlParams.dbName
        }

        if (sqlParams.dbType=='hsqldb'){
            cnxUrl = "jdbc:hsqldb:file:" + sqlParams.dbName + ";sql.syntax_mss=true;hsqldb.write_delay=false;shutdown=true;"
        }

        try  {
            if (sqlParams.dbType=='oracle'){
                Class.forName("oracle.jdbc.OracleDriver")
            }else if(sqlParams.dbType=='hsqldb'){
                Class.forName("org.hsqldb.jdbc.JDBCDriver")
            }else{
                Class.forName("net.sourceforge.jtds.jdbc.Driver")
            }

            conn = Sql.newInstance(cnxUrl, sqlParams.user, sqlParams.decriptedPass)

            log.debug("connected to sql " + sqlParams.server + "  db " + sqlParams.dbName)
            // The product id is bound to the single '?' placeholder, and each matching id is
            // appended in row order.
            conn.eachRow(scriptName, [productId]) {
                row-> result << row['CHANGE_SET_ID']
            }
            log.debug("Previously sucessfully processed CHANGETSET: ${result}")
            bret = null

        } catch (Exception e) {
            bret ="Error running script: " + scriptName + ", against server sql " + sqlParams.server + " , db " + sqlParams.dbName + " , " + e.message
            log.error(bret, e)
        }finally {
            if (conn!=null){
                conn.close()
            }
        }

        // Both keys are always present; on error, result keeps whatever rows were read before the
        // failure, often none.
        return [error: bret, result: result]
    }

    String insertOrUpdateChangeSetID(AdvSqlParams sqlParams,
                                     String changeSetID,
                                     String productId,
                                     String fileName,
                                     Integer orderExecuted,
                                     String logExecuted,
                                     Integer status){

        LinkedHashMap params = [:]
        String bret = null
        String scriptName = "select * from STS_DB_CHANGE_LOG where CHANGE_SET_ID=:changeSetID and PRODUCT_ID=:productId"
        // A database-side timestamp expression: sysdatetime() for SQL Server, sysdate for Oracle
        // and HSQLDB.
        String dbDateTS="sysdatetime()"
        Sql conn = null

        String cnxUrl = "jdbc:jtds:sqlserver://" + sqlParams.server + ":" + sqlParams.port + ";DatabaseName=" + sqlParams.dbName + (sqlParams.dbInstance?";Instance="+sqlParams.dbInstance:"")

        if (sqlParams.dbType=='oracle'){
            cnxUrl = "jdbc:oracle:thin:@" + sqlParams.server + ":" + sqlParams.port + ":" + sqlParams.dbName
            dbDateTS="sysdate"
        }

        if (sqlParams.dbType=='hsqldb'){
            cnxUrl = "jdbc:hsqldb:file:" + sqlParams.dbName + ";sql.syntax_mss=true;hsqldb.write_delay=false;shutdown=true;"
            dbDateTS="sysdate"
        }

        try  {
            if (sqlParams.dbType=='oracle'){
                Class.forName("oracle.jdbc.OracleDriver")
            }else if(sqlParams.dbType=='hsqldb'){
                Class.forName("org.hsqldb.jdbc.JDBCDriver")
            }else{
                Class.forName("net.sourceforge.jtds.jdbc.Driver")
            }

            conn = Sql.newInstance(cnxUrl, sqlParams.user, sqlParams.decriptedPass)

            log.debug("connected to sql " + sqlParams.server + "  db " + sqlParams.dbName)


            // dbDateTS in this map matches no named placeholder; the timestamp reaches the SQL
            // through the text instead.
            params=[dbDateTS: dbDateTS, fileName:fileName, orderExecuted: orderExecuted, logExecuted: logExecuted, changeSetID: changeSetID, productId: productId, status: status]

            // A non-empty result list is truthy in Groovy, so an existing row is updated and a
            // missing one inserted.
            if (conn.rows(scriptName, params)) {
                log.debug("ChangeSet [${changeSetID}] for product [${productId}] previously exists, updating. New Status: ${status}")
                // Because scriptName is typed String, the GString is turned into plain text at
                // assignment, so the timestamp function becomes part of the SQL while the other
                // values stay bound as named parameters.
                scriptName = "update STS_DB_CHANGE_LOG set DATEEXECUTED=${dbDateTS}, FILENAME=:fileName, ORDEREXECUTED=:orderExecuted, LOGEXECUTED=:logExecuted, STATUS=:status where CHANGE_SET_ID=:changeSetID and PRODUCT_ID=:productId"
                conn.executeUpdate(scriptName, params)
            } else {
                log.debug("ChangeSet [${changeSetID}] for product [${productId}] does not exist, inserting. Status: ${status}")
                scriptName = "insert into STS_DB_CHANGE_LOG (CHANGE_SET_ID, PRODUCT_ID, DATEEXECUTED, FILENAME, ORDEREXECUTED, LOGEXECUTED, STATUS) values (:changeSetID, :productId, ${dbDateTS}, :fileName, :orderExecuted, :logExecuted, :status)"
                conn.executeInsert(scriptName, params)
            }

            bret = null

        } catch (Exception e) {
            // scriptName holds whichever statement was assigned last, so the message names the
            // statement that was running.
            bret ="Error running script: " + scriptName + ", against server sql " + sqlParams.server + " , db " + sqlParams.dbName + " , " + e.message
            log.error(bret, e)
        }finally {
            if (conn!=null){
                conn.close()
            }
        }

        return bret
    }

    /**
     * Walks all files under path whose names match fileFilterPattern and takes the id from every
     * line that fully matches changeSetPatternFilter, e.g. a line 'x::42::y' yields '42'.
     */
    Map fetchChangeSetIDsFromPath(File path, Object fileFilterPattern, Object changeSetPatternFilter) {

        log.debug("Parsing all DDBB changset")

        // A Set, so a repeated id is detected with contains and stored only once.
        Set output = []
        Boolean unique = true
        // Traversal is recursive through subdirectories, and only files are passed to the closure.
        path.traverse(type: FileType.FILES, nameFilter: fileFilterPattern) { file ->
            file.filterLine { it ==~ changeSetPatternFilter }.each {
                it.toString().eachLine { line ->
                    String changeSetID = line.toString().split('::')[1]
                    if (output.contains(changeSetID)){
                        log.error("ChangeSetId [${changeSetID}] is repeated in file ${file}")
                        unique = false
                        // This return only ends the current line's closure call; scanning
                        // continues, so every repeated id is logged and unique stays false.
                        return false
                    }else {
                        output << changeSetID
                    }
                }
            }
        }

        log.debug("ChangeSet count: ${output.size()}")
        // unique is false if any id appeared more than once, across all files scanned.
        return [unique: unique, result: output.unique()]
    }

    /**
     * Splits each matching file into segments, each running from one marker line to the next, and
     * sorts the ids into three groups. Processed ids go to skipped, ids with a blank body go to
     * empty, and the rest map to their SQL under their file. Lines before a file's first marker
     * are ignored.
     */
    Map narrowChangeSetIDsForContentAndProcessed(File path, Object fileFilterPattern, Pattern changeSetPatternFilter, List processed) {

        def output = [:]
        def skipped = []
        def empty = []

        path.traverse([nameFilter: fileFilterPattern, type: FileType.FILES]) {file ->
            // changeset id -> sql body, for the current file
            def idSql = [:]
            // Reset for every file, so a segment never continues across a file boundary.
            def currentChangeSetID = null
            String result=""
            file.eachLine { line ->
                if (line ==~ changeSetPatternFilter) {
                    String id = line.toString().split('::')[1]
                    // The previous segment is classified once the next marker closes it; the
                    // processed check comes first, so a processed id with an empty body lands in
                    // skipped.
                    if (currentChangeSetID!=null){
                        if (processed.contains(currentChangeSetID)){
                            skipped << currentChangeSetID
                        }else if (result.trim().size()==0){
                            empty << currentChangeSetID
                        }else{
                            idSql.put(currentChangeSetID, result)
                        }
                    }

                    currentChangeSetID=id
                    result = ""

                }else if(currentChangeSetID!=null){
                    // Each body line is trimmed and prefixed with a newline, e.g. '  create table
                    // t (' and '  id int)' give '\ncreate table t (\nid int)'.
                    result += "\n${line.trim()}"
                }
            }

            // The last segment has no closing marker, so it is classified here after the file
            // ends.
            if (currentChangeSetID!=null){

                if (processed.contains(currentChangeSetID)){
                    skipped << currentChangeSetID
                }else if (result.trim().size()>0){
                    idSql.put(currentChangeSetID, result)
                }else{
                    empty << currentChangeSetID
                }
            }

            // Files with no runnable change set are left out of output entirely.
            if (idSql.size()>0){
                output.put(file, idSql)
            }

        }

        // skipped is deduplicated and empty is not, so an id can appear twice in empty if it
        // repeats across files.
        return [skipped: skipped.unique(), output: output, empty: empty]

    }
}
