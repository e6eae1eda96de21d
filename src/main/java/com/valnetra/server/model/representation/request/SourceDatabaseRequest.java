/*
 * Reuses every SourceDatabase field for request bodies and adds a force flag. Two extra setters
 * accept alternate JSON keys and forward them to inherited setters, so either key fills the same
 * inherited value.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.SourceDatabase;
import com.valnetra.server.model.representation.response.OraclePdb;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A source database to create or update, in the fields a source database is read with. Also takes the names
 * isCopyOnlyBackup and oraclePdbs; the agent object a read record carries is ignored (agentId counts).
 */
@Getter
@Setter
@ToString(callSuper = true)
@JsonIgnoreProperties("agent")
public class SourceDatabaseRequest extends SourceDatabase {

    @ApiModelProperty(value = "Whether to skip the checks of the name, e.g. that no other source database has it", example = "false")
    private boolean force;

    /**
     * Default bean naming maps setCopyOnlyBackup to the key copyOnlyBackup, so this setter is what
     * lets a body with the key isCopyOnlyBackup set the same inherited flag.
     */
    @JsonProperty("isCopyOnlyBackup")
    public void setIsCopyOnlyBackup(boolean copyOnlyBackup) {
        setCopyOnlyBackup(copyOnlyBackup);
    }

    /**
     * Binds the oraclePdbs key by passing the list to the inherited setOraclePdbParameters, so the
     * PDB list is kept under that inherited property.
     */
    @JsonProperty("oraclePdbs")
    public void setOraclePdbs(List<OraclePdb> oraclePdbs) {
        setOraclePdbParameters(oraclePdbs);
    }
}
