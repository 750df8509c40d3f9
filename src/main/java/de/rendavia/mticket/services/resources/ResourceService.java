/*
 * Keeps resource files on disk in line with the resource list in ResourceDao. VERIFY checks the
 * resources already stored. UPDATE compares the hash extra with the stored backend hash; when they
 * differ, it fetches a new list, replaces the stored list, deletes files that are no longer
 * referenced, and then checks the new list. Each resource is checked through the SHA-1 of a file
 * whose path is derived from its hash, and a mismatch starts up to three downloads. Local
 * broadcasts report each file (ACTION_FILE_LOADED) and the end of the run (ACTION_FINISHED), and
 * the static sState backs isWorking.
 */
package de.rendavia.mticket.services.resources;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.model.resource.ResourceListResponse;
import de.rendavia.mticket.resource.ResourceDao;
import de.rendavia.mticket.request.resource.BasicInfoRequest;
import de.rendavia.mticket.request.resource.FileDownloadRequest;
import de.rendavia.mticket.services.BaseHttpService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Prüft die lokal gespeicherten Ressourcendateien und aktualisiert sie bei Bedarf.
 */

public class ResourceService extends BaseHttpService {

    private static final String TAG = ResourceService.class.getSimpleName();

    /**
     * Intent actions that handleIntent accepts; any other action is ignored.
     */
    public static final String ACTION_VERIFY = ResourceService.class.getName() + ".VERIFY";
    public static final String ACTION_UPDATE = ResourceService.class.getName() + ".UPDATE";
    /**
     * Backend hash the caller expects; handleIntent compares it with the stored hash to choose the
     * mode.
     */
    public static final String EXTRA_HASH = ResourceService.class.getName() + ".HASH";
    /**
     * Optional backend key; without it createPeer uses the current key from BackendManager.
     */
    public static final String EXTRA_BACKEND = ResourceService.class.getName() + ".BACKEND";

    public static final String ACTION_FILE_LOADED = ResourceService.class.getName() + ".FILE_LOADED";
    public static final String ACTION_FINISHED = ResourceService.class.getName() + ".FINISHED";

    public static final String RESULT_RESOURCE = ResourceService.class.getName() + ".RESOURCE";
    public static final String RESULT_PATH = ResourceService.class.getName() + ".PATH";
    public static final String RESULT_SUCCESS = ResourceService.class.getName() + ".SUCCESS";

    // Maximale Anzahl der Versuche zum Herunterladen einer Datei
    private static final int DOWNLOAD_TRY_COUNT = 3;

    // Funktionsmodus
    private static final int MODE_VERIFY = 0; // Alle Dateien prüfen (Init)
    private static final int MODE_UPDATE = 1; // Neue Hashliste herunterladen und Dateien bei Bedarf aktualisieren

    // Status
    private static final int STATE_IDLE = 0; // Leerlauf
    private static final int STATE_WORKING = 1; // Aktiv

    // Aktueller Status
    private static int sState = STATE_IDLE;


    public ResourceService() {
        super(ResourceService.class.getName());
    }

    public ResourceService(final String name) {
        super(name);
    }

    @Override
    protected String getServiceName() {
        return TAG;
    }

    /**
     * sState is static and shared by all instances; it is WORKING only from the moment an action
     * is accepted until handleIntent finishes or fails.
     */
    public static boolean isWorking() {
        return sState != STATE_IDLE;
    }

