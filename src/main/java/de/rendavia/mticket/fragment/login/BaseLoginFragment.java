/*
 * Builds a login form whose username, password and button blocks are header views of one ListView,
 * with TConnect servers as the list rows, so the whole form scrolls as one list. A tap on login or
 * a matching IME action goes through onClick to onLogin, which validates the fields, disables the
 * form, saves the checkbox state and passes the credentials to the subclass's doLogin; the
 * subclass reports failure back through onWrongAuth, which enables the form again. A tap on a
 * server row opens ServerAuthFragment, and its result in onActivityResult starts a booking status
 * request whose success stores the tokens and calls onTConnectAuthorizeSuccessful.
 * setTConnectEnabled and setBuyAnonEnabled only take effect if they are called before onCreateView
 * reads them.
 */
package de.rendavia.mticket.fragment.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.android.libesp.MobileShopPrefKey;
import de.rendavia.android.libesp.exception.CredentialException;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.common.PrefsHelper;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.fragment.webview.done.DoneUrlFragment;
import de.rendavia.mticket.fragment.webview.server.ServerAuthFragment;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.model.account.UserResponse;
import de.rendavia.mticket.model.booking.BookingStatusRequestBody;
import de.rendavia.mticket.model.booking.BookingStatusResponse;
import de.rendavia.mticket.model.tconnect.TConnectServer;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.booking.BookingStatusRequest;
import de.rendavia.mticket.request.account.UserRequest;
import de.rendavia.mticket.tconnect.TConnectServerDao;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.util.Collections;
import java.util.List;

/**
 * Base class for fragments dealing with login.
 */
public abstract class BaseLoginFragment extends BuyFlowFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener {

    public static final String TAG = BaseLoginFragment.class.getSimpleName();

    /**
     * Request code given to CustomerDataFragment as target request, so a finished registration
     * comes back to onActivityResult and logs in.
     */
    public static final int REQUEST_REGISTRATION = 28;
    public static final int REQUEST_FIRST_SUB = 30;
    /**
     * Request code for ServerAuthFragment; onActivityResult uses it to read the TConnect
     * authorization result.
     */
    private static final int REQUEST_TCONNECT = 29;

    /**
     * Both bundle keys start with the full class name, so they cannot clash with keys that other
     * fragments write into the same saved state.
     */
    private static final String KEY_USERNAME = BaseLoginFragment.class.getName() + ".username";
    private static final String KEY_PASSWORD = BaseLoginFragment.class.getName() + ".password";

    /**
     * Custom ID for IME login button
     */
    protected static final int IME_ACTION_ID_CUSTOM = 101;

    protected CheckBox mCheckboxStayLoggedIn;
    protected EditText mEditTextUsername, mEditTextPassword;
    protected Button mButtonLogin, mButtonBuyAnon;
    protected TextView mButtonPasswordForgot, mButtonRegister;
    protected RelativeLayout mRelativeLayoutRegisterPassword;
    private TConnectServerAdapter mTConnectAdapter;
    private ListView mTConnectListView;
    /**
     * Remembered across view rebuilds: onCreateView ends with setViewEnabled(mViewEnabled), so a
     * form disabled during a running request stays disabled after its widgets are recreated.
     */
    private boolean mViewEnabled = true;
    /**
     * The username field is enabled only while this and mViewEnabled are both true, so
     * setViewEnabled(true) cannot unlock a name that was locked here.
     */
    private boolean mAllowNameChange = true;
    /**
     * Read only while the adapter is still null in onCreateView; changing it after the first view
     * was built has no effect on the server list.
     */
    private boolean mTConnectEnabled = false;
    private boolean mBuyAnonEnabled = false;

    /**
     * Tracking event names are this ident plus a suffix, e.g. "login" + ".login" gives the event
     * "login.login" for the login button.
     */
    private String mTrackScreenIdent = T_SCREEN_LOGIN;
    /**
     * A null suffix turns off tracking of the login button only; forgot-password and register
     * events are still sent.
     */
    private String mTrackLoginButtonSuffix = T_SUFFIX_BUTTON_LOGIN;

