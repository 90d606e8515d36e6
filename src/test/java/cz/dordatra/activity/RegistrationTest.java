/*
 * Robolectric tests for the registration form reached from Login, which finishes when it opens the
 * form. Submitting is checked with only one field filled and with all fields filled. A full form
 * must start Login and then an Intent carrying an ACTION_SEND message in EXTRA_INTENT, and back
 * must return to Login.
 */
package cz.dordatra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cz.dordatra.R;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Clicking the registration link must finish Login; the form is then built from the Intent
     * that Login started.
     */
    private static Registration open() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.registration).performClick();
        assertTrue(login.isFinishing());
        return Robolectric.buildActivity(Registration.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void type(Registration form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void theFormGoesToTheEmailAppAndBackToLogin() {
        Registration form = open();
        type(form, R.id.registrationName, "Jan Novák");
        // Only the name is filled, so the form shows a validation toast and starts no activity.
        form.findViewById(R.id.registrationButton).performClick();
        assertEquals("Vyplňte jméno a e-mail", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.registrationCompany, "Doprava s.r.o.");
        type(form, R.id.registrationEmail, "jan@example.com");
        type(form, R.id.registrationPhone, "123456789");
        form.findViewById(R.id.registrationButton).performClick();

        // Two activities are started in order: Login first, then an Intent whose EXTRA_INTENT
        // holds the ACTION_SEND message with the registration subject and the typed fields in its
        // text.
        assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        Intent send = shadowOf(form).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(form.getString(R.string.registration), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Jan Novák") && text.contains("Doprava s.r.o.") && text.contains("jan@example.com"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void backReturnsToLogin() {
        Registration form = open();
        // Back is expected to start Login as well as finish the form.
        form.onBackPressed();
        assertEquals(Login.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertTrue(form.isFinishing());
    }
}
