/*
 * Base class for the agent's HTTP handlers. It holds the response codes and the SSL flag that
 * makes handlers require a token. It also has helpers that turn the query string, a form-style
 * body or an input stream into maps and strings.
 */
package com.norvimex.advagent.http

import org.apache.log4j.Logger

class HttpExch {

    // HTTP status codes used in the responses
    int codeOk = 200
    int codeUnauthorized = 401
    boolean isSsl = false

    private static final Logger log = Logger.getLogger(HttpExch.class)

    /**
     * Splits on & and then on =, keeping a key with no = as an empty value, so "a=1&b" gives {a:1,
     * b:""}. A null query throws inside the try, which logs and returns an empty map.
     */
    public Map<String,String> queryToMap(String query) {

        Map<String,String> result = new HashMap<String,String>()

        try {

        for (String param : query.split("&")) {
            String[] pair = param.split("=")
            if (pair.length>1) {
                result.put(pair[0], pair[1])
            }else{
                result.put(pair[0], "")
            }
        }

        } catch (Exception e) {
            log.info("no query string to parse")
        }

        return result
    }

    /**
     * Unlike queryToMap, pairs without a value are dropped, so "a=1&b" gives only {a:1}.
     */
    public Map<String,String> parseBody(String requestBody) {

        Map<String,String> map = new HashMap<String,String>()

        String[] parser = requestBody.split("&")
        for (String token : parser) {
            String[] pair = token.split("=")
            if (pair != null && pair.length > 1) {
                map.put(pair[0], pair[1])
            }
        }

        return map
    }

    /**
     * Reads UTF-8 characters one at a time. On any failure it prints the stack trace and returns
     * whatever req holds, which is the empty string unless the read finished.
     */
    public String getReqBody(InputStream body) {
        String req = ""

        try {
            // build the string from InputStream
            InputStreamReader isr =  new InputStreamReader(body,"utf-8")
            BufferedReader br = new BufferedReader(isr)
            int b
            StringBuilder buf = new StringBuilder()
            while ((b = br.read()) != -1) {
                buf.append(Character.toChars(b))
            }
            br.close()
            isr.close()
            req = buf.toString()
        } catch (Exception e) {
            e.printStackTrace()
        }

        return req
    }
}
