/*
 * Passes log histories of long operations to LogDao, which adds them or updates either their
 * status or their content; nothing is checked or changed on the way.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.LogDao;
import com.valnetra.server.model.LogHistory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/** Log histories of long operations, kept by LogDao. */
@Singleton
public class LogService {

    private final LogDao logDao;

    @Inject
    public LogService(LogDao logDao) {
        this.logDao = logDao;
    }

    public void addLogHistory(LogHistory logHistory) {
        logDao.addLogHistory(logHistory);
    }

    /**
     * Status and content are written by separate calls, so one can change without rewriting the
     * other.
     */
    public void updateLogHistoryStatus(LogHistory logHistory) {
        logDao.updateLogHistoryStatus(logHistory);
    }

    public void updateLogHistoryContent(LogHistory logHistory) {
        logDao.updateLogHistoryContent(logHistory);
    }
}
