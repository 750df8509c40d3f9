/*
 * Base fragment for the payment screens. It runs the add, remove and set-default payment requests
 * one at a time, keeps a progress dialog open while each one runs, and shows a result dialog on
 * success. Every request goes through executeRequest, which cancels the previous request and
 * records the new one in currentRequest. CancelableRequest.onReset clears that field and hides the
 * dialog, but only for the task still recorded there. Adding a payment can need a redirect:
 * openPaymentRedirect opens the URL in an external browser or in a DoneUrlFragment, stores the
 * PaymentAddBody in an argument bundle under request code 28, and onActivityResult reads it back
 * to call addPayment again.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BuyFlowFragment;
import de.rendavia.mticket.DialogBuilderFactory;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.analytics.AnalyticsHelper;
import de.rendavia.mticket.browser.BrowserSessionHelper;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.fragment.webview.done.DoneUrlFragment;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentAddBody;
import de.rendavia.mticket.model.payment.PaymentAddResponse;
import de.rendavia.mticket.model.payment.PaymentDefaultSet;
import de.rendavia.mticket.model.payment.PaymentRemoveResult;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.payment.TicketCancelRequest;
import de.rendavia.mticket.request.payment.TicketDetailRequest;
import de.rendavia.mticket.request.payment.TicketOrderRequest;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.BuyCallback;
import de.rendavia.ticketkauf.callback.AsyncCallbackHost.ResultCallback;
import de.rentero.mobile.android.R;

public abstract class AbstractPaymentFragment extends BuyFlowFragment {
	/**
	 * Key for the PaymentAddBody that travels through the redirect and back. It is built from the
	 * class name so it cannot clash with other extras in the same bundle.
	 */
	private static final String EXTRA_PAYMENT_ADD_BODY = AbstractPaymentFragment.class.getName() + ".PAYMENT_ADD_BODY";

	private static final String LOG_TAG = AbstractPaymentFragment.class.getSimpleName();

	public AbstractPaymentFragment() {
		super();
	}

	public AbstractPaymentFragment(CartContextProvider contextProvider) {
		super(contextProvider);
	}

	/**
	 * The single request whose completion should end the loading state. It is set by
	 * executeRequest and cleared by CancelableRequest.onReset.
	 */
	private AbstractRequestTask<?> currentRequest;

	/**
	 * Dialog from the latest showProgressDialog call; it is null once hideProgressDialog has
	 * dismissed it.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onStop() {
		if (currentRequest != null) {
			currentRequest.cancel();
		}
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 28 is the request code openPaymentRedirect registers on both redirect paths, so only
		// those results are handled here. Any other code goes to the superclass, and a result
		// other than RESULT_OK for code 28 is ignored.
		if (requestCode == 28) {
			if (resultCode == Activity.RESULT_OK) {
				mActivity.removeDoneUri(data);
				// The arguments can come back under either key. RenteroActivity.EXTRA_DATA is
				// checked first, then EXTRA_EXTRAS, which is where openPaymentRedirect puts them
				// for the DoneUrlFragment.
				Bundle extrasRenteroActivity = data.getParcelableExtra(RenteroActivity.EXTRA_DATA);

				Bundle extras;
				if (extrasRenteroActivity != null) {
					extras = extrasRenteroActivity;
				} else {
					extras = data.getParcelableExtra(EXTRA_EXTRAS);
				}

				if (extras != null) {
					PaymentAddBody body = extras.getParcelable(EXTRA_PAYMENT_ADD_BODY);

					if (body != null) {
						// The redirect has finished, so the same body is sent again.
						// handleAddResponse may open a further redirect if the response asks for
						// one.
						addPayment(body);
					} else {
						LogCat.e(LOG_TAG, "onActivityResult body == null");
					}
				} else {
					LogCat.e(LOG_TAG, "onActivityResult extras == null");
				}

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Shows the wait dialog, then sends the body in a TicketOrderRequest. On success,
	 * handleAddResponse chooses between opening a redirect and showing the added dialog.
	 */
	protected final void addPayment(final PaymentAddBody body) {
		showProgressDialog(R.string.dialog_progress_wait_payment_add);

		TicketOrderRequest req = new TicketOrderRequest(getActivity(), body);

		executeRequest(new CancelableRequest<PaymentAddResponse>(getActivity(), mActivity, mActivity) {
			@Override
			protected final void onSuccess(PaymentAddResponse paymentResponse) {
				handleAddResponse(body, paymentResponse);
			}
		}, req);
	}

	/**
	 * Sends the payment in a TicketDetailRequest and shows the removed dialog on success. A null
	 * result shows nothing.
	 */
	protected final void removePayment(Payment payment) {
		showProgressDialog(R.string.dialog_progress_wait_payment_remove);

		TicketDetailRequest req = new TicketDetailRequest(getActivity(), payment);

		executeRequest(new CancelableRequest<PaymentRemoveResult>(getActivity(), mActivity, mActivity) {
			@Override
			protected final void onSuccess(PaymentRemoveResult paymentResponse) {
				showRemovedDialog(paymentResponse);
			}
		}, req);
	}

	protected final void setDefaultPayment(Payment payment) {
		showProgressDialog(R.string.dialog_progress_wait_payment_setdefault);

		TicketCancelRequest req = new TicketCancelRequest(getActivity(), payment);

		executeRequest(new CancelableRequest<PaymentDefaultSet>(getActivity(), mActivity, mActivity) {
			@Override
			protected final void onSuccess(PaymentDefaultSet paymentResponse) {
				showSetDefaultDialog(paymentResponse);
			}

		}, req);
	}

	/**
	 * Only one request is tracked at a time, because the previous one is cancelled before the new
	 * one starts. The task is returned, while currentRequest holds the value returned by execute,
	 * which onReset compares itself against.
	 */
	protected final <T> AbstractRequestTask<T> executeRequest(CancelableRequest<T> task, AbstractHttpRequest<T> req) {
		if (currentRequest != null) {
			currentRequest.cancel();
		}
		currentRequest = task.execute(req);

		return task;
	}

	/**
	 * Each call overwrites progressDialog, so hideProgressDialog can dismiss only the dialog
	 * stored last.
	 */
	protected final void showProgressDialog(int messageResId) {
		getNavigationController().setLoading(true);
		String title = getResources().getString(R.string.dialog_progress_wait_title);
		String message = getResources().getString(messageResId);
		progressDialog = ProgressDialog.show(mActivity, title, message);
	}

	/**
	 * Calling this twice does no harm: the null check skips the dismiss call once the field is
	 * cleared.
	 */
	protected void hideProgressDialog() {
		getNavigationController().setLoading(false);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Returns true only when the payment was added without a redirect and the dialog was shown. It
	 * returns false for a null response and when a redirect was opened: needsRedirect() true leads
	 * to openPaymentRedirect and then to false.
	 */
	protected boolean handleAddResponse(final PaymentAddBody body, final PaymentAddResponse paymentResponse) {
		if (paymentResponse != null) {
			if (paymentResponse.needsRedirect()) {
				openPaymentRedirect(paymentResponse.getRedirect(), body);
			} else {
				showPaymentAddedDialog(paymentResponse.getPayment());
				return true;
			}
		}

		return false;
	}

	protected final void openPaymentRedirect(BrowserData browserData, final PaymentAddBody body) {
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_PAYMENT_ADD_BODY, body);

		// Mode "browser" opens the URL in an external app through ACTION_VIEW; any other mode
		// shows the page inside this app.
		if ("browser".equals(browserData.getMode())) {

			if (browserData.getExtra() != null) {
				BrowserSessionHelper.clearSession();
			}
			Uri uri = body.getUri();
			// Registers this fragment, code 28 and the args with the activity under the body's
			// URI. With a null URI nothing is registered, but the browser is still opened.
			if (uri != null) {
				mActivity.putBrowserData(uri, this, 28, args);
			}

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browserData.getUrl())));
			AnalyticsHelper.trackRedirect();
		} else {
			// Show the redirect page in a DoneUrlFragment
			Uri uri = mActivity.generateRedirectUrl(browserData, this, 28, body);
			String title = getString(R.string.headline_payment_list);
			// The page's done URL (not its title) tells DoneUrlFragment when the page is finished.
			DoneUrlFragment fragment = new DoneUrlFragment(uri.toString(), browserData.getDoneUrl(), title, true);
			// The args go under EXTRA_EXTRAS in the fragment's arguments, which is the second key
			// onActivityResult checks.
			Bundle extras = fragment.initArguments();
			extras.putParcelable(EXTRA_EXTRAS, args);
			// The target fragment and code 28 let the DoneUrlFragment's result reach this
			// fragment's onActivityResult.
			fragment.setTargetFragment(AbstractPaymentFragment.this, 28);
			mActivity.getEosFragmentManager().addFragment(fragment, DoneUrlFragment.TAG);
		}

	}

	protected final void showPaymentAddedDialog(Payment payment) {
		// With both a name and a hint, the text is the added message, a space, then the details
		// message. A null or empty hint leaves only the first part.
		String text = String.format(getResources().getString(R.string.info_payment_method_added), payment.getName());
		if (payment.getHint() != null && payment.getHint().length() > 0) {
			text += " "
					+ String.format(getResources().getString(R.string.info_payment_method_added_details), payment.getHint());
		}
		DialogBuilderFactory.create(mActivity)
							.setMessage(text)
							.show();
	}

	protected void showRemovedDialog(PaymentRemoveResult paymentResponse) {
		// A null response, or one without a payment, shows no dialog at all.
		if (paymentResponse == null || paymentResponse.getPayment() == null) {
			return;
		}

		Payment payment = paymentResponse.getPayment();

		DialogBuilderFactory.create(mActivity)
							.setTitle(R.string.menu_remove)
							.setMessage(getString(R.string.info_payment_method_removed, payment.getName()))
							.show();
	}

	protected void showSetDefaultDialog(PaymentDefaultSet paymentResponse) {
		if (paymentResponse == null || paymentResponse.getPayment() == null) {
			return;
		}

		Payment payment = paymentResponse.getPayment();

		DialogBuilderFactory.create(mActivity)
							.setTitle(getText(R.string.menu_set_default))
							.setMessage(getString(R.string.info_payment_method_set_default, payment.getName()))
							.show();
	}

	/**
	 * A request task tied to this fragment's single-request bookkeeping. When a task has already
	 * been replaced by a newer one, its reset leaves currentRequest and the newer task's progress
	 * dialog untouched.
	 */
	protected abstract class CancelableRequest<T> extends AbstractRequestTask<T> {

		protected CancelableRequest(Context context, BuyCallback callbackHost, ResultCallback resultHost) {
			super(context, callbackHost, resultHost);
		}

		@Override
		protected void onReset() {
			super.onReset();

			if (this == currentRequest) {
				currentRequest = null;
				hideProgressDialog();
			}
		}

	}

}
