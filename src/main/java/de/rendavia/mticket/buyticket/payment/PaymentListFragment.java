/*
 * Shows the payment methods a user can pick or manage as a categorised list, grouped by
 * PaymentGrouper and drawn by PaymentListAdapter. In checkout mode (not standalone), categories
 * come from the cart price response, and tapping a usable method hands it to the summary screen.
 * In standalone mode the list is fetched with TicketListRequest while a progress view is shown.
 * Activating, setting the default and removing go through addPayment, setDefaultPayment and
 * removePayment; the overridden response hooks and onActivityResult then pass any returned
 * payments to updatePayments, which regroups them and refreshes the adapter. The categories field
 * is the shared state: null means the list still has to be loaded, and it is saved and restored
 * with the instance state.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.rendavia.mticket.DialogFactory;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.buyticket.summary.SummaryFragment;
import de.rendavia.mticket.common.ListPartitioner;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.image.ImageLoader;
import de.rendavia.mticket.input.BlockInputChecker;
import de.rendavia.mticket.check.RenteroLibraryFacade;
import de.rendavia.mticket.model.item.BuyItem;
import de.rendavia.mticket.model.cart.CartPriceResponse;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultSet;
import de.rendavia.mticket.model.payment.PaymentList;
import de.rendavia.mticket.model.payment.PaymentListResult;
import de.rendavia.mticket.model.payment.PaymentRemoveResult;
import de.rendavia.mticket.model.product.BlockElement;
import de.rendavia.mticket.model.product.CartLine;
import de.rendavia.mticket.request.payment.TicketListRequest;
import de.rendavia.mticket.tracking.TrackerRegistry;
import de.rentero.mobile.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment which handles the different payment methods.
 */
