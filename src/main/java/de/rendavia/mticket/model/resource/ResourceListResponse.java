package de.rendavia.mticket.model.resource;

import java.util.List;

/**
 * The shop's resource list and its hash.
 */
public class ResourceListResponse {

    private String backend_hash;
    private List<Resource> resources;

    public String getBackendHash() {
        return backend_hash;
    }

    public List<Resource> getResources() {
        return resources;
    }
}
