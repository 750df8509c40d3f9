/*
 * Option item that lets the user switch the backend. Its description is the current backend's
 * description from BackendManager. onAction opens a choice dialog over
 * BackendManager.getBackends(). Picking an entry other than the current instance opens a
 * confirmation dialog, and its positive button starts a BackendSwitchTask with the chosen backend.
 * isVisible returns false for every auth type.
 */
package de.rendavia.mticket.options.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import de.rendavia.android.libesp.MobileShopAuthType;
import de.rendavia.mticket.RenteroActivity;
import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.ui.util.BackendSwitchTask;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rentero.mobile.android.R;

public class BackendOptionItem extends BaseOptionItem {

  public BackendOptionItem(final Context context) {
    super(context, context.getString(R.string.rentero_option_backend), null);
  }

  @Override
  public boolean isVisible(final MobileShopAuthType authType) {
    return false;
  }

  @Override
  public CharSequence getDescription() {
    return BackendManager.getInstance().getDescription();
  }

  @Override
  public void onAction(final BaseOptionFragment fragment) {
    // The cast below and the fragment manager need a RenteroActivity, so any other host fails fast
    // with an exception.
    if (!(fragment.getActivity() instanceof RenteroActivity)) {
      throw new IllegalStateException("Activity must be a intsance of " + RenteroActivity.TAG);
    }

    // Open dialog for choosing a backend
    final RenteroActivity mActivity = (RenteroActivity) fragment.getActivity();
    BackendManager.showBackendChoiceDialog(mActivity, mActivity.getString(R.string.dialog_backend_choice), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // The click index is used as a position in getBackends(), so the choice dialog must list
        // the backends in the same order as that list.
        final Backend backend = BackendManager.getBackends().get(which);

        // Only if another backend is selected
        if (!backend.equals(BackendManager.getInstance())) {
          // Show confirmation dialog
          AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
          builder.setTitle(R.string.backend);
          builder.setMessage(R.string.dialog_backend_change_confirm);
          // Not cancelable, so the confirmation closes only through one of its two buttons.
          builder.setCancelable(false);

          // Change backend per task
          builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              // The backend captured from the outer click is passed as the task's only argument,
              // and the switch runs in the task rather than here.
              new BackendSwitchTask(mActivity).execute(new Backend[] { backend });
              dialog.dismiss();
            }
          });

          // Do nothing on cancellation
          builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          });
          // Create & show dialog
          builder.create().show();
        }
        // The choice dialog is dismissed in every case, including when the current backend was
        // picked and no confirmation follows.
        dialog.dismiss();
      }
    }).show();
  }

}
