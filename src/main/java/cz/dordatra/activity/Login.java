/*
 * Login screen that reads a user name and password, optionally remembers them in private
 * SharedPreferences, and opens either the all-vehicles map or the vehicle list with the
 * credentials as intent extras. onCreate fills the shuffled loading messages, loads saved
 * credentials (which also looks up the input views), shows the changelog on first run and wires
 * the buttons. The login button checks connectivity and calls nextActivity(true); the vehicle-list
 * menu item calls nextActivity(false), which first fetches the init line and waits for it. Each
 * way out finishes this activity.
 */
package cz.dordatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cz.dordatra.R;
import cz.dordatra.backend.ChangeLog;
import cz.dordatra.backend.InitManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Class for login activity.
 * 
 * Collects username and password and passes them to the next activity
 * (map with all vehicles or VehicleList)
 * 
 */

public class Login extends Activity {

	/**
	 * Name of the private preferences file holding rememberMe, username and password.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Static so StopLoading can dismiss it without an instance; StartLoading replaces it on each
	 * call, so the field holds only the newest dialog.
	 */
	private static ProgressDialog progressDialog;
	private SharedPreferences pref;
	private boolean rememberMe;
	private String username, password;
	private InitManager im;
	private EditText tvName;
	private EditText tvPass;
	private CheckBox checkBox;
	private ChangeLog cl;
	/**
	 * Filled once by fillLoadingSet in onCreate; StartLoading reads index 3, so it needs at least
	 * four entries.
	 */
	private List<String> loadingMessages = new ArrayList<>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs first so StartLoading always finds the messages filled.
		fillLoadingSet();

		setContentView(R.layout.activity_login);
		im = new InitManager(this);

		pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		cl = new ChangeLog(this);

		if (cl.firstRun())
			cl.getLogDialog().show();

		// Must run before the refreshDrawableState calls, because it is where tvName, tvPass and
		// checkBox are looked up.
		loadPreviousLogin();

