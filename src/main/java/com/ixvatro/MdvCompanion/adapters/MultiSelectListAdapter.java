/*
 * Shows string entries as rows with a checkbox, for picking several values from a list view.
 * entries holds the labels and entryValues the values, matched by index; checkControlList keeps
 * each row's checked state, seeded from selectedValues. Tapping a row flips its state, and
 * getSelectedValues builds the chosen values in entry order.
 */
package com.ixvatro.MdvCompanion.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvatro.MdvCompanion.R;

import java.util.ArrayList;

public class MultiSelectListAdapter extends BaseAdapter {
    Context context;
    private final int layoutId;
    ArrayList<String> entries;
    ArrayList<String> entryValues;
    ArrayList<String> selectedValues;
    /**
     * Per-row checked state. It is indexed like entries and sized by entryValues, so both lists
     * must have the same length and order.
     */
    boolean[] checkControlList;


    public MultiSelectListAdapter(@NonNull Context context, @LayoutRes int resource,ArrayList<String> entries,ArrayList<String> entryValues,ArrayList<String> selectedValues) {
      this.context=context;
      layoutId=resource;
      this.entries=entries;
      this.entryValues=entryValues;
      this.selectedValues=selectedValues;
      setUpCheckedList();

    }

    private void  setUpCheckedList(){
        checkControlList = new boolean[entryValues.size()];
        // A value listed twice just sets the same flag again.
        for (String selectedValue : selectedValues) {
             int index = entryValues.indexOf(selectedValue);
             // Skip selected values that are no longer offered as entries
             if (index >= 0) {
                 checkControlList[index]=true;
             }
        }
    }


    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {


        final String entry = entries.get(position);


        // Recycled views are reused. The checked state is read from checkControlList rather than
        // kept in the view, so a reused row shows the right state.
        if(convertView==null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);

        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

        name.setText(entry);
        checkBox.setChecked(checkControlList[position]);


        // The listener is set again on every bind so its captured position and checkBox belong to
        // the row now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                checkBox.setChecked(!checkBox.isChecked());
                checkControlList[position] = checkBox.isChecked();
            }
        });


        return convertView;
    }


    /**
     * Replaces the field with a new list rather than changing the one given to the constructor.
     * Example: entryValues [a, b, c] with flags [true, false, true] gives [a, c].
     */
    public ArrayList<String> getSelectedValues(){

        selectedValues=new ArrayList<>();
        for(int i = 0; i< entryValues.size(); i++){
            if(checkControlList[i]==true){

                selectedValues.add(entryValues.get(i));
            }
        }

        return selectedValues;
    }

}
