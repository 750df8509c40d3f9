/*
 * Backs a ListView of locations with live distances and compass arrows. When selected items exist,
 * a selection headline and those items come first, then a search headline before the main items;
 * updateRow maps adapter positions back to item indices. Distance and bearing from the current
 * location are computed lazily per item and cached in angles until setLocation or
 * notifyDataSetChanged clears them. Accelerometer and magnetometer listeners stay registered only
 * while a location, a non-empty range and enabled updates coincide. Each fresh reading pair yields
 * a device azimuth, and visible rows are then redrawn in place at most every 80 ms.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.location.LocationData;
import de.rendavia.mticket.ui.util.SpannableHelper;
import de.rendavia.mticket.ui.util.StringUtils;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BearingListAdapter extends BaseAdapter implements SensorEventListener {
    private static final String TAG = BearingListAdapter.class.getSimpleName();

    private final Context context;
    private final int layoutResId;
    private final ArrayList<LocationData> items;
    private final ForegroundColorSpan descriptionSpan;
    private final WindowManager windowManager;

    private final SpannableStringBuilder reusableBuilder = new SpannableStringBuilder();

    /**
     * Display rotation in radians (0, π/2, π or 3π/2), subtracted from every arrow angle.
     */
    private float screenRotation;
    /**
     * Latest raw readings, copied out of each SensorEvent; rotationMatrix and orientation below
     * are reused outputs, so no arrays are allocated per event.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] geomagneticValues = new float[3];
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    /**
     * Scratch output of Location.distanceBetween: [0] is the distance in meters, [1] the initial
     * bearing in degrees.
     */
    private final float[] distanceResults = new float[2];

    /**
     * 0 means no listeners are registered, 1 means a sensor was missing (registerSensors does not
     * retry until unregisterSensors resets it), and 2 means both listeners are registered.
     */
    private int sensorState = 0;
    /**
     * Bit 1 marks a fresh accelerometer reading, bit 2 a fresh magnetic reading, and bit 4 that
     * orientation holds a computed azimuth; bit 4 stays set until unregisterSensors.
     */
    private int sensorFlags = 0;

    /**
     * elapsedRealtime in milliseconds of the last sensor-driven row refresh, used to throttle
     * redraws.
     */
    private long lastOrientationUpdate = 0;

    private Location currentLocation = null;
    /**
     * Two slots per item index: [2i] is the distance and [2i+1] the bearing; a negative distance
     * means not yet computed.
     */
    private float[] angles;

    /**
     * Item indices in [rangeStart, rangeEnd) get distances and arrows; rows outside show neither.
     */
    private int rangeStart = 0;
    private int rangeEnd = Integer.MAX_VALUE;

    private ListView listView = null;
    private List<LocationData> selectedItems;

    private CharSequence selectionHeadline;
    private CharSequence searchHeadline;

    private boolean sensorUpdatesEnabled = true;


    /**
     * Both lists are required; angles starts with two slots per item, all -1, so every distance is
     * computed on first display.
     */
    public BearingListAdapter(Context context, int layoutResId, ArrayList<LocationData> items,
                              ArrayList<LocationData> selectedItems) {
        super();

        if (items == null) {
            throw new NullPointerException();
        }

        if (selectedItems == null) {
            throw new NullPointerException();
        }

        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
        this.selectedItems = selectedItems;

        int descriptionColor = UiUtils.getThemeColor(context, R.attr.rentero_text_color_description);
        descriptionSpan = new ForegroundColorSpan(descriptionColor);
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        angles = new float[this.items.size() << 1];


        selectionHeadline = context.getText(R.string.rentero_headline_selection_via);
        searchHeadline = context.getText(R.string.rentero_headline_search_candidates);

        Arrays.fill(angles, -1.0f);
    }

    /**
     * Removes the listener from every sensor and resets state and flags, so arrows hide until a
     * fresh reading pair arrives and the next registerSensors tries again even after a missing
     * sensor.
     */
    public final void unregisterSensors() {
        SensorManager sman = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sman.unregisterListener(this);

        sensorState = 0;
        sensorFlags = 0;
    }

    public final void registerSensors() {
        // Clamps the range to existing items; with 12 items and the default range this gives [0,
        // 12).
        final int min = Math.max(rangeStart, 0);
        final int max = Math.min(rangeEnd, items.size());

        if (max > min && currentLocation != null && sensorUpdatesEnabled) {
            // State 1 is not retried and state 2 is already registered, so only state 0 registers.
            if (sensorState == 0) {
                SensorManager sman = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                List<Sensor> magnetics = sman.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                if (magnetics == null || magnetics.size() <= 0) {
                    LogCat.e(TAG, "initSensor: could not find compass");
                    sensorState = 1;
                } else {
                    // The sampling period is in microseconds: 100000 requests about one reading
                    // every 100 ms.
                    sman.registerListener(this, magnetics.get(0), 100000);

                    List<Sensor> accelerometers = sman.getSensorList(Sensor.TYPE_ACCELEROMETER);
                    if (accelerometers == null || accelerometers.size() <= 0) {
                        LogCat.e(TAG, "initSensor: could not find accelerometer");

                        // The magnetic listener was already registered, so it is removed to avoid
                        // a half-working setup.
                        sman.unregisterListener(this);
                        sensorState = 1;
                    } else {
                        sman.registerListener(this, accelerometers.get(0), 100000);

                        sensorState = 2;
                    }
                }
            }
        } else {
            // Without a location, items in range or enabled updates, the listeners are dropped.
            if (sensorState == 2) {
                unregisterSensors();
            }
        }
    }

    /**
     * A null location unregisters the sensors and hides all distances on the next row update.
     */
    public final void setLocation(Location location) {
        currentLocation = location;

        // distance and bearing are cached per item, so both halves must be reset
        Arrays.fill(angles, 0, Math.min(items.size() << 1, angles.length), -1.0f);

        registerSensors();
        refreshVisibleRows();
    }

    public final void setListView(ListView lv) {
        listView = lv;
    }

    /**
     * Keeps angles between two and eight slots per item. It grows when too short and shrinks once
     * it exceeds 32 slots and four times the need; for example, 10 items with 100 slots get 20.
     */
    @Override
    public void notifyDataSetChanged() {
        final int len = angles.length;
        final int cnt = items.size();
        if (len < (cnt << 1) ||
                (len > 32 && len > (cnt << 3))) {
            angles = new float[cnt << 1];
        }
        // Item positions may have changed, so every cached distance is invalidated.
        Arrays.fill(angles, 0, cnt << 1, -1.0f);
        super.notifyDataSetChanged();
    }

    /**
     * Changing the range can start or stop the sensor listeners; rows are not refreshed here.
     */
    public final void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;

        registerSensors();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The copies keep the readings after the callback returns.
                System.arraycopy(event.values, 0, accelerometerValues, 0, 3);
                sensorFlags |= 1;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD: {
                System.arraycopy(event.values, 0, geomagneticValues, 0, 3);
                sensorFlags |= 2;
                break;
            }
            default:
                LogCat.e(TAG, "onSensorChanged: unknown sensor: " + event.sensor.getType());
                break;
        }

        // A new azimuth needs one fresh reading from each sensor; clearing bits 1 and 2 makes the
        // next computation wait for a new pair.
        if ((sensorFlags & 3) == 3) {
            sensorFlags &= ~3;
            // getRotationMatrix returns false when no matrix can be derived, leaving the previous
            // azimuth and rotation in place.
            if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, geomagneticValues)) {
                int rot = windowManager.getDefaultDisplay().getRotation();
                float angle;
                // Maps display rotation to radians, e.g. ROTATION_90 gives π/2; unknown values
                // fall back to 0 with a warning.
                switch (rot) {
                    case Surface.ROTATION_0:
                        angle = 0.0f;
                        break;
                    case Surface.ROTATION_90:
                        angle = (float) Math.PI * (1.0f / 2.0f);
                        break;
                    case Surface.ROTATION_180:
                        angle = (float) Math.PI * 1.0f;
                        break;
                    case Surface.ROTATION_270:
                        angle = (float) Math.PI * (3.0f / 2.0f);
                        break;
                    default:
                        angle = 0.0f;
                        LogCat.w(TAG, "screenRotationToAngle: invalid rotation: " + rot);
                        break;
                }
                screenRotation = angle;
                sensorFlags |= 4;

                // orientation[0] is the azimuth in radians that updateRow subtracts.
                SensorManager.getOrientation(rotationMatrix, orientation);

                final long updateTime = SystemClock.elapsedRealtime();
                // Throttles redraws to one per 80 ms: after an update at 1000 ms, a reading at
                // 1050 ms is skipped and one at 1081 ms refreshes.
                if (updateTime > lastOrientationUpdate + 80 && currentLocation != null) {
                    refreshVisibleRows();
                    lastOrientationUpdate = updateTime;
                }
            }
        }
    }

    /**
     * Updates bound rows in place, so arrow changes avoid a full list rebind.
     */
    private void refreshVisibleRows() {
        final ListView lv = listView;

        if (lv == null) {
            // Calls the base method, not this class's override, so cached distances survive.
            super.notifyDataSetChanged();
        } else {
            final int firstVis = lv.getFirstVisiblePosition();
            final int visCnt = lv.getChildCount();
            // Limits the loop to children that map to adapter positions.
            final int cnt = Math.min(visCnt, getCount() - firstVis);

            for (int idx = 0; idx < cnt; ++idx) {
                final View row = lv.getChildAt(idx);
                if (row == null) {
                    continue;
                }

                final Object holder = row.getTag();
                if (!(holder instanceof ItemViewHolder)) {
                    continue;
                }

                // Passing false leaves the distance text alone unless the distance has to be
                // computed.
                updateRow(idx + firstVis, (ItemViewHolder) holder, false);
            }
        }
    }

    private void updateRow(int pos, ItemViewHolder holder, boolean updateDistance) {
        if (selectedItems.size() > 0) {
            // Converts an adapter position to an item index: with 3 selected items, position 5
            // becomes 0, while selected rows and headlines turn negative and get no distance.
            pos -= (selectedItems.size() + 2);
        }
        final TextView tv = holder.distanceText;
        final BearingImageView direction = holder.directionImage;
        boolean ok = false;
        if (pos >= 0) {
            final LocationData item = items.get(pos);
            final Location location = this.currentLocation;
            float distance;
            float bearing;

            // A distance needs the item in range, a known location and a valid item.
            if (pos >= rangeStart && pos < rangeEnd && location != null && item.isValid()) {
                tv.setVisibility(View.VISIBLE);
                final float[] values = this.angles;

                if ((distance = values[pos << 1]) < 0.0f) {
                    final float[] results = this.distanceResults;
                    Location.distanceBetween(location.getLatitude(),
                            location.getLongitude(),
                            item.getLatitude(),
                            item.getLongitude(),
                            results);
                    // Clamping to 0 keeps a stored value from looking like the negative uncomputed
                    // marker.
                    distance = Math.max(results[0], 0.0f);
                    bearing = results[1];
                    values[pos << 1] = distance;
                    values[(pos << 1) + 1] = bearing;
                    updateDistance = true;
                } else {
                    bearing = values[(pos << 1) + 1];
                }
                if (updateDistance) {
                    // Rounds to whole meters, e.g. 1234.6 gives 1235m.
                    tv.setText(Math.round(distance) + "m");
                }

                // The arrow needs a computed azimuth and a distance above half the location
                // accuracy; with an accuracy of 20 m, items within 10 m show no arrow.
                if ((sensorFlags & 4) != 0 && distance > (location.getAccuracy() / 2.0f)) {
                    direction.setVisibility(View.VISIBLE);
                    // The bearing in radians relative to where the screen points; e.g. a bearing
                    // of 90° with azimuth π/2 and rotation 0 gives 0.
                    direction.setBearing((float) Math.toRadians(bearing) - orientation[0] - screenRotation);
                } else {
                    direction.setVisibility(View.INVISIBLE);
                }
                ok = true;
            }
        }
        // GONE instead of INVISIBLE collapses the space on rows without a distance.
        if (!ok) {
            tv.setVisibility(View.GONE);
            direction.setVisibility(View.GONE);
        }
    }

    /**
     * For example, 3 selected items and 10 items give 15 rows.
     */
    @Override
    public int getCount() {
        // + 2 for the selection and search candidates headlines
        return selectedItems.size() > 0 ? selectedItems.size() + 2 + items.size() : items.size();
    }

    /**
     * Position 0 is the selection headline, followed by the selected items, the search headline
     * and then items; without selected items, positions map straight to items. With 2 selected,
     * position 3 is the search headline and 4 is items[0].
     */
    @Override
    public Object getItem(int position) {
        final int selectedSize = selectedItems.size();
        if (selectedSize > 0) {
            if (position == 0) {
                return selectionHeadline;
            }
            position--;
            if (position < selectedSize) {
                return selectedItems.get(position);
            }
            position -= selectedSize;
            if (position == 0) {
                return searchHeadline;
            }
            position--;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 0 for location rows and 1 for headline strings, matching the two types from
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(final int position) {
        final Object item = getItem(position);

        return item instanceof LocationData ? 0 : 1;
    }

    /**
     * Headlines are not clickable.
     */
    @Override
    public boolean isEnabled(final int position) {
        final Object item = getItem(position);

        return item instanceof LocationData;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Object item = getItem(position);
        if (item instanceof LocationData) {
            final Object tag = convertView != null ? convertView.getTag() : null;
            ItemViewHolder holder;
            // A recycled view is reused only if its tag holds the matching holder type.
            if (!(tag instanceof ItemViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) tag;
            }
            final LocationData locationItem = (LocationData) item;
            TextView tvContent = holder.contentText;

            // One builder is shared across calls and reset each time, so it is rebuilt before
            // every setText.
            SpannableStringBuilder builder = SpannableHelper.reset(reusableBuilder);
            builder.append(locationItem.getName());

            if (StringUtils.isNotEmpty(locationItem.getRegion())) {
                builder.append("\n");
                int start = builder.length();
                builder.append(locationItem.getRegion());
                // The region goes on a second line in the description color and secondary style.
                builder.setSpan(descriptionSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(SpannableHelper.SECONDARY_STYLE, start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvContent.setText(builder);

            // Passing true forces the distance text to be written, since a recycled row may still
            // show another item's distance.
            updateRow(position, holder, true);
        } else if (item instanceof CharSequence) {
            final Object tag = convertView != null ? convertView.getTag() : null;
            CategoryViewHolder holder;
            if (!(tag instanceof CategoryViewHolder)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fragment_productlist_category, parent, false);
                holder = new CategoryViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) tag;
            }
            holder.label.setText((CharSequence) item);
        } else {
            // Any other item type is unexpected.
            throw new IllegalStateException();
        }

        return convertView;
    }


    /**
     * Takes effect on the next registerSensors call, for example through setLocation or setRange.
     */
    public final void setSensorUpdatesEnabled(boolean enabled) {
        this.sensorUpdatesEnabled = enabled;
    }

    public final void setSelectionHeadline(CharSequence headline) {
        this.selectionHeadline = headline;
    }

    /**
     * True for positions 1 to selectedSize, the selected item rows after the headline.
     */
    public final boolean isSelectedItemPosition(int position) {
        final int selectedSize = selectedItems.size();
        if (selectedSize > 0 && position > 0 && position < selectedSize + 1) {
            return true;
        }

        return false;
    }

    /**
     * Excludes the search headline; e.g. 3 selected items give 4, and none gives 0.
     */
    public final int getHeaderCount() {
        int headerCount = 0;
        if (selectedItems.size() > 0) {
            // selection headline plus the selected items
            headerCount = selectedItems.size() + 1;
        }

        return headerCount;
    }


    private static final class ItemViewHolder {
        public final TextView contentText;
        public final TextView distanceText;
        public final BearingImageView directionImage;

        public ItemViewHolder(View view) {
            contentText = (TextView) view.findViewById(R.id.rentero_tv_content);
            distanceText = (TextView) view.findViewById(R.id.rentero_tv_distance);
            directionImage = (BearingImageView) view.findViewById(R.id.rentero_img_direction);
        }
    }

    /**
     * The inflated headline layout is itself the TextView.
     */
    private final class CategoryViewHolder {
        public final TextView label;

        public CategoryViewHolder(View view) {
            label = (TextView) view;
        }
    }

}
