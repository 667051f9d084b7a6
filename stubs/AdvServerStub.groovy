/*
 * Stand-in for advServer, the server that commands the agents; it is not advServer. It lets the
 * agent's reports be tried on this machine: the OAuth path issues a new random token to the
 * client and the user and password it was started with, and the result path takes a task's
 * result from a holder of such a token and prints it.
 *
 * Run: java -cp "target/lib/*" groovy.ui.GroovyMain stubs/AdvServerStub.groovy <port> <user> <password>
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput

class AdvServerStub {

    static final String OAUTH_PATH = '/oauth/token'
    static final String RESULT_PATH = '/advserver/result'
    // the client header the agent sends with its password grant
    static final String CLIENT_HEADER = 'Basic bXktY2xpZW50Og=='

    String user, pass
    HttpServer server
    Set<String> tokens = Collections.synchronizedSet(new HashSet<String>())
    List<String> received = Collections.synchronizedList(new ArrayList<String>())

    static void main(String[] args) {
        new AdvServerStub(user: args[1], pass: args[2]).start(args[0] as int)
        println "advServer stand-in listening on port ${args[0]}: $OAUTH_PATH, $RESULT_PATH"
    }

    AdvServerStub start(int port) {
        server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext(OAUTH_PATH) { HttpExchange t -> issueToken(t) }
        server.createContext(RESULT_PATH) { HttpExchange t -> takeResult(t) }
        server.start()
        return this
    }

    void issueToken(HttpExchange t) {
        Map<String, String> form = t.requestBody.text.split('&').collectEntries {
            String[] pair = it.split('=', 2)
            [(URLDecoder.decode(pair[0], 'UTF-8')): pair.length > 1 ? URLDecoder.decode(pair[1], 'UTF-8') : '']
        }
        if (t.requestHeaders.getFirst('Authorization') == CLIENT_HEADER && form.grant_type == 'password'
                && form.username == user && form.password == pass) {
            String token = UUID.randomUUID().toString()
            tokens << token
            reply(t, 200, JsonOutput.toJson([access_token: token, token_type: 'bearer', scope: form.scope]))
        } else {
            reply(t, 401, JsonOutput.toJson([error: 'invalid_grant']))
        }
    }

    void takeResult(HttpExchange t) {
        String body = t.requestBody.text
        if (tokens.contains(t.requestHeaders.getFirst('Authorization')?.replaceFirst('^Bearer ', ''))) {
            println "advServer stand-in got result: $body"
            received << body
            reply(t, 200, JsonOutput.toJson([received: true]))
        } else {
            reply(t, 401, JsonOutput.toJson([error: 'unauthorized']))
        }
    }

    void reply(HttpExchange t, int code, String json) {
        byte[] bytes = json.getBytes('UTF-8')
        t.responseHeaders.add('Content-Type', 'application/json')
        t.sendResponseHeaders(code, bytes.length)
        t.responseBody.withStream { it.write(bytes) }
    }
}
