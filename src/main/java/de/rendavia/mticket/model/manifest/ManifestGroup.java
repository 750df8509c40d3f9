package de.rendavia.mticket.model.manifest;

import de.rendavia.mticket.model.auth.AuthCredential;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the manifest: its dated entries and the credentials of its servers.
 */
public class ManifestGroup {

    private int id;
    private List<ManifestEntry> entries = new ArrayList<>();
    private List<AuthCredential> credentials = new ArrayList<>();

    public int getId() {
        return id;
    }

    public List<ManifestEntry> getEntries() {
        return entries;
    }

    public List<AuthCredential> getCredentials() {
        return credentials;
    }
}
