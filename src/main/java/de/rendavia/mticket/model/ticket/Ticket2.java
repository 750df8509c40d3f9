package de.rendavia.mticket.model.ticket;

import de.rendavia.mticket.common.GsonProvider;

/**
 * A ticket as the shop sends it: its meta data and its template as JSON texts, each with its
 * signature, the certificate and the content of its code.
 */
public class Ticket2 {

    private String ticket_id;
    private String purchase_id;
    private String backend_key;
    private String meta;
    private String meta_signature;
    private String template;
    private String template_signature;
    private String certificate;
    private String aztec_content;

    public String getTicketId() {
        return ticket_id;
    }

    public void setTicketId(String ticketId) {
        this.ticket_id = ticketId;
    }

    public String getPurchaseId() {
        return purchase_id;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchase_id = purchaseId;
    }

    public String getBackendKey() {
        return backend_key;
    }

    public void setBackendKey(String backendKey) {
        this.backend_key = backendKey;
    }

    public String getMetaJson() {
        return meta;
    }

    public void setMetaJson(String meta) {
        this.meta = meta;
    }

    public String getMetaSignature() {
        return meta_signature;
    }

    public void setMetaSignature(String metaSignature) {
        this.meta_signature = metaSignature;
    }

    public String getTemplateJson() {
        return template;
    }

    public void setTemplateJson(String template) {
        this.template = template;
    }

    public String getTemplateSignature() {
        return template_signature;
    }

    public void setTemplateSignature(String templateSignature) {
        this.template_signature = templateSignature;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getAztecContent() {
        return aztec_content;
    }

    public void setAztecContent(String aztecContent) {
        this.aztec_content = aztecContent;
    }

    /** The meta data parsed; null without it. */
    public BaseTicketMeta getMeta() {
        return meta == null ? null : GsonProvider.getGson().fromJson(meta, BaseTicketMeta.class);
    }

    /** The template parsed; null for a ticket whose template was not sent. */
    public TicketInfo getTicketInfo() {
        return template == null ? null : GsonProvider.getGson().fromJson(template, TicketInfo.class);
    }
}
