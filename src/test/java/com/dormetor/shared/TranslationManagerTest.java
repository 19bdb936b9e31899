/*
 * Checks that TranslationManager serves strings in the language picked from its list, and that it
 * falls back for a missing language or key. The helper repeats the menu's steps: store the chosen
 * locale, then rebuild the string map.
 */
package com.dormetor.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TranslationManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The same steps as the app's language menu (GatesFragment.updateLanguage). */
    private TranslationManager pick(int index) {
        TranslationManager manager = TranslationManager.getInstance(context);
        // getLanguageCode turns a menu index into a locale code; index 1 gives "es", as
        // languageSwitch reads back.
        manager.storeDefaultLanguage(new Locale(manager.getLanguageCode(index)), context);
        manager.populatePickedLanguageHashMap(context, "");
        return manager;
    }

    @Test
    public void languageSwitch() {
        TranslationManager manager = TranslationManager.getInstance(context);
        assertArrayEquals(new String[]{"English", "Español"}, manager.getLanguages());
        // Before any language is picked, strings come out in English.
        assertEquals("Cancel", manager.getTranslationString("cancel"));

        assertEquals("Cancelar", pick(1).getTranslationString("cancel"));
        assertEquals("es", manager.pullDefaultLanguage(context));
        assertEquals("Cancel", pick(0).getTranslationString("cancel"));
    }

    @Test
    public void missingKeyOrLanguageFallsBack() {
        TranslationManager manager = TranslationManager.getInstance(context);
        // A key with no entry gives this fixed placeholder text instead of null.
        assertEquals("TRANSLATED TEXT HERE", manager.getTranslationString("no_such_key"));

        // French is not one of the offered languages, so after the map is rebuilt the strings fall
        // back to English.
        manager.storeDefaultLanguage(Locale.FRANCE, context);
        manager.populatePickedLanguageHashMap(context, "");
        assertEquals("Cancel", manager.getTranslationString("cancel"));
        assertEquals("TRANSLATED TEXT HERE", manager.getTranslationString("no_such_key"));
    }
}
