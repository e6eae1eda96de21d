/*
 * Groups the source and staging settings into two nested blocks; each block leaves its password
 * out of its own toString.
 */
package com.valnetra.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/** PostgreSQL native-backup source: both blocks must be present; their passwords are stored Cipher-encrypted. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PgNativeBackupParameters {
    private SourceDbParameters sourceDbParameters;
    private StagingDbParameters stagingDbParameters;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SourceDbParameters {
        @ToString.Exclude
        private String dbPassword;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class StagingDbParameters {
        @ToString.Exclude
        private String vdbPassword;
        /**
         * A primitive, so a port missing from the JSON reads as 0, not null, and cannot be told
         * apart from an explicit 0.
         */
        private int port;
        private String osUser;
    }
}
