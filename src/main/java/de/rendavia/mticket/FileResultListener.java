package de.rendavia.mticket;

import de.rendavia.mticket.model.resource.Resource;

import java.io.File;

/**
 * Callback for a file result.
 */
public interface FileResultListener {
    /**
     * Receives the resource together with its file.
     */
    void onFileReady(Resource resource, File file);

    /**
     * No cause is passed.
     */
    void onError();
}
