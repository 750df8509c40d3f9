package de.rendavia.mticket.view.field;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.ui.util.UiUtils;
import de.rendavia.mticket.view.FieldItemView;
import de.rentero.mobile.android.R;

/**
 * Wrapper class for dialogs. Especially useful if additional information like error or description should be added.
 */
public abstract class WrappedDialogField extends FormField {

	private ViewGroup wrapper;
	private TextView errorView;
	private TextView descriptionView;
	private Content content;

	public WrappedDialogField(FieldItemView item) {
		super(item);
	}

	/**
	 * @return the AlertDialog for this view
	 */
	public final AlertDialog getAlertDialog() {
		return (AlertDialog) super.getDialog();
	}

	/**
	 * create the view, this will only be called once to inflate the ui widget and initialize some
	 * values
	 * @return the wrapper view
	 */
	private View createView() {
		// Inflated only once. Later calls return the same wrapper, so content, errorView and
		// descriptionView are always created together here.
		if (wrapper == null) {
			// The parent supplies layout params only; attachToRoot is false, so the wrapper is not
			// added to the field item view.
			wrapper = (ViewGroup) LayoutInflater.from(getContext()).inflate(
					R.layout.custom_dialog_view_wrapper, getItemView(), false);
			content = createContent();
			wrapper.addView(content.getView());
			errorView = (TextView) wrapper.findViewById(R.id.dialog_error);
			String description = getItemView().getInfo().getDescription();
			// Blank or whitespace-only descriptions leave the description view in its layout
			// default state.
			if (description != null && description.trim().length() > 0) {
				descriptionView = (TextView) wrapper.findViewById(R.id.dialog_desc);
				descriptionView.setText(description);
				descriptionView.setVisibility(View.VISIBLE);
			}
		}
		return wrapper;
	}

	/**
	 * react to a refresh
	 */
	@Override
	public final void refresh() {
		super.refresh();

		// Content is overwritten only when the stored value differs from the current value
		// element; a null stored value leaves content unchanged.
		if (getStoredValue() != null && !getStoredValue().equals(getValueElement())) {
			content.setValue(getStoredValue());
		}

		UiUtils.clickView(content.getView());

		// delayed reset, posted to run after the click
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				content.reset();
			}
		}, 0);
	}

	@Override
	public final AlertDialog.Builder configureBuilder(AlertDialog.Builder builder) {
		builder.setView(createView());
		builder.setPositiveButton(R.string.dialog_set, this);
		builder.setNegativeButton(R.string.dialog_cancel, this);
		return builder;
	}

	/**
	 * create the content shown inside the wrapper
	 */
	public abstract Content createContent();

	public Content getContent() {
		// createView fills content as a side effect, so content can be requested before the dialog
		// is built.
		if (content == null) {
			createView();
		}
		return content;
	}

	@Override
	public final void showError(String description) {
		// errorView exists only after createView has run; before that, only the base class shows
		// the error.
		if (errorView != null) {
			errorView.setText(description);
			errorView.setVisibility(View.VISIBLE);
		}
		super.showError(description);
	}

	@Override
	public final void clearError() {
		if (errorView != null) {
			errorView.setText(null);
			errorView.setVisibility(View.GONE);
		}
		super.clearError();
	}

	public static interface Content {
		String getValue();

		void setValue(String value);

		View getView();

		/**
		 * reset the state of the content
		 */
		void reset();
	}

}
