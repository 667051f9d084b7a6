/*
 * Brings a local directory in line with a remote Git repository using JGit, returning null on
 * success and an error string on failure. checkout chooses between pulling into the existing
 * working copy and cloning afresh. It decides by comparing the requested URL and user with the
 * last pair stored in Services, and records the new pair only after a pull or clone succeeds.
 * After either path it runs an aggressive garbage collection and closes the repository. doCheckout
 * is the logging entry point, and folderSize supplies the byte counts shown in debug logs.
 */
package com.norvimex.advagent

import groovy.util.logging.Log4j
import java.nio.charset.StandardCharsets
import org.apache.commons.io.filefilter.WildcardFileFilter
import org.apache.log4j.Level
import org.eclipse.jgit.api.GarbageCollectCommand
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.TextProgressMonitor
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

@Log4j
public class CheckoutJGit {

	/**
	 * Hace un checkout del branch desde el repositorio remoto:
	 * pull si ya existe un repositorio en localPath, clone si no
	 * */
	String checkout(String remote_url, String user, String pass, File localPath, String branch, Services services, boolean limpia) {

		// When limpia is set, the directory is cleaned before anything else with [".git"] passed
		// to cleanDirectory, whereas a remote change later passes an empty list.
		if (limpia) {
			log.debug("cleaning dir " + localPath)
			services.cleanDirectory(localPath.getAbsolutePath(), [".git"])
		}
		
		String errorStr = "error doing checkout on " + localPath + " , from " + remote_url + " " +
			" branch " + branch + " "
		// Starts as the error text and becomes null only when a pull or clone completes, so every
		// other exit returns an error.
		String result = errorStr
		
		final String lastUrl = services.getRepositoryUrl()
		final String lastUsr = services.getRepositoryUsr()
		
		log.debug("doing checkout on " + localPath + " , from " + remote_url + " " +
			" branch " + branch + " ")
		// A missing or non-directory path skips all Git work and returns the unmodified error
		// text.
		if (localPath == null || !localPath.exists() || !localPath.isDirectory()) {
			log.error("path " + localPath + " does not exist or is not a valid directory")
		} else {

			// The monitor's progress output is captured in memory and written to the debug log
			// after the pull or clone.
			ByteArrayOutputStream baos = new ByteArrayOutputStream()
			PrintStream ps = new PrintStream(baos)
			TextProgressMonitor monitor = new TextProgressMonitor(new PrintWriter(ps))
			UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider(user, pass)
			WildcardFileFilter fileFilter = new WildcardFileFilter(".git")

			File[] files = localPath.listFiles((FileFilter) fileFilter)
			Git git = null
			
			boolean remoteChanged = false
			// The comparison ignores case, so a stored URL that differs from remote_url only in
			// letter case, with the same user, still counts as unchanged.
			if ( !(lastUrl.equalsIgnoreCase(remote_url) && lastUsr.equalsIgnoreCase(user)) )
				remoteChanged = true
			
			// Pulling needs both an unchanged remote and a ".git" entry directly inside localPath;
			// otherwise the code falls through to a clone.
			if (!remoteChanged && files != null && files.length > 0) {
				//exists git start repo: pull
				git = Git.open(localPath)
				log.debug("git open " + localPath + " ok")

				git.remoteList()

				try {
					log.debug("git before pull  localpath: " + folderSize(localPath) + " bytes" )
					
					log.debug("git pulling repo")
					git.pull().setRemoteBranchName(branch).setProgressMonitor(monitor).setCredentialsProvider(credentials).call()
					
					log.debug(new String(baos.toByteArray(), StandardCharsets.UTF_8))
					log.debug("git pull ok")

					log.debug("git after pull   localpath: " + folderSize(localPath) + " bytes" )
					
					// The pair is saved only on success, so the next call compares against the
					// last remote that actually worked.
					services.saveRepositoryAddr(remote_url, user)
					
					result = null
				} catch (Exception e) {
					log.error("error git pull" + e.getMessage(), e)
					result += ", error git pull " + e.getMessage()
				}
			} else {
				//create local path after clean local dir
				//then clone repo
				
				try {
					// A remote change wipes the whole directory, .git included, before cloning; if
					// the remote is unchanged but no .git exists, nothing is wiped here.
					if (remoteChanged) {
						services.cleanDirectory(localPath.getAbsolutePath(), [])
						log.debug("clean directory ok: " + localPath.getAbsolutePath())
					}
				} catch (Exception e) {
					// A cleaning failure is only logged, and the clone is still attempted.
					log.error("error cleaning directory " + localPath + " , " + e.getMessage(), e)
				}

				try {
					
					log.debug("git before clone localpath: " + folderSize(localPath) + " bytes" )
					
					log.debug("git cloning repo")
					git = Git.cloneRepository()
							.setURI(remote_url)
							.setDirectory(localPath)
							.setBranch(branch)
							.setProgressMonitor(monitor)
							.setCredentialsProvider(credentials)
							.call()
					log.debug(new String(baos.toByteArray(), StandardCharsets.UTF_8))
					log.debug("git clone on " + localPath + " ok")
					
					log.debug("git after clone  localpath: " + folderSize(localPath) + " bytes" )

					services.saveRepositoryAddr(remote_url, user)
					
					result = null
				} catch (Exception e) {
					// On clone failure, result keeps the base error text, without the exception
					// message that the pull branch appends.
					log.error("error git clone " + e.getMessage(), e)
				}
			}

			// git is set after any successful open or clone, even when the pull then failed, so gc
			// and close still run in that case.
			if (git != null) {
				try {
					GarbageCollectCommand gcc = git.gc()
					// Aggressive gc with an expiry of now allows unreachable objects to be pruned
					// at once; its failures only print a stack trace and never change result.
					Properties statistics = gcc.setAggressive(true).setExpire(new Date()).call()
					
					log.debug("git after gc     localpath: " + folderSize(localPath) + " bytes" )

					log.debug("gc statistics " + statistics)
				} catch(Exception e) {
					e.printStackTrace()
				}
				try {
					// Errors from closing are ignored and do not affect result.
					git.close()
				} catch(Exception e) {

				}
			}
		}
		if (result == null) {
			log.info("checkout " +  branch + " completed")
		} else {
			log.info("checkout from " +  remote_url + " branch " + branch + " , error: " + result)
		}
		return result
	}

