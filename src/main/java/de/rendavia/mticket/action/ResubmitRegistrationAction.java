/*
 * On a dialog click, reads the stored username and sends it to the server in a SubmitModelRequest
 * through a RequestExecutor. The callback only logs when a login is required and ignores the
 * response, so the user gets no feedback from this action. A missing username is logged, and
 * nothing is sent.
 */
package de.rendavia.mticket.action;

import android.content.Context;

import de.rendavia.android.libesp.MobileShopSession;
import de.rendavia.android.libesp.exception.MissingUsernameException;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.username.UsernameModel;
import de.rendavia.mticket.request.AbstractHttpRequest;
import de.rendavia.mticket.request.username.SubmitModelRequest;
import de.rendavia.ticketkauf.service.RequestExecutor;
import de.rendavia.ticketkauf.service.ServiceResponse;

public class ResubmitRegistrationAction extends DialogAction {
    private static final String LOG_TAG = ResubmitRegistrationAction.class.getSimpleName();

    ResubmitRegistrationAction(Context context) {
        super(context);
    }

    @Override
    protected final void execute() {
        try {
            // Throws MissingUsernameException when no username is stored. The catch below then
            // logs it, and no request is built.
            String username = MobileShopSession.getUsername(getContext());
            UsernameModel usernameModel = new UsernameModel(username);
            SubmitModelRequest request = new SubmitModelRequest(getContext(), usernameModel);
            // The callback's onResult is empty, so success and failure are treated alike.
            // onAuthRequired only writes an error log entry.
            new RequestExecutor<>(getContext(), new RequestExecutor.RequestCallback<Void>() {
                @Override
                public final void onAuthRequired() {
                    LogCat.e(ResubmitRegistrationAction.LOG_TAG, "onAuthRequired");
                }

                @Override
                public final void onResult(ServiceResponse<Void> serviceResponse) {
                }
            }).execute(new AbstractHttpRequest[]{request});
        } catch (MissingUsernameException e) {
            LogCat.e(LOG_TAG, "onClick: no username");
        }
    }
}
