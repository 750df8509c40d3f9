/*
 * Pairs a purchase, through purchase id and backend key, with the TicketLayout content to render
 * and a template id. Equality and hashing depend only on the content and the purchase id.
 */
package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.model.BaseModel;

public class TicketInfo extends BaseModel {
    private String backend_key;
    private TicketLayout content;
    private String purchase_id;
    private String template_id;

    public final void setTemplateId(String template_id) {
        this.template_id = template_id;
    }

    public final String getPurchaseId() {
        return this.purchase_id;
    }

    public final void setPurchaseId(String purchase_id) {
        this.purchase_id = purchase_id;
    }

    public final String getBackendKey() {
        return this.backend_key;
    }

    public final void setBackendKey(String backend_key) {
        this.backend_key = backend_key;
    }

    public final TicketLayout getContent() {
        return this.content;
    }

    public final void setContent(TicketLayout content) {
        this.content = content;
    }

    @Override
    public int hashCode() {
        int i = 0;
        int hashCode = ((this.content == null ? 0 : this.content.hashCode()) + 31) * 31;
        if (this.purchase_id != null) {
            i = this.purchase_id.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TicketInfo other = (TicketInfo) obj;
        if (this.content == null) {
            if (other.content != null) {
                return false;
            }
        } else if (!this.content.equals(other.content)) {
            return false;
        }
        if (this.purchase_id == null) {
            if (other.purchase_id != null) {
                return false;
            }
            return true;
        } else if (!this.purchase_id.equals(other.purchase_id)) {
            return false;
        } else {
            return true;
        }
    }
}
