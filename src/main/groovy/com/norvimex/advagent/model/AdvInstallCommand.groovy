/*
 * Body of an install request: the task id, whether to back up the database first, and the token.
 */
package com.norvimex.advagent.model

class AdvInstallCommand {
    String taskUUID, dbbackup, token
}
