/*
 * Reads and writes per-object info and log records, with one row mapper that turns the stored data
 * column back into an ArrayNode. Writes bind the ObjectInfo bean's id, objectId and data. Reads by
 * object pick a single record, while deletes by object remove all of them.
 */
package com.valnetra.server.dao;

import com.valnetra.server.ServerApp;
import com.valnetra.server.model.ObjectInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/**
 * Info (object_info, InfoType.EXTRA_INFO) and log (object_log, InfoType.LOG_INFO) records kept per
 * volume or VDB; the tables come from H2_UPGRADE/1.0/1.sql. An object may have several records:
 * the by-object reads return the one with the highest id.
 */
@RegisterRowMapper(InfoDao.ObjectInfoMapper.class)
public interface InfoDao {

    @SqlQuery("SELECT id, object_id, data FROM object_info WHERE id = :id")
    ObjectInfo getInfo(@Bind("id") String id);

    /**
     * Null when the object has no record.
     */
    @SqlQuery("SELECT id, object_id, data FROM object_info WHERE object_id = :objectId ORDER BY id DESC LIMIT 1")
    ObjectInfo getInfoByObjectId(@Bind("objectId") String objectId);

    @SqlQuery("SELECT id, object_id, data FROM object_log WHERE object_id = :objectId ORDER BY id DESC LIMIT 1")
    ObjectInfo getLogByObjectId(@Bind("objectId") String objectId);

    /**
     * The id comes from the bean and nothing in the SQL generates it, so the caller must supply a
     * unique one.
     */
    @SqlUpdate("INSERT INTO object_info (id, object_id, data) VALUES (:id, :objectId, :data)")
    int addInfo(@BindBean ObjectInfo objectInfo);

    @SqlUpdate("INSERT INTO object_log (id, object_id, data) VALUES (:id, :objectId, :data)")
    int addLog(@BindBean ObjectInfo objectInfo);

    /**
     * Removes every info record of the object, not only the latest; deleteLogByObjectId does the
     * same for log records.
     */
    @SqlUpdate("DELETE FROM object_info WHERE object_id = :objectId")
    int deleteInfoByObjectId(@Bind("objectId") String objectId);

    @SqlUpdate("DELETE FROM object_log WHERE object_id = :objectId")
    int deleteLogByObjectId(@Bind("objectId") String objectId);

    class ObjectInfoMapper implements RowMapper<ObjectInfo> {

        @Override
        public ObjectInfo map(ResultSet rs, StatementContext ctx) throws SQLException {
            // data holds the JSON text wrapped in a JSON string, so it is parsed twice.
            ObjectMapper mapper = ServerApp.getObjectMapper();
            try {
                // E.g. a column holding the JSON string "\"[1,2]\"": the first readTree gives a
                // text node, asText unwraps it to [1,2], and the second readTree yields the array.
                // A document that is not an array fails the cast with ClassCastException, and
                // malformed JSON becomes SQLException.
                return new ObjectInfo(rs.getString("id"), rs.getString("object_id"),
                        (ArrayNode) mapper.readTree(mapper.readTree(rs.getString("data")).asText()));
            } catch (JsonProcessingException e) {
                throw new SQLException(e);
            }
        }
    }
}
