/*
 * Sets I18n's language from the client_language resource, initialises it, and checks that a
 * sidebar key resolves to its German text while an unknown key comes back unchanged.
 */
package com.ixvatro.common.i18n;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ixvatro.AVVCompanion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I18nTest
{
    @Test
    public void answersAKeyFromTheClientLanguagesFile()
    {
        Application app = RuntimeEnvironment.getApplication();
        I18n.setLanguage(app.getString(R.string.client_language));
        I18n.init(app);

        assertEquals("Störungen", I18n.get("Sidebar.Disruptions"));
        assertEquals("No.Such.Key", I18n.get("No.Such.Key"));
    }
}
