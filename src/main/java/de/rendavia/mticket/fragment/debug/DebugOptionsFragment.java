/*
 * Offers developer switches. A checkbox turns an XDebug cookie on or off through the static fields
 * of DebugSettings and shows the generated session name below it. Two text fields supply values
 * that open a product through RenteroLibrary.showProduct. Because the settings live in static
 * fields, they outlast this fragment and are put back into the checkbox on resume.
 */
package de.rendavia.mticket.fragment.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.RenteRoMobileShopRelationData;
import de.rendavia.mticket.RenteroLibrary;
import de.rendavia.ticketkauf.debug.DebugSettings;
import de.rentero.mobile.android.R;

import java.util.Random;

public class DebugOptionsFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = DebugOptionsFragment.class.getSimpleName();

    private CheckBox xdebugCookieCheckBox;
    private TextView xdebugCookieDescription;

    private EditText refEditText;
    private EditText pathEditText;
    private Button showProductButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_debug_options, container, false);

        xdebugCookieCheckBox = (CheckBox) view.findViewById(R.id.rentero_xdebug_cookie_checkbox);
        // The listener is registered before onResume runs, so setChecked there triggers
        // onCheckedChanged and the description is shown.
        xdebugCookieCheckBox.setOnCheckedChangeListener(this);

        xdebugCookieDescription = (TextView) view.findViewById(R.id.rentero_xdebug_cookie_description);

        refEditText = (EditText) view.findViewById(R.id.rentero_debug_ref);
        pathEditText = (EditText) view.findViewById(R.id.rentero_debug_path);
        showProductButton = (Button) view.findViewById(R.id.rentero_debug_showProduct);

        showProductButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        // This only ever checks the box, and setChecked(true) on a box that is already checked
        // fires no callback; when the setting is off the box is left as it is.
        if( DebugSettings.xdebugEnabled)
            xdebugCookieCheckBox.setChecked(true);
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.rentero_xdebug_cookie_checkbox) {

            if (isChecked) {
                DebugSettings.xdebugEnabled = true;
                // An existing session name is kept. A new one is "phpstorm" plus nextInt(900) +
                // 100, a number from 100 to 999: a draw of 0 gives phpstorm100 and 899 gives
                // phpstorm999.
                if (DebugSettings.xdebugSessionName == null)
                    DebugSettings.xdebugSessionName = "phpstorm" + (100 + new Random().nextInt(900));
            } else {
                DebugSettings.xdebugEnabled = false;
                // Turning the option off drops the name, so the next enable generates a new
                // number.
                DebugSettings.xdebugSessionName = null;
            }

            // The description is visible only while the option is enabled and a name exists.
            if (DebugSettings.xdebugEnabled && DebugSettings.xdebugSessionName != null) {
                xdebugCookieDescription.setText(DebugSettings.xdebugSessionName);
                xdebugCookieDescription.setVisibility(View.VISIBLE);
            } else {
                xdebugCookieDescription.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rentero_debug_showProduct) {

            // The texts are read at click time and captured as final values for the anonymous
            // relation data; empty fields pass empty strings.
            final String reference = refEditText.getText().toString();
            final String path = pathEditText.getText().toString();

            RenteroLibrary.showProduct(getActivity(), new RenteRoMobileShopRelationData() {

                @Override
                public String getTMSReference() {
                    return reference;
                }

                @Override
                public String getTMSPath() {
                    return path;
                }
            });

        }
    }
}
