/*
 * Serves the same agent endpoints as RestServer over HTTPS, plus a token endpoint. initialize
 * first decrypts the stored keystore password through Services and loads a JKS keystore. It then
 * uses that one keystore for both the key and trust managers to build a TLS context, and attaches
 * the context to an HttpsServer before registering handlers. These handlers receive true as their
 * last argument. The subclass redeclares the port and keystore fields, and any failure during
 * setup is logged with a stack trace instead of propagating.
 */
package com.norvimex.advagent

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import com.norvimex.advagent.http.HttpHelpHandler
import com.norvimex.advagent.http.HttpInstallHandler
import com.norvimex.advagent.http.HttpStatusHandler
import com.norvimex.advagent.http.HttpTokenHandler
import com.norvimex.advagent.http.HttpUpdateHandler
import groovy.util.logging.Log4j

import java.security.KeyStore

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLParameters
import javax.net.ssl.TrustManagerFactory

@Log4j
class RestServerHttps extends RestServer {

    int listeningPort = 8383

    /**
     * A relative path, resolved against the process working directory when the file is opened.
     */
    String keystoreFile = "advssl.keystore"
    /**
     * Held in encrypted form; getDecriptedPass turns it into the real password before the keystore
     * is loaded.
     */
    String keystorePass = "n6+fjB/nLKI="
    String advServerTokenContext = "/advagent/token"

    static void main(String[] args) {
        RestServerHttps restServer = new RestServerHttps()
        restServer.initialize()
    }

    def initialize() {

        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(listeningPort), 0)
            SSLContext sslContext = SSLContext.getInstance("TLS")
            thisServerHost = InetAddress.getLocalHost().getHostAddress()
            thisServerPort = "" + server.getAddress().port

            // initialise the keystore
            String ksPassw = getDecriptedPass(keystorePass)
            // The same char array unlocks both the keystore file and the private key entries
            // inside it.
            char[] password = ksPassw.toCharArray()

            KeyStore ks = KeyStore.getInstance("JKS")
            FileInputStream fis = new FileInputStream(keystoreFile)
            ks.load(fis, password)

            // setup the key manager factory
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509")
            kmf.init(ks, password)

            // setup the trust manager factory
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509")
            // Trust material comes from the same keystore that holds the server key.
            tmf.init(ks)

            // Passing null for the random source lets JSSE use its default secure random.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null)

            server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
                @Override
                void configure(HttpsParameters params) {
                    try {
                        SSLContext c = SSLContext.getDefault()
                        SSLEngine engine = c.createSSLEngine()
                        // Clients are not asked for certificates, so the trust managers set up
                        // above are not used to check callers here.
                        params.setNeedClientAuth(false)
                        params.setCipherSuites(engine.getEnabledCipherSuites())
                        params.setProtocols(engine.getEnabledProtocols())


                        // Set the SSL parameters
                        SSLParameters defaultSSLParameters = c.getDefaultSSLParameters()
                        params.setSSLParameters(defaultSSLParameters)
                    } catch (Exception ex) {
                        // A failure here is only logged, and the connection setup carries on.
                        log.error("Failed to create HTTPS port " + ex.message)
                    }
                }
            })
            server.createContext(advServerStatusContext, new HttpStatusHandler(advAgent, true))
            server.createContext(advServerUpdateContext, new HttpUpdateHandler(advAgent, true))
            server.createContext(advServerInstallContext, new HttpInstallHandler(advAgent, true))
            server.createContext(helpContext, new HttpHelpHandler(thisServerHost, thisServerPort, advServerStatusContext, advServerUpdateContext, advServerInstallContext, true))
            server.createContext(helpContext2, new HttpHelpHandler(thisServerHost, thisServerPort, advServerStatusContext, advServerUpdateContext, advServerInstallContext, true))
            // Only the HTTPS server registers the token endpoint; its handler receives the agent
            // but no secure flag.
            server.createContext(advServerTokenContext, new HttpTokenHandler(advAgent))

            server.setExecutor(null) // creates a default executor
            server.start()

            log.info("HttpServer SSL listening on port " + listeningPort)
            log.info("  contexts:")
            log.info("    " + advServerStatusContext)
            log.info("    " + advServerUpdateContext)
            log.info("    " + advServerInstallContext)
            // The primary help path and the token path are left out of this startup listing.
            log.info("    " + helpContext2)
        } catch (Exception e) {
            log.error("No pudo iniciar agent listener en port " + listeningPort + " : --> " + e.message)
            // Unlike the parent, this also writes the full stack trace to standard error.
            e.printStackTrace()
        }
    }

    /**
     * Decrypts the given string with Services.decryptTDes, applied to its bytes in the platform
     * default charset; if decryption throws, the error is logged and the empty initial value is
     * returned instead.
     */
    String getDecriptedPass(String pass) {
        String ret = ""

        try {
            Services serv = new Services()
            ret = serv.decryptTDes(pass.getBytes())
        } catch (Exception ex) {
            log.error("error decrypting sql password " + ex.message)
        }
        return ret

    }

}
