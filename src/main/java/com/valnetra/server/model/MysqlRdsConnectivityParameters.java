/*
 * Holds the connection settings for a MySQL RDS database. Bean Validation annotations check these
 * settings when an instance is validated. Lombok generates the accessors, both constructors,
 * equals and hashCode. The two hand-written methods expose the settings for display with the
 * password hidden: paramsInfo returns labeled pairs, and toString replaces Lombok's version so the
 * password goes through Utils.displayPassword.
 */
package com.valnetra.server.model;

import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.tuple.Pair;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MysqlRdsConnectivityParameters {
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database user", example = "admin")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbUser;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database password", example = "password123")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbPassword;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database hostname", example = "mydbinstance.xxxx.us-east-1.rds.amazonaws.com")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String hostname;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database port", example = "3306")
    @Min(value = 1, message = "should be positive")
    @Max(value = 65535, message = "should not be greater than 65535")
    private int port;
    @NotNull(message = "Should not be empty.")
    @ApiModelProperty(value = "Database name", example = "mydatabase")
    @Pattern(regexp = "^(?!\\s*$).+", message = "Should not be empty.")
    private String dbName;
    /**
     * Defaults to false on a primitive field. Neither paramsInfo nor toString includes it.
     */
    @ApiModelProperty(value = "Use SSL when connecting to the MySQL database", example = "false")
    private boolean useSsl;

    /**
     * Returns an immutable list of label/value pairs in a fixed order. The password entry is a
     * constant mask that never reads dbPassword. The port is turned into text, so 3306 becomes
     * "3306". Because Pair.of keeps nulls, an unset hostname appears as a null value.
     */
    @JsonIgnore
    public List<Pair<String, String>> paramsInfo() {
        return ImmutableList.of(
               Pair.of("User", dbUser),
                Pair.of("Password", "************"),
                Pair.of("Hostname", hostname),
                Pair.of("Port", String.valueOf(port)),
                Pair.of("Original DB Name", dbName));
    }

    /**
     * Replaces the Lombok toString so that dbPassword is passed through Utils.displayPassword
     * rather than concatenated directly.
     */
    @Override
    public String toString() {
        return "MysqlRdsConnectivityParameters{" +
                "user='" + dbUser + '\'' +
                ", password='" + Utils.displayPassword(dbPassword) + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", dbName='" + dbName + '\'' +
                '}';
    }

}