		tvName.refreshDrawableState();
		tvPass.refreshDrawableState();
		checkBox.refreshDrawableState();

		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without an active connected network only the error dialog appears and the
				// activity stays open.
				if (isNetworkAvailable())
					nextActivity(true);
				else
					showErrorDialog("Chyba připojení", "Zkontrolujte Vaše připojení k Internetu");
			}
		});

		Button registrationButton = (Button) findViewById(R.id.registration);

		registrationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(Login.this, Registration.class);
				startActivity(intent);
				// finish removes the login screen, so going back from Registration does not return
				// here.
				finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_login_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, known or not, is reported as handled by returning true.
		switch (item.getItemId()) {
		case R.id.mapsV2:{
			Intent intent = new Intent(this, MapV2Activity.class);
			startActivity(intent);
			finish();

			break;
		}
		case R.id.changelog:
			cl.getFullLogDialog().show();
			break;
		case R.id.vehicleList:
			// Opens the vehicle list without the connectivity check that the login button does.
			nextActivity(false);
			break;
		default:
			break;
		}
		return true;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Creates ProgressDialog for user, so the user know in which state is the
	 * request, when it's loading
	 */
	public void StartLoading() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");

		// Reshuffled on each call, so index 3 gives a different pick from the 25 messages each
		// time.
		Collections.shuffle(loadingMessages);
		progressDialog.setMessage(loadingMessages.get(3) + "...");

		progressDialog.show();
	}

	/**
	 * Dismisses the ProgressDialog if it is showing
	 */
	public static void StopLoading() {
		// Does nothing when no dialog has been created yet or it is already closed.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Fetches the user init asynchronously and waits for the result
	 * 
	 * @param name
	 *            is given by user
	 * @param pass
	 *            is given by user
	 * @return first line of the response, or null
	 * 
	 */
	public String getAsyncInit(String name, String pass) {

		AsyncTask<String, Void, String> asyncInit = new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				String init = null;

				URL url = null;

				try {
					url = new URL(im.generateURL(params[0], params[1]));
				} catch (MalformedURLException e1) {
					System.out.println("MalformedURL Exception: " + e1);
					e1.printStackTrace();
				}

				// If reading fails, the connection error dialog is shown through runOnUiThread and
				// init stays null.
				try (BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
					init = input.readLine();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("IOException:" + e);
					// dialogs can only be shown from the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							showErrorDialog("Chyba připojení", "Zkontrolujte Vaše připojení k Internetu");
						}
					});
				}
				return init;
			}

		};

		try {
			// get blocks the calling thread until doInBackground returns, so the method returns
			// the line itself; an interrupt or an exception inside the task yields null.
			return asyncInit.execute(name, pass).get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}
	/**
	 * Creates an Alert Dialog which says user there's some problem with a
	 * internet connection
	 * 
	 * @param title
	 *            is a title of whole dialog
	 * @param message
	 *            is text which says the user about error
	 */
	public void showErrorDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so the dialog closes only through its OK button.
		builder.setCancelable(false);
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		// Any loading dialog still showing is closed first so the error is not hidden behind it.
		StopLoading();
		alert.show();

	}

	/**
	 * If the user has previously saved his username and password, check if we
	 * successfully obtain it and load it to login
	 * 
	 */
	public void loadPreviousLogin() {
		rememberMe = pref.getBoolean("rememberMe", false);

		tvName = (EditText) findViewById(R.id.name);
		tvPass = (EditText) findViewById(R.id.pass);
		checkBox = (CheckBox) findViewById(R.id.checkBox1);

		if (rememberMe) {
			// Missing keys fall back to these defaults; with the null password default, nothing is
			// restored unless a password was stored too, even when rememberMe is set.
			username = pref.getString("username", "bla bla");
			password = pref.getString("password", null);

			if (username != null && password != null) {
				tvName.setText(username);
				tvPass.setText(password);
				checkBox.setChecked(true);
			}
		}
	}

	/**
	 * Prepare the data to next VehicleList or directly map with all vehicles.
	 * If the user remember has clicked on remember me box, it calls for data
	 * saving
	 * 
	 * @param mapAllVehicles
	 *            If user pressed login button sends him directly to
	 *            mapAllVehicles. If user pressed view vehicle button, sends him
	 *            into the VehicleList layout
	 * 
	 */
	public void nextActivity(boolean mapAllVehicles) {
		// These locals shadow the fields of the same ids; both point to the same widgets.
		TextView tvName = (TextView) findViewById(R.id.name);
		TextView tvPass = (TextView) findViewById(R.id.pass);

		String name = tvName.getText().toString();
		boolean goodUserName = true;

		// An empty name is sent as "free" and is never remembered: goodUserName set to false
		// forces removeSave even when the box is checked.
		if (name.equals("")) {
			name = "free";
			goodUserName = false;
		}

		String pass = tvPass.getText().toString();

		final Intent intent = new Intent();

		intent.putExtra("username", name);
		intent.putExtra("pass", pass);
		intent.putExtra("fromMap", false);
		intent.putExtra("fromLogin", true);

		// An unchecked box or an empty name clears any saved login, so turning remember-me off
		// also deletes the stored credentials.
		if (checkBox.isChecked() && goodUserName)
			saveLogin(name, pass);

		else
			removeSave();

		if (mapAllVehicles)
			intent.setClass(Login.this, MapAllVehicles.class);
		else {
			intent.putExtra("fromLogin", true);
			// getAsyncInit waits for the network reply before the intent starts; null is passed
			// when the request failed.
			intent.putExtra("init", getAsyncInit(name, pass));
			intent.setClass(Login.this, VehicleList.class);
		}
		startActivity(intent);
		finish();

	}

	/**
	 * Saves username and password initialized in login view
	 * 
	 * @param username
	 *            is an username given by user
	 * @param password
	 *            is a password given by user
	 * 
	 */
	public void saveLogin(String username, String password) {

		// commit writes synchronously before returning, so the values are in the file before the
		// next activity starts.
		pref.edit().putBoolean("rememberMe", true).putString("username", username).putString("password", password)
				.commit();
	}

	/**
	 * If the user has unchecked remember me function this method removes saved
	 * Username and password
	 * 
	 */
	public void removeSave() {
		// rememberMe stays stored as false rather than being removed, so loadPreviousLogin reads
		// false either way.
		pref.edit().putBoolean("rememberMe", false).remove("username").remove("password").commit();
	}

	/**
	 * Fills the set with fancy messages so the user have better feeling
	 * 
	 */
	public void fillLoadingSet() {

		loadingMessages.add("Loading");
		loadingMessages.add("00111001100");
		loadingMessages.add("Compiling universe");
		loadingMessages.add("Warping");
		loadingMessages.add("Building Deathstar");
		loadingMessages.add("Joining the Dark side");
		loadingMessages.add("Luke, I'm your father!");
		loadingMessages.add("Creating goo");
		loadingMessages.add("11000110011");
		loadingMessages.add("Bending");
		loadingMessages.add("Cervesa por favor");

		loadingMessages.add("Building up steam");
		loadingMessages.add("Assambling the bus");
		loadingMessages.add("Loading coal");
		loadingMessages.add("Refueling");

		loadingMessages.add("Testing ozone");
		loadingMessages.add("Processing");
		loadingMessages.add("Formating");
		loadingMessages.add("Swapping time and space");
		loadingMessages.add("Cooking black hole");
		loadingMessages.add("Frying a chicken");
		loadingMessages.add("Making java");
		loadingMessages.add("Boiling water");
		loadingMessages.add("Brewing beer");
		loadingMessages.add("McGuyvering");

		// Shuffled once here and again in each StartLoading, so the order in which messages are
		// added does not matter.
		Collections.shuffle(loadingMessages);
	}
}
