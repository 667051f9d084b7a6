/*
 * Callback contract receiving a task's id, progress, messages and mnemonic.
 */
package com.norvimex.advagent.model

/**
 * Callback for task events.
 */
interface AdvEventHandler {
    void handle( String taskId, String progress, String errors, String warnings, String info, String mnemonic)
}
