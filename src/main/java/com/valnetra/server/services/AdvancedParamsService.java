/*
 * Thin read-only layer that passes lookups to the DAOs: template names are looked up by the VDB
 * type's enum constant name, and stored values by volume ID. No checks, conversion or caching are
 * added on the way.
 */
package com.valnetra.server.services;

import com.valnetra.server.dao.SettingsDao;
import com.valnetra.server.dao.VolumeDao;
import com.valnetra.server.enums.VdbType;
import com.valnetra.server.model.VolumeAdvancedParameter;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

/** Advanced database parameters: the template names per VDB type and the values stored per volume. */
@Singleton
public class AdvancedParamsService {

    private final SettingsDao settingsDao;
    private final VolumeDao volumeDao;

    @Inject
    public AdvancedParamsService(SettingsDao settingsDao, VolumeDao volumeDao) {
        this.settingsDao = settingsDao;
        this.volumeDao = volumeDao;
    }

    public List<String> getAllAdvancedParamTemplates(VdbType vdbType) {
        // name() yields the constant's declared name, so renaming a VdbType constant changes which
        // templates are found. A null vdbType throws NullPointerException here.
        return settingsDao.getAllAdvancedParamTemplates(vdbType.name());
    }

    public List<VolumeAdvancedParameter> getVolumeAdvancedParameters(String volumeId) {
        // The volume ID goes to VolumeDao unchecked, so what an unknown ID returns depends on that
        // DAO.
        return volumeDao.getVolumeAdvancedParameters(volumeId);
    }
}
