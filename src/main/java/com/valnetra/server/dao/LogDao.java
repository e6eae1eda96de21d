/*
 * Stores and reads timestamped log records, keyed by object id, in one log_history table through
 * Jdbi SQL-object methods. A record is inserted with caller-supplied id, status and content, and
 * its content, status or updated_at are then changed in place by id. Every read goes through the
 * shared SELECT prefix, which also computes the elapsed time between created_at and updated_at as
 * HH:MM:SS text. Two row mappers turn result rows into LogHistory: one keeps content, and the
 * other leaves it unset for list views. Cleanup removes an object's rows older than a threshold
 * while sparing one chosen id.
 */
package com.valnetra.server.dao;

import com.valnetra.server.enums.LogStatusEnum;
import com.valnetra.server.model.LogHistory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface LogDao {

    /**
     * The id is the primary key and comes from the caller, so inserting a duplicate id fails. Both
     * timestamps default to insert time with nine fractional digits, which is how addLogHistory
     * gets them without binding them.
     */
    String CREATE_TABLE_LOG_HISTORY =
            "CREATE TABLE IF NOT EXISTS log_history (" +
                    "id           VARCHAR(50) PRIMARY KEY NOT NULL, " +
                    "object_id    VARCHAR(50) NOT NULL, " +
                    "operation    VARCHAR(50) NOT NULL, " +
                    "ui_caption   VARCHAR(50) NOT NULL, " +
                    "content      CHARACTER LARGE OBJECT NOT NULL, " +
                    "status       VARCHAR(20) NOT NULL, " +
                    "created_at   TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9), " +
                    "updated_at   TIMESTAMP(9) DEFAULT CURRENT_TIMESTAMP(9) " +
                    "); " ;

        /**
         * Ends with a space so that callers can append WHERE directly. For example, created
         * 10:00:00 and updated 11:02:05 gives 3725 seconds: 3725/3600 floors to 1 ("01"), 3725 mod
         * 3600 = 125 and 125/60 floors to 2 ("02"), 3725 mod 60 = 5 ("05"), so the result is
         * "01:02:05". Elapsed is NULL when either timestamp is null or updated_at is earlier.
         */
        String SELECT_FROM_LOG_HISTORY = "SELECT \n" +
            "    hist.id,\n" +
            "    hist.object_id,\n" +
            "    hist.operation,\n" +
            "    hist.ui_caption,\n" +
            "    hist.status,\n" +
            "    hist.created_at,\n" +
            "    hist.updated_at,\n" +
            "    hist.content,\n" +
            "    CASE \n" +
            "        WHEN hist.created_at IS NOT NULL \n" +
            "         AND hist.updated_at IS NOT NULL\n" +
            "         AND hist.updated_at >= hist.created_at\n" +
            "        THEN \n" +
            "            LPAD(FLOOR(DATEDIFF('SECOND', hist.created_at, hist.updated_at) / 3600), 2, '0')\n" +
            "            || ':' ||\n" +
            "            LPAD(FLOOR(MOD(DATEDIFF('SECOND', hist.created_at, hist.updated_at), 3600) / 60), 2, '0')\n" +
            "            || ':' ||\n" +
            "            LPAD(MOD(DATEDIFF('SECOND', hist.created_at, hist.updated_at), 60), 2, '0')\n" +
            "        ELSE NULL\n" +
            "    END AS elapsed\n" +
            "FROM log_history hist " ;

        /**
         * Uses IF NOT EXISTS, so calling it again leaves an existing table and its rows untouched.
         */
        @SqlUpdate(CREATE_TABLE_LOG_HISTORY)
        void   createTables();

        @SqlUpdate("INSERT INTO log_history (id, object_id, operation, ui_caption, status, content) VALUES (:id, :objectId, :operation, :uiCaption, :status, :content)")
        int addLogHistory(@BindBean LogHistory logHistory);

        /**
         * Also sets updated_at to now, which is what makes elapsed grow as content is appended.
         * Returns 0 when no row has that id.
         */
        @SqlUpdate("UPDATE log_history SET content = :content, updated_at = CURRENT_TIMESTAMP(9) WHERE id = :id")
        int updateLogHistoryContent(@BindBean LogHistory logHistory);

        /**
         * Leaves updated_at unchanged, so a status change alone does not move the elapsed value.
         */
        @SqlUpdate("UPDATE log_history SET status = :status WHERE id = :id")
        int updateLogHistoryStatus(@BindBean LogHistory logHistory);

        @SqlUpdate("UPDATE log_history SET updated_at = CURRENT_TIMESTAMP(9) WHERE id = :id")
        int updateLogHistoryUpdatedAt(@BindBean LogHistory logHistory);

        /**
         * Moves every record of one object id to another id and returns how many rows changed.
         */
        @SqlUpdate("UPDATE log_history SET object_id = :newObjectId WHERE object_id = :objectId")
        int updateLogHistoryObjectId(@Bind("newObjectId") String newObjectId, @Bind("objectId") String objectId);

        /**
         * Only created_at is taken from the bean. updated_at still defaults to insert time, so a
         * future createdAt makes elapsed NULL.
         */
        @SqlUpdate("INSERT INTO log_history (id, object_id, operation, ui_caption, status, content, created_at) VALUES (:id, :objectId, :operation, :uiCaption, :status, :content, :createdAt)")
        int addLogHistoryWithCreatedDate(@BindBean LogHistory logHistory);

        /**
         * Each object id once; the SQL sets no order.
         */
        @SqlQuery("SELECT hist.object_id FROM log_history hist GROUP BY hist.object_id")
        List<String> getAllGroupedObjectList();

        /**
         * The comparison is strict, so rows created exactly at the threshold stay. The row whose
         * id equals logHistoryIdForKeeping survives even when expired.
         */
        @SqlUpdate("DELETE FROM log_history WHERE object_id = :objectId AND id <> :logHistoryIdForKeeping AND created_at < :logExpireThreshold")
        int deleteExpiredLogsByObjectIdExceptLastLog(@Bind("objectId") String objectId, @Bind("logHistoryIdForKeeping") String logHistoryIdForKeeping, @Bind("logExpireThreshold") Timestamp logExpireThreshold);

        /**
         * Returns a list of at most one element, the newest by created_at, or an empty list for an
         * unknown object id.
         */
        @SqlQuery(SELECT_FROM_LOG_HISTORY + "WHERE hist.object_id = :objectId ORDER BY hist.CREATED_AT DESC LIMIT 1")
        @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
        List<LogHistory> getLastLogHistory(@Bind("objectId") String objectId);

        /**
         * The query still selects content, but this mapper never reads it, so every returned
         * LogHistory has content unset.
         */
        @SqlQuery(SELECT_FROM_LOG_HISTORY + "WHERE hist.object_id = :objectId ORDER BY hist.CREATED_AT DESC")
        @RegisterRowMapper(LogHistoryWithoutContentRowMapper.class)
        List<LogHistory> getAllLogHistory(@Bind("objectId") String objectId);

        /**
         * The bound is inclusive: a row created exactly at timestamp is returned.
         */
        @SqlQuery(SELECT_FROM_LOG_HISTORY + "WHERE hist.object_id = :objectId and created_at >= :timestamp ORDER BY hist.CREATED_AT DESC")
        @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
        List<LogHistory> getAllLogHistoryWithContentAfterTimestamp(@Bind("objectId") String objectId, @Bind("timestamp") Timestamp timestamp);

        /**
         * id is the primary key, so at most one row matches.
         */
        @SqlQuery(SELECT_FROM_LOG_HISTORY + "WHERE hist.id = :logHistoryId")
        @RegisterRowMapper(LogHistoryWithContentRowMapper.class)
        LogHistory getLogHistoryById(@Bind("logHistoryId") String logHistoryId);

        @SqlUpdate("DELETE FROM log_history")
        int deleteAllHistoryLogs();

        /**
         * status goes through LogStatusEnum.valueOf, so a stored value that is not exactly an enum
         * constant name throws IllegalArgumentException and fails the whole query.
         */
        class LogHistoryWithContentRowMapper implements RowMapper<LogHistory>
        {
            private static final Logger logger = LoggerFactory.getLogger(LogHistoryWithContentRowMapper.class);
            public LogHistory map(ResultSet rs, StatementContext ctx) throws SQLException
            {
                return LogHistory.builder()
                        .id(rs.getString("id"))
                        .objectId(rs.getString("object_id"))
                        .operation(rs.getString("operation"))
                        .uiCaption(rs.getString("ui_caption"))
                        .status(LogStatusEnum.valueOf(rs.getString("status")))
                        .createdAt(rs.getTimestamp("created_at"))
                        .updatedAt(rs.getTimestamp("updated_at"))
                        .elapsed(rs.getString("elapsed"))
                        .content(rs.getString("content"))
                        .build();
            }
        }

        /**
         * Same as the content mapper except that content is never read from the result set.
         */
        class LogHistoryWithoutContentRowMapper implements RowMapper<LogHistory>
        {
            private static final Logger logger = LoggerFactory.getLogger(LogHistoryWithoutContentRowMapper.class);
            public LogHistory map(ResultSet rs, StatementContext ctx) throws SQLException
            {
                return LogHistory.builder()
                        .id(rs.getString("id"))
                        .objectId(rs.getString("object_id"))
                        .operation(rs.getString("operation"))
                        .uiCaption(rs.getString("ui_caption"))
                        .status(LogStatusEnum.valueOf(rs.getString("status")))
                        .createdAt(rs.getTimestamp("created_at"))
                        .updatedAt(rs.getTimestamp("updated_at"))
                        .elapsed(rs.getString("elapsed"))
                        .build();
            }
        }
}
