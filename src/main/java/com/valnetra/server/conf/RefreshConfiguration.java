/*
 * Plain holder of refresh and logging interval values; Lombok generates accessors, chained setters
 * that return this, equals, hashCode, toString and both constructors.
 */
package com.valnetra.server.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class RefreshConfiguration {

        public long refreshIntervalSec;
        public long logErrorIntervalMin;
        public long logWarningIntervalMin;
        public long nativeBackupRefreshIntervalSec;
        public long mirroredSnapshotRetentionIntervalSec;

}
