package cz.dordatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import cz.dordatra.R;
import cz.dordatra.backend.InitManager;
import cz.dordatra.backend.OperatorMap;
import cz.dordatra.backend.Parser;
import cz.dordatra.backend.Vehicle;
import cz.dordatra.backend.VehicleMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Trida reprezentuje mapovu aktivitu zobrazujici vsechna online vozidla aktualni uzivatelskeho uctu.
 * 
 */
public class MapV2Activity extends Activity {

	/** The im. */
	private InitManager im;

	/** The map. */
	private GoogleMap map;

	/** The selected marker. */
	private Marker selectedMarker;

	/** The vehicle list. */
	private ImageButton vehicleList;

	/** The bi markers. */
	private BiMap<String, Marker> biMarkers = HashBiMap.create(100);

	/** The output. */
	private List<String> output;

	/** The input list. */
	private List<String> inputList;

	/** The vehicle map. */
	private VehicleMap vehicleMap = new VehicleMap();

	/** The operator map. */
	private OperatorMap operatorMap = new OperatorMap();

	/** The download of all positions that is under way. */
	private MyAsyncTask downloadTask;

	/** The init. */
	private String init;

	/** The url. */
	private URL url;

	/** The bitmap. */
	private Bitmap bitmap;

	/** The drawable. */
	private Drawable drawable;

	/** Account name, also used as the password. */
	private String ispadmin = "ACCOUNT_PLACEHOLDER";

	/** The selected id. */
	private String selectedId = null;

	/** The paused. */
	private boolean paused = false;

	/** The first run. */
	private boolean firstRun = true;

	/** The handler. */
	private Handler handler = new Handler();

	/** The fetch runnable. */
	private Runnable fetchRunnable = new Runnable() {

		@Override
		public void run() {
			// Each run starts one download of all vehicle positions. Its onPostExecute posts
			// refreshRunnable, which schedules this again, so positions poll about every 2 s plus
			// download time.
			downloadTask = new MyAsyncTask();
			downloadTask.execute();
		}
	};

