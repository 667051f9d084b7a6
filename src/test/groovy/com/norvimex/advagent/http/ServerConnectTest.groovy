/*
 * Checks ServerConnect.postText against AdvServerStub. With a blank cached token, the post is
 * refused, a token is fetched with the given user and password, and the post is sent again. With a
 * wrong password, the token request is refused and the body never reaches the result path.
 */
package com.norvimex.advagent.http

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

class ServerConnectTest {

    static def stub
    static String url

    @BeforeClass
    static void start() {
        stub = new GroovyClassLoader().parseClass(new File('stubs/AdvServerStub.groovy'))
                .newInstance(user: 'agent', pass: 'secret').start(0)
        url = "http://localhost:${stub.server.address.port}"
    }

    @AfterClass
    static void stop() {
        stub.server.stop(0)
    }

    @Test
    void postTextFetchesATokenAfter401AndPostsAgain() {
        // The cached token is static, so each test resets it.
        ServerConnect.oauthToken = ' '

        String result = new ServerConnect().postText(url, '/advserver/result', [:], '{"taskUUID":"t1"}', 'agent', 'secret', '/oauth/token')

        assertTrue(result.contains('statusCode:200'))
        // Exactly one token is issued, so the retry needs no further token request.
        assertEquals(1, stub.tokens.size())
        assertEquals(['{"taskUUID":"t1"}'], stub.received)
    }

    @Test
    void postTextWithWrongCredentialsEndsInTheFailureText() {
        ServerConnect.oauthToken = ' '

        String result = new ServerConnect().postText(url, '/advserver/result', [:], '{"taskUUID":"t2"}', 'agent', 'wrong', '/oauth/token')

        assertTrue(result.contains('failure connection to advserver'))
        assertFalse(stub.received.contains('{"taskUUID":"t2"}'))
    }
}
