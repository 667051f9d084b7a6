/*
 * Serves an HTML help page listing example URLs for the status, update and install endpoints,
 * stamped with the current time and the configured host and port. The constructor stores the host,
 * port and three context paths and sets the SSL flag. handle then fills in the https template,
 * whose example URLs carry a token parameter, when SSL is on, or the plain http template
 * otherwise.
 */
package com.norvimex.advagent.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler

import java.text.SimpleDateFormat

class HttpHelpHandler extends HttpExch implements HttpHandler {

    String serverHost = ""
    String serverPort = ""
    String statusContext = "/advagent/status"
    String updateContext = "/advagent/update"
    String installContext = "/advagent/install"

    public HttpHelpHandler(String sh, String sp, String statCtx, String updCtx, String instCtx, boolean isSsl) {
        this.serverHost = sh
        this.serverPort = sp
        this.statusContext = statCtx
        this.updateContext = updCtx
        this.installContext = instCtx
        setIsSsl(isSsl)
    }

    public void handle(HttpExchange t) throws IOException {

        int respCode = codeOk

        Date currdate = new Date()
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

        String srvAddrPort = String.format("%s:%s", this.serverHost, this.serverPort)

        // The template has four %s slots: the formatted current time, then the same host:port for
        // each of the three example URLs. With host h and port 9000, each of the three links reads
        // h:9000 followed by its context path.
        String responseStr = String.format(isSsl ? this.helpStrSsl : this.helpStr,
                df.format(currdate),
                srvAddrPort,
                srvAddrPort,
                srvAddrPort
            )

        t.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8")
        // The length passed is the byte count of the same getBytes result written below, so the
        // declared length matches the bytes sent.
        t.sendResponseHeaders(respCode, responseStr.getBytes().length)
        OutputStream os = t.getResponseBody()
        os.write(responseStr.getBytes())
        os.close()
    }

    @Lazy String helpStr = (  '<html><body>\n' +
            'advAgent &nbsp; &nbsp; %s<br>\n' +
            '<br><br>\n' +
            'status: &nbsp; &nbsp; http://%s' +
            this.statusContext +
            '?checkapp=false&extinfo=true' +
            ' <br><br>\n' +
            'update: &nbsp; &nbsp; http://%s' +
            this.updateContext +
            '?uuid=nnnn&amp;rev=rrrr&amp;url=uuuu&amp;user=repouser&amp;pass=repopass' +
            '  <br><br>\n' +
            'install:&nbsp; &nbsp; http://%s' +
            this.installContext +
            '?uuid=nnnn&amp;dbbackup=true/false' +
            ' <br><br>\n' +
            '</body></html>\n' )

    /**
     * Same layout as helpStr, but with https links and a token parameter on each, matching the
     * token check the other handlers make when SSL is on.
     */
    @Lazy String helpStrSsl = (  '<html><body>\n' +
            'advAgent &nbsp; &nbsp; %s<br>\n' +
            '<br><br>\n' +
            'status: &nbsp; &nbsp; https://%s' +
            this.statusContext +
            '?checkapp=false&extinfo=true&amp;token=agentGeneratedToken' +
            ' <br><br>\n' +
            'update: &nbsp; &nbsp; https://%s' +
            this.updateContext +
            '?uuid=nnnn&amp;rev=rrrr&amp;url=uuuu&amp;user=repouser&amp;pass=repopass&amp;token=agentGeneratedToken' +
            '  <br><br>\n' +
            'install:&nbsp; &nbsp; https://%s' +
            this.installContext +
            '?uuid=nnnn&amp;dbbackup=true/false&amp;token=agentGeneratedToken' +
            ' <br><br>\n' +
            '</body></html>\n' )
}
