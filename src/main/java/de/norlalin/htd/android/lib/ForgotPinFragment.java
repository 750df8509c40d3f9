/*
 * Screen for requesting a new PIN. On activity creation it sends a registration request for the
 * active KVP, and its reply fills the control-question arrays. The user picks a question from a
 * choice dialog, enters an answer and submits. Submitting sends a getNewPIN XML message with the
 * mobile number, question key and answer. Both requests report back through onDataAvailable, which
 * tells them apart by task name and first checks for a pending error message.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DataAvailableListener;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DialogResultListener;
import de.norlalin.htd.android.lib.util.DownloadProcessStarter;
import de.norlalin.htd.android.lib.util.KvpConfig;
import de.norlalin.htd.android.lib.util.RegionManager;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.StringUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Bildschirm fuer PIN vergessen. 
 */
public class ForgotPinFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener,
		DialogResultListener, DataAvailableListener {
	
	/**
	 * Loaded from the "REG_MOB" preference on each resume; when it is set, the mobile field is
	 * prefilled and locked.
	 */
	private String					registeredMobile	= "";
	private String					hint				= "";
	private TextView				questionView		= null;
	private EditText				mobileInput			= null;
	private EditText				answerInput			= null;
	private Button					submitButton		= null;
	/**
	 * Parallel arrays indexed alike, keys for the request and labels for display; they stay empty
	 * until the registration reply arrives, so the dialog opened before then has no entries.
	 */
	private String[]				questionKeys		= new String[] {};
	private String[]				questionLabels		= new String[] {};					
	private ChoiceDialog			questionDialog		= null;
	/**
	 * Null until a question is chosen in the dialog; submit is refused while it is empty.
	 */
	private String					selectedQuestion	= null;

	private static final String	logTag				= "PINVergessen";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i(logTag, "onCreateView");

		return inflater.inflate(R.layout.frag_pin_vergessen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(logTag, "onActivityCreated()");

		requestRegistration();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i(logTag, "onAttach()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(logTag, "onResume");

		SharedPreferences prefs = getActivity().getSharedPreferences("HTD", Context.MODE_PRIVATE);
		registeredMobile = prefs.getString("REG_MOB", "");
		mobileInput = (EditText) findViewByIdSafe(R.id.inputMob);
		if (registeredMobile.length() != 0) {
			mobileInput.setText(registeredMobile);
		}
		// The mobile field stays editable only when no number is stored.
		mobileInput.setEnabled(registeredMobile.length() == 0);
		mobileInput.setOnKeyListener(this);
		
		answerInput = (EditText) findViewByIdSafe(R.id.inputAntwort);
		answerInput.setOnKeyListener(this);
		
		questionView = (TextView) findViewByIdSafe(R.id.tvFrage);
		questionView.setOnClickListener(this);
		questionView.setOnFocusChangeListener(this);
		
		submitButton = (Button) findViewByIdSafe(R.id.btn_Submit);
		submitButton.setOnClickListener(this);
		
		updateTitle(getString(R.string.title_PIN_vergessen));
	}

	@Override
	public void onClick(View view) {
		// The question view opens the choice dialog; any other click, meaning submit or Enter in
		// the answer field, goes to validation.
		if (view.getId() == R.id.tvFrage) {
			//Liste der Kontrollfragen anzeigen
			questionDialog = ChoiceDialog.createChoiceDialog(getActivity(), questionLabels, new int[questionLabels.length], 
					getString(R.string.hint_reg_frage), this);
			questionDialog.show();
		} else {
			if (TextUtils.isEmpty(selectedQuestion)) {
				super.showErrorMessage(getString(R.string.err_Frage_waehlen), "");
			} else {
				//z.B. <getNewPIN><mob>Nummer</mob><question>Frage</question><answer>Antwort</answer></getNewPIN>
				String reg = "<getNewPIN><mob>"	+ TextUtils.htmlEncode(mobileInput.getText().toString()) + "</mob>";
				reg += "<question>BF_" + selectedQuestion + "</question>";
				reg += "<answer>" + TextUtils.htmlEncode(answerInput.getText().toString()) + "</answer>";
				reg += "</getNewPIN>";
				
				DownloadProcessStarter.start(this, getActivity(), "web.RetrieveNewPinProzess", reg,
								null, null, null, true, true, true, false);
			}
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		Log.d(logTag, "onFocusChange: " + view.getId() + " / " + hasFocus);
		// Focus reaching the question view opens the dialog, as a click would.
		if (view == questionView) {
			if (hasFocus) {
				onClick(view);			
			}
		}
	}

	//DialogResultListener - Auswahlbestaetigung Kontrollfrage
	@Override
	public void onDialogResult(Dialog dialog, int choice, int button, String selectionList) {
		if (dialog == questionDialog) {
			// choice indexes questionKeys, and the selected text from the dialog is shown in the
			// question view.
			selectedQuestion = questionKeys[choice];
			questionView.setText(selectionList);
			answerInput.requestFocus();
		}
		// Any dialog reaching this callback is dismissed, whether or not it is the question
		// dialog.
		dialog.dismiss();
	}

	// key event on input fields
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean swallow = false;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			
			// On key down, Enter or Search in the answer field submits and in the mobile field
			// opens the question list. Those keys are consumed, and every other key returns false
			// so normal input continues.
			if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH) {
				
				if (view.getId() == answerInput.getId()) {
					//entspricht Button-Klick OK
					onClick(submitButton);
					swallow = true;
				} else if (view.getId() == mobileInput.getId()) {
					//entspricht Kontrollfrage-Klick
					onClick(questionView);					
					swallow = true;
				}
			}
		}

		return swallow;
	}
	
	@Override
	protected String getScreenName() {
		return "PINVergessen";
	}

	////////////////////////////////////////////////////////////////////////////////
	// Hilfsmethoden
	////////////////////////////////////////////////////////////////////////////////

	//Requestet fuer letzte verwendete KundenId die Kontrollfragen
	private void requestRegistration() {
		SharedPreferences htdPreferences = DateUtil.getPreferences(getActivity());
		RegistrationData data = new RegistrationData();
		// Falls back to KVP 0 when no active KVP is stored.
		data.kvpId = htdPreferences.getInt("ACTIVE_KVP", 0);
		data.mode = 0;
		
		String msg = data.toXml(true);
		DownloadProcessStarter.start(this, getActivity(), "web.RegisterProzess", msg, 
				null, null, null, true, true, true, false);
	}

	////////////////////////////////////////////////////////////////////////////////
	// Asynchrone (zurueckgekehrte) Anstossroutinen
	////////////////////////////////////////////////////////////////////////////////

	// Callback nach Abschluss eines Tasks
	@Override
	public void onDataAvailable(String task){
		String error = RegionManager.getErrorMessage();
		
		Log.i(logTag, "onDataAvailable(" + task + ") = " + (TextUtils.isEmpty(error) ? "OK" : error));

		// Any pending error message is shown, and the reply is then not processed further.
		if (StringUtil.isNotEmpty(error)) {
			super.showErrorMessage(error, error);
		} else {
			// Any task other than the registration process is treated as completion of the new-PIN
			// request.
			if (task.equals("web.RegisterProzess")) {
				KvpConfig config = RegionManager.getKvpConfig();
				questionKeys = new String[config.getControlQuestions().size()]; 
				questionLabels = new String[config.getControlQuestions().size()];
				copyQuestions(config.getControlQuestions(), questionKeys, questionLabels);
			} else {
				String hint = getString(R.string.info_pin_per_sms);
				SharedPreferences htdPreferences = DateUtil.getPreferences(getActivity());			
				String storedPin = htdPreferences.getString("STORED_PIN", "");
				// A stored PIN is cleared after the new-PIN request, and an extra notice is
				// appended to the SMS hint.
				if (storedPin.length() > 0) {
					SharedPreferences.Editor editor = htdPreferences.edit();
					editor.putString("STORED_PIN", "");
					editor.commit();
					hint += " " + getString(R.string.msg_PinSpeichernBeenden);
				}
				super.showInfoDialog(hint);
			}
		}
	}

	//Werte als String-Arrays zurückgeben
	private void copyQuestions(Map questions, String[] keys, String[] labels) {
		// Fills both arrays in the map's key iteration order, so they must be sized to the map's
		// size, as onDataAvailable does.
		int i = 0; 
		Iterator<String> iter = questions.keySet().iterator();
		while (iter.hasNext()) {
			keys[i] = iter.next();
			labels[i] = (String) questions.get(keys[i]);
			i++;
		}
	}
}
