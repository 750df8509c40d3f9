/*
 * Offers one row. Tapping it opens a content picker for images, the chosen image is copied into a
 * cache file, and that file is sent as a multipart request in the background. A success or failure
 * message follows. firstUpload only chooses the row's label; the title is the same either way.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.norlalin.htd.android.lib.util.FileCache;
import de.norlalin.htd.android.lib.util.HttpsConnection;
import de.norlalin.htd.android.lib.util.MserviceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Uploads the proof of a YoungTicketPLUS entitlement: the user picks a picture, which is sent to
 * the entitlement portal. firstUpload tells a first upload from a repeated one.
 */
public class EntitlementFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private final boolean firstUpload;
    private ListView listView;

    /**
     * The framework recreates fragments through this constructor, so a recreated instance always
     * has firstUpload false.
     */
    public EntitlementFragment() {
        this(false);
    }

    public EntitlementFragment(boolean firstUpload) {
        this.firstUpload = firstUpload;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        listView = (ListView) view.findViewById(R.id.main_listview);
        listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), R.layout.menu_row_text_only, R.id.txt_title,
                new String[] {getString(firstUpload ? R.string.ent_upload_title : R.string.ent_upload_again)}));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle(getString(R.string.ent_upload_title));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Request code 1. onActivityResult accepts any OK result carrying a Uri, whatever its
        // request code.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick does nothing. A failure while copying or preparing the upload shows the
        // failure message.
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                upload(copy(data.getData()));
            } catch (Exception e) {
                showErrorMessage("", getString(R.string.ent_upload_failed));
            }
        }
    }

    private File copy(Uri uri) throws Exception {
        // The file name is fixed, and FileOutputStream truncates, so each pick replaces the
        // earlier copy's content.
        File file = FileCache.getFile(getActivity(), "nachweis.jpg");
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    private void upload(File file) {
        // The request is built on the main thread; only the sending runs in the background task.
        final MserviceRequest request = new MserviceRequest("web.UploadEntitlementProcess", "entitlement", null, null, "",
                false);
        ArrayList<File> files = new ArrayList<File>();
        files.add(file);
        request.setAttachments(files);
        new AsyncTask<Void, Void, Pair<Integer, String>>() {
            @Override
            protected Pair<Integer, String> doInBackground(Void... v) {
                return HttpsConnection.sendMultipart(request);
            }

            @Override
            protected void onPostExecute(Pair<Integer, String> result) {
                // The fragment may be detached by the time the result arrives, and then no message
                // is shown.
                if (getActivity() == null) {
                    return;
                }
                // Only HTTP status 200 counts as success; a null result or any other status shows
                // the failure message.
                if (result != null && result.first == 200) {
                    showInformation(getString(R.string.ent_upload_success), false);
                } else {
                    showErrorMessage("", getString(R.string.ent_upload_failed));
                }
            }
        }.execute();
    }

    @Override
    protected String getScreenName() {
        return "Nachweis";
    }
}
