/*
 * Typed reads and insert-or-update writes of stored settings through SettingsDao, plus padded ids
 * for new objects and the build version.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.SettingsDao;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** The stored settings (table properties) and the ids of new objects. */
public class SettingsService {

    private final SettingsDao settingsDao;

    @Inject
    public SettingsService(SettingsDao settingsDao) {
        this.settingsDao = settingsDao;
    }

    /** The next value of id_sequence, zero-padded to 8 digits, e.g. "00000017". */
    public String getNewId() {
        // The dao yields the id as text; "17" becomes "00000017", and ids longer than 8 digits are
        // not truncated.
        return String.format("%08d", Long.parseLong(settingsDao.getId()));
    }

    /**
     * The setting read as String, Boolean ("1"/"true" are true, "0"/"false" false) or Integer;
     * defaultValue when it is not stored (or blank, for Boolean and Integer).
     */
    public <T> T getProperty(String key, Class<T> type, T defaultValue) {
        String value = settingsDao.getProperty(key);
        // A blank value is still returned as is when String is asked for.
        if (value == null || (type != String.class && StringUtils.isBlank(value))) {
            return defaultValue;
        }
        if (type == Boolean.class) {
            // Only "1" or "true" in any case give true; anything else, such as "yes", gives false.
            return type.cast("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
        }
        if (type == Integer.class) {
            // A non-numeric value throws NumberFormatException rather than falling back to the
            // default.
            return type.cast(Integer.valueOf(value.trim()));
        }
        return type.cast(value);
    }

    /** Stores the setting, adding it when it is new. */
    public void saveProperty(String key, String value) {
        // An update touching no row means the key is new, so it is inserted.
        if (settingsDao.updateProperty(key, value) == 0) {
            settingsDao.addNewProperty(key, value);
        }
    }

    /** artifactVersion: the Implementation-Version of the jar's manifest (null outside a jar). */
    public Map<String, ?> getVersion() {
        return Collections.singletonMap("artifactVersion", SettingsDao.class.getPackage().getImplementationVersion());
    }
}
