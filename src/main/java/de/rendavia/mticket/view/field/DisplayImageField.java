/*
 * Shows an image decoded from the Base64 value, with the element's label in the text view beside
 * it. The image view is kept from createViewHolder so onBind can set the picture, and hasValue
 * tells whether a picture could be made.
 */
package de.rendavia.mticket.view.field;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.view.FieldItemView;
import de.rendavia.mticket.view.holder.FieldViewHolder;
import de.rendavia.mticket.view.holder.SimpleViewHolder;
import de.rentero.mobile.android.R;

/**
 * An image (the value, Base64 coded) with the label beside it.
 */
public class DisplayImageField extends DisplayTextField {

    private static final String TAG = DisplayImageField.class.getSimpleName();

    private ImageView image;

    public DisplayImageField(FieldItemView item) {
        super(item);
    }

    @Override
    protected FieldViewHolder createViewHolder(LayoutInflater inflater, BlockElement element) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.rentero_layoutfield_icon, getItemView(), false);
        image = (ImageView) root.findViewById(R.id.img_icon);
        ((TextView) root.findViewById(R.id.tv_hint)).setText(element.getLabel());
        return new SimpleViewHolder(root);
    }

    @Override
    protected void onBind(FieldViewHolder viewHolder, String content, int type) {
        Bitmap bitmap = null;
        if (content != null) {
            // Malformed Base64 throws IllegalArgumentException, which is logged and leaves no
            // bitmap; bytes that are not an image make decodeByteArray return null.
            try {
                byte[] data = Base64.decode(content, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IllegalArgumentException e) {
                LogCat.stackTrace(TAG, e);
            }
        }
        // A null bitmap clears the image, so a bad or missing value removes an earlier picture,
        // and hasValue is true only when decoding worked.
        image.setImageBitmap(bitmap);
        hasValue = bitmap != null;
    }
}
