/*
 * Answers status queries by reading checkapp, extinfo and token from the URL query rather than a
 * body. When SSL is off or the token matches the agent's current token, ignoring case, it returns
 * the agent's status JSON; otherwise it returns a 401 page.
 */
package com.norvimex.advagent.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.norvimex.advagent.Agent

import java.io.OutputStream

class HttpStatusHandler extends HttpExch implements HttpHandler {

    Agent advAgent

    public HttpStatusHandler(Agent agent, boolean isSsl) {
        this.advAgent = agent
        setIsSsl(isSsl)
    }

    public void handle(HttpExchange t) throws IOException {

        int respCode = codeOk

        // Parameters absent from the query come back null from the map and are passed to
        // handleStatus as null.
        Map params = queryToMap(t.requestURI.query)
        String checkapp = params.get("checkapp")
        String extInfo = params.get("extinfo")
        String token = params.get("token")

        String responseStr = ""
        if (!isSsl || (isSsl && token!=null && token.equalsIgnoreCase(advAgent.services.token) )) {
            responseStr = advAgent.handleStatus(checkapp,extInfo)
            t.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8")
        } else {
            respCode = codeUnauthorized
            responseStr = '<h3>401 Unauthorized</h3> Invalid Token'
            t.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8")
        }

        t.sendResponseHeaders(respCode, responseStr.getBytes().length)
        OutputStream os = t.getResponseBody()
        os.write(responseStr.getBytes())
        os.close()
    }

}
