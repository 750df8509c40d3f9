package de.norlalin.htd.android.lib;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Spezieller Textwatcher fuer den Pin
 */
public class PinFormatWatcher extends BaseInputWatcher implements TextWatcher {

	public PinFormatWatcher (EditText inputView){
		this.inputView = inputView;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		inputView.setError(null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Verhindert Endlosschleife
		if (shouldProcess(s, this)) {
			boolean delete = !skipDeleteCheck && lastText.length() > s.length();
			// Test: Backspace?
			if (delete && !selfChange) {
				// Letztes Zeichen einer Gruppe loeschen, wenn Pinfeld mit vollstaendiger Gruppe zurueckbelegt wird
				if (s.length() > 0 && s.length() % 5 == 0 && ' ' == s.charAt(s.length() - 1)) {
					selfChange = true;
					s.delete(s.length() - 1, s.length());
				}
				// Aus jeder zu langen Gruppe ein Zeichen loeschen
				String[] split = TextUtils.split(s.toString(), String.valueOf(' '));
				for (int i = 0; i < split.length; ++i) {
					if (split[i].length() > 4) {
						int position = i * 5 + 3;
						selfChange = true;
						s.delete(position, position + 1);
					}
				}
			}
			else selfChange = false;
			// Test: Formatierung auf 4 Zahlen mit Leerzeichen
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if ((i + 1) % 5 == 0) {
					// Jedes 5. Zeichen muss ein Leerzeichen sein
					if (Character.isDigit(c)) {
						// Wenn hoechstens 4 Gruppen, Zahl mit Leerzeichen trennen
						if (TextUtils.split(s.toString(), String.valueOf(' ')).length <= 4) {
							selfChange = true;
							s.insert(i, String.valueOf(' '));
						}
					}
				} else if (!Character.isDigit(c)) {
					selfChange = true;
					s.delete(i, i + 1);
					--i;
				}
			}
			lastText = s.toString();
		}
	}
}
