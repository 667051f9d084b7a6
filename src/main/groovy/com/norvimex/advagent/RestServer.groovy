/*
 * Starts a plain HTTP server that exposes an agent through status, update, install and help
 * endpoints. main builds a RestServer and calls initialize, which binds the port, records the
 * local host address and the bound port, then registers one handler per context path. The status,
 * update and install handlers share a single Agent instance, and the help handlers receive the
 * host, port and endpoint paths. Every handler gets false as its last argument, whereas the HTTPS
 * subclass passes true. Startup failures are logged rather than thrown, so main can return with no
 * server running.
 */
package com.norvimex.advagent

import com.sun.net.httpserver.HttpServer
import com.norvimex.advagent.http.HttpHelpHandler
import com.norvimex.advagent.http.HttpInstallHandler
import com.norvimex.advagent.http.HttpStatusHandler
import com.norvimex.advagent.http.HttpUpdateHandler
import groovy.util.logging.Log4j

@Log4j
class RestServer {

    /**
     * One Agent is shared by the status, update and install handlers, so all their requests act on
     * the same instance.
     */
    Agent advAgent = new Agent()
    int listeningPort = 8383
    String advServerStatusContext = "/advagent/status"
    String advServerUpdateContext = "/advagent/update"
    String advServerInstallContext = "/advagent/install"
    String helpContext = "/advagent/help"
    /**
     * A second path served by its own help handler; only this path is printed in the startup log.
     */
    String helpContext2 = "/help"
    int codeOk = 200
    int codeErr = 500

    String thisServerHost = ""
    String thisServerPort = ""

    String keystoreFile = ""
    String keystorePass = ""

    static void main(String[] args) {
        RestServer restServer = new RestServer()
        restServer.initialize()
    }


    def initialize() {

        try {
            // A backlog of 0 lets the platform choose its default queue length for pending
            // connections.
            HttpServer server = HttpServer.create(new InetSocketAddress(listeningPort), 0)
            thisServerHost = InetAddress.getLocalHost().getHostAddress()
            // Read from the bound address rather than from listeningPort, and kept as a string for
            // the help handlers.
            thisServerPort = "" + server.getAddress().port

            server.createContext(advServerStatusContext, new HttpStatusHandler(advAgent, false))
            server.createContext(advServerUpdateContext, new HttpUpdateHandler(advAgent, false))
            server.createContext(advServerInstallContext, new HttpInstallHandler(advAgent, false))
            server.createContext(helpContext, new HttpHelpHandler(thisServerHost, thisServerPort, advServerStatusContext, advServerUpdateContext, advServerInstallContext, false))
            server.createContext(helpContext2, new HttpHelpHandler(thisServerHost, thisServerPort, advServerStatusContext, advServerUpdateContext, advServerInstallContext, false))

            server.setExecutor(null) // creates a default executor
            server.start()

            log.info("HttpServer listening on port " + listeningPort)
            log.info("  contexts:")
            log.info("    " + advServerStatusContext)
            log.info("    " + advServerUpdateContext)
            log.info("    " + advServerInstallContext)
            log.info("    " + helpContext2)

        } catch (Exception e) {
            log.error("No pudo iniciar agent listener en port " + listeningPort + " : --> " + e.message)
        }
    }
}
