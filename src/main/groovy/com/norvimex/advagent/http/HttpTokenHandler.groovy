/*
 * Shows an HTML page with the current time, the agent's current token and its expiration, as
 * supplied by the agent's services. No token is asked for and isSsl is never set here, so the page
 * goes to any request routed to this handler.
 */
package com.norvimex.advagent.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.norvimex.advagent.Agent

import java.io.OutputStream
import java.text.SimpleDateFormat

class HttpTokenHandler extends HttpExch implements HttpHandler {

    Agent advAgent

    public HttpTokenHandler(Agent agent) {
        this.advAgent = agent
    }

    public void handle(HttpExchange t) throws IOException {

        int respCode = codeOk
        Date currdate = new Date()
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")

        // The slots are filled in order: formatted time, token, expiration.
        String responseStr = String.format(tokenStr, df.format(currdate), advAgent.services.token, advAgent.services.getTokenExpiration())

        t.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8")
        t.sendResponseHeaders(respCode, responseStr.getBytes().length)
        OutputStream os = t.getResponseBody()
        os.write(responseStr.getBytes())
        os.close()
    }

    String tokenStr = (  '<html><body>\n' +
            'advAgent &nbsp; &nbsp; %s<br>\n' +
            '<br><br>\n' +
            'token: &nbsp; &nbsp; %s <br><br>\n' +
            'expire: &nbsp; &nbsp;%s <br><br>\n' +
            '</body></html>\n' )
}
