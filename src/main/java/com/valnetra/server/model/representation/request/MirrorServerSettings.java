/*
 * Holds the connection settings for a mirror server: host, ports, protocol and credentials.
 * Lombok's @Data supplies accessors, equals and hashCode.
 */
package com.valnetra.server.model.representation.request;

import com.valnetra.server.enums.HttpProtocol;
import com.valnetra.server.utils.Utils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MirrorServerSettings {

    private String hostname;
    private Integer appPort;
    private Integer sshPort;
    private Integer sshHttpTunnelPort;
    private HttpProtocol httpProtocol;
    private String sshUsername;
    private String appUser;
    private String appPassword;

    /**
     * Replaces the generated toString so that appPassword is passed through Utils.displayPassword
     * rather than being appended as is. The other fields are appended directly, with null printed
     * as "null".
     */
    @Override
    public String toString() {
        return "MirrorServerSettings{" +
                "hostname='" + hostname + '\'' +
                ", appPort=" + appPort +
                ", sshPort=" + sshPort +
                ", sshHttpTunnelPort=" + sshHttpTunnelPort +
                ", httpProtocol=" + httpProtocol +
                ", sshUsername='" + sshUsername + '\'' +
                ", appUser='" + appUser + '\'' +
                ", appPassword='" + Utils.displayPassword(appPassword) + '\'' +
                '}';
    }
}
