/*
 * Mutable holder for online registration fields, turned into a <regData> XML string by toXml. Text
 * fields are escaped through DateUtil.encodeData. Salutation, names, birth date and bank data are
 * written only for the payment types BEZ_LEV and BEZ_CREDITCARD.
 */
package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Klasse für Onlineregistrierungsdaten
 */

public class RegistrationData
{
	/**
	 * Public fields with empty or zero defaults that callers set directly before calling toXml.
	 */
	public String mobile = "";
	public int kvpId = 0;
	public int subId = 0;

    public String kmType = "";
    public String kmNumber = "";
    public Date validUntil = null; // Gültigkeitsende oder null
    public PaymentData paymentData = new PaymentData();
	public BankData bankData = new BankData(); // Bankverbindung
	public String question = "";
	public String answer = "";
	public String salutation = "";
	public String lastName = "";
	public String firstName = "";
	public String email = "";
	public Date birthDate = null;
	public boolean info = false;
	public boolean acceptSepa = false;//SEPA-Mandat akzeptiert
	public int mode = 0;

	/**
	 * withBankAccount is passed only to bankData.toXml. paymentData is always serialized with
	 * true.
	 */
	public String toXml(boolean withBankAccount)
	{
		// Starts at the current time. A null validUntil therefore sends the current time.
		Calendar cal = Calendar.getInstance();
		
		String validUntilString;
		// paymentData.type must be non-null, because compareTo is called on it. A result of 0
		// means the strings are equal.
		if (paymentData.type.compareTo("BEZ_MNO_BILLING") == 0)
		{
			validUntilString = "3014-07-31T14:30:16"; // fester Platzhalter-Zeitpunkt bei MNO-Billing
		}
		else
		{
			if (validUntil != null) cal.setTime(validUntil);
			validUntilString = DateFormatter.formatDateTime(cal);
		}

		String xml = "<regData>";
		// The element order is fixed, with mode first and paymentData's XML after
		// acceptSepaMandat.
		xml += "<mode>" + mode + "</mode>";
		xml += "<kvp>" + kvpId + "</kvp>";
		xml += "<mob>" + DateUtil.encodeData(mobile) + "</mob>";
		xml += "<kmTyp>" + DateUtil.encodeData(kmType) + "</kmTyp>";
		xml += "<kmNr>" + DateUtil.encodeData(kmNumber) + "</kmNr>";
		xml += "<kmGueltigBis>" + validUntilString + "</kmGueltigBis>";
		xml += "<frage>" + DateUtil.encodeData(question) + "</frage>";
		xml += "<antwort>" + DateUtil.encodeData(answer) + "</antwort>";
		xml += "<email>" + DateUtil.encodeData(email) + "</email>";
		// Boolean fields are concatenated as the literals "true" or "false".
		xml += "<info>" + info + "</info>";
		xml += "<acceptSepaMandat>" + acceptSepa + "</acceptSepaMandat>";
        xml += paymentData.toXml(true);
		// If birthDate is null, an empty birth date is sent.
		if (birthDate != null)
		{
			// Reuses the same Calendar. The validity date has already been formatted into a
			// string, so overwriting the Calendar here does not change it.
			cal.setTime(birthDate);
		}

		// Other payment types, such as BEZ_PREPAID, leave out the personal and bank elements
		// entirely.
		if (paymentData.type.compareTo("BEZ_LEV") == 0 ||
			paymentData.type.compareTo("BEZ_CREDITCARD") == 0
		   )
		{
			xml += "<anrede>" + DateUtil.encodeData(salutation) + "</anrede>";
			xml += "<name>" + DateUtil.encodeData(lastName) + "</name>";
			xml += "<vorname>" + DateUtil.encodeData(firstName) + "</vorname>";
			xml += "<geburtsDatum>" + (birthDate != null ? DateFormatter.formatDateTime(cal) : "") + "</geburtsDatum>";
			xml += bankData.toXml(withBankAccount);
		}

		xml += "</regData>";
	
		return xml;
	}

}