	/** The refresh runnable. */
	private Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			// The first list creates the markers and fills biMarkers. Every later list only moves
			// markers that already exist.
			if (firstRun) {
				initData(inputList);
				firstRun = false;
			} else {
				refreshData(inputList);
			}
			// Closes the polling loop: the next download starts 2000 ms after the markers are
			// updated.
			handler.postDelayed(fetchRunnable, 2000);
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_v2);

		this.im = new InitManager(this);
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapv2))
				.getMap();
		map.setMyLocationEnabled(true);
		// Starting view is this point at zoom 6, shown before any vehicle position is known.
		LatLng czechRepublic = new LatLng(49.94248, 14.664628);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(czechRepublic, 6));
		// Name and password are both ispadmin. Without an init (no answer, or the server's login
		// error) there is nothing to show, so the screen goes back to Login, as MapAllVehicles does.
		init = getAsyncInit(ispadmin, ispadmin);
		if (!MapAllVehicles.loginCheck(init)) {
			Toast.makeText(this, "Nesprávný login nebo heslo", Toast.LENGTH_LONG).show();
			startActivity(new Intent(this, Login.class));
			finish();
			return;
		}
		try {
			// This url is reused by every MyAsyncTask download.
			url = new URL(im.generateURLForAllVehiclesPosition(ispadmin,
					ispadmin));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		Parser parser = new Parser(operatorMap);
		vehicleMap = parser.parseInit(init);
		operatorMap = parser.getOperatorMap();

		// One bitmap is made here and shared as the icon of every marker.
		drawable = getResources().getDrawable(R.drawable.yellow);
		bitmap = drawableToBitmap(drawable);

		/** Listener of marker click, loads vehicle details into the snippet */
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers map back to vehicle ids through the inverse view of biMarkers.
				selectedId = biMarkers.inverse().get(marker);
				selectedMarker = marker;
				// The details are downloaded without waiting for them; GetDataAsyncTask puts them
				// into the snippet. Returning false keeps the default behaviour of centring the
				// marker and showing its info window.
				new GetDataAsyncTask().execute(selectedId);
				return false;
			}

		});

		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {

				String id = biMarkers.inverse().get(marker);
				nextActivity(id);

			}
		});

		vehicleList = (ImageButton) findViewById(R.id.listButton2);

		vehicleList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "0" is the value nextActivity reads as the vehicle list, not a vehicle id.
				nextActivity("0");
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		paused = false;
		// Starts downloading the position list without waiting for it; its onPostExecute starts
		// the polling loop.
		fetchRunnable.run();
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Removing both runnables stops the loop at whichever step is queued; a download under
		// way is cancelled, so it neither restarts the loop in the background nor, after a
		// resume, starts a second one.
		paused = true;
		handler.removeCallbacks(fetchRunnable);
		handler.removeCallbacks(refreshRunnable);
		downloadTask.cancel(false);
		super.onPause();
	}

	/*
	 * Create menu
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_v2, menu);
		return true;
	}

	@Override
	/** Handler for menu action */
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.V2Normal:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.V2satelite:
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			break;
		case R.id.V2Hybrid:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		case R.id.V2Terrain:
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			break;
		}

		return true;
	}

	/*
	 * Helper method. Create asynchronous task and simulate a synchronous
	 * 
	 * @param name : String , pass : String
	 * 
	 * @return init : String
	 */
	public String getAsyncInit(String name, String pass) {

		String init = null;
		try {
			// Only the first line of the response is returned. Interruption or a failed task gives
			// null.
			init = new AsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {
					String result = null;
					URL url = null;
					try {
						url = new URL(im.generateURL(params[0], params[1]));
					} catch (MalformedURLException e1) {
						System.out.println("MalformedURL Exception: " + e1);
						e1.printStackTrace();

					}
					try (BufferedReader input = new BufferedReader(new InputStreamReader(
							url.openStream(), "UTF-8"))) {
						result = input.readLine();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {

						System.out.println("IOException:" + e);
					}

					return result;
				}
			}.execute(name, pass).get();
		} catch (InterruptedException e) {
			init = null;
		} catch (ExecutionException e) {
			init = null;
		}
		return init;
	}

	/*
	 * Method creates markers on the map (only at the first update)
	 */
	public void initData(List<String> inputList) {

		// Removes every marker already on the map.
		map.clear();

		for (String s : inputList) {
			float lat;
			float lng;
			String[] splitedLine = s.split("\\;");

			// A line is used only if it has more than four ;-separated fields and a non-empty
			// latitude. For example, "12;50.08;14.42;x;y" is used and "12;;;x;y" is skipped. Field
			// 0 is the vehicle id, 1 the latitude, 2 the longitude.
			if (splitedLine.length > 4 && !splitedLine[1].equals("")) {

				lat = Float.parseFloat(splitedLine[1]);
				lng = Float.parseFloat(splitedLine[2]);

				Vehicle vehicle = vehicleMap.getVehicle(Short
						.parseShort(splitedLine[0]));

				Marker marker = map.addMarker(new MarkerOptions()
						.position(new LatLng(lat, lng))
						.title(vehicle.getName())
						.icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

				// The key is the id rewritten by Short.toString, as refreshData looks it up, so a
				// field "07" is stored and found as "7".
				biMarkers.put(Short.toString(vehicle.getId()), marker);
			}
		}

	}

	/*
	 * Another updates. Change position of the markers.
	 * 
	 * @param params : input : List<String>
	 */
	public void refreshData(List<String> input) {
		float lat;
		float lng;
		for (String s : input) {
			String[] splited = s.split("\\;");

			if (splited.length > 4 && !splited[1].equals("")) {

				lat = Float.parseFloat(splited[1]);
				lng = Float.parseFloat(splited[2]);
				// An id without a marker (a vehicle that got a position after the first list) has
				// the markers made anew by initData.
				Marker marker = biMarkers.get(Short.toString(Short.parseShort(splited[0])));
				if (marker == null) {
					initData(input);
					return;
				}
				marker.setPosition(new LatLng(lat, lng));
			}
		}

	}

	/*
	 * convert drawable to bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable hands back its own bitmap. Other drawables are drawn onto a new bitmap
		// at their intrinsic size, and createBitmap fails for drawables that report -1.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	private class GetDataAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String fullDetail = null;
			StringBuilder sb = new StringBuilder();
			Vehicle vehicle = new Vehicle();

			try (BufferedReader input = new BufferedReader(new InputStreamReader(
					new URL(im.generateDetailURL(params[0])).openStream(), "UTF-8"))) {
				// Only the first line is read. Without an answer there are no details: the snippet
				// is left empty.
				fullDetail = input.readLine();
			} catch (IOException e1) {
				return null;
			}
			vehicle.setVehicleDetails(fullDetail, params[0]);

			// The snippet starts with a newline and lists speed, signal and GSM type, then the
			// status with either the last fix or the last-seen time.
			sb.append("\nSpeed: ");
			sb.append(vehicle.getSpeed());
			sb.append(" km/h");
			sb.append("\nSignal: ");
			sb.append(vehicle.getSignal());
			sb.append(" dB\nGSM type: ");
			sb.append(vehicle.getGsmType());

			if (vehicle.isOnline()) {
				sb.append("\nStatus: Online");
				sb.append("\nPosition update: ");
				sb.append(vehicle.getFix());
			} else {
				sb.append("\nStatus: Offline");
				sb.append("\nLast seen: ");
				sb.append(vehicle.getNiceDate(vehicle.getLastSeen()));
			}

			return sb.toString();
		}

		@Override
		protected void onPostExecute(String snippet) {
			// Runs on the main thread: the details go into the tapped marker's snippet, and an
			// info window already open shows them.
			selectedMarker.setSnippet(snippet);
			if (selectedMarker.isInfoWindowShown()) {
				selectedMarker.showInfoWindow();
			}
		}

	}

	private class MyAsyncTask extends AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {

			// A new list is made for each run. On a read error, the lines read so far are
			// returned, possibly none.
			output = new ArrayList<String>();
			try (BufferedReader input = new BufferedReader(new InputStreamReader(
					url.openStream(), "UTF-8"))) {
				String line;
				while (true) {
					line = input.readLine();
					if (line == null) {
						break;
					}
					output.add(line);
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return output;
		}

		@Override
		public void onPostExecute(List<String> output) {
			// Runs on the main thread. Nothing is posted while paused is true, so the loop stops
			// at this step.
			if (!paused) {
				inputList = output;
				handler.post(refreshRunnable);
			}
		}

	}

	/*
	 * Open the next activity
	 * 
	 * @param String result : If result = "0" -> startVehicleListActivity If
	 * result != "0" -> vehicleDetail and id is taken from result
	 */
	public void nextActivity(String result) {
		Intent intent = new Intent();

		// "0" opens the vehicle list. Any other value must parse as a short vehicle id.
		if (result.equals("0")) {
			intent.putExtra("username", ispadmin);
			intent.putExtra("pass", ispadmin);
			intent.putExtra("init", init);
			// VehicleList reads "fromLogin", not this key, so its back action just returns here.
			intent.putExtra("fromMap", true);
			intent.setClass(this, VehicleList.class);
		} else {

			// takes attributes from selected vehicle
			Vehicle vehicle = vehicleMap.getVehicle(Short.parseShort(result));
			intent.putExtra("name", vehicle.getName());
			intent.putExtra("operator", vehicle.getOperator().getName());
			intent.putExtra("imgPath", vehicle.getImagePath());

			intent.putExtra("id", result);
			intent.putExtra("username", ispadmin);
			intent.putExtra("pass", ispadmin);
			intent.putExtra("init", init);
			intent.setClass(this, Detail.class);
		}
		startActivity(intent);
	}
}
