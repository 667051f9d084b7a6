/*
 * Backup metadata keeping its creation date as a formatted string, parsed to a Date on read.
 */
package com.norvimex.advagent.model

import java.text.SimpleDateFormat

class BackupInfo
{
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")

    private String createdDate
    String taskUUID
    String productName

    // Formats a Date with the shared pattern, including the zone offset.
    void setCreatedDate(Date date)
    {
        this.createdDate = sdf.format(date)
    }
    Date getCreatedDate()
    {
        return sdf.parse(this.createdDate)
    }

    void setCreatedDate(String createdDate)
    {
        this.createdDate = createdDate
    }
}
