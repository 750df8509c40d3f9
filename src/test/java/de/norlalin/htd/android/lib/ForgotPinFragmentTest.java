/*
 * Walks the forgotten-PIN flow from the account menu. The test enters a phone number, picks a
 * control question from the choice dialog and submits answers. A wrong answer must be refused, and
 * the right one must bring a new PIN by SMS and clear the stored PIN. submit compares the text of
 * the newest dialog after each click.
 */
package de.norlalin.htd.android.lib;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.norlalin.htd.android.lib.util.ChoiceDialog;
import de.norlalin.htd.android.lib.util.DateUtil;
import standin.HtdServer;
import standin.StandInServer;

import static de.norlalin.htd.android.lib.HtdTestSupport.await;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ForgotPinFragmentTest {
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    private static void submit(HTDActivity activity, String answer, String expected) throws Exception {
        ((EditText) activity.findViewById(R.id.inputAntwort)).setText(answer);
        // Remembers the dialog shown before the click, so the wait holds until a new ChoiceDialog
        // appears instead of matching the old one.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(R.id.btn_Submit).performClick();
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
        assertEquals(expected, HtdTestSupport.dialogText());
    }

    @Test
    public void theRightAnswerToTheControlQuestionBringsANewPin() throws Exception {
        List<String> answered = StandInServer.<HtdServer>part("/htd/").answered();
        HTDActivity activity = HtdTestSupport.start(0);
        // A PIN is stored first so its removal can be checked at the end.
        DateUtil.getPreferences(activity).edit().putString("STORED_PIN", "4321").commit();
        activity.performMenuAction(R.id.btn_Konto);
        // Opening the account screen sends a register request; the wait ends once the server has
        // answered it and the dialog shown meanwhile is closed.
        await(() -> answered.contains("web.RegisterProzess") && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) activity.findViewById(R.id.inputMob)).setText("01709876543");
        activity.findViewById(R.id.tvFrage).performClick();
        HtdTestSupport.choose("Geburtsort der Mutter");
        assertEquals("Geburtsort der Mutter", ((TextView) activity.findViewById(R.id.tvFrage)).getText().toString());

        submit(activity, "Bergstadt", "Kontrollfrage oder Antwort stimmen nicht.");
        submit(activity, "Musterstadt", "Die neue PIN kommt per SMS. Die gespeicherte PIN wurde gelöscht.");
        // The default "x" would come back if the key were removed, so "" shows that the PIN was
        // overwritten with an empty string.
        assertEquals("", DateUtil.getPreferences(activity).getString("STORED_PIN", "x"));
    }
}
