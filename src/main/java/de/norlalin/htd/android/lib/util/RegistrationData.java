package de.norlalin.htd.android.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Klasse für Onlineregistrierungsdaten
 */

public class RegistrationData
{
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

	public String toXml(boolean withBankAccount)
	{
		// Starts at the current time. A null validUntil or birthDate therefore sends the current
		// or a leftover time.
		Calendar cal = Calendar.getInstance();
		
		String validUntilString;
		// paymentData.type must not be null, or compareTo throws.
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
		xml += "<mode>" + mode + "</mode>";
		xml += "<kvp>" + kvpId + "</kvp>";
		xml += "<mob>" + mobile + "</mob>";
		xml += "<kmTyp>" + kmType + "</kmTyp>";
		xml += "<kmNr>" + kmNumber + "</kmNr>";
		xml += "<kmGueltigBis>" + validUntilString + "</kmGueltigBis>";
		xml += "<frage>" + question + "</frage>";
		xml += "<antwort>" + answer + "</antwort>";
		xml += "<email>" + email + "</email>";
		xml += "<info>" + info + "</info>";
		xml += "<acceptSepaMandat>" + acceptSepa + "</acceptSepaMandat>";
        // Payment data is always written in full. withBankAccount only affects bankData.
        xml += paymentData.toXml(true);
		// If birthDate is null, cal still holds validUntil or the current time, and that value is
		// sent as the birth date.
		if (birthDate != null)
		{
			cal.setTime(birthDate);
		}

		// Personal and bank details are sent only for direct debit (BEZ_LEV) and credit card.
		if (paymentData.type.compareTo("BEZ_LEV") == 0 ||
			paymentData.type.compareTo("BEZ_CREDITCARD") == 0
		   )
		{
			xml += "<anrede>" + salutation + "</anrede>";
			xml += "<name>" + lastName + "</name>";
			xml += "<vorname>" + firstName + "</vorname>";
			xml += "<geburtsDatum>" + DateFormatter.formatDateTime(cal) + "</geburtsDatum>";
			xml += bankData.toXml(withBankAccount);
		}

		xml += "</regData>";
	
		return xml;
	}

}
