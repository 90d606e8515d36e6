/*
 * Shows one vehicle's details. It reads the vehicle's id, name, operator, image path and login
 * values from the starting Intent. A DetailAsyncTask downloads one line of detail text, and the
 * vehicle image when there is a path, off the UI thread. Its onPostExecute rebuilds the table from
 * a Vehicle and sets the image. The refresh button runs a new task; the map icon passes the same
 * extras on to MapOneVehicle.
 */
package cz.dordatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.dordatra.R;
import cz.dordatra.backend.InitManager;
import cz.dordatra.backend.Position;
import cz.dordatra.backend.Traffic;
import cz.dordatra.backend.Vehicle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Aktivita zobrazuje podrobnosti jednoho vozidla stazene ze serveru.
 * 
 */
public class Detail extends Activity {

	private InitManager im;
	/**
	 * userName, pass and init are only handed on to the map screen.
	 */
	private String id, name, operator, imgPath, userName, pass, init;
	private TableLayout table;
	private ImageView image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		im = new InitManager(this);

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		name = intent.getStringExtra("name");
		operator = intent.getStringExtra("operator");
		imgPath = intent.getStringExtra("imgPath");
		userName = intent.getStringExtra("username");
		pass = intent.getStringExtra("pass");
		init = intent.getStringExtra("init");

		((TextView) findViewById(R.id.description)).setText(name + "\n" + operator);
		table = (TableLayout) findViewById(R.id.tableLayout);
		image = (ImageView) findViewById(R.id.image);

		findViewById(R.id.refreshDetails).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DetailAsyncTask().execute();
			}
		});
		findViewById(R.id.map_icon).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Every extra this activity received is forwarded, plus fromDetail set to true.
				Intent map = new Intent(Detail.this, MapOneVehicle.class);
				map.putExtra("id", id);
				map.putExtra("name", name);
				map.putExtra("operator", operator);
				map.putExtra("imgPath", imgPath);
				map.putExtra("username", userName);
				map.putExtra("pass", pass);
				map.putExtra("init", init);
				map.putExtra("fromDetail", true);
				startActivity(map);
			}
		});

		// A new task instance is created for every load, because an AsyncTask can be executed only
		// once.
		new DetailAsyncTask().execute();
	}

	/**
	 * Vypise podrobnosti vozidla do tabulky.
	 */
	private void showDetails(Vehicle vehicle) {
		// Clearing first makes a refresh replace the rows instead of appending to them.
		table.removeAllViews();
		addRow("Speed", vehicle.getSpeed() + " km/h");
		addRow("Signal", vehicle.getSignal() + " dB");
		addRow("GSM type", vehicle.getGsmType());
		addRow("Satellites", vehicle.getSatelites());
		addRow("Ping", vehicle.getPing() + " ms");
		addRow("Download / upload", traffic(vehicle.getActualTraffic()));
		addRow("Fix", vehicle.getFix());
		addRow("GPS position", position(vehicle.getPosition()));
		addRow("BTS position", position(vehicle.getBts()));
		addRow("Wi-Fi clients now / day / month", vehicle.getWifiClientsAct() + " / "
				+ vehicle.getWifiClientsDay() + " / " + vehicle.getWifiClientsMonth());
		// Exactly one of the two rows appears, so tests can detect an offline vehicle by the
		// missing Status row.
		if (vehicle.isOnline()) {
			addRow("Status", "Online");
		} else {
			addRow("Last seen", vehicle.getNiceDate(vehicle.getLastSeen()));
		}
		addRow("Traffic day", traffic(vehicle.getDayTraffic()));
		addRow("Traffic week", traffic(vehicle.getWeekTraffic()));
		addRow("Traffic month", traffic(vehicle.getMonthTraffic()));
	}

	private static String traffic(Traffic traffic) {
		// Joins the two strings as given, for example "610 MB / 80 MB".
		return traffic.getDownload() + " / " + traffic.getUpload();
	}

	private static String position(Position position) {
		// Concatenates the float values, for example "49.9425, 14.6646".
		return position.getLat() + ", " + position.getLng();
	}

	private void addRow(String label, String value) {
		// Inflating with the table as parent but not attached gives the row the table's layout
		// params; the next lines fill it before it is added.
		View row = getLayoutInflater().inflate(R.layout.detail_items, table, false);
		((TextView) row.findViewById(R.id.textView1)).setText(label);
		((TextView) row.findViewById(R.id.textView2)).setText(value);
		table.addView(row);
	}

	/**
	 * Stazeni podrobnosti a obrazku vozidla mimo UI vlakno.
	 */
	private class DetailAsyncTask extends AsyncTask<Void, Void, Vehicle> {
		/**
		 * Written in doInBackground and read in onPostExecute. It stays null when the path is
		 * empty or the download fails, and a null bitmap clears the image view.
		 */
		private Bitmap bitmap;

		@Override
		protected Vehicle doInBackground(Void... params) {
			String detail = null;
			try (BufferedReader input = new BufferedReader(new InputStreamReader(
					new URL(im.generateDetailURL(id)).openStream(), "UTF-8"))) {
				// Only the first line of the response is used as the detail data.
				detail = input.readLine();
				// An empty image path skips the second request.
				if (!imgPath.isEmpty()) {
					try (InputStream in = new URL(im.generateVehicleImageURL(imgPath)).openStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					}
				}
			} catch (IOException e) {
				// On failure the Vehicle is still built; detail is null when the first request
				// failed.
				e.printStackTrace();
			}
			return new Vehicle(detail, id);
		}

		@Override
		protected void onPostExecute(Vehicle vehicle) {
			// Runs on the UI thread, so touching the table and image view here is allowed.
			showDetails(vehicle);
			image.setImageBitmap(bitmap);
		}
	}
}
