/*
 * Holds the source and VDB passwords plus master and replica connection blocks. Both passwords are
 * kept out of toString, while the blocks print through their own toString.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** MySQL RDS source; the passwords here and in both connectivity blocks are stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlRdsParameters {
    @ToString.Exclude
    private String dbPassword;
    @ToString.Exclude
    private String vdbPassword;
    private MysqlRdsConnectivityParameters masterConnectivityParameters;
    private MysqlRdsConnectivityParameters replicaConnectivityParameters;
}
