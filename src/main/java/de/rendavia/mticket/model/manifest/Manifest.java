package de.rendavia.mticket.model.manifest;

import android.content.ContentValues;

import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.dao.manifest.ManifestSettingTable;
import de.rendavia.mticket.model.tconnect.TConnectServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop's manifest: the hashes of catalogue, presets and resources, the anonymous purchase
 * type, the dated groups with their credentials, the settings and the T-Connect servers.
 */
public class Manifest {

    private String product_hash;
    private String preset_hash;
    private String resource_hash;
    private String anonymous_type;
    private List<ManifestGroup> groups = new ArrayList<>();
    private List<String> holidays = new ArrayList<>();
    private List<TConnectServer> servers = new ArrayList<>();

    public String getProductHash() {
        return product_hash;
    }

    public String getPresetHash() {
        return preset_hash;
    }

    public String getResourceHash() {
        return resource_hash;
    }

    public String getAnonymousType() {
        return anonymous_type;
    }

    public List<ManifestGroup> getGroups() {
        return groups;
    }

    public Map<Integer, List<ManifestEntry>> getEntriesByGroup() {
        Map<Integer, List<ManifestEntry>> byGroup = new LinkedHashMap<>();
        for (ManifestGroup g : groups) {
            byGroup.put(g.getId(), g.getEntries());
        }
        return byGroup;
    }

    /** The settings row: the holidays as a JSON list of dates. */
    public ContentValues getSettings() {
        ContentValues values = new ContentValues();
        values.put(ManifestSettingTable.SettingColumn.HOLIDAYS.columnName, GsonProvider.getGson().toJson(holidays));
        return values;
    }

    public List<TConnectServer> getServers() {
        return servers;
    }
}
