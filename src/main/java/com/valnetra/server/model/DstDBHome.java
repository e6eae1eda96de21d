/*
 * Describes a database home on a target agent: engine type, credentials, port, directories and RAC
 * settings, tied to its agent by dstAgentId. The 17-argument constructor builds a home without the
 * dstAgent back-reference.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.VdbType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/** A database home on a target agent, where VDBs are started. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DstDBHome {
    private String id;
    private String dstAgentId;
    private VdbType type;
    private String dbUser;
    /**
     * Left out of toString so logging a home does not print the database password.
     */
    @ToString.Exclude
    private String dbPassword;
    private String dbHomeDir;
    private String osUser;
    private int dbPort;
    private String name;
    private String description;
    private String version;
    private String racInstanceName;
    /** The RAC instance names of the other nodes this home runs VDBs on. */
    private String racInstances;
    private String instanceName;
    private String databaseName;
    private String pxbBinariesPath;
    private String host;
    /**
     * The back-reference is left out of toString and equals, and its dstDBHomes list is skipped in
     * JSON, so the agent-to-home cycle does not recurse.
     */
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @JsonIgnoreProperties("dstDBHomes")
    private DstAgent dstAgent;

    public DstDBHome(String id, String dstAgentId, VdbType type, String dbUser, String dbPassword, String dbHomeDir,
                     String osUser, int dbPort, String name, String description, String version,
                     String racInstanceName, String racInstances, String instanceName, String databaseName,
                     String pxbBinariesPath, String host) {
        // Delegates to the all-args constructor with null for dstAgent.
        this(id, dstAgentId, type, dbUser, dbPassword, dbHomeDir, osUser, dbPort, name, description, version,
                racInstanceName, racInstances, instanceName, databaseName, pxbBinariesPath, host, null);
    }

    /** A home that lists RAC instances runs its VDBs on several RAC nodes. */
    public boolean isRacToRacExecution() {
        // isNotBlank treats null, empty and whitespace-only text as no RAC instances;
        // "inst2,inst3" yields true and "  " yields false.
        return StringUtils.isNotBlank(racInstances);
    }
}
