/*
 * Registration form that trims the name, company, address, e-mail and phone fields when the button
 * is pressed. It refuses to continue while the name or e-mail is empty. Otherwise it hands a
 * plain-text message to the mail app the user picks from a chooser. Both after sending and on
 * back, it starts Login again and finishes itself.
 */
package cz.dordatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.dordatra.R;

/**
 * Registracni formular, ktery se preda e-mailove aplikaci uzivatele.
 * 
 */
public class Registration extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		findViewById(R.id.registrationButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = text(R.id.registrationName);
				String email = text(R.id.registrationEmail);
				// Only the name and e-mail are required; the other three fields may be empty.
				if (name.isEmpty() || email.isEmpty()) {
					Toast.makeText(Registration.this, "Vyplňte jméno a e-mail", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent send = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type limits the chooser to apps that handle e-mail.
				send.setType("message/rfc822");
				send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.registration));
				send.putExtra(Intent.EXTRA_TEXT, "Jméno: " + name
						+ "\nFirma: " + text(R.id.registrationCompany)
						+ "\nAdresa: " + text(R.id.registrationAddress)
						+ "\nE-mail: " + email
						+ "\nTelefon: " + text(R.id.registrationPhone));
				startActivity(Intent.createChooser(send, getString(R.string.registration)));
				// Runs right after the chooser is started, without waiting for the mail app, so
				// the user returns to Login.
				onBackPressed();
			}
		});
	}

	private String text(int id) {
		// Trimming makes a field that holds only spaces count as empty.
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * Navrat na Login, ktery se pri otevreni registrace ukoncil.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, Login.class));
		finish();
	}
}
