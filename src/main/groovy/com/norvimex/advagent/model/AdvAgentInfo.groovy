/*
 * Status of the agent as the status request returns it; DATE_FORMAT is also the pattern of the
 * dates kept in appState.props.
 */
package com.norvimex.advagent.model

class AdvAgentInfo {
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss"

    String product, installedVersion, updatedVersion, lastInstallDate, lastUpdateDate, agentIp
    Boolean appFolderOk
    Map<String, String> systemInfo
}
