/*
 * Lets the customer view, edit and submit personal data. The field description is a BalanceInfo
 * taken from saved state, from the arguments or from a BalanceRequest. updateView turns it into
 * PasswordRuleView rows driven by a FieldHandler, and the navigation action sends the entered
 * values as JSON through a SettingsRequest. updateView is the only place that creates the
 * FieldHandler, and it then applies cached JSON, pending contact data, saved field state, deferred
 * activity results and error markers in that order. The save callback marks field errors, offers
 * suggestion dialogs whose picks rewrite customerJson and resubmit it, or on success pops the
 * fragment and delivers the username and password. rootView is kept when the view is destroyed, so
 * the built rows can be returned again.
 */
package de.rendavia.mticket.fragment.customerdata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.rendavia.android.libesp.MobileShopAuthType;
import com.google.gson.JsonObject;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.ContactFieldHelper;
import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.DialogHelper;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonProvider;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.LoginHelper;
import de.rendavia.mticket.model.customer.BalanceInfo;
import de.rendavia.mticket.model.customer.FieldMapping;
import de.rendavia.mticket.model.customer.SettingsInfo;
import de.rendavia.mticket.model.customer.SuggestionInfo;
import de.rendavia.mticket.model.customer.SuggestionItem;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.field.ContactField;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.info.BalanceRequest;
import de.rendavia.mticket.request.info.SettingsRequest;
import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.FieldInfo;
import de.rendavia.mticket.view.PasswordRuleView;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerDataFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Filled in the static block; applyContactData passes each entry to
	 * ContactFieldHelper.fillFromContact after the general contact fill.
	 */
	private static final ContactField[] CONTACT_FIELDS;
	public final static String TAG = CustomerDataFragment.class.getSimpleName();
	/**
	 * Key for the BalanceInfo in both the arguments and the saved state. The load callback also
	 * writes fresh data into the arguments, so a recreated fragment finds it in onCreate and skips
	 * the request.
	 */
	public static final String CUSTOMER_DATA_KEY = CustomerDataFragment.class.getName() + ".CUSTOMER_DATA";
	/**
	 * Written only when a FieldHandler existed at save time. onCreate keeps the whole bundle as
	 * savedState only when this flag is set, so restoreState only ever sees bundles that the
	 * handler wrote into.
	 */
	private static final String HAVE_FIELD_HANDLER_KEY = CustomerDataFragment.class.getName() + ".HAVE_FIELDHANDLER";

	/**
	 * Rows built from customerData. updateView builds them only while this list is empty, so they
	 * are created once per fragment instance.
	 */
	private List<PasswordRuleView> items = new ArrayList<PasswordRuleView>();

	private LinearLayout inflationArea;
	private ProgressBar progressBar;
	private TextView progressText;
	private ScrollView scrollView;
	/**
	 * Suggestion dialog currently on screen; onItemClick dismisses it and clears this reference.
	 */
	private AlertDialog dialog;

	private BalanceInfo customerData;
	private FieldHandler fieldHandler;
	/**
	 * Copied from each BalanceInfo that is obtained and returned by isAuthenticationRequired;
	 * false until such data is known.
	 */
	private boolean authRequired;
	/**
	 * True from onStart until onStop. Contact data and activity results that arrive while it is
	 * false are held back and applied later.
	 */
	private boolean started;
	/**
	 * Snapshot of the entered values, taken in onPause and before each submit. updateView writes
	 * it back into the fields, and onItemClick edits it for a chosen suggestion.
	 */
	private JsonObject customerJson;
	private SuggestionAdapter suggestionAdapter;
	private Bundle savedState;
    private View rootView;
    private ProgressDialog progressDialog;
	/**
	 * Contact data that arrived while stopped; updateView applies it once and clears it.
	 */
	private HashMap<String,String> pendingContactData = null;
    /**
     * Only the save request is stored here, so onPause can cancel a running save; a running load
     * is not cancelled.
     */
    private RequestExecutor<?> currentTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// Saved state takes precedence for customerData, and the arguments are only consulted when
		// the saved bundle held none.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean(HAVE_FIELD_HANDLER_KEY)) {
				savedState = savedInstanceState;
			}
			customerData = (BalanceInfo) savedInstanceState.getParcelable(CUSTOMER_DATA_KEY);
		}
		if (args != null && customerData == null) {
			customerData = (BalanceInfo) args.getParcelable(CUSTOMER_DATA_KEY);
		}
		if (customerData != null) {
			authRequired = customerData.isAuthenticationRequired();
		}
		// Error items come from the arguments written by the two-argument constructor; updateView
		// shows them once a handler exists.
		if (args != null) {
			errors = args.getParcelableArrayList("errors");
		}
	}

    @Override
	public void onStart() {
		super.onStart();
		// Either a JSON snapshot or the field data is enough to go through updateView. When only
		// the snapshot exists, updateView finds no handler and no data, and ends by calling
		// loadCustomerData.
		if (customerJson != null || customerData != null) {
			updateView();
		} else {
			loadCustomerData();
		}
		// started is set before the replay because onActivityResult defers every result while it
		// is false.
		started = true;
		replayDeferredActivityResults();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler only exists after updateView has built it; if that happens later, while
		// resumed, updateView does the resume and permission request itself.
		if (fieldHandler != null) {
			fieldHandler.resume();
			requestRequiredPermissionsNow();
		}

    }

	@Override
	public void onPause() {
		super.onPause();
		// Keeping the entered values here lets updateView put them back after the fragment
		// returns.
		customerJson = collectCustomerJson();

        // Only a save request that is still running is cancelled; a load request keeps running and
        // its callback returns early if the fragment is not visible by then.
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
        	currentTask.cancel(true);
        }
	}

	@Override
	public void onStop() {
        started = false;
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only save the customer data if the arguments don't already hold it.
		if (getArguments().getParcelable(CUSTOMER_DATA_KEY) == null) {
			outState.putParcelable(CUSTOMER_DATA_KEY, customerData);
		}
		
		// The handler writes its own field state into the same bundle, and the flag tells onCreate
		// to keep that bundle for restoreState.
		if (fieldHandler != null) {
			outState.putBoolean(HAVE_FIELD_HANDLER_KEY, true);
			fieldHandler.saveState(outState);
		}
	}

    @Override
    public void onDestroyView() {
        // Detach the retained root view from its old parent so it can be reused.
        final ViewParent parent = rootView.getParent();
        if (parent instanceof ViewManager) {
            ((ViewManager) parent).removeView(rootView);
        } else {
            // With no parent able to remove the view, the view and handler references are dropped
            // instead of being kept for the next onCreateView.
            rootView = null;
            fieldHandler = null;
        }

        super.onDestroyView();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive before a handler exists or while stopped are deferred; onStart and
		// updateView replay them.
		if (fieldHandler == null || !started) {
			deferActivityResult(requestCode, resultCode, data);
		} else {
			fieldHandler.onActivityResult(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFieldActivityResult(FieldInfo field, int requestCode, int resultCode, Intent data) {
		// Field results are dropped while no handler exists.
		if (fieldHandler != null) {
			fieldHandler.onFieldActivityResult(field, requestCode, resultCode, data);
		}
	}

	@Override
	protected void setupNavigation() {
		getNavigationController().reset();

		final String headline;
		final String buttonText;

		// The two logged-in auth types get the change title and button text; every other value
		// gets the sign-up wording.
		MobileShopAuthType authType = LoginHelper.getAuthType(getContext());
		if (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.TCONNECT) {
			headline = getString(R.string.customer_data_logged_in_title);
			buttonText = getString(R.string.change_sign);
		} else {
			headline = getString(R.string.customer_data_title);
			buttonText = getString(R.string.sign_up);
		}

		getNavigationController().setTitle(headline);
		getNavigationController().setActionButton(buttonText, this);
		// The action stays disabled until updateView has a FieldHandler whose values can be
		// validated and sent.
		getNavigationController().setActionEnabled(false);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return authRequired;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.removeItem(R.id.rentero_main_menu_info);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only once per instance; a kept rootView is returned as it is,
		// together with the rows already inside inflationArea.
		if (rootView == null) {
			View view = inflater.inflate(R.layout.fragment_customerdata, container, false);

			scrollView = (ScrollView) view.findViewById(R.id.rentero_account_scrollview);
			inflationArea = (LinearLayout) view.findViewById(R.id.rentero_account_inflation_area);
			progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
			progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);

			rootView = view;
		}
		return rootView;
	}
	
	private void updateView() {
        // Rows and handler are built on the first call that has data; later calls only reapply
        // state onto the existing handler.
        if (customerData != null && items.size() <= 0) {
			items.clear();
			for (CartLine tmpCartLine : customerData.getFields()) {
                final PasswordRuleView item = new PasswordRuleView(mActivity, tmpCartLine, this, false);
                items.add(item);
			}
			
			inflationArea.removeAllViews();

            // Reset cached backend data when no authentication is required.
			if (!authRequired) {
				BackendManager.getInstance();
				Backend.refresh();
			}

			for (PasswordRuleView item : items) {
				inflationArea.addView(item);
			}

            // Swaps the spinner for the scrolling form once the rows are attached.
            progressBar.setVisibility(View.GONE);
    		progressText.setVisibility(View.GONE);
    		scrollView.setVisibility(View.VISIBLE);

            // The handler is created over the same rows that were just added to the layout.
            fieldHandler = new FieldHandler(mActivity, items);
		}
		
		// Each of the following steps is applied on top of the previous one, so saved field state
		// from restoreState comes after both the JSON snapshot and contact data.
		if (fieldHandler != null && customerJson != null) {
			fieldHandler.setValues(customerJson);
		}

		if (pendingContactData != null) {
			applyContactData(pendingContactData);
			// Cleared so the same contact data is applied only once.
			pendingContactData = null;
		}

		if (fieldHandler != null && savedState != null) {
			fieldHandler.restoreState(savedState);
			// Cleared so a later updateView does not restore older state over newer edits.
			savedState = null;
		}

		// While started, deferred results go to the handler if it exists; without one they are
		// discarded because nothing could take them.
		if (started) {
			if (fieldHandler != null) {
				replayDeferredActivityResults();
			} else {
				purgeDeferredActivityResults();
			}
		}

		// If the fragment is already resumed, onResume ran before this handler existed, so the
		// resume and permission request happen here.
		if (isResumed() && fieldHandler != null) {
			fieldHandler.resume();
			requestRequiredPermissionsNow();
		}

		// Errors from the arguments are shown once and then cleared, so later calls do not mark
		// them again.
		if (errors != null) {
			setErrors(errors);
			errors = null;
		}
		
		// With a handler the form can be submitted; without one and without data, the data is
		// fetched, and this call runs again from the callback.
		if (fieldHandler != null) {
			getNavigationController().setActionEnabled(true);
		} else if (customerData == null) {
			loadCustomerData();
		}
	}
	
	private final RequestExecutor.RequestCallback<BalanceInfo> customerDataCallback = new RequestExecutor.RequestCallback<BalanceInfo>() {
		@Override
		public void onAuthRequired() {
			LogCat.w(TAG, "onAuthRequired");
		}

		@Override
		public void onResult(ServiceResponse<BalanceInfo> response) {
			// A late result for a fragment that is no longer visible is ignored.
			if (!isVisible()) {
				return;
			}

            getNavigationController().setLoading(false);

			if (response.getResponse() != null) {
				final HttpResponseStatus status = response.getResponse().getStatus();
				if (status.getStatusCode() == 200) {
					customerData = response.getResult();
					authRequired = customerData.isAuthenticationRequired();

					// Storing the data in the arguments lets a recreated fragment skip the
					// request, and lets onSaveInstanceState skip writing it a second time.
					final Bundle args = getArguments();
					if (args != null) {
						args.putParcelable(CUSTOMER_DATA_KEY, customerData);
					}

					updateView();
				} else {
					// Any non-200 status shows the error dialog, and its button leaves this
					// screen.
					DialogHelper.withPositiveButton(DialogFactory.createErrorDialog(mActivity, status), R.string.dialog_set, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getFragmentManager().popBackStack();
						}
					}).show();
				}
			} else {
				// With no response at all, the dialog offers a retry through loadCustomerData or
				// leaving the screen; cancelling the dialog also leaves.
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.customer_data_get_error_title)
						.setMessage(R.string.customer_data_get_error_msg)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								getEosFragmentManager().popBackStack();
							}
						})
						.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadCustomerData();
							}
						})
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getEosFragmentManager().popBackStack();
							}
						})
						.show();
			}
		}
	};
	
	final void loadCustomerData() {
		getNavigationController().setLoading(true);

        progressBar.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);

		// The progress message depends on whether the user is currently logged in.
		int messageRes = LoginHelper.isLoggedIn(getActivity()) ? R.string.progress_customerdata_load_loggedin : R.string.progress_customerdata_load_loggedout;
		progressText.setText(messageRes);

        // The returned executor is not kept in currentTask, so onPause does not cancel this load.
        executeRequest(new BalanceRequest(mActivity), customerDataCallback);
	}
	
	private void submitCustomer(JsonObject customer) {
        // The action is disabled so a second submit cannot start while this one runs.
        // toggleProgressDialog opens the dialog here and the save callback closes it with the same
        // call, so the two calls must stay paired.
        getNavigationController().setLoading(true);
        getNavigationController().setActionEnabled(false);
		toggleProgressDialog();
        currentTask = executeRequest(new SettingsRequest(mActivity, customer), customerSaveCallback);
	}

    /**
     * Opens the dialog when none is shown and dismisses it otherwise, so each open must be matched
     * by exactly one later call.
     */
    private void toggleProgressDialog() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mActivity, getString(R.string.dialog_progress_wait_title), getString(R.string.dialog_progress_wait_message_customer_data));
        } else {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Creates a fresh executor per request and returns it so the caller can track or cancel it.
     */
    private <T> RequestExecutor<T> executeRequest(final AbstractHttpRequest<T> request, final RequestExecutor.RequestCallback<T> callback) {
        final RequestExecutor<T> executor = new RequestExecutor<T>(getActivity(), callback);
        executor.execute(request);
        return executor;
    }

    private final RequestExecutor.RequestCallback<SettingsInfo> customerSaveCallback = new RequestExecutor.RequestCallback<SettingsInfo>() {
		@Override
		public void onAuthRequired() {
			
		}

		@Override
		public void onResult(ServiceResponse<SettingsInfo> response) {
			if (!isVisible()) {
				return;
			}
			// Closes the progress dialog opened in submitCustomer.
			toggleProgressDialog();
			getNavigationController().setLoading(false);
            getNavigationController().setActionEnabled(true);

            // A parsed result is checked in this order: field errors with or without a suggestion,
            // then a suggestion alone, then a message, and finally plain success.
            if(response.getResult() != null) {
                final SettingsInfo settings = response.getResult();
                if (settings.hasFieldErrors()) {
                    // Field errors that come with a suggestion open the suggestion list instead of
                    // marking the fields.
                    if (settings.hasErrorSuggestion()) {
                        SuggestionInfo sugg = settings.getSuggestion();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(sugg.getTitle());

                        LayoutInflater inflater = LayoutInflater.from(mActivity);
                        LinearLayout host = (LinearLayout) inflater.inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);
                        TextView description = host.findViewById(R.id.suggestion_dialog_description);


                        description.setText(sugg.getDescription());

                        ListView list = host.findViewById(R.id.suggestion_dialog_list);
                        // The adapter is created once and then refreshed with each new suggestion;
                        // a tap on a row goes to onItemClick.
                        if (suggestionAdapter == null) {
                            suggestionAdapter = new SuggestionAdapter(mActivity, sugg);
                        }
                        if (sugg != null) {
                            suggestionAdapter.setData(sugg);
                        }
                        SuggestionAdapter adapter = suggestionAdapter;
                        list.setOnItemClickListener(CustomerDataFragment.this);
                        list.setAdapter(adapter);
                        builder.setView(host);
                        // Kept so onItemClick can dismiss the dialog after a pick.
                        dialog = builder.show();
                    } else {
                        // Without a suggestion, the returned errors are marked on the fields.
                        setErrors(settings.getErrors());
                    }
                } else if (settings.hasSuggestion()) {
                    SuggestionInfo sugg = settings.getSuggestion();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(sugg.getTitle());

                    LayoutInflater inflater = LayoutInflater.from(mActivity);
                    LinearLayout host = (LinearLayout) inflater.inflate(R.layout.suggestion_list_dialog, (ViewGroup) getView(), false);
                    TextView description = host.findViewById(R.id.suggestion_dialog_description);


                    description.setText(sugg.getDescription());

                    ListView list = host.findViewById(R.id.suggestion_dialog_list);
                    if (suggestionAdapter == null) {
                        suggestionAdapter = new SuggestionAdapter(mActivity, sugg);
                    }
                    if (sugg != null) {
                        suggestionAdapter.setData(sugg);
                    }
                    SuggestionAdapter adapter = suggestionAdapter;
                    list.setOnItemClickListener(CustomerDataFragment.this);
                    list.setAdapter(adapter);
                    builder.setView(host);
                    dialog = builder.show();
                } else if (settings.hasMessage()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setMessage(settings.getMessage());
                    DialogHelper.withPositiveButton(builder, R.string.dialog_set, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Pops this fragment and delivers RESULT_OK with the username and
                            // password taken from the settings result.
                            getFragmentManager().popBackStack();
                            Intent data = new Intent();
                            data.putExtra("customerUsername", settings.getUsername());
                            data.putExtra("customerPassword", settings.getPassword());
                            deliverResult(Activity.RESULT_OK, data);
                        }
                    }).show();
                } else {
                    // Success without a message leaves at once and delivers the same result.
                    getFragmentManager().popBackStack();
                    Intent data = new Intent();
                    data.putExtra("customerUsername", settings.getUsername());
                    data.putExtra("customerPassword", settings.getPassword());
                    deliverResult(Activity.RESULT_OK, data);
                }
            } else {
                // Without a parsed result, the HTTP status goes to the activity's error handling;
                // with no response at all, a short toast is shown.
                if (response.getResponse() != null) {
                    mActivity.onErrorOccured(response.getResponse().getStatus());
                } else {
                    final String errorString = getActivity().getString(R.string.error_unknown_try_again);
                    Toast.makeText(mActivity, errorString, Toast.LENGTH_SHORT).show();
                }
            }
		}
	};

	private ArrayList<BuyItem> errors = null;
	/**
	 * The error items and customer data travel in the arguments, where onCreate reads them back
	 * after recreation.
	 */
	public CustomerDataFragment(ArrayList<BuyItem> errorItems, BalanceInfo customerData) {
		initArguments().putParcelableArrayList("errors", errorItems);
		initArguments().putParcelable(CUSTOMER_DATA_KEY, customerData);
	}


    /**
     * Makes sure arguments exist, since onSaveInstanceState reads from them.
     */
    public CustomerDataFragment() {
        initArguments();
    }
	
	/**
	 * Marks the given items on their fields and scrolls the form to the first field with an error.
	 */
	public final void setErrors(List<BuyItem> errorSources) {
        fieldHandler.showErrors(errorSources);
		UiUtils.scrollToFirstErrorField(fieldHandler, scrollView);
	}

	@Override
	public void onClick(final View v) {
		// The contact button opens the contact picker. Any other click is the navigation action,
		// which submits only when the handler reports no errors and otherwise scrolls to the first
		// error.
		if (v.getId() == R.id.rentero_fillwithcontact) {
			showContactPicker();
		} else if ( fieldHandler != null ) {
			if ( !fieldHandler.hasErrors(true) ) {
				// The snapshot is kept so that a suggestion picked later can edit and resend it.
				customerJson = collectCustomerJson();
                submitCustomer(customerJson);
			} else {
                UiUtils.scrollToFirstErrorField(fieldHandler, scrollView);
			}
		}
	}

	/**
	 * Always returns an object, which is empty while there is no handler. An onPause before any
	 * data therefore leaves a non-null customerJson, which sends onStart through updateView.
	 */
	private JsonObject collectCustomerJson() {
		JsonObject customerJsonTree = new JsonObject();
		if (fieldHandler != null) {
			fieldHandler.writeValues(customerJsonTree, false, false);
		}
		return customerJsonTree;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// For each mapping of the chosen suggestion, the value replaces a field only when both its
		// group and its field already exist in customerJson. For example, a mapping for group
		// "customer" and a field that group holds overwrites it; a mapping for an absent group or
		// field is skipped.
		SuggestionItem suggestion = suggestionAdapter.getSuggestion(position);

        for (FieldMapping mapping : suggestion.getMappings()) {
			if (customerJson.has(mapping.getGroup())) {
				JsonObject group = customerJson.get(mapping.getGroup()).getAsJsonObject();
				if (group.has(mapping.getField())) {
					group.addProperty(mapping.getField(), mapping.getValue());
				}
			}
		}
		
		// The edited snapshot is resubmitted before the suggestion dialog closes.
		submitCustomer(customerJson);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
    protected void onContactDataReceived(HashMap<String, String> data) {
        // Contact data is applied at once while started; otherwise it waits in pendingContactData
        // until updateView runs.
        if (started) {
			applyContactData(data);
		} else {
			pendingContactData = data;
		}
    }

	@Override
	public void notifyFieldPermissionRequired(String permission) {
		super.notifyFieldPermissionRequired(permission);
		// Permissions are only requested while resumed; otherwise onResume or updateView request
		// them later.
		if (isResumed()) {
			requestRequiredPermissionsNow();
		}
	}
	
	private void applyContactData(HashMap<String,String> data) {
		// The contact map becomes a JSON object that fills the "customer" group. After that, the
		// general contact fill runs, then each entry of CONTACT_FIELDS.
		JsonObject contactJson = GsonProvider.getGson().toJsonTree(data).getAsJsonObject();
		fieldHandler.setValues(contactJson, "customer");
		ContactFieldHelper.fillFromContact(data, fieldHandler);
		for (ContactField field : CONTACT_FIELDS) {
			ContactFieldHelper.fillFromContact(data, fieldHandler, field);
		}
	}

	static {
		// Three FieldInfo entries that differ only in their second argument, each paired with
		// "photo".
		CONTACT_FIELDS = new ContactField[] {
				new FieldInfo(0, "customer_photo", "photo"),
				new FieldInfo(0, "customer", "photo"),
				new FieldInfo(0, "fields", "photo")
		};
	}
}
