/*
 * Carries the body of a request to create an agent. Bean Validation annotations check it and
 * Swagger annotations document it. Fields are private and have only getters, so values are set
 * once through the constructors and cannot be changed afterwards.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.model.AgentOS;
import com.valnetra.server.model.SshAccess;
import com.valnetra.server.validaton.Host;
import com.valnetra.server.validaton.Port;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@EqualsAndHashCode
@ToString
public class CreateAgentRequest {

    @ApiModelProperty(value = "Id of the agent", example = "00000007")
    private String id;

    /**
     * The value must be non-empty and must also pass the custom Host constraint.
     */
    @NotEmpty(message = "Should not be empty.")
    @Host
    @ApiModelProperty(value = "Host name or IP address of the agent", example = "172.31.45.56")
    private String host;

    @NotNull(message = "Must not be null")
    @Port
    @ApiModelProperty(value = "Port of the agent", example = "8443")
    private Integer port;

    /**
     * Only non-emptiness is checked here, and it is reported with the constraint's default
     * message.
     */
    @NotEmpty
    @ApiModelProperty(value = "The protocol used by the agent (http | https)", example = "https")
    private String protocol;

    @NotNull(message = "Must not be null")
    @ApiModelProperty(value = "Operating system of the agent")
    private AgentOS os;

    @NotEmpty(message = "Should not be empty.")
    @ApiModelProperty(value = "Name of the agent", example = "My Agent")
    private String name;

    @ApiModelProperty(value = "Description of the agent", example = "This is my first agent")
    private String description;

    @ApiModelProperty(value = "Mount options for the agent", example = "rw,bg,hard,nointr,rsize=1048576,wsize=1048576,tcp,vers=4,timeo=600,nolock,nconnect=4,noatime")
    private String mountOpt;

    @ApiModelProperty(value = "SSH access details to the agent")
    private SshAccess ssh;

    /**
     * Because this is a primitive boolean, it is false whenever it is not explicitly set.
     */
    @ApiModelProperty(value = "Whether to force the creation of agent, ignoring validations", example = "false")
    private boolean forced;

    /**
     * This is a plain string with no constraint in this class, so the two documented values are
     * not enforced here.
     */
    @ApiModelProperty(value = "Mirror status (MASTER or MIRROR)", example = "MASTER")
    private String mirrorStatus;

    /**
     * Leaves every object field null and forced false.
     */
    private CreateAgentRequest() {
    }

    /**
     * Assigns each argument as given without checking it. The annotations apply only where the
     * object is passed through a validator.
     */
    public CreateAgentRequest(String id, String host, Integer port, String protocol,
                              AgentOS os, String name, String description, String mountOpt,
                              SshAccess ssh, boolean forced, String mirrorStatus) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.os = os;
        this.name = name;
        this.description = description;
        this.mountOpt = mountOpt;
        this.ssh = ssh;
        this.forced = forced;
        this.mirrorStatus = mirrorStatus;
    }
}
