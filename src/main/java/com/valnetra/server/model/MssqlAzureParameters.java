/*
 * Holds only the SAS token, which is left out of toString, so the generated string shows no field
 * values.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** MS SQL Azure source; the SAS token is stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MssqlAzureParameters {
    @ToString.Exclude
    private String sasToken;
}