    private static final String T_SCREEN_LOGIN = "login";
    private static final String T_SUFFIX_BUTTON_LOGIN = ".login";
    private static final String T_SUFFIX_BUTTON_FORGOT_PASSWORD = ".forgot-password";
    private static final String T_SUFFIX_BUTTON_REGISTER = ".sign-up";

    public BaseLoginFragment() {
        super();
    }

    public BaseLoginFragment(CartContextProvider cartContext) {
        super(cartContext);
    }

    /**
     * Stored under CHECKBOX_LOGIN; onCreateView reads it back as the checkbox's initial state,
     * with true when nothing was stored yet.
     */
    protected void saveCheckboxState(boolean isChecked) {
        PrefsHelper.setBoolean(this.getActivity(), MobileShopPrefKey.CHECKBOX_LOGIN, isChecked);
    }

    /**
     * Focus moves to the login button first so the password field no longer holds the cursor; the
     * keyboard is then hidden through the password field's window token, which belongs to the same
     * window as the form.
     */
    protected void hideVirtualKeyboard() {
        mButtonLogin.requestFocus();
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Called from onClick after the form was disabled and the loading indicator turned on, so an
     * implementation has to restore both itself when it ends.
     */
    protected abstract void doAnonymousPurchase();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The adapter is built once per fragment instance and kept across view rebuilds; onDestroy
        // clears it, so the server query runs only on the first view creation.
        if (mTConnectAdapter == null) {
            if (mTConnectEnabled) {
                BackendManager.getInstance();
                Backend.logTConnectLoginShown();
            }
            // list will be hidden if no TConnect server available: the servers come from the
            // manifest sync (table tconnect_server)
            final List<TConnectServer> tConnectServer = mTConnectEnabled
                    ? new TConnectServerDao(getContext()).queryAll(null, true, null) : Collections.<TConnectServer>emptyList();

            BackendManager.getInstance();
            Backend.logLoginShown();

            // Without servers every isEmpty() check below treats TConnect as unavailable: hint and
            // first divider are hidden.
            mTConnectAdapter = new TConnectServerAdapter(getContext(), tConnectServer);
        }

        final View v = inflater.inflate(R.layout.rentero_fragment_login, container, false);
        // t-connnect
        mTConnectListView = (ListView) v.findViewById(R.id.listview);
        // Headers are inflated with the list as parent for layout parameters but not attached;
        // they are added before setAdapter, which older Android versions require for header views.
        ViewGroup headerUsername = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_username, mTConnectListView, false);
        ViewGroup headerPassword = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_password, mTConnectListView, false);
        ViewGroup headerMain = (ViewGroup) inflater.inflate(R.layout.rentero_fragment_login_main, mTConnectListView, false);
        mTConnectListView.addHeaderView(headerUsername);
        mTConnectListView.addHeaderView(headerPassword);
        mTConnectListView.addHeaderView(headerMain);
        mTConnectListView.setAdapter(mTConnectAdapter);
        mTConnectListView.setOnItemClickListener(this);
        // Dividers between the header blocks appear only when at least one server row follows
        // them.
        mTConnectListView.setHeaderDividersEnabled(!mTConnectAdapter.isEmpty());

        mEditTextUsername = (EditText) headerUsername.findViewById(R.id.tv_username);
        mEditTextPassword = (EditText) headerPassword.findViewById(R.id.tv_password);

        mCheckboxStayLoggedIn = (CheckBox) headerMain.findViewById(R.id.chk_stay_logged_in);
        mButtonLogin = (Button) headerMain.findViewById(R.id.btn_login);
        mButtonPasswordForgot = (TextView) headerMain.findViewById(R.id.btn_forgot_password);
        mButtonRegister = (TextView) headerMain.findViewById(R.id.btn_register);
        mButtonBuyAnon = (Button) headerMain.findViewById(R.id.btn_buy_unregistered);

        // update seperator visibilities
        TextView tvTConnectText = (TextView) headerMain.findViewById(R.id.tv_tconnect_hint);
        View tvTConnectDivider = headerMain.findViewById(R.id.tv_tconnect_first_devider);
        TextView tvLoginText = (TextView) headerMain.findViewById(R.id.tv_login_hint);
        View tvLoginDivider = headerMain.findViewById(R.id.sep_alternatives);
        // Each of these views is looked up and skipped when the layout does not contain it.
        if (tvTConnectText != null) {
            tvTConnectText.setVisibility(mTConnectAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (tvTConnectDivider != null) {
            tvTConnectDivider.setVisibility(mTConnectAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        }
        if (tvLoginDivider != null) {
            // The separator stays visible when there are server rows or the anonymous purchase
            // option is on, and is hidden only when both are absent.
            tvLoginDivider.setVisibility(mTConnectAdapter.isEmpty() && !mBuyAnonEnabled ? View.GONE : View.VISIBLE);
        }
        if (tvLoginText != null) {
            // The login hint shows only when it has text and there are no servers; with even one
            // server row it is hidden although its text is set.
            tvLoginText.setVisibility(tvLoginText.getText().length() > 0 && mTConnectAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }


        // label the IME action of the password field with the login text
        mEditTextPassword.setImeActionLabel(getResources().getString(R.string.login_btn_login), IME_ACTION_ID_CUSTOM);

        // The IME action of the password field ends in onEditorAction, which forwards it to the
        // login button.
        mEditTextPassword.setOnEditorActionListener(this);

        if (mButtonLogin != null) {
            mButtonLogin.setOnClickListener(this);
        }
        // Whenever the layout has a forgot-password button it is hidden here, and no click
        // listener is set on it; the surrounding layout is centred so the remaining entries stay
        // centred.
        if (mButtonPasswordForgot != null) {
            BackendManager.getInstance();
            Backend.logForgotPasswordHidden();
            mButtonPasswordForgot.setVisibility(View.GONE);
            mRelativeLayoutRegisterPassword = (RelativeLayout) headerMain.findViewById(R.id.relative_layout_register_password);
            if (mRelativeLayoutRegisterPassword != null) {
                mRelativeLayoutRegisterPassword.setGravity(Gravity.CENTER);
            }
        }
        if (mButtonRegister != null) {
            BackendManager.getInstance();
            Backend.logRegisterButtonShown();
            mButtonRegister.setOnClickListener(this);
        }
        if (mButtonBuyAnon != null) {
            mButtonBuyAnon.setOnClickListener(this);
            mButtonBuyAnon.setVisibility(mBuyAnonEnabled ? View.VISIBLE : View.GONE);
        }
        if (mCheckboxStayLoggedIn != null) {
            // Falls back to true when the preference was never saved, so a first login starts with
            // the box checked.
            boolean defaultCheckboxState = PrefsHelper.getBoolean(mActivity, MobileShopPrefKey.CHECKBOX_LOGIN, true);

            BackendManager.getInstance();
            Backend.logStayLoggedInShown();
            mCheckboxStayLoggedIn.setChecked(defaultCheckboxState);
        }

        BackendManager.getInstance();
        Backend.logLoginShown();

        // load the stored username and restore entered text from a saved state
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setUserName();
                if (savedInstanceState != null) {
                    restoreTextViewInstanceState(savedInstanceState);
                }
            }
        });

        // Applies the remembered enabled state to the freshly inflated widgets.
        setViewEnabled(this.mViewEnabled);

        return v;
    }

    /**
     * Saves the entered username and password.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a visible fragment writes the keys; otherwise restore finds null and keeps the
        // stored username.
        if (isVisible()) {
            outState.putString(KEY_USERNAME, mEditTextUsername.getText().toString());
            outState.putString(KEY_PASSWORD, mEditTextPassword.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        // The adapter is removed from the facade's login listeners before the reference is
        // dropped, so no callback reaches an adapter of a destroyed fragment.
        if (mTConnectAdapter != null) {
            RenteroLibraryFacade.removeLoginListener
                    (mTConnectAdapter);
            mTConnectAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_REGISTRATION:
                // A successful registration logs in directly with the returned credentials,
                // without onLogin's validation or disabling of the form, and with the
                // stay-logged-in flag false.
                if (resultCode == Activity.RESULT_OK) {
                    doLogin(data.getStringExtra("customerUsername"), data.getStringExtra("customerPassword"), false);
                }
                break;

            case REQUEST_TCONNECT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String serverId = data.getStringExtra(ServerAuthFragment.EXTRA_SERVER_ID);
                    String authRequestCode = data.getStringExtra(ServerAuthFragment.EXTRA_REQUEST_CODE);
                    // The result carries either an authorization request code or an error pair;
                    // the error dialog appears only when both error and message are set, otherwise
                    // nothing is shown.
                    if (authRequestCode != null) {
                        executeTConnectAuthorizeRequest(serverId, authRequestCode);
                    } else {
                        String error = data.getStringExtra(ServerAuthFragment.EXTRA_ERROR);
                        String errorMessage = data.getStringExtra(ServerAuthFragment.EXTRA_ERROR_MESSAGE);
                        if (error != null && errorMessage != null) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.error)
                                    .setMessage(errorMessage)
                                    .setNeutralButton(R.string.dialog_set, null)
                                    .show();
                        }
                    }
                }
                break;

            default:
                // Other request codes are left to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void restoreTextViewInstanceState(Bundle savedInstanceState) {
        String username = savedInstanceState.getString(KEY_USERNAME);
        String password = savedInstanceState.getString(KEY_PASSWORD);

        // Either key is null when the fragment was not visible at save time; the cursor is placed
        // at the end of restored text.
        if (username != null) {
            mEditTextUsername.setText(username);
            mEditTextUsername.setSelection(username.length());
        }
        if (password != null) {
            mEditTextPassword.setText(password);
            mEditTextPassword.setSelection(password.length());
        }
    }

    /**
     * May be called before the view exists; the flag is then applied by setViewEnabled in
     * onCreateView.
     */
    public void setAllowNameChange(boolean allowNameChange) {
        this.mAllowNameChange = allowNameChange;
        if (mEditTextUsername != null) {
            this.mEditTextUsername.setEnabled(mViewEnabled && mAllowNameChange);
        }
    }

    /**
     * Fills in the username LoginHelper has stored; a CredentialException leaves the field empty
     * instead of failing view creation.
     */
    private void setUserName() {
        try {
            this.mEditTextUsername.setText(LoginHelper.getUsername(mActivity));
        } catch (CredentialException e) {
            this.mEditTextUsername.setText("");
        }
    }

    private void showRegisterFragment() {
        BackendManager.getInstance();
        Backend.logRegisterOpened();
        CustomerDataFragment fragment = new CustomerDataFragment();
        // The target fragment and REQUEST_REGISTRATION route the registration result back into
        // onActivityResult.
        fragment.setTargetFragment(this, REQUEST_REGISTRATION);
        getEosFragmentManager().addFragment(fragment, CustomerDataFragment.TAG);
    }

    protected void setViewEnabled(boolean isEnabled) {
        this.mViewEnabled = isEnabled;

        // A non-null username field is taken as the sign that the view exists; before that, only
        // the flag is stored and applied later by onCreateView.
        if (mEditTextUsername != null) {
            this.mEditTextUsername.setEnabled(mViewEnabled && mAllowNameChange);
            this.mEditTextPassword.setEnabled(mViewEnabled);
            this.mCheckboxStayLoggedIn.setEnabled(mViewEnabled);
            this.mButtonLogin.setEnabled(mViewEnabled);
            this.mButtonRegister.setEnabled(mViewEnabled);
            this.mButtonPasswordForgot.setEnabled(mViewEnabled);
            this.mButtonBuyAnon.setEnabled(mViewEnabled);
            if (mTConnectListView != null) {
                mTConnectListView.setEnabled(mViewEnabled);
            }
        }
    }

    /**
     * After the register entry is hidden the forgot-password text is centred on its own.
     */
    protected void hideRegisterButtons() {
        if (mButtonRegister != null) {
            mButtonRegister.setVisibility(View.GONE);

            if (mButtonPasswordForgot != null) {
                mButtonPasswordForgot.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Must be called before the first onCreateView, e.g. in onCreate as TicketSyncLoginFragment
     * does, because the server list is built only once.
     */
    protected void setTConnectEnabled(boolean enabled) {
        mTConnectEnabled = enabled;
    }

    /**
     * Read in onCreateView for the buy button's and the separator's visibility, so it has to be
     * set before the view is built.
     */
    public void setBuyAnonEnabled(boolean enabled) {
        mBuyAnonEnabled = enabled;
    }

    @Override
    protected void setupNavigation() {

        // Clears title and loading state; subclasses call this first and then set their own title.
        getNavigationController().setTitle("");
        getNavigationController().setLoading(false);
        getNavigationController().reset();
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        // Read up front because both the login and the forgot-password branch use the current
        // username.
        String username = mEditTextUsername.getText().toString();

        if (id == R.id.btn_login) {
            // only track the login button if a suffix is set
            if (mTrackLoginButtonSuffix != null) {
                // With the defaults this tracks "login.login"; setTrackScreenIdent and
                // setTrackLoginButtonSuffix change both parts.
                TrackerRegistry.getInstance().trackButtonEvent(this.mTrackScreenIdent + mTrackLoginButtonSuffix);
            }
            onLogin(username,
                    mEditTextPassword.getText().toString(),
                    mCheckboxStayLoggedIn.isChecked());
        } else if (id == R.id.btn_forgot_password) {
            TrackerRegistry.getInstance().trackButtonEvent(this.mTrackScreenIdent + T_SUFFIX_BUTTON_FORGOT_PASSWORD);
            BackendManager.getInstance();
            Backend.logForgotPasswordTapped();
            // The typed username is passed on so the reset dialog can start pre-filled.
            onForgotPasswordNative(username);
        } else if (id == R.id.btn_register) {
            TrackerRegistry.getInstance().trackButtonEvent(this.mTrackScreenIdent + T_SUFFIX_BUTTON_REGISTER);
            // hide virtual keyboard
            ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);

            showRegisterFragment();
        } else if (id == R.id.btn_buy_unregistered) {
            // The form is disabled and loading shown before the subclass runs, which blocks a
            // second tap while the purchase is running.
            setViewEnabled(false);
            getNavigationController().setLoading(true);
            doAnonymousPurchase();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int positionWithHeader,
                            long id) {
        if (parent.getId() == R.id.listview) {
            // Positions include the header views; with the three headers, position 3 is server 0,
            // and taps on headers give a negative value and are ignored.
            int position = positionWithHeader - this.mTConnectListView.getHeaderViewsCount();
            if (position < 0) {
                return;
            }
            TConnectServer server = mTConnectAdapter.getItem(position);
            ServerAuthFragment fragment = new ServerAuthFragment(server);
            // The authorization result returns to onActivityResult under REQUEST_TCONNECT.
            fragment.setTargetFragment(this, REQUEST_TCONNECT);
            startFragment(fragment, null);
        }
    }

    /**
     * Opens the "password forgotten" page in a web view.
     */
    protected void onForgotPasswordWebview() {
        BackendManager.getInstance();
        Backend.logForgotPasswordWebviewOpened();
        BackendManager.getInstance();
        Backend.logForgotPasswordWebviewShown();
        String headline = getString(R.string.login_btn_forgot_password);
        // The fragment is built with two null arguments, the forgot-password headline and false,
        // and pushed with addFragment.
        DoneUrlFragment fragment = new DoneUrlFragment(null, null, headline, false);
        getEosFragmentManager().addFragment(fragment, DoneUrlFragment.TAG);
    }

    /**
     * Handles click on "password forgotten"-button.
     */
    protected void onForgotPasswordNative(String currentUsername) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_forgot_password, null);
        final EditText usernameEditText = (EditText) dialogView.findViewById(R.id.forgotpassword_username);
        // Only a non-empty username is copied into the dialog, with the cursor at its end.
        if (usernameEditText != null
                && currentUsername != null
                && currentUsername.length() > 0) {
            usernameEditText.setText(currentUsername);
            usernameEditText.setSelection(currentUsername.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_password_reset_title);
        builder.setView(dialogView);
        // The positive button gets no listener here because builder buttons dismiss the dialog on
        // every click; the listener set after show() keeps it open on empty input, and getButton
        // only returns the button once the dialog is shown.
        builder.setPositiveButton(R.string.dialog_set, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _view) {
                if (usernameEditText != null) {
                    String currentUsername = usernameEditText.getText().toString();
                    // Empty input marks the field as required and leaves the dialog open;
                    // otherwise it closes and the reset request starts.
                    if (currentUsername.length() > 0) {
                        dialog.dismiss();
                        executeForgotPasswordRequest(currentUsername);
                    } else {
                        usernameEditText.setError(getString(R.string.field_required));
                    }
                }
            }
        });
        UiUtils.focusAndMoveCursorToEnd(usernameEditText);
    }

    private void executeForgotPasswordRequest(final String username) {
        // The progress dialog is dismissed first in onResult, whatever the outcome.
        final ProgressDialog progressDialog = ProgressDialog.show(mActivity, getString(R.string.dialog_progress_wait_title), getString(R.string.dialog_password_reset));

        final UserRequest userRequest = new UserRequest(mActivity, username);

        RequestExecutor<UserResponse> service = new RequestExecutor<UserResponse>(getActivity(), new RequestExecutor.RequestCallback<UserResponse>() {
            @Override
            public void onResult(ServiceResponse<UserResponse> serviceResponse) {
                progressDialog.dismiss();
                if (serviceResponse != null) {
                    // Only a successful result shows its message to the user; a failed or null
                    // response is only logged.
                    if (serviceResponse.getResult() != null && serviceResponse.getResult().isSuccessful()) {
                        showForgotPasswordMessageDialog(serviceResponse.getResult().getMessage());
                    } else {
                        LogCat.e(TAG, "Password reset response has no message");
                    }
                } else {
                    LogCat.e(TAG, "Password reset response is null");
                }
            }

            @Override
            public void onFinished() {
            }
        });
        executeRequest(service, userRequest);
    }

    private static void executeRequest(RequestExecutor<UserResponse> service, UserRequest request) {
        service.execute(request);
    }

    private void showForgotPasswordMessageDialog(String message) {
        new AlertDialog.Builder(mActivity).setMessage(message).setPositiveButton(R.string.dialog_set, null).show();
    }

    /**
     * Handles finish of IME actions.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        boolean keyPressHandled = false;
        // Triggers are the custom action id whose label onCreateView set, IME_ACTION_DONE, or a
        // hardware Enter on key down; key-up and other actions return false.
        if (actionId == IME_ACTION_ID_CUSTOM ||
                actionId == EditorInfo.IME_ACTION_DONE || (event != null
                && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // The event is consumed either way, but login only starts while the button is enabled,
            // so Enter during a running login does not start another one.
            if (this.mButtonLogin.isEnabled()) {
                onClick(this.mButtonLogin);
            }
            keyPressHandled = true;
        }

        return keyPressHandled; // do nothing if event does not fit
    }

    /**
     * Handles click on "login"-Button and checks parameters.
     */
    protected void onLogin(String username, String password,
                           boolean isTicketSyncChecked) {

        // On invalid input the fields are marked and the form stays enabled.
        if (validateUsernameAndPassword(username, password)) {
            // Disabling and the loading indicator come before doLogin so a second tap cannot start
            // a parallel login; onWrongAuth or the subclass enables the form again.
            setViewEnabled(false);
            getNavigationController().setLoading(true);
            // The checkbox state is saved before the login result is known, so it persists even
            // when the login fails.
            saveCheckboxState(isTicketSyncChecked);

            hideVirtualKeyboard();

            doLogin(username, password, isTicketSyncChecked);
        }
    }

    /**
     * Performs the login. Must be implemented by subclasses.
     *
     * @param username           Username credential
     * @param password           Password credential
     * @param ticketSyncChecked  state of the "stay logged in" checkbox
     */
    protected abstract void doLogin(String username, String password,
                                    boolean ticketSyncChecked);

    /**
     * Validates username and password and marks fields without valid input (if any).
     *
     * @param username The username to validate
     * @param password The password to validate
     * @return <code>true</code> if all input is valid, <code>false</code> otherwise.
     */
    private boolean validateUsernameAndPassword(String username, String password) {
        // validate username and password
        boolean success = true;
        // Both fields are checked before returning, so with both empty both get the required error
        // at once.
        if (username == null || username.length() == 0) {
            mEditTextUsername.setError(mActivity.getResources().getString(R.string.field_required));
            success = false;
        }
        if (password == null || password.length() == 0) {
            mEditTextPassword.setError(mActivity.getResources().getString(R.string.field_required));
            success = false;
        }
        return success;
    }

    protected void onWrongAuth(HttpResponseStatus responseStatus) {

        // Only user/password logins are logged out after a failure; other auth types keep their
        // login state.
        if (LoginHelper.getAuthType(getActivity()) == MobileShopAuthType.USER_PASSWORD) {
            LoginHelper.logout(mActivity);
        }
        setViewEnabled(true);
        getNavigationController().setBackEnabled(true);
        getNavigationController().setLoading(false);

        // The error dialog content is chosen by DialogFactory from the response status.
        DialogFactory.createErrorDialog(getActivity(), responseStatus).show();
    }

    /**
     * Authorize t-connect server
     */
    private void executeTConnectAuthorizeRequest(final String
                                                         serverId, final String requestCode) {
        // Returns silently when either value is missing, leaving the form unchanged.
        if (serverId == null || requestCode == null) {
            return;
        }
        getNavigationController().setLoading(true);
        setViewEnabled(false);
        final BookingStatusRequestBody request = new BookingStatusRequestBody(serverId, requestCode);
        final BookingStatusRequest httpRequest = new BookingStatusRequest(this.getActivity(), request);
        // onSuccess stores the tokens through LoginHelper before calling the hook, so overrides
        // already see the TConnect login; onReset turns off loading and enables the form.
        new AbstractRequestTask<BookingStatusResponse>(getActivity(), mActivity, mActivity) {
            @Override
            protected void onSuccess(
                    BookingStatusResponse result) {
                LoginHelper.loginTConnect(getContext(), result.getAccessToken(),
                        result.getUsername(), result.getRefreshToken(), result.getExpiresAt());
                BaseLoginFragment.this.onTConnectAuthorizeSuccessful(result.getAccessToken());
            }

            @Override
            protected void onReset() {
                getNavigationController().setLoading(false);
                setViewEnabled(true);
            }
        }.execute(httpRequest);
    }

    /**
     * Called after TConnect authorization was successful.
     *
     * @param accessToken The access token
     */
    protected void onTConnectAuthorizeSuccessful(String accessToken) {
        // do nothing in this class
    }

    public void setTrackScreenIdent(String trackScreenIdent) {
        this.mTrackScreenIdent = trackScreenIdent;
    }

    /**
     * Passing null turns off tracking of the login button.
     */
    public void setTrackLoginButtonSuffix(String suffix) {
        this.mTrackLoginButtonSuffix = suffix;
    }
}
