package de.norlalin.htd.android.lib.entitlement;

/**
 * State of a YoungTicketPLUS entitlement as the server reports it.
 */
public enum EntitlementStatus {
    MISSING, EXPIRED, REJECTED, EXPIRING, EXPIRINGANDINCHECK, INCHECK, AWAITING, ACTIVE
}
