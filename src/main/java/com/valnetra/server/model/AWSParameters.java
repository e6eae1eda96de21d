/*
 * Holds a cloud source's AWS key pair; the secret is left out of the Lombok toString so logs do
 * not show it.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** AWS credentials of a cloud source; both are stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AWSParameters {
    private String credentialsAccessKeyId;
    @ToString.Exclude
    private String credentialsSecretAccessKey;
}
