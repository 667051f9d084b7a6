/*
 * Body of an update request: the repository, the version (branch) to check out, its credentials,
 * the task id and the token.
 */
package com.norvimex.advagent.model

class AdvUpdateCommand {
    String repoUrl, toVersion, taskUUID, repoUser, repoPass, token
}
