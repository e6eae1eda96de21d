/*
 * Holds only the RDS password; toString leaves it out, so the generated string shows no field
 * values.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** MS SQL RDS source; the password is stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MssqlRdsParameters {
    @ToString.Exclude
    private String password;
}
