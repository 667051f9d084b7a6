/*
 * Starts the agent as InitAgent does, through Spring from appContext.xml. A keystore made here
 * with the JDK keytool is supplied, and the port, keystore path and encrypted keystore password
 * are given as system properties. The tests call it over HTTPS with an SSLContext that trusts only
 * that keystore. stop() clears the properties before closing the context, so they do not carry
 * over to other tests in the same JVM.
 */
package com.norvimex.advagent

import groovy.json.JsonSlurper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.springframework.context.support.ClassPathXmlApplicationContext

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.security.KeyStore

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

/**
 * The agent as InitAgent starts it: appContext.xml with the shipped settings, the port and a
 * keystore made here given as system properties, and HTTPS requests to the RestServerHttps it builds.
 */
class SpringStartTest {

    static File tmp
    static ClassPathXmlApplicationContext context
    static String agentUrl
    static SSLContext trust

    @BeforeClass
    static void start() {
        tmp = File.createTempDir()
        Services.appStateProps = new File(tmp, 'appState.props').path
        File keystore = new File(tmp, 'advssl.keystore')
        Process keytool = [System.getProperty('java.home') + '/bin/keytool', '-genkeypair', '-alias', 'advagent', '-keyalg', 'RSA',
                           '-keystore', keystore.path, '-storepass', 'changeit', '-keypass', 'changeit', '-storetype', 'JKS',
                           '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost', '-validity', '2'].execute()
        assertEquals(0, keytool.waitFor())
        // Port 0 makes the server take a free port, which is read back from the RestServerHttps
        // bean.
        System.setProperty('agent.port', '0')
        System.setProperty('agent.keystoreFile', keystore.path)
        System.setProperty('agent.keystorePass', new CipherUtil().encryptTDes('changeit'))

        context = new ClassPathXmlApplicationContext('classpath*:appContext.xml')
        agentUrl = "https://localhost:${context.getBean(RestServerHttps).thisServerPort}"

        KeyStore ks = KeyStore.getInstance('JKS')
        keystore.withInputStream { ks.load(it, 'changeit'.toCharArray()) }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance('SunX509')
        tmf.init(ks)
        trust = SSLContext.getInstance('TLS')
        trust.init(null, tmf.trustManagers, null)
    }

    @AfterClass
    static void stop() {
        ['agent.port', 'agent.keystoreFile', 'agent.keystorePass'].each { System.clearProperty(it) }
        context.close()
        tmp.deleteDir()
    }

    static HttpsURLConnection get(String path) {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(agentUrl + path).openConnection()
        // The trust is set per connection, leaving the JVM's default socket factory unchanged.
        conn.SSLSocketFactory = trust.socketFactory
        return conn
    }

    @Test
    void springStartServesHelpOverHttps() {
        HttpsURLConnection conn = get('/help')

        assertEquals(200, conn.responseCode)
        assertTrue(conn.inputStream.text.contains('/advagent/status'))
    }

    @Test
    void statusAnswersOnlyTheTokenTheAgentGives() {
        // The token comes from the running Agent's services, and the /advagent/token answer must
        // include it.
        String token = context.getBean(Agent).services.token
        assertTrue(get('/advagent/token').inputStream.text.contains(token))

        HttpsURLConnection ok = get("/advagent/status?checkapp=false&extinfo=false&token=$token")
        assertEquals(200, ok.responseCode)
        // 'sampleProduct' comes from the settings shipped with appContext.xml.
        assertEquals('sampleProduct', new JsonSlurper().parse(ok.inputStream).advAgent.product)
        assertEquals(401, get('/advagent/status?token=wrong').responseCode)
    }

    @Test
    void encryptedSettingsDecryptToTheOriginalText() {
        // Text encrypted with CipherUtil must come back unchanged through Services.decryptTDes.
        assertEquals('s3cret pass', new Services().decryptTDes(new CipherUtil().encryptTDes('s3cret pass').bytes))
    }
}
