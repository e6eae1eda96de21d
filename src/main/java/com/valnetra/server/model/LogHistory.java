/*
 * One row of an object's operation log, with a LogStatusEnum status and creation and last-update
 * times. elapsed is read-only; for example, "00:02:15" is two minutes and fifteen seconds.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.LogStatusEnum;

import java.sql.Timestamp;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One logged operation on an object; elapsed ("HH:MM:SS") is computed by the select. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogHistory {
    private String id;
    private String objectId;
    private String operation;
    private String uiCaption;
    private LogStatusEnum status;
    private Timestamp createdAt;
    private Timestamp updatedAt;
    private String elapsed;
    private String content;
}
