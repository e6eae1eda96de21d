/*
 * Holds the source and VDB passwords; both are left out of toString, so the generated string shows
 * no field values.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** MySQL XtraBackup source; both passwords are stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlXtraBackupParameters {
    @ToString.Exclude
    private String password;
    @ToString.Exclude
    private String vdbPassword;
}
