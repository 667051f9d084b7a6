/*
 * Checked exception thrown when a SQL script cannot be split into commands.
 */
package com.norvimex.advagent.utils

class ParseException extends Exception {

    ParseException(String message) {
        super(message)
    }

    ParseException(String message, Throwable cause) {
        super(message, cause)
    }
}