public class PaymentListFragment extends AbstractPaymentFragment implements
		AdapterView.OnItemClickListener {

	public static final String TAG = PaymentListFragment.class.getSimpleName();

	/**
	 * Prefixed with the class name so these keys cannot clash with other entries in the same
	 * bundle.
	 */
	private static final String CATEGORIES_KEY = PaymentListFragment.class.getName() + ".CATEGORIES";
	private static final String STANDALONE_KEY = PaymentListFragment.class.getName() + ".STANDALONE";

	/**
	 * Read from the arguments in onCreate; true means payment methods are managed outside a
	 * checkout.
	 */
	private boolean standalone;

	/**
	 * The ordered list of payment categories to show, or <code>null</code>.
	 */
	private ArrayList<PaymentCategory> categories = null;

	/**
	 * Created once and registered with ImageLoader and RenteroLibraryFacade; onDestroy unregisters
	 * it from both.
	 */
	private PaymentListAdapter adapter;

	private ProgressBar progressBar;

	private TextView progressText;

	private View emptyView;

	private ListView listView;

	/**
	 * The no-argument constructor lets the framework re-create the fragment; the restored
	 * arguments bundle then supplies the standalone flag.
	 */
	public PaymentListFragment() {
	}

	public PaymentListFragment(CartContextProvider cc, boolean standalone) {
		super(cc);
		// The flag is kept in the arguments rather than only in a field, so it survives
		// re-creation through the empty constructor.
		Bundle args = initArguments();
		args.putBoolean(STANDALONE_KEY, standalone);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.standalone = getArguments().getBoolean(STANDALONE_KEY);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		LogCat.v(TAG, "onCreateView savedInstanceState=" + savedInstanceState);

		// restore the payment categories
		if(savedInstanceState != null && savedInstanceState.containsKey(CATEGORIES_KEY)) {
			LogCat.v(TAG, "onActivityCreated restoring categories");
			categories = savedInstanceState.getParcelableArrayList(CATEGORIES_KEY);
		}

		CartPriceResponse cpr = getCartPriceResponse();
		// Standalone mode leaves categories null here, so onStart starts a fetch instead.
		if(categories == null && !standalone && cpr != null)
			categories = createCategories(cpr.getPaymentMethods());

		// setup list adapter
		if(adapter == null) {
			adapter = PaymentListAdapter.create(getActivity(), categories);
			ImageLoader.getInstance().addListener(adapter);
			RenteroLibraryFacade.addResourceListener(adapter);
		}

		View view = inflater.inflate(R.layout.fragment_paymentlist, container, false);
		this.progressBar = (ProgressBar) view.findViewById(R.id.rentero_progressbar_big_bar);
		this.progressText = (TextView) view.findViewById(R.id.rentero_progressbar_big_text);
		this.emptyView = view.findViewById(R.id.rentero_paymentlist_empty);
		this.listView = (ListView) view.findViewById(R.id.rentero_payment_list_exp_view);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);
		// The ListView itself shows emptyView whenever the adapter holds no items.
		listView.setEmptyView(emptyView);

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// In checkout mode with no cart response, categories stays null and the list is shown
		// without a fetch.
		if(standalone && categories == null)
			showLoading();
		else
			showList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fee availability is checked on every click, so clearing the cache here makes those
		// checks use fresh data after returning to the screen.
		adapter.getFeeHelper().clearCache();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null list is stored as well; on restore the key exists but yields null, which triggers
		// a reload in standalone mode.
		outState.putParcelableArrayList(CATEGORIES_KEY, categories);
	}

	@Override
	public void onDestroy() {
		// Unregisters in the reverse order of registration in onCreateView.
		RenteroLibraryFacade.removeResourceListener(adapter);
		ImageLoader.getInstance().removeListener(adapter);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// capturing my own custom activity request type to get the sub activity
		// results (29 is the request code of the payment parameter fragment)
		if (requestCode == 29) {
			if (resultCode == Activity.RESULT_OK) {
				// With RESULT_OK the returned intent is expected to be non-null.
				String action = data.getAction();

				if(action != null && (action.equals("de.rentero.mobile.android.payment.added") || action.equals("de.rentero.mobile.android.payment.removed") || action.equals("de.rentero.mobile.android.payment.setdefault"))) {
					// If the result carries the new list it is applied directly; otherwise
					// categories is cleared to force a fetch.
					PaymentList payments = (PaymentList)data.getParcelableExtra("payment.list");

					if(payments != null && payments.getPayments() != null) {
						updatePayments(payments.getPayments());
					} else {
						// need to reload payment list
						categories = null;

						// showLoading touches the views and starts a request, so it runs only
						// while resumed; otherwise, in standalone mode, onStart sees null
						// categories and loads later.
						if(isResumed())
							showLoading();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	protected void setupNavigation() {
		getNavigationController().setLoading(false);
		getNavigationController().setTitle(getActivity().getString(R.string.headline_payment_list));
		getNavigationController().refresh();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
	                                ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The item ids 0, 1 and 2 added below match the cases in onContextItemSelected.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Object item = ((ListView)v).getItemAtPosition(info.position);

		if (item instanceof Payment) {
			Payment payment = (Payment) item;
			menu.setHeaderTitle(R.string.context_menu_options);

			// activation option is only shown if the payment method hasn't been
			// activated yet
			if (payment.isActivatable() && !payment.isActivated()) {
				menu.add(0, 0, 0, R.string.context_menu_add);
			}

			// An activated method that is not the default can be made the default (item 1).
			if (payment.isActivated() && !payment.isDefault()) {
				menu.add(0, 1, 1, R.string.menu_set_default);
			}

			BackendManager.getInstance();
			// Removal needs all three conditions: the backend allows removal, and the method is
			// both activated and removable.
			if (Backend.isPaymentRemovable() && payment.isActivated() && payment.isRemovable()) {
				menu.add(0, 2, 2, R.string.menu_remove);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns true for the three known items; any other id is passed to the superclass.
		boolean activity = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// The cast holds because onCreateContextMenu adds items only for Payment rows.
		Payment payment = (Payment) adapter.getItem(info.position);

		switch (item.getItemId()) {
			case 0:
				choosePayment(payment);
				break;

			case 1:
				setDefaultPayment(payment);
				break;

			case 2:
				removePayment(payment);
				break;

			default:
				activity = super.onContextItemSelected(item);
		}

		return activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = parent.getItemAtPosition(position);
		if (item instanceof Payment) {
			Payment payment = (Payment) item;
			// Only a result of 0 leads to an action; any other value ignores the click.
			int feeType = adapter.getFeeHelper().checkAvailability(Collections.singletonList(payment.getFeatureId()));
			if(feeType == 0) {
				TrackerRegistry.getInstance().trackListItemEvent("paymentList.payment", "");
				// Standalone: an activated method opens its parameter screen, an activatable one
				// is activated, anything else is only logged.
				if(standalone) {
					if (payment.isActivated()) {
						showPaymentDialog(payment);
					} else if (payment.isActivatable()) {
						choosePayment(payment);
					} else {
						LogCat.e(TAG, "selectPayment: no action for payment " + payment);
					}
				} else {
					// Checkout: usable methods go to the summary, reusing an existing summary by
					// popping back to it so no second one is stacked.
					if(payment.isActivated() || !payment.isActivatable()) {
						SummaryFragment summary = getEosFragmentManager().findSummaryFragment();

						if (summary != null) {
							summary.setPayment(payment);
							getEosFragmentManager().popBackStackTo(SummaryFragment.TAG);
						} else {
							setPayment(payment);
							getEosFragmentManager().showFragment(new SummaryFragment(getConFragment()), SummaryFragment.TAG);
						}
					} else {
						// An inactive but activatable method must be activated before it can be
						// used.
						choosePayment(payment);
					}
				}
			}
		} else {
			LogCat.e(TAG, "selectPayment: non-payment item clicked: item=" + item);
		}
	}

	private void choosePayment(Payment payment) {
		// Does nothing for a method that is already activated.
		if (!payment.isActivated()) {
			boolean needsInput = false;
			if (payment.hasParameters()) {
				// an element that requires input leads to the parameter dialog
				for (CartLine line : payment.getFields()) {
					// Flattens each field line's elements and stops at the first one that requires
					// input; the outer loop also stops at the first such line.
					boolean b = false;
					for (Object element : ListPartitioner.flatten(line.getElements())) {
						b = BlockInputChecker.requiresInput((BlockElement) element);
						if (b) break;
					}
					if (b) {
						needsInput = true;
						break;
					}
				}
			}

			// Methods needing input open the parameter screen; otherwise the method is added at
			// once, with URL parameters filled in by PaymentUrls.
			if (needsInput) {
				showPaymentDialog(payment);
			} else {
				HashMap<String, String> params = new HashMap<String, String>(3);
				PaymentUrls.addPaymentUrls(mActivity, payment, params);
				PaymentAddBody body = new PaymentAddBody(payment.getId(), params);

				addPayment(body);
			}
		}
	}

	private void showPaymentDialog(Payment payment) {
		PaymentParameterFragment paramsFragment =
				new PaymentParameterFragment(getConFragment(), payment, false, null);
		// Request code 29 routes the parameter screen's result back to onActivityResult.
		paramsFragment.setTargetFragment(this, 29);

		getEosFragmentManager().showFragment(paramsFragment, PaymentParameterFragment.TAG);
	}

	/**
	 * Groups the given payments into categories. Shows an error and returns an
	 * empty list if there are no payments.
	 */
	private ArrayList<PaymentCategory> createCategories(List<Payment> paymentList) {
		ArrayList<PaymentCategory> data = null;

		// A null or empty list shows a message and returns an empty, non-null list, so standalone
		// mode does not fetch again in onStart.
		if (paymentList != null && paymentList.size() > 0) {
			data = PaymentGrouper.groupPayments(mActivity, !standalone, paymentList);
		} else {
			DialogFactory.createMessageBuilder(mActivity, R.string.error_no_payment_methods).show();

			data = new ArrayList<>();
		}

		return data;
	}

	/**
	 * emptyView is left to the ListView, which shows it only when the adapter is empty.
	 */
	private void showList() {
		progressBar.setVisibility(View.GONE);
		progressText.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the list and empty view, shows the progress views and starts the fetch;
	 * hideProgressDialog switches back through showList.
	 */
	private void showLoading() {
		getNavigationController().setLoading(true);
		final int loadingText = R.string.progress_paymentlist_load;
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		progressText.setText(loadingText);
		progressText.setVisibility(View.VISIBLE);

		TicketListRequest request = new TicketListRequest(mActivity);
		// On success the response is passed to onPaymentListResult.
		CancelableRequest responseHandler = new CancelableRequest(getActivity(), mActivity, mActivity) {
			@Override
			protected void onSuccess(final Object response) {
				PaymentListResult result = (PaymentListResult) response;

				onPaymentListResult(result);
			}

		};

		executeRequest(responseHandler, request);
	}

	/**
	 * A null response leaves categories and the adapter unchanged.
	 */
	public final void onPaymentListResult(PaymentListResult response) {
		if(response != null) {
			updatePayments(response.getPayments());
		}
	}

	/**
	 * Null payments are ignored and the current categories are kept.
	 */
	private void updatePayments(List<Payment> payments) {
		if (payments != null) {
			categories = createCategories(payments);

			if(adapter != null)
				adapter.updateItems(categories);

			// In checkout mode the cart context keeps the methods that are valid for this cart.
			if (!standalone) {
				// we got a list of valid payment methods, remember them
				getConFragment().getCartContext().setPaymentMethods(payments);
			}
		}
	}

	@Override
	public final boolean handleAddResponse(PaymentAddBody request, PaymentAddResponse response) {
		boolean added = false;

		if (response != null) {
			// Messages take precedence: the messages of visible items, each followed by a newline,
			// are joined (items "A" and "B" give "A\nB\n") and shown, and false is returned
			// without calling the superclass.
			if(response.hasMessages()) {
				StringBuilder result = new StringBuilder();

				for(BuyItem buyItem : response.getItems()) {
					if(buyItem.isVisible() && buyItem.hasMessage())
						result.append(buyItem.getMessage()).append("\n");
				}

				DialogFactory.createMessageDialog(mActivity, result.toString()).show();
			} else {
				// The superclass decides the return value; payments are refreshed only when the
				// response reports no error.
				added = super.handleAddResponse(request, response);

				if (!response.isError())
					updatePayments(response.getPayments());
			}
		}

		return added;
	}

	@Override
	public final void showRemovedDialog(PaymentRemoveResult response) {
		// The superclass shows its dialog first, then the list is rebuilt from the returned
		// payments.
		super.showRemovedDialog(response);
		if(response != null)
			updatePayments(response.getPayments());
	}

	@Override
	public final void showSetDefaultDialog(PaymentDefaultSet response) {
		// Same order as for removal: the superclass dialog first, then a refresh when a response
		// arrived.
		super.showSetDefaultDialog(response);
		if(response != null)
			updatePayments(response.getPayments());
	}

	@Override
	protected final void hideProgressDialog() {
		// Every time the progress dialog is hidden, the loading views are also swapped back for
		// the list.
		super.hideProgressDialog();
		showList();
	}

}
