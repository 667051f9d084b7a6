/*
 * Accepts an update command as a JSON body carrying the repository URL, target version, task id,
 * repository credentials and token. When SSL is off or the token matches, it replies with a JSON
 * acknowledgement and then passes the command to the agent. A mismatch is logged and answered with
 * a 401 page, and no update runs.
 */
package com.norvimex.advagent.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.norvimex.advagent.Agent
import com.norvimex.advagent.model.AdvUpdateCommand

import groovy.json.JsonSlurper

import java.io.OutputStream

import org.apache.log4j.Logger

class HttpUpdateHandler extends HttpExch implements HttpHandler {

    Agent advAgent

    public HttpUpdateHandler(Agent agent, boolean isSsl) {
        this.advAgent = agent
        setIsSsl(isSsl)
    }

    public void handle(HttpExchange t) throws IOException {

        int respCode = codeOk

        JsonSlurper JSON = new JsonSlurper()
        AdvUpdateCommand command = (AdvUpdateCommand) JSON.parse(t.getRequestBody())

        String url = command.repoUrl
        String revision = command.toVersion
        String uuid = command.taskUUID
        String user = command.repoUser
        String pass = command.repoPass
        String token = command.token

        String responseStr = ""
        // With SSL on, a null token fails and the comparison ignores case.
        if (!isSsl || (isSsl && token!=null && token.equalsIgnoreCase(advAgent.services.token) )) {
            responseStr = String.format(jsonRespUpdate)
            t.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8")
        } else {
            log.error("Token is invalid or expired")
            respCode = codeUnauthorized
            responseStr = '<h3>401 Unauthorized</h3> Invalid Token'
            t.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8")
        }

        // The response is sent and the stream closed before the update starts, so the client
        // receives only the acknowledgement, never the update's result.
        t.sendResponseHeaders(respCode, responseStr.getBytes().length)
        OutputStream os = t.getResponseBody()
        os.write(responseStr.getBytes())
        os.close()

        if (respCode==codeOk) {
            // Argument order is uuid, url, revision, user, pass, which differs from the slot use
            // in the install call.
            advAgent.handle('update', uuid, url, revision, user, pass)
        }
    }

    String jsonRespUpdate = (  '{\n' +
            '  "advAgent": {\n' +
            '    "ack": "0",\n' +
            '    "update": "command received" \n' +
            '  }\n' +
            '}' )

    private static final Logger log = Logger.getLogger(HttpUpdateHandler.class)
}
