package de.rendavia.mticket.ui.util;

import android.content.Context;

import de.rendavia.mticket.backend.Backend;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.SignatureUtil;
import de.rendavia.mticket.model.ticket.BaseTicketMeta;
import de.rendavia.mticket.model.ticket.Ticket2;
import de.rendavia.mticket.model.ticket.TicketInfo;

/**
 * Checks a stored ticket against the shop's signatures: its meta data and its template must each
 * carry the signature (HMAC-SHA256 under the backend's signature key) of their exact text.
 */
public class TicketSignatureValidator {

    public TicketSignatureValidator(Context context) {
    }

    public boolean validate(Ticket2 ticket, BaseTicketMeta meta, TicketInfo info) {
        Backend backend = BackendManager.getBackend(ticket.getBackendKey());
        if (backend == null || ticket.getMetaJson() == null || ticket.getTemplateJson() == null) {
            return false;
        }
        String key = backend.getSignatureKey();
        return SignatureUtil.sign(ticket.getMetaJson(), key).equals(ticket.getMetaSignature())
                && SignatureUtil.sign(ticket.getTemplateJson(), key).equals(ticket.getTemplateSignature());
    }
}
