/*
 * Loads the user's permission entries from the server, shows them as blocks, and sends a revoke
 * request when a field fires the "tconnect_revoke" action. onResume starts the load only while
 * contentView is null. After a successful load, later resumes reuse the built views, and a failed
 * load leaves contentView null so the next resume tries again. The load and revoke callbacks
 * rebuild blocksContainer the same way through BlockManager and replace contentView with a
 * FieldHandler over the new layout. A revoke reads its request body from contentView, so it does
 * nothing until a load has succeeded, and onPause cancels whichever task is still running.
 */
package de.rendavia.mticket.fragment.tconnect;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.JsonObject;
import de.rendavia.mticket.AbstractRequestTask;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.model.tconnect.ItemsResponse;
import de.rendavia.mticket.model.tconnect.RevokeResponse;
import de.rendavia.mticket.request.booking.DefaultSettingsRequest;
import de.rendavia.mticket.request.booking.JsonObjectRequest;
import de.rendavia.mticket.view.BlockManager;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.field.FieldView;
import de.rentero.mobile.android.R;

import java.util.List;

public class TConnectListFragment extends BaseFragment {

    private static final String LOG_TAG = TConnectListFragment.class.getSimpleName();

    /**
     * Holds the views built by BlockManager; it is hidden in favour of emptyView whenever the
     * server returns no items.
     */
    ViewGroup blocksContainer;

    View emptyView;

    /**
     * Assigned only in the success callbacks, so null doubles as "nothing loaded yet" for both
     * onResume and performFieldAction.
     */
    FieldHandler contentView;

    /**
     * Each task field is cleared in its own onReset, so a non-null value means a request of that
     * kind may still be running and can be cancelled.
     */
    AbstractRequestTask<ItemsResponse> loadTask;
    AbstractRequestTask<RevokeResponse> revokeTask;

    View loadingSpinner;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rentero_fragment_tconnectlist, null, false);

        blocksContainer = (ViewGroup) rootView.findViewById(R.id.blocks);
        emptyView = rootView.findViewById(R.id.empty);
        loadingSpinner = rootView.findViewById(R.id.spinner_loading);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        getNavigationController().refresh();
        getNavigationController().setTitle(R.string.rentero_headline_tconnect_permissions);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentView == null) {
            DefaultSettingsRequest request = new DefaultSettingsRequest(getContext());
            // Cancels an earlier load that is still pending, so only one load callback can rebuild
            // the views.
            if (loadTask != null) {
                loadTask.cancel();
            }
            // The spinner is hidden again in onReset below, which also clears loadTask.
            loadingSpinner.setVisibility(View.VISIBLE);
            loadTask = new AbstractRequestTask<ItemsResponse>(getContext(), mActivity, mActivity) {
                @Override
                protected void onSuccess(ItemsResponse result) {
                    // The items go to BlockManager.setBlocks unchanged; an empty list shows
                    // emptyView and hides the block container.
                    final List list = result.getItems();

                    if (list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                        blocksContainer.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        blocksContainer.setVisibility(View.VISIBLE);
                    }

                    // Old blocks are removed before building, so a second load replaces the list
                    // instead of appending to it.
                    blocksContainer.removeAllViews();
                    final BlockManager builder = new BlockManager(
                            TConnectListFragment.this, blocksContainer, false);
                    builder.setBlocks(list);

                    // A fresh FieldHandler over the new layout lets a later revoke read the values
                    // of the fields now on screen.
                    contentView = new FieldHandler(TConnectListFragment.this.getContext(), builder.getLayout());
                }

                @Override
                protected void onReset() {
                    loadingSpinner.setVisibility(View.GONE);

                    loadTask = null;
                }
            }.execute(request);
        }
    }

    @Override
    public void onPause() {
        // Cancelling both tasks here keeps their callbacks from touching this fragment's views
        // while it is paused.
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (revokeTask != null) {
            revokeTask.cancel();
        }

        super.onPause();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void performFieldAction(final String action, final FieldView field) {
        if ("tconnect_revoke".equals(action)) {
            // Without a loaded layout there are no field values to send, so the action is ignored.
            if (contentView != null) {
                JsonObject post = new JsonObject();
                // Copies the current field values into the JSON body of the revoke request;
                // FieldHandler defines the two flags.
                contentView.writeValues(post, false, false);

                // A second revoke cancels the first, so only the newest response redraws the list.
                if (revokeTask != null) {
                    revokeTask.cancel();
                }

                JsonObjectRequest request = new JsonObjectRequest(getContext(), post);
                revokeTask = new AbstractRequestTask<RevokeResponse>(getContext(), mActivity, mActivity) {
                    @Override
                    protected void onSuccess(final RevokeResponse result) {
                        // The server's message is shown first, then the list is rebuilt from the
                        // items in the revoke response, the same way the load does.
                        final Toast toast = Toast.makeText(getContext2(), result.getMessage(),
                                Toast.LENGTH_LONG);
                        toast.show();

                        final List list = result.getItems();

                        if (list.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                            blocksContainer.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            blocksContainer.setVisibility(View.VISIBLE);
                        }

                        blocksContainer.removeAllViews();
                        final BlockManager builder = new BlockManager(TConnectListFragment
                                .this, blocksContainer, false);
                        builder.setBlocks(list);

                        contentView = new FieldHandler(TConnectListFragment.this.getContext(), builder.getLayout());
                    }

                    @Override
                    protected void onReset() {
                        // Only the field is cleared here because the revoke path never shows the
                        // loading spinner.
                        revokeTask = null;
                    }
                }.execute(request);
            }
        } else {
            super.performFieldAction(action, field);
        }
    }
}