    @Override
    protected void handleIntent(final Intent intent) throws Exception {

        final ResourceDao peer = createPeer(intent);
        final List<Resource> allRes;
        int mode;

        if (ACTION_UPDATE.equals(intent.getAction())) {
            final String hash = intent.getStringExtra(EXTRA_HASH);
            final String localHash = peer.getBackendHash();

            // With no hash extra, UPDATE runs only if a local hash exists, and load then clears
            // both the hash and the list. Otherwise UPDATE runs when the hashes differ ignoring
            // case, so "ab" against "AB" gives VERIFY.
            mode = (hash == null ?
                    localHash != null :
                    !hash.equalsIgnoreCase(localHash)) ? MODE_UPDATE : MODE_VERIFY;
        } else if (ACTION_VERIFY.equals(intent.getAction())) {
            mode = MODE_VERIFY;
        } else {
            // An unknown action leaves sState alone, and since this returns normally the base
            // class still sends RESULT_OK.
            return;
        }

        sState = STATE_WORKING;

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        boolean ok = true;

        try {
            if (mode == MODE_VERIFY) {
                allRes = peer.queryAll(null, true, null);
            } else {
                allRes = this.load(intent, peer);
            }

            for (final Resource res : allRes) {
                // success is computed before the && so every resource is checked even after an
                // earlier one failed; ok only records whether all of them passed.
                final boolean success = verifyResource(res);
                ok = ok && success;
            }

        } catch (final Exception e) {
            // An Exception is reported both to the ResultReceiver with the exception and as an
            // ACTION_FINISHED broadcast with RESULT_SUCCESS false, and sState is reset first.
            sState = STATE_IDLE;

            final Bundle bundle = new Bundle();
            bundle.putSerializable(BaseHttpService.EXCEPTION, e);
            this.sendResult(intent, RESULT_ERROR, bundle);

            final Intent manageIntent = new Intent(ResourceService.ACTION_FINISHED);
            manageIntent.putExtra(RESULT_SUCCESS, false);
            manageIntent.putExtra(BaseHttpService.EXCEPTION, e);
            manager.sendBroadcast(manageIntent);

            return;
        } catch (final Throwable e) {
            // Only non-Exception throwables reach this branch; they are rethrown after reporting,
            // past the Exception catch in BaseHttpService.
            sState = STATE_IDLE;

            this.sendResult(intent, RESULT_ERROR, new Bundle());

            final Intent manageIntent = new Intent(ResourceService.ACTION_FINISHED);
            manageIntent.putExtra(RESULT_SUCCESS, false);
            manager.sendBroadcast(manageIntent);

            throw e;
        }

        sState = STATE_IDLE;

        // Fehler, für den es schon eine Rückmeldung gab
        if (!ok) {
            // The bundle is empty, so the receiver finds neither SERVICE_NAME nor an exception;
            // the per-file broadcasts already reported the failures.
            this.sendResult(intent, RESULT_ERROR, new Bundle());
        }

        // Sent on every run that reaches this point, with the overall result in RESULT_SUCCESS.
        final Intent intentFinished = new Intent(ResourceService.ACTION_FINISHED);
        intentFinished.putExtra(ResourceService.RESULT_SUCCESS, ok);
        manager.sendBroadcast(intentFinished);
    }

    @SuppressWarnings("unchecked")
    private List<Resource> load(final Intent intent, final ResourceDao peer) throws Exception {

        // Without a hash extra no request is made, and an empty list replaces the stored one.
        final String hash = intent.getStringExtra(EXTRA_HASH);
        String backendHash = null;
        List<Resource> allRes = Collections.emptyList();

        if (hash != null) {
            final ResourceListResponse response = (ResourceListResponse) new BasicInfoRequest(this).execute();

            backendHash = response.getBackendHash();
            allRes = response.getResources();
        }

        peer.setBackendHash(backendHash);

        // Computed from the new list while the old list is still stored; each entry is broadcast
        // below with no path.
        final List<Resource> changed = peer.queryAll(allRes, true, null);

        peer.replaceList(allRes);

        // Runs after replaceList, so the set of files to keep comes from the list as it is stored
        // after the update.
        deleteOldFiles(new ResourceDao(this, DatabaseProvider.getInstance(this.getApplicationContext()), null).queryAll(null, true, null));

        for (final Resource res : changed) {
            this.notifyChanged(res, null, null);
        }

        return allRes;
    }

