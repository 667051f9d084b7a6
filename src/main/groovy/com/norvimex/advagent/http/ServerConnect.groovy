/*
 * Sends JSON POST requests to a server with a bearer token and turns each HTTP status into a
 * readable message string. The token lives in one static field shared by every instance. postText
 * calls postTextOAuth and, when the result mentions 401, calls getOAuthToken to refresh that
 * field, making up to three attempts. Callers detect success only through the text
 * evaluateResponse builds, so its wording is part of the contract.
 */
package com.norvimex.advagent.http

import groovyx.net.http.ContentType
import groovyx.net.http.HTTPBuilder
import groovyx.net.http.HttpResponseDecorator
import groovyx.net.http.HttpResponseException

import groovy.util.logging.Log4j

@Log4j
class ServerConnect {

    /**
     * Shared by all instances; holds a single space until getOAuthToken stores an access token,
     * and each POST reads it when the request is built.
     */
    static String oauthToken=" "
    

    /**
     * Unlike postTextOAuth, this also sends the query map and a User-Agent header. It returns the
     * status message, or an empty string when the request fails without an HTTP status.
     */
    def postTextStd(String baseUrl,String path,LinkedHashMap<String, String> query,String strbody) {

        def result= ""

        try {

            log.debug("trying connect to advServer (+OAUTH2): "+baseUrl+path+"  query:"+query )

            def http = new HTTPBuilder(baseUrl+path)

            http.post(
                    body: strbody,
                    headers: [Authorization: "Bearer $oauthToken", 'User-Agent': "ADV Agent"],
                    requestContentType: "${ContentType.JSON}",
                    query: query

            ) { HttpResponseDecorator response -> result = evaluateResponse(response.getStatusLine().getStatusCode()) }

            return result

        } catch (HttpResponseException ex) {
            // HTTPBuilder's default failure handler throws for non-success statuses, so codes like
            // 401 and 404 arrive here rather than in the response closure.
            result = evaluateResponse(ex.getStatusCode())
            return result
        } catch (Exception ex) {
            log.error("Cannot connect to advServer " + baseUrl + " at " + path, ex)
        }
        return result
    }

    
    /**
     * The query map is not forwarded. Returns evaluateResponse's text, or an empty string on a
     * connection error, and logs the result on one line.
     */
    String postTextOAuth(String baseUrl,String path,LinkedHashMap<String, String> query,String strbody) {

        String result= ""

        try {

            log.debug("POST to advServer (+OAUTH2): "+baseUrl+path+"  query:"+query )
	
            def http = new HTTPBuilder(baseUrl+path)

            http.post(
                    body: strbody,
                    headers: [Authorization: "Bearer $oauthToken"],
                    requestContentType: "${ContentType.JSON}"

            ) { HttpResponseDecorator response -> result = evaluateResponse(response.getStatusLine().getStatusCode()) }

        } catch (HttpResponseException ex) {
            result = evaluateResponse(ex.getStatusCode())
        } catch (Exception ex) {
            log.error("Cannot connect to advServer " + baseUrl + " at  " + path, ex)
        }
        
        
        log.info("POST result: "+result.replaceAll("\r", " ").replaceAll("\n", " ") )
        
        return result
    }
   
   /**
    * The exact text matters, because postText searches it for statusCode:200 and for 401. For
    * example, 404 yields the node-or-product-invalid message ending in statusCode:404.
    */
   String evaluateResponse(int statusCode) {

	String res = ""
        if (statusCode == 200)
            res = "successful connection to advserver, statusCode:"+statusCode
        else if (statusCode == 401)
            res = "failure connection to advserver, unauthorized, statusCode:"+statusCode
	else if (statusCode == 404)
            res = "connection to advserver OK, but node or product invalid, statusCode:"+statusCode
	else
            res = "failure connection to advserver, statusCode:"+statusCode

        return res
    }
   
    String postText(String baseUrl,String path,LinkedHashMap<String, String> query,String strbody,String user,String pass,String oauthContext) {

        String resultOAuth = ""
        def retryCount = 3

        // Each pass posts once, and a 401 result triggers a token fetch before the next pass. If
        // the third pass gets 401, that POST result is returned.
        for (int i=0;i<retryCount;i++) {

            resultOAuth = postTextOAuth(baseUrl,path,query,strbody)
            if (resultOAuth.contains("statusCode:200")) {
                return resultOAuth
            } 
            else if (resultOAuth.contains("401") && i < retryCount - 1) {
                log.debug("OAUTH token is not valid. Getting a new one")
                // oauthContext is used as the token endpoint path. A successful fetch updates the
                // shared oauthToken, which the next pass then sends.
                resultOAuth = getOAuthToken(baseUrl,oauthContext,user,pass)

            }

        }
        
        return resultOAuth
    } 
    
    
    String getOAuthToken(String baseUrl,String path,String user,String pass) {

        String result= ""

        
        try {

            log.debug("Trying to get new OAuth Token from advServer: "+baseUrl+path+"  user:"+user )

            def http = new HTTPBuilder(baseUrl+path)

            // Client credentials go in a fixed Basic header set on the builder, while user and
            // pass travel in the form body with scope read.
            http.setHeaders([Authorization: "Basic bXktY2xpZW50Og=="])

                http.post (
                        body:   [
                                grant_type :"password",
                                username :user,
                                password :pass,
                                scope :"read"],
                        requestContentType : "application/x-www-form-urlencoded"
                )
                    {HttpResponseDecorator response, reader ->
                        if(response.getStatusLine().getStatusCode()==200)
                        {
                        // reader is the parsed response body. Storing access_token here changes
                        // the bearer header for later requests from every instance.
                        oauthToken = reader['access_token']
                        result = "got token "+ oauthToken + ",  successful connection to advserver"
                        }
                        else
			{
			result = "failure connection to advserver " +" status code: "+response.getStatusLine().getStatusCode()
			}
		    }

        } catch (HttpResponseException ex) {
            result = evaluateResponse(ex.getStatusCode())
        } catch (Exception ex) {
            log.error("Cannot connect to advServer " + baseUrl + " at " + path, ex)
        }
        

        // keep the token itself out of the log
        String logged = result.startsWith("got token ") ? "got token ***,  successful connection to advserver" : result
        log.debug("result getOAuthToken: "+logged.replaceAll("\r", " ").replaceAll("\n", " ") )
        
        // On success the returned text still contains the token, unlike the masked log line.
        return result
    }
  
 
    
}
