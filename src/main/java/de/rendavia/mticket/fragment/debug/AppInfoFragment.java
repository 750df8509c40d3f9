/*
 * Shows a debug page with build and backend details and lets the user send that text by e-mail.
 * onCreateView assembles one string from the app name and version, the revision, the build time,
 * the backend description, host and version, the client name, version and info, and presence
 * markers for optional libraries. It shows that string and stores it in versionInfo, which onClick
 * then shares.
 */
package de.rendavia.mticket.fragment.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.check.ClassAvailability;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.ui.util.AppNameProvider;
import de.rentero.mobile.android.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppInfoFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = AppInfoFragment.class.getSimpleName();

    private TextView versionText;
    private Button sendButton;

    /**
     * Holds the text built in onCreateView, so the send button shares exactly what is displayed.
     */
    private String versionInfo;

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_app_info, container, false);
        versionText = (TextView) view.findViewById(R.id.rentero_app_info_version);
        sendButton = (Button) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        Backend backend = BackendManager.getInstance();

        StringBuilder sb = new StringBuilder();
        sb.append(AppNameProvider.getAppName(getActivity())).append(" ").append(AppNameProvider.getAppVersion(getActivity())).append("\n");
        sb.append("Revision ").append(getActivity().getString(R.string.rentero_revision_mticket)).append("\n");

        // The build date resource is parsed with this fixed pattern and then reformatted in the
        // device locale's medium date and short time style.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date buildDate;
        try {
            buildDate = format.parse(getActivity().getString(R.string.rentero_build_date));
        } catch (ParseException e) {
            // If the resource does not match the pattern, the epoch (new Date(0)) is shown instead
            // and the error is logged, so the page still renders.
            buildDate = new Date(0);
            LogCat.e(TAG, "onCreateView Date ParseException" + e.getMessage());
        }
        sb.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(buildDate));
        sb.append("\n\n");
        sb.append(backend.getDescription()).append("\n");

        sb.append(backend.getHost()).append(" ").append(backend.getVersion()).append("\n\n");
        sb.append(Backend.getClientName()).append(" ").append(Backend.getClientVersion()).append("\n");

        sb.append(Backend.getClientInfo());

        // Library presence is checked by class name at runtime. A missing class appends "-" in
        // place of the name, keeping one line per entry.
        if (ClassAvailability.isAvailable("io.card.payment.CardIOActivity")) {
            sb.append("\n\ncard.io");
        } else {
            sb.append("\n\n-");
        }

        getContext();
        sb.append("\n-");

        if (ClassAvailability.isAvailable("com.paypal.android.lib.riskcomponent.RiskComponent")) {
            sb.append("\npaypal-magnes");
        } else {
            sb.append("\n-");
        }
        versionInfo = sb.toString();
        versionText.setText(versionInfo);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, AppNameProvider.getAppName(getActivity()) + " Version");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, versionInfo);
        // The message/rfc822 type narrows the chooser to apps that handle e-mail; the subject is
        // the app name followed by " Version".
        emailIntent.setType("message/rfc822");
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_send)));
    }
}
