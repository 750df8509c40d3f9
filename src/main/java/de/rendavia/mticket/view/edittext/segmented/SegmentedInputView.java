/*
 * Holds a configurable number of segment cells that together edit a comma-separated list of
 * values, revalidating on every edit and reporting the result through Callback2. configure builds
 * the cells, placing up to four in one row or, beyond four, stacking rows of four vertically, and
 * onMeasure then gives the last row's cells the first cell's width. Each cell reports typing back
 * here, which may move focus to an empty cell and then runs refreshState. setValue and getValue
 * translate between the string form and the cells, deduplicating and sorting on the way;
 * refreshState stays silent until setListener has supplied a listener.
 */
package de.rendavia.mticket.view.edittext.segmented;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.view.edittext.ValidatingEditText;
import de.rendavia.mticket.view.field.WrappedDialogField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public final class SegmentedInputView extends LinearLayout implements ValidatingEditText.TextListener, WrappedDialogField.Content {
    private int cellCount = 0;
    /**
     * Number of in-range, non-empty values needed before refreshState reports valid; cells at or
     * beyond this index show the optional hint.
     */
    private int minValid = 0;
    private Callback2 listener;
    private int minLength = 0;
    private int maxLength = 0;
    private final List<SegmentCell> cells = new ArrayList<>();
    /**
     * Number of rows of four; it is set only when configure uses the vertical layout, and
     * onMeasure does nothing while it is 0.
     */
    private int groupCount = 0;

    public SegmentedInputView(Context context) {
        super(context);
        setWillNotDraw(false);
        setLayoutParams(createCellParams());
        setOrientation(HORIZONTAL);
    }

    private static LayoutParams createCellParams() {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 shares a horizontal row's width equally among its cells.
        params.weight = 1f;
        return params;
    }

    public final void setListener(Callback2 listener) {
        this.listener = listener;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (cells.size() > 0 && groupCount > 0) {
            int width = cells.get(0).getMeasuredWidth();
            // Only the last row is adjusted: with 10 cells groupCount is 3 and i runs over 8 and
            // 9, which get the width measured for cell 0.
            for (int i = (groupCount - 1) * 4; i < Math.min(groupCount * 4, cellCount); i++) {
                // Comparing first keeps setLayoutParams, which requests a new layout, from running
                // again on every measure pass.
                if (i >= 0 && i < cells.size() && cells.get(i).getLayoutParams().width != width) {
                    LayoutParams params = createCellParams();
                    params.width = width;
                    cells.get(i).setLayoutParams(params);
                }
            }
        }
    }

    public final void configure(Window window, int minValid, int cellCount, int minLength,
                                int maxLength, String inputMode) {
        this.minValid = minValid;
        this.cellCount = cellCount;
        this.maxLength = maxLength;
        this.minLength = minLength;

        refreshState();
        // Earlier cells and views are discarded, so configure can rebuild the view, losing any
        // text entered before.
        cells.clear();
        removeAllViews();
        SegmentCell cell;
        if (cellCount <= 4) {
            setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < cellCount; i++) {
                // new view
                cell = new SegmentCell(getContext());
                cell.setWindow(window);
                cell.setLayoutParams(createCellParams());

                // configure
                cell.setTextListener(this);
                cell.configure(minLength, maxLength, inputMode);

                // hint
                if (i >= minValid) {
                    cell.showOptionalHint();
                }

                // add
                cells.add(i, cell);
                addView(cell, i);
            }
        } else {
            setOrientation(LinearLayout.VERTICAL);
            // Rounds up so a partial last row still gets its own group: 9 cells give ceil(2.25) =
            // 3 rows.
            groupCount = (int) Math.ceil(cellCount / 4D);
            for (int i = 0; i < cellCount; i++) {
                cell = new SegmentCell(getContext());
                cell.setWindow(window);
                cell.setLayoutParams(createCellParams());
                cell.setTextListener(this);
                cell.configure(minLength, maxLength, inputMode);
                cell.setGravity(Gravity.CENTER);
                if (i >= minValid) {
                    cell.showOptionalHint();
                }
                cells.add(i, cell);
            }
            // lay the cells out in rows of four
            for (int i = 0; i < groupCount; i++) {
                LinearLayout group = new LinearLayout(getContext());
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER_HORIZONTAL;
                group.setLayoutParams(params);
                // Row i holds cells from i*4 up to but excluding the smaller of (i+1)*4 and
                // cellCount.
                for (int j = i * 4; j < Math.min((i + 1) * 4, cellCount); j++) {
                    if (j >= 0 && j < cells.size()) {
                        group.addView(cells.get(j));
                    }
                }
                addView(group);
            }
        }
    }

    /**
     * Returns the text of non-empty cells in cell order; empty cells are skipped, so positions are
     * not kept.
     */
    private List<String> collectValues() {
        List<String> input = new ArrayList<>();
        if (cells.size() > 0) {
            for (SegmentCell cell : cells) {
                if (cell.getInputText().length() > 0) {
                    input.add(cell.getInputText().toString());
                }
            }
        }
        return input;
    }

    private void setCellValue(int index, String val) {
        if (cells.size() > index) {
            // The listener is detached while the text is set so this view does not react to its
            // own change with focus moves or revalidation.
            cells.get(index).setTextListener((ValidatingEditText.TextListener) null);
            cells.get(index).setInputText(val);
            cells.get(index).setTextListener(this);
        }
    }

    /**
     * resets all cells to empty
     */
    private void clearCells() {
        for (int i = 0; i < cells.size(); i++) {
            setCellValue(i, null);
        }
    }

    /**
     * normalizes values: removes duplicates and sorts values
     *
     * @return sorted and distinct list of values
     */
    public static List<String> normalizeValues(List<String> values) {
        List<String> normalized = null;
        if (values != null) {
            // LinkedHashSet drops duplicates, then the list is sorted in natural String order,
            // e.g. [b, a, b] becomes [a, b]; a null input yields null.
            normalized = new ArrayList<>(new LinkedHashSet<>(values));
            BackendManager.getInstance();
            Backend.isSortingEnabled();
            Collections.sort(normalized);
        }
        return normalized;
    }

    private void onCharTyped(String text) {
        // Acts only when the edited text has exactly maxLength characters; focus then goes to the
        // first empty cell from the start, which may lie before the edited one.
        if (text.length() == maxLength) {
            for (int i = 0; i < cells.size(); i++) {
                if (cells.get(i).getInputText().length() == 0) {
                    cells.get(i).requestFocus();
                    return;
                }
            }
        }
    }

    /**
     * Values with length within [minLength, maxLength] count as correct, others as overflow; input
     * is valid when maxLength is 0, or when at least minValid are correct and none overflow.
     * Example: minValid 2, limits 3..5, values "ABC" and "AB" give correct 1, overflow 1, so
     * onInvalid.
     */
    public final void refreshState() {
        if (listener != null) {
            if (cellCount > 0) {
                listener.onInputChanged();

                // get input
                List<String> input = collectValues();

                // validate
                int correct = 0;
                int overflow = 0;
                for (int i = 0; i < input.size(); i++) {
                    String item = input.get(i);
                    if (!(item.length() > maxLength || item.length() < minLength)) {
                        correct++;
                    } else if (item.length() > 0) {
                        overflow++;
                    }
                }

                if (maxLength == 0 || correct >= minValid && overflow == 0) {
                    listener.onValid();
                } else {
                    listener.onInvalid();
                }
            } else {
                // With no cells configured the view reports both empty and invalid.
                listener.onEmpty();
                listener.onInvalid();
            }
        }
    }

    /**
     * Fills cells from the start; with normalized false the values are first deduplicated and
     * sorted. When there are more values than cells the surplus is dropped, except that with
     * exactly two cells the second shows the last value, e.g. [a, b, c] into two cells gives a and
     * c.
     */
    public final void setValues(List<String> values, boolean normalized) {
        clearCells();

        if (!normalized) {
            values = normalizeValues(values);
        }
        if (cells == null || cells.size() >= values.size()) {
            clearCells();

            for (int i = 0; i < cells.size(); i++) {
                // Empty strings are skipped, leaving that cell blank.
                if (values.size() > i && values.get(i).length() > 0) {
                    setCellValue(i, values.get(i));
                }
            }
        } else {
            for (int i = 0; i < cells.size(); i++) {
                setCellValue(i, values.get(i));
            }
            if (cells.size() == 2) {
                setCellValue(1, values.get(values.size() - 1));
            }
        }
    }

    @Override
    public final void setValue(String value) {
        if (value == null) {
            setValues(new ArrayList<String>(), true);
        } else {
            // split string
            String[] parts = value.split(",");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = parts[i].trim();
            }
            setValues(Arrays.asList(parts), false);
        }
    }

    @Override
    public final String getValue() {
        // Cells holding B, A, B give [A, B] and then "A, B" once the brackets of List.toString are
        // cut off; the cells are rewritten with this list, so gaps close up and values appear
        // sorted.
        List<String> values = normalizeValues(collectValues());
        setValues(values, true); // remove empty items
        String tmp = values.toString();
        return tmp.substring(1, tmp.length() - 1);
    }

    public final ArrayList<String> getValues() {
        ArrayList<String> input = new ArrayList<>();
        if (cells != null && cells.size() > 0) {
            for (SegmentCell cell : cells) {
                String text = cell.getInputText().toString();

                // Unlike collectValues, this keeps empty cells when minLength or maxLength is 0
                // and drops cells outside the limits, without deduplicating or sorting.
                if ((text.length() <= maxLength && text.length() >= minLength) || maxLength == 0) {
                    input.add(cell.getInputText().toString());
                }

            }
        }
        return input;
    }


    @Override
    public final void onTextEntered(String text) {
        // Both text callbacks behave the same: move focus when the cell is full, then revalidate.
        onCharTyped(text);
        refreshState();
    }

    @Override
    public final void onTextChanged(String text) {
        onCharTyped(text);
        refreshState();
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final void reset() {
        if (cells != null && cells.size() > 0) {
            // Only the first cell is reset; the others keep their contents.
            cells.get(0).reset();
        }
    }

    // callback interface
    public interface Callback2 {
        void onEmpty();

        void onInputChanged();

        void onValid();

        void onInvalid();
    }
}
