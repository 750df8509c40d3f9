/*
 * Lets the user request a receipt for one purchase, either by email or through the other delivery
 * option. onCreate looks up the ticket metadata for the purchase id passed in the arguments.
 * onCreateView prefills the email with the session username for user/password sessions and ties
 * the email group's visibility to the radio selection. onClick sends a SendRequest for that single
 * purchase and reads the first returned item. A link is queued with DownloadManager, with a Basic
 * auth header when a stored credential matches and an Accept-Language header; any text is shown in
 * a dialog and the fragment closes.
 */
package de.rendavia.mticket.fragment.receipt;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.MobileShopSession;
import de.rendavia.android.libesp.exception.MissingUsernameException;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.database.DatabaseProvider;
import de.rendavia.mticket.model.auth.AuthCredential;
import de.rendavia.mticket.model.receipt.ReceiptItem;
import de.rendavia.mticket.model.receipt.ReceiptRequestBody;
import de.rendavia.mticket.model.receipt.ReceiptResponse;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.repository.auth.CredentialRepository;
import de.rendavia.mticket.storage.TicketMetaDao;
import de.rendavia.mticket.request.receipt.SendRequest;
import de.rentero.mobile.android.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiptFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * The key is prefixed with the class name so it cannot clash with other argument keys in the
     * bundle.
     */
    public static final String PURCHASE_ID_KEY = ReceiptFragment.class.getName() + ".PURCHASE_ID";
    public static final String TAG = ReceiptFragment.class.getSimpleName();

    private TextView emailText;
    private View emailGroup;
    private RadioGroup deliveryRadioGroup;

    private BaseTicketMeta ticketMeta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry PURCHASE_ID_KEY; a fragment created without arguments fails
        // here.
        String purchaseId = getArguments().getString(PURCHASE_ID_KEY);

        TicketMetaDao dao = new TicketMetaDao(getActivity(), DatabaseProvider.getInstance(getActivity()));
        // Looked up once; onClick dereferences ticketMeta, so a matching record must be found
        // here.
        ticketMeta = dao.findByPurchaseId(purchaseId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.rentero_fragment_receipt, container, false);

        deliveryRadioGroup = (RadioGroup) view.findViewById(R.id.grp_radio);
        deliveryRadioGroup.setOnCheckedChangeListener(this);
        emailGroup = view.findViewById(R.id.grp_email);
        emailText = (TextView) view.findViewById(R.id.tv_email);
        // The username is copied into the email field only for user/password sessions; if none is
        // stored, the exception leaves the field empty.
        if (MobileShopSession.getAuthType(getActivity()) == MobileShopAuthType.USER_PASSWORD) {
            try {
                emailText.setText(MobileShopSession.getUsername(mActivity));
            } catch (MissingUsernameException e) {
                // no username available, the field stays empty
            }
        }
        view.findViewById(R.id.btn_continue).setOnClickListener(this);
        // Registering a listener does not report the current selection, so it is called once by
        // hand to set the initial visibility of the email group.
        onCheckedChanged(deliveryRadioGroup, deliveryRadioGroup.getCheckedRadioButtonId());
        return view;
    }

    @Override
    protected void setupNavigation() {
        getNavigationController().reset();
        getNavigationController().setTitle(R.string.rentero_request_receipt_title);
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The receipt screen can be opened without logging in.
        return false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than rad_email, including -1 when nothing is checked, hides the email
        // group.
        emailGroup.setVisibility(checkedId == R.id.rad_email ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_continue) {
            String purchaseId = ticketMeta.getPurchaseId();
            ReceiptRequestBody requestBody;
            // The email text is read only when the email option is selected; otherwise the body is
            // built without an address.
            if (deliveryRadioGroup.getCheckedRadioButtonId() == R.id.rad_email) {
                String email = emailText.getText().toString();
                requestBody = new ReceiptRequestBody(email);

            } else {
                requestBody = new ReceiptRequestBody();
            }

            // Build SendRequest
            ArrayList<String> purchaseIds = new ArrayList<>(1);
            // Exactly one purchase id is sent, which is why onSuccess reads only the first receipt
            // item.
            purchaseIds.add(purchaseId);
            requestBody.setPurchaseIds(purchaseIds);

            SendRequest sendRequest = new SendRequest(getActivity(), requestBody);
            // The dialog is dismissed in the task's onReset.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getText(R.string.rentero_request_receipt_title), getText(R.string.rentero_receipt_requesting_msg));
            new AbstractRequestTask(mActivity, mActivity, mActivity) {
                @Override
                protected void onSuccess(Object result) {
                    // The cast assumes the task delivers a ReceiptResponse for a SendRequest.
                    ReceiptResponse response = (ReceiptResponse) result;
                    // Get first item (we just send one purchase id to the server)
                    List<ReceiptItem> receiptItems = response.getItems();
                    // An empty item list shows a generic error and returns, leaving the screen
                    // open.
                    if (receiptItems.size() <= 0) {
                        // Display error message, if everything went wrong.
                        new AlertDialog.Builder(ReceiptFragment.this.getActivity())
                                .setTitle(R.string.error)
                                .setMessage(R.string.error_unknown_error_occured)
                                .setNegativeButton(R.string.dialog_set, null)
                                .show();
                        return;
                    }
                    ReceiptItem item = receiptItems.get(0);
                    String text = item.getText();
                    String linkToPdf = item.getLink();
                    // Link and text are handled independently, so a response may trigger a
                    // download, a message, both or neither.
                    if(linkToPdf != null){
                        // If we got a link, we need to schedule a download.
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(linkToPdf));

                        // If the link is malformed, url stays null and findByUrl is called with
                        // null.
                        URL url = null;
                        try {
                            url = new URL(linkToPdf);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        CredentialRepository repository = new CredentialRepository(ReceiptFragment.this.getContext(), DatabaseProvider.getInstance(ReceiptFragment.this.getContext()));
                        List<AuthCredential> credentialList = repository.findByUrl(url);
                        // The first matching credential is used, and its header value is Base64 of
                        // "username:password". For example, "a:b" encodes to "YTpi", giving "Basic
                        // YTpi". NO_WRAP keeps a line break out of the header.
                        if(credentialList.size() > 0) {
                            AuthCredential authCredential = credentialList.get(0);
                            request.addRequestHeader("Authorization", "Basic " + Base64.encodeToString((authCredential.getUsername() + ":" + authCredential.getPassword()).getBytes(), Base64.NO_WRAP));
                        }
                        // The customer language stored in preferences is sent, with "en" used when
                        // none is stored.
                        request.addRequestHeader("Accept-Language", PrefsHelper.getString(ReceiptFragment.this.getContext(), MobileShopPrefKey.CUSTOMER_LANGUAGE, "en"));

                        DownloadManager manager = (DownloadManager) ReceiptFragment.this.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        request.setTitle(ReceiptFragment.this.getText(R.string.rentero_receipt_notification_title));
                        // Notification visibility only exists from API level 11, so older devices
                        // keep the default.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        }
                        // The download runs in the system DownloadManager, so it goes on after
                        // this fragment is closed.
                        manager.enqueue(request);
                    }
                    if(text != null) {
                        // If the server returns a human readable text along with the link, we display it
                        new AlertDialog.Builder(ReceiptFragment.this.getActivity())
                                .setMessage(text)
                                .setPositiveButton(R.string.dialog_set, null)
                                .show();
                        // The dialog belongs to the activity, so it stays visible after the
                        // fragment is popped. When no text comes back, the screen stays open even
                        // if a download was queued.
                        ReceiptFragment.this.getFragmentManager().popBackStack();
                    }
                }

                @Override
                protected void onReset() {
                    // Dismisses the progress dialog created just before the task started.
                    progressDialog.dismiss();
                }
            }.execute(sendRequest);
        }
    }
}
