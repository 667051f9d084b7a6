/*
 * Writes values to files as JSON and reads them back, returning null for an empty file.
 */
package com.norvimex.advagent.utils

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class AdvUtils {


    static def saveToFile(def content, String filePath) {
        return new File(filePath).write(JsonOutput.toJson(content))
    }

    static def loadFromFile(String filePath) {
        String text = new File(filePath).text
        if (!text || !text.size())
            return null
        def jsonSlurper = new JsonSlurper()
        // Yields maps and lists, not the types originally saved.
        return jsonSlurper.parseText(text)
    }
}
