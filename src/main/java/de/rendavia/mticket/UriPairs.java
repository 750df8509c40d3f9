package de.rendavia.mticket;

import android.net.Uri;

import java.util.UUID;

/**
 * Done and cancel URIs for a payment page: both lead back into RenteroActivity, they differ in
 * the path ("done" or "cancel") and share one random id.
 */
public final class UriPairs {

    private static final String DONE = "done";
    private static final String CANCEL = "cancel";

    public static final class Pair {
        private final Uri done;
        private final Uri cancel;

        Pair(Uri done, Uri cancel) {
            this.done = done;
            this.cancel = cancel;
        }

        public Uri done() {
            return done;
        }

        public Uri cancel() {
            return cancel;
        }
    }

    private UriPairs() {
    }

    public static Pair create(String scheme) {
        String id = UUID.randomUUID().toString();
        return new Pair(build(scheme, DONE, id), build(scheme, CANCEL, id));
    }

    private static Uri build(String scheme, String kind, String id) {
        return new Uri.Builder().scheme(scheme).authority("payment").appendPath(kind).appendPath(id).build();
    }

    /** The cancel URI of the pair a done URI belongs to, or null for another URI. */
    public static Uri cancelOf(Uri done) {
        if (!"payment".equals(done.getAuthority()) || done.getPathSegments().size() != 2
                || !DONE.equals(done.getPathSegments().get(0))) {
            return null;
        }
        return build(done.getScheme(), CANCEL, done.getPathSegments().get(1));
    }

    public static boolean isCancel(Uri uri) {
        return "payment".equals(uri.getAuthority()) && uri.getPathSegments().size() == 2
                && CANCEL.equals(uri.getPathSegments().get(0));
    }
}
