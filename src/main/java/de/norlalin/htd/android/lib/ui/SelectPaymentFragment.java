/*
 * Payment-method selection screen. onCreate copies the options from the fragment arguments into
 * fields, falling back to defaults. onCreateView then uses those fields to show the price, hide
 * the methods that are not allowed and set the mobile-payment fee hint. The three buttons get
 * listener objects that hold this fragment. When an availability check reports back through
 * onMnoAvailabilityChecked, an available result opens MnoFragment with the network info,
 * registration flag, fee and currency; otherwise a toast is shown.
 */
package de.norlalin.htd.android.lib.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.model.SettingsModel;
import de.norlalin.htd.android.lib.task.MnoAvailabilityListener;

public class SelectPaymentFragment extends BaseFragment implements MnoAvailabilityListener
{
	private Button mnoButton;
    private Button loginRegisterButton;
    private Button ccdButton;

	de.norlalin.htd.android.lib.task.MnoAvailabilityTask taskRunner = null;
	SettingsModel networkInfo = null;
	/**
	 * These defaults apply when no arguments are set or a key is missing. The fee value "unknown"
	 * marks an undetermined fee, which skips the fee handling in onCreateView and leaves the fee
	 * text as the layout defines it.
	 */
	private boolean isMnoAllowed = true;
	private boolean isCcdAllowed = true;
	private boolean isNumberRegistered = false;
	private String serviceFeeMno = "unknown";
	private String currency = "EUR";
	private String price = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if(args != null){
			if(args.getSerializable("networkInfo")!= null){
				networkInfo = (SettingsModel) args.getSerializable("networkInfo");
			}	
			isMnoAllowed = args.getBoolean("isMnoAllowed", true);
			isCcdAllowed = args.getBoolean("isCcdAllowed", true);
			isNumberRegistered = args.getBoolean("isNumberRegistered", false);
			// Up to HONEYCOMB_MR1 the null checks are done by hand. Newer levels use the
			// two-argument getString, which returns the default for a missing or null value, so
			// both paths end with the same defaults.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1){
				serviceFeeMno = args.getString("servicefee_mno");
				currency = args.getString("currency");
				if(serviceFeeMno == null){
					serviceFeeMno = "unknown";
				}				
				if(currency == null){
					currency = "EUR";//default
				}				
			}else{	
				serviceFeeMno = args.getString("servicefee_mno", "unknown");
				currency = args.getString("currency", "EUR");
			}
			// A missing price keeps the empty string, which onCreateView treats as no price and
			// hides the price line.
			if (args.getString("price") != null) {
				price = args.getString("price");
			}
		}	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		updateTitle(getString(R.string.frag_title_bez_waehlen));

		View root = inflater.inflate(R.layout.htd_frag_selectpayment, container, false);  
		TextView priceText = (TextView) root.findViewById(R.id.htd_frag_selectpayment_price);
		priceText.setText(getString(R.string.lbl_price, price + " " + currency));
		// Example: price "2.40" with currency "EUR" fills the label with "2.40 EUR"; an empty
		// price hides the view.
		priceText.setVisibility(price.length() > 0 ? View.VISIBLE : View.GONE);
		
		if(!isMnoAllowed){
			//Button fuer mno deaktivieren
			root.findViewById(R.id.htd_frag_selectpayment_mno_layout).setVisibility(View.GONE);
		}else if(serviceFeeMno.compareTo("unknown") != 0){
			//die Servicegebuehr konnte ermittelt werden und wird angezeigt
			//TODO Servicekosten formatieren, da auch mehrere Nachkommastellen vorkommen koennen
			double serviceFee = -1;
			try{
				Log.i(getScreenName(), "serviceFee: "+serviceFeeMno);
				//evtl. durch Komma getrennten Wert im Punkt geaenderten Wert umwandeln (==> fuer Parser)
				String temp = serviceFeeMno.replace(",", ".");
				// The decimal comma was converted so parseDouble accepts it, e.g. "0,35" becomes
				// 0.35. A parse failure leaves serviceFee at -1.
				serviceFee = Double.parseDouble(temp);				
			}catch(NumberFormatException nfe){
				Log.e(getScreenName(), "cant parse serviceFee from String to Double: ", nfe);
			}
			// A fee of 0.009 or more shows the hint with the original unparsed string and the
			// currency, e.g. "0,35 EUR". A zero fee such as "0,00" hides the hint. The -1 from a
			// failed parse matches neither branch, so the layout text stays.
			if(serviceFee >= 0.009){
				TextView tv_mnoFee = (TextView) root.findViewById(R.id.htd_frag_selectpayment_mno_fee_text);
				tv_mnoFee.setText(String.format(getString(R.string.mno_servicefee_hint_determined), serviceFeeMno +" "+currency));
			}else if(Math.abs(serviceFee) < 0.01){
				
				root.findViewById(R.id.htd_frag_selectpayment_mno_fee_text).setVisibility(View.GONE);
			}
		}

		if(!isCcdAllowed){
			root.findViewById(R.id.htd_frag_selectpayment_ccd_layout).setVisibility(View.GONE);
		}
		
		mnoButton = (Button) root.findViewById(R.id.htd_frag_selectpayment_mno_btn);
		mnoButton.setOnClickListener(new MnoButtonListener(this));

        loginRegisterButton = (Button) root.findViewById(R.id.htd_frag_selectpayment_loginregister_btn);
        loginRegisterButton.setOnClickListener(new LoginRegisterButtonListener(this));

		ccdButton = (Button) root.findViewById(R.id.htd_frag_selectpayment_ccd_btn);
		ccdButton.setOnClickListener(new CcdButtonListener(this));

		return root;
	}

    @Override
    protected String getScreenName() {
        return "SelectPayment";
	}
	
	@Override
	public void onMnoAvailabilityChecked(boolean isMnoAvailable) {
		// Only a positive result continues to the mobile payment screen; a negative one keeps the
		// user here and shows a long toast.
		if(isMnoAvailable){
			openMnoFragment();
		}else{
			Toast.makeText(getContext(), getString(R.string.msg_mno_not_available), Toast.LENGTH_LONG).show();
		}
	}	
	
	final void openMnoFragment(){
		// The price and the allowed flags are not passed on. The next screen receives only the
		// network info, registration flag, fee string and currency, under the same keys this
		// fragment reads.
		Bundle data = new Bundle();
		data.putSerializable("networkInfo", networkInfo);
		data.putBoolean("isNumberRegistered", isNumberRegistered);
		data.putString("servicefee_mno", serviceFeeMno);
		data.putString("currency", currency);

        MnoFragment mnoFragemnt = new MnoFragment();
        mnoFragemnt.setArguments(data);
		showFragment(mnoFragemnt);

    }
}