	String doCheckout(String remoteUrl, File localPath, String user, String pass, String branch, 
		Services services) {
		// The password reaches the log only in encrypted form, falling back to the asterisk mask
		// if encryption throws; limpia is passed as false, so this entry point never pre-cleans.
		String encPass = "****"
		try {
			encPass = new CipherUtil().encryptTDes(pass)
		} catch(Exception e) {}
		
		log.info("doCheckout remoteUrl:" + remoteUrl + "  localPath:" + localPath.getAbsolutePath() + "  usr:" + user + ":" + encPass + "  branch:" + branch)

		return checkout(remoteUrl, user, pass, localPath, branch, services, false)
	}

	/**
	 * Sums file lengths recursively; listFiles returns null for a non-directory or unreadable
	 * path, which counts as 0. For example, a 10-byte file plus a subfolder holding a 5-byte file
	 * gives 15.
	 */
	long folderSize(File directory) {
		long length = 0
		File[] files = directory.listFiles()
		if ( files != null ) {
			for (File file : files) {
				if (file.isFile())
					length += file.length()
				else
					length += folderSize(file)
			}
		}
		return length
	}

	/**
	 * Manual run: the first argument, defaulting to "01", becomes the branch, and the logger is
	 * forced to TRACE so every debug line appears.
	 */
	public static void main(String[]  args) throws Exception {

		try {
			String branch = "01"
			if (args != null && args.length > 0)
				branch = args[0]
			
			log.setLevel(Level.TRACE)
			
			CheckoutJGit chkJGit = new CheckoutJGit()
			File fileLocalRepo = new File(System.getProperty("user.home") + "/Desktop/ActualizadorDeVersiones/tests/zzz03in")

			Services services = new Services()
			
			String repoUrl = "https://repo-user@bitbucket.org/repo-user/sample-repo.git"
			String repUser = "repo-user@mail.example"
			String repPass = "<REPO_PASSWORD>"
			
			chkJGit.doCheckout(repoUrl, fileLocalRepo, repUser, repPass, branch, services)
		} catch(Exception e) {
			e.printStackTrace()
		}
	}
}