    /**
     * The backend extra takes precedence over the current backend key.
     */
    private ResourceDao createPeer(final Intent intent) {

        String backend = intent.getStringExtra(EXTRA_BACKEND);
        if (backend == null) {
            backend = BackendManager.getInstance().getBackendKey();
        }

        return new ResourceDao(this, DatabaseProvider.getInstance(this), backend);
    }

    private boolean verifyResource(final Resource res) throws Exception {

        boolean ok;

        // The path has the form <resource directory>/<first two hash chars>/<rest of hash>.blob,
        // as built by getPathForSha1.
        final File f = new File(FileUtils.getPathForSha1(ResourceDao.getResourceDirectory(this), res.getHash()));

        if (verifyFile(res, f)) {
            ok = true;
        } else {
            try {
                // A download that fails all attempts returns false without throwing; it is still
                // broadcast below with no exception, and ok becomes false.
                ok = downloadFile(res, f, DOWNLOAD_TRY_COUNT);
            } catch (final Exception e) {
                // The failure is broadcast with its exception before the rethrow, which ends the
                // loop in handleIntent.
                this.notifyChanged(res, f, e);

                throw e;
            }

            this.notifyChanged(res, f, null);
        }

        return ok;
    }

    private static boolean verifyFile(final Resource res, final File f) {

        // getSha1 returns null for a missing or unreadable file, so such a file counts as invalid
        // and is downloaded.
        final String sha1 = FileUtils.getSha1(f);
        return sha1 != null && sha1.equalsIgnoreCase(res.getHash());
    }

    private void notifyChanged(final Resource res, final File f, final Exception exception) {

        final Intent update = new Intent(ACTION_FILE_LOADED);
        update.putExtra(RESULT_RESOURCE, res);
        // The path is null for the notices that load sends after a list change.
        update.putExtra(RESULT_PATH, f == null ? null : f.getPath());
        if (exception != null) {
            update.putExtra(BaseHttpService.EXCEPTION, exception);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
    }

    private void deleteOldFiles(final List<Resource> all) {

        final List<File> files = new ArrayList<>();
        FileUtils.getFileList(new File(ResourceDao.getResourceDirectory(this)), files);

        for (final Resource res : all) {
            // Matched by endsWith, so a file is kept only if its path ends with this "tick"-based
            // suffix, hash directory and .blob name included.
            final String resHash = FileUtils.getPathForSha1("tick", res.getHash());

            // c is fixed at the start, but the loop breaks right after remove, so the index never
            // runs past the shrunken list; each resource removes at most one file.
            for (int i = 0, c = files.size(); i < c; i++) {
                final File f = files.get(i);

                if (f.getPath().endsWith(resHash)) {
                    files.remove(i);
                    break;
                }
            }
        }

        // Files left in the list belong to no resource; deleteWithParents also removes directories
        // that become empty.
        for (final File f : files) {
            FileUtils.deleteWithParents(f);
        }
    }

    /**
     * Makes up to tries requests, three from verifyResource. A content hash that does not match
     * the resource hash, ignoring case, deletes the file and its emptied parents before the next
     * attempt, so after the last failure no file is left.
     */
    private boolean downloadFile(final Resource resource, final File f, int tries) throws Exception {

        boolean ok = false;

        while (tries > 0) {
            final FileDownloadRequest request = FileDownloadRequest.create(this, resource, f);
            request.execute();

            if (resource.getHash().equalsIgnoreCase(request.getContent())) {
                ok = true;
                break;
            } else {
                FileUtils.deleteWithParents(f);
            }

            --tries;
        }

        return ok;
    }

    @Override
    protected void sendSuccessResult(final Intent intent) {

        // The success bundle carries only SERVICE_NAME.
        final Bundle bundle = getServiceResultBundle();
        this.sendResult(getReceiver(intent), RESULT_OK, bundle);
    }
}
