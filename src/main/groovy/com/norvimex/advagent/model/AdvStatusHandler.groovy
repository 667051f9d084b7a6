/*
 * Callback contract mapping a status and task id to a string reply.
 */
package com.norvimex.advagent.model

/**
 * Callback for status requests.
 */
interface AdvStatusHandler {
    String handleStatus(String status, String taskId)
}
