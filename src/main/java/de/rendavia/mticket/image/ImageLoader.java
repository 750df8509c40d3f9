package de.rendavia.mticket.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import de.rendavia.mticket.check.RenteroLibraryFacade;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads images (payment logos) by name off the UI thread: an app drawable of that name, else the
 * shop resource with that key. Listeners hear when an image has arrived.
 */
public final class ImageLoader {

    /** Told when an image that was asked for has been loaded. */
    public interface ImageLoadListener {
        void onImageLoaded();
    }

    private static ImageLoader instance;

    private final Context context;
    private final HashMap<String, Drawable> cache = new HashMap<>();
    private final CopyOnWriteArraySet<ImageLoadListener> listeners = new CopyOnWriteArraySet<>();

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
    }

    public static synchronized ImageLoader getInstance() {
        return instance;
    }

    public void addListener(ImageLoadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ImageLoadListener listener) {
        listeners.remove(listener);
    }

    /** The image if it is loaded; else null, and it is loaded now (listeners are told). */
    public Drawable loadDrawable(final String name) {
        if (cache.containsKey(name)) {
            return cache.get(name);
        }
        cache.put(name, null);
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (id != 0) {
                    return context.getResources().getDrawable(id);
                }
                InputStream in = RenteroLibraryFacade.openResourceStream(context, name);
                if (in == null) {
                    return null;
                }
                try {
                    return Drawable.createFromStream(in, name);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null) {
                    cache.put(name, drawable);
                    for (ImageLoadListener listener : listeners) {
                        listener.onImageLoaded();
                    }
                }
            }
        }.execute();
        return null;
    }
}
