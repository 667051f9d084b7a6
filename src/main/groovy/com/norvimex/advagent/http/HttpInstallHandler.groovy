/*
 * Accepts an install command as a JSON request body and checks its token when SSL is on. It
 * answers with a JSON acknowledgement or a 401 page. Only after the response stream is closed does
 * it hand the task id and backup flag to the agent, so the reply confirms receipt, not the result
 * of the install.
 */
package com.norvimex.advagent.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.norvimex.advagent.Agent
import com.norvimex.advagent.model.AdvInstallCommand

import groovy.json.JsonSlurper

class HttpInstallHandler extends HttpExch implements HttpHandler {

    Agent advAgent

    public HttpInstallHandler(Agent agent, boolean isSsl) {
        this.advAgent = agent
        setIsSsl(isSsl)
    }

    public void handle(HttpExchange t) throws IOException {

        int respCode = codeOk

        JsonSlurper JSON = new JsonSlurper()
        AdvInstallCommand command = (AdvInstallCommand) JSON.parse(t.getRequestBody())
        queryToMap(t.requestURI.query)

        String uuid = command.taskUUID
        String dbbackup = command.dbbackup
        String token = command.token

        String responseStr = ""
        // Without SSL every request passes. With SSL, the body's token must match the agent's
        // current token ignoring case, and a missing token fails.
        if (!isSsl || (isSsl && token!=null && token.equalsIgnoreCase(advAgent.services.token) )) {
            responseStr = String.format(jsonRespInstall)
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

        // Runs only on the accepted path; empty strings fill the three argument slots that install
        // does not use.
        if (respCode==codeOk) {
            advAgent.handle('install', uuid, dbbackup, '', '', '')
        }

    }

    String jsonRespInstall = (  '{\n' +
            '  "advAgent": {\n' +
            '    "ack": "0",\n' +
            '    "install": "command received" \n' +
            '  }\n' +
            '}' )

}
