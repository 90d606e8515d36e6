package cz.dordatra.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Aktivita, která vykresluje v mapě pozici VŠECH vozidel.
 */
public class MapAllVehicles extends MapActivity implements LocationListener {

	private URL			url;															// URL serveru
	private MyAsyncTask	downloadTask;													// Stahování poloh, které právě běží
	private TapControlledMapView		mapView;										// mapa pro google map api
	private GeoPoint	mapCenter;														// střed mapy
	private MapController	mc;															// kontroler mapy zajišťuje posunooání mapy na daný středi atd.
	private int			zoom;															// přiblížení mapy
	private GeoPoint	centerPoint;													// střed mapy - poloha
	private List<Overlay>	mapOverlays;												// List overlay layers
	private Map<OverlayItem, Integer>	overlayItems;									// Mapa pro overlay-e
	private Drawable	drawable;														// Drawable pro nastavení obrázků do mapy
	private MyItemizedOverlay itemizedOverlay;											// Overlay vrstva s vozidly
	private MyLocationOverlay myLocationOverlay;										// Polohovací map-overlay
	private boolean		fromRegistration;
	private boolean		fromLogin;
	private List<String> inputList;														// seznam řádků ze serveru
	private boolean		paused;														// Jestli se aplikace "pozastavila" na pozadí
	
	private String userName, userPass;												// Uživatelské jméno a heslo
	private String init;															// InitString
	
	// Instance třídy používané pro získání dat ze serveru:
	private InitManager	im;
	
	private VehicleMap	vehicleMap = new VehicleMap();								// Instance VehicleMap
	private LocationManager	locationManager;		
	private String		provider;
	private Location		location;
	private float		lat;
	private float		lng;
	private Handler			handler = new Handler();
	/**
	 * Refresh delay in milliseconds between server downloads.
	 */
	private	int			refreshTime = 5000;											// Aktualizační doba
	private String 		type = "";													// Obecný název typu spojení (Mobilní, WiMax atd.)
	private String 		subType = "";												// Konkrétní typ spojení
	private ImageButton mapButton;													// Tlačítko pro přepínání druhu mapy
	private ImageButton vehicleListButton;											// Tlačítko pro výpis všech vozidel
	private ImageButton positionButton;												// Tlačítko pro odeslání na aktuální polohu mobilního telefonu
	private OperatorMap operatorMap = new OperatorMap();							// Mapa operátorů
	// pole pro rozdělení jednoho řádku na jednotlivé posložky:
	private String[] splitedLine = null;
	private List<String> output = new ArrayList<String>();							// Řádky ze serveru

	/**
	* Dynamická aktualizační doba na základě nastaveného typu připojení.
	*/
	public void setRefreshTime(){
		// nastavení základní hodnoty aktualizační doby:
		refreshTime = 5000;
		ConnectivityManager conMgr;
		conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// bez aktivního připojení zůstává základní aktualizační doba
		if (activeNetwork == null){
			return;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
			// Listed slow mobile subtypes fall through to the GPRS break, so each of them ends at
			// 15000 ms (15 s). Any other subtype or network type keeps the 5000 ms base.
			switch(activeNetwork.getSubtype()){
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					refreshTime = 15000; 
					Toast.makeText(this, activeNetwork.getSubtypeName() + " " + refreshTime/1000 + " s", Toast.LENGTH_SHORT).show();
				case TelephonyManager.NETWORK_TYPE_CDMA:
					refreshTime = 15000; 
				case TelephonyManager.NETWORK_TYPE_EDGE:
					refreshTime = 15000;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					refreshTime = 15000;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					refreshTime = 15000;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					refreshTime = 15000;
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					refreshTime = 15000;
					break;
				default:
					break;
			}
		}
		// A toast is shown only when the subtype name differs from the one stored on the previous
		// call, so repeated refreshes on the same network stay silent.
		if (!subType.equals(activeNetwork.getSubtypeName())){
			Toast.makeText(this, activeNetwork.getTypeName()+ " " + activeNetwork.getSubtypeName()+ " "+ refreshTime/1000 + " s", Toast.LENGTH_SHORT).show();
		}
		type = activeNetwork.getTypeName();
		subType = activeNetwork.getSubtypeName();
	}

	/* (non-Javadoc)
	 * @see com.google.android.maps.MapActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance "vstupní" třídy pro generování URL:
		im = new InitManager(this);
		setParamsFromIntent();	// parametry z intentu
		setContentView(cz.dordatra.R.layout.activity_google_map);
		// get() blocks the UI thread until the init string has been downloaded.
		init = getAsyncInit(userName, userPass);
		// Only the two exact server error strings count as a failed login; any other text is
		// accepted.
		if (!loginCheck(init)){	// Pokud se nejedná o správný login nebo heslo:
			Toast.makeText(this, "Nesprávný login nebo heslo", Toast.LENGTH_LONG).show();
			// Návrat zpět na Login
			startActivity(new Intent(this, Login.class));
			super.onBackPressed();
		}
		else{	
			Parser parser = new Parser(operatorMap);
			vehicleMap = parser.parseInit(init);
			operatorMap = parser.getOperatorMap();
			// Nastavení Drawable z resources:
			drawable = this.getResources().getDrawable(cz.dordatra.R.drawable.yellow);
			mapView = (TapControlledMapView) findViewById(cz.dordatra.R.id.mapView);
			Button followButton = (Button) findViewById(cz.dordatra.R.id.followVehicle);
			followButton.setVisibility(View.INVISIBLE);
			itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
			myLocationOverlay = new MyLocationOverlay(this, mapView);
			// nastavení "listeneru" pro dotyk na mapě:
			mapView.setOnSingleTapListener(
					new OnSingleTapListener() {
						public boolean onSingleTap(MotionEvent e) {
							itemizedOverlay.hideAllBalloons();
							return true;
						}
					}
			);
			// nastavení druhu mapy:
			mapView.setSatellite(false);
			// This is the map view's live overlay list; refreshData clears and refills it
			// directly.
			mapOverlays = mapView.getOverlays();
			// tlačítko pro přepínání mezi druhy mapy:
			mapButton = (ImageButton)findViewById(cz.dordatra.R.id.map);
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mapView.isSatellite()){
						mapView.setSatellite(false);
					}
					else{
						mapView.setSatellite(true);
					}
					// The redraw is requested 2 s after the map type is switched.
					mapView.postInvalidateDelayed(2000);
				}
			});
			vehicleListButton = (ImageButton)findViewById(cz.dordatra.R.id.listButton);
			vehicleListButton.invalidate();
			vehicleListButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemizedOverlay.hideAllBalloons();
					// úkon přechodu na výpis všech vozidel:
					nextActivity(0);
				}
			});
			positionButton = (ImageButton)findViewById(cz.dordatra.R.id.positionButton);
			positionButton.invalidate();
			positionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myLocationOverlay.getMyLocation() == null){
						Toast.makeText(MapAllVehicles.this, "Neznámá pozice", Toast.LENGTH_SHORT).show();
					}
					else {
						mapCenter = myLocationOverlay.getMyLocation();
						// mc is assigned further down in onCreate; it is always set before any
						// click can reach this handler.
						mc.animateTo(mapCenter);
					}
				}
			});
			mapView.setBuiltInZoomControls(true);	// Zoom constol (ovládání měřítka mapy)
			mapView.setTraffic(false);				// dopravní údaje
			mc = mapView.getController();
			// Must follow the assignment of mc, because centerView animates through it.
			centerView();
			// Vytvoření URL pro načítání polohy ze serveru:
			try {
				// url is shared by every MyAsyncTask. On MalformedURLException only the stack
				// trace is printed.
				url = new URL(im.generateURLForAllVehiclesPosition(userName, userPass));
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Nastavení střed mapy
	 */
	public void centerView(){
			// GeoPoint takes microdegrees: 49.94248 * 1E6 = 49942480, and the cast truncates any
			// fraction.
			String[] coordinates = {"49.94248", "14.664628"};
			double lat = Double.parseDouble(coordinates[0]);
			double lng = Double.parseDouble(coordinates[1]);
			centerPoint = new GeoPoint(
					(int) (lat * 1E6), 
					(int) (lng * 1E6)
					);
			mapCenter = centerPoint;
			mc.animateTo(centerPoint);
			// The zoom is only stored here; onResume applies it through mc.setZoom(zoom).
			zoom = 8;
	}
	
	
	@Override
	public void onDestroy(){
		// Set so that a download finishing after destruction does not post new runnables.
		paused = true;
		handler.removeCallbacks(fetchRunnable);
		super.onDestroy();
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle saved){
		// Coordinates are stored as microdegree ints; onRestoreInstanceState reads the same keys.
		saved.putInt("lng", mapCenter.getLongitudeE6());
		saved.putInt("lat", mapCenter.getLatitudeE6());
		saved.putInt("zoom", zoom);
		super.onSaveInstanceState(saved);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstance){
		super.onRestoreInstanceState(savedInstance);
		mapCenter = new GeoPoint(savedInstance.getInt("lat"), savedInstance.getInt("lng"));
		zoom = savedInstance.getInt("zoom");
	}
	
	@Override
	public void onPause() {
		paused = true;
		// The centre is taken from the middle pixel of the view, so a pan made by the user
		// survives pause and resume.
		mapCenter = mapView.getProjection().fromPixels(mapView.getWidth() /2, mapView.getHeight() /2);
		zoom = mapView.getZoomLevel();
		// Stops the polling loop. A download already running is cancelled, so that its result
		// neither redraws the map nor, after a resume, starts a second loop.
		handler.removeCallbacks(fetchRunnable);
		handler.removeCallbacks(refreshRunnable);
		downloadTask.cancel(false);
		itemizedOverlay.removeAll();
		locationManager.removeUpdates(this);
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		paused = false;
		// Location setup runs through LocationTask; updates are requested once it finishes.
		handler.post(locationRunnable);
		// Starts the first download, which starts the polling loop; the screen does not wait for it.
		init();
		mc.setZoom(8);
		mc.setZoom(zoom);
		mc.animateTo(mapCenter);	// animace na sřed mapy opět
		myLocationOverlay.enableMyLocation();
		mapView.invalidate();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		showExitDialog();
	}
	
	/**
	 * Ukončí aplikaci a odebere z handleru runnable.
	 */
	public void exitApp(){
		handler.removeCallbacks(fetchRunnable);
		handler.removeCallbacks(refreshRunnable);
		handler.removeCallbacks(locationRunnable);
		// Calls the superclass directly, bypassing the overridden onBackPressed that would show
		// the dialog again.
		super.onBackPressed();
	}
	
	public void init(){
		// A new map on each init; refreshData later clears and refills it.
		overlayItems = new HashMap<OverlayItem, Integer>();
		itemizedOverlay.removeAll();
		fetchRunnable.run();
	}
	
	/**
	 * Nastavení parametrů pro zjišťování polohy mobilního telefonu.
	 */
	public void setLocationListeners(){
		// zjišťování polohy
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// false allows a disabled provider to be chosen.
		provider = locationManager.getBestProvider(crit,false);
		location = locationManager.getLastKnownLocation(provider);
		if(location != null){
			onLocationChanged(location);
		}
	}

	/**
	* Znovunačtení dat ze serveru.
	* @param inputList řádky se serveru
	*/
	public void refreshData(List<String> inputList){
		// The whole overlay list is emptied and rebuilt on every refresh. The location overlay is
		// added before the vehicle overlay, so vehicles are drawn on top.
		mapOverlays.clear();
		itemizedOverlay.removeAll();
		overlayItems.clear();
		mapView.invalidate();
		// Reapplies the last known phone position; a null location is ignored by
		// onLocationChanged.
		onLocationChanged(location);
		for (String oneLine : inputList){
			splitedLine = null;
			// Expected line layout is id;lat;lng;... and more than four fields are required. An
			// empty lat field skips the vehicle. Example: "12;49.9;14.6;a;b" gives
			// GeoPoint(49900000, 14600000), up to float rounding.
			splitedLine = oneLine.split("\\;");
			if (splitedLine.length > 4){
				if (!(splitedLine[1].equals(""))){
					lat = Float.parseFloat(splitedLine[1]);
					lng = Float.parseFloat(splitedLine[2]);
					GeoPoint gp = new GeoPoint((int) (lat*1000000), (int) (lng*1000000));
					// The id is parsed as short, matching the key type of vehicleMap. The vehicle
					// must already be present in the map built from the init string.
					Vehicle vehicle = vehicleMap.getVehicle(Short.parseShort(splitedLine[0]));
					// The snippet carries the vehicle id as text; onBalloonTap parses it back.
					OverlayItem overlayitem = new OverlayItem(gp, vehicle.getName(), Integer.toString(vehicle.getId()));
					overlayItems.put(overlayitem, Integer.valueOf(splitedLine[0]));
				}
			}
		}
		itemizedOverlay.addOverlay(overlayItems);
		mapOverlays.add(myLocationOverlay);
		mapOverlays.add(itemizedOverlay);
		mapView.invalidate();
	}
	
	/**
	 * Vytvoří menu dané z menu activity_google_map_all_vehicles.xml
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(cz.dordatra.R.menu.activity_google_map_all_vehicles, menu);
		return true;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Overlay vrstva s balloony vozidel. Tap na balloon zavolá aktivitu s podrobnostmi.
	 *
	 */
	private class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem>
    {
		private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

		public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
			super(boundCenter(defaultMarker), mapView);
	    }
	    
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	        // The shadow pass is skipped, so markers are drawn without shadows.
	        if(!shadow){
	            super.draw(canvas, mapView, false);
	        }
	    }
		
	    /**
		 * Přidání overlay-e
		 */
		public void addOverlay(Map<OverlayItem, Integer> overlayItems) {
	        m_overlays.addAll(overlayItems.keySet());
	        // populate() must follow every change to m_overlays so the base class rereads size()
	        // and createItem().
	        populate();
	    }
	    
	    /**
		 * Odstranění všech overlay-ů
		 */
		public void removeAll(){
	    	m_overlays.clear();
	    }

		@Override
	    protected OverlayItem createItem(int i) {
	        return m_overlays.get(i);
	    }
	   
	    @Override
	    public int size() {
	        return m_overlays.size();
	    }
	    
	    @Override
		protected boolean onBalloonTap(int index, OverlayItem item) {
	    		hideBalloon();
	    		int id = Integer.parseInt(item.getSnippet());
	    		// An id of 0 would open the vehicle list rather than a detail, because
	    		// nextActivity treats 0 that way.
	    		if (id != Integer.MIN_VALUE){
	    			nextActivity(id);
	    		}
				return true;
		}
	}  
	/**
	 * Asynchronní úloha pro stahování dat ze serveru:
	 *
	 */
	private class MyAsyncTask extends AsyncTask<Void, Void, List<String>>{ //<Vstup, ???, Výstup>
		
		@Override
		protected List<String> doInBackground(Void... params) {
		    // A fresh list is built on each run. On an IO error the lines read so far are
		    // returned, possibly none, so the redraw shows no vehicles while polling continues.
		    output = new ArrayList<String>();
			try (BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
				String inputLine;
				while ((inputLine = input.readLine()) != null) {
					output.add(inputLine);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return output;
		}
		
		@Override
	    public void onPostExecute(List<String> output){
			// Polling loop: each finished download posts a redraw and schedules the next download
			// after refreshTime. The loop keeps itself running until paused is set.
			if (!paused){
				inputList = output;
				handler.post(refreshRunnable);
				// Must run before postDelayed so the delay reflects the network that is active
				// now.
				setRefreshTime();
				handler.postDelayed(fetchRunnable, refreshTime);
			}
		}
	}
	
	/**
	 * Nastavení parametrů pro mobilní vysílač, který sbírá data o své poloze.
	 *
	 */
	private class LocationTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. The location updates are requested in onPostExecute, on
			// the UI thread.
			setLocationListeners();
			return null;
		}
		@Override
		protected void onPostExecute(Void voids){
			// At most one update every 10000 ms, and only after a move of at least 5 m. Once the
			// screen has paused, onPause has already removed the updates, so none are asked for.
			if (!paused) {
				locationManager.requestLocationUpdates(
					provider,
					10000,
					5,
					MapAllVehicles.this
				);
			}
		}
	}
	
	/**
	 * Přechod na aktivitu dané tlačítkem (ikonkou vozidla).
	 * @param id identifikátor vozidla
	 */
	public void nextActivity(int id){
		Intent intent = new Intent();
		// 0 is the reserved value for the list of all vehicles; any other value is a vehicle id.
		if (id == 0){
			intent.putExtra("username", userName);
			intent.putExtra("pass", userPass);
			intent.putExtra("init", init);
			intent.putExtra("fromMap", true);
			intent.setClass(this, VehicleList.class);
		}
		else{
			// Cast to short to match the key type used when the vehicles are drawn.
			Vehicle vehicle = vehicleMap.getVehicle((short) id);
			intent.putExtra("name", vehicle.getName());
			intent.putExtra("operator", vehicle.getOperator().getName());
			intent.putExtra("imgPath", vehicle.getImagePath());
			intent.putExtra("id", String.valueOf(id));
			intent.putExtra("username", userName);
			intent.putExtra("pass", userPass);	
			intent.putExtra("init", init);
			intent.setClass(this, Detail.class);
		}
		startActivity(intent);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case cz.dordatra.R.id.satellite:
	        	mapView.setSatellite(true);
	            break;
	        case cz.dordatra.R.id.map:
	        	mapView.setSatellite(false);
	            break;
	        case cz.dordatra.R.id.vehicleList:
	        	onPause();
	        	nextActivity(0);
	            break;
	        default:
	            break;
	    }
		// Redraws the map 2 s after the menu choice.
		mapView.postInvalidateDelayed(2000); // překreslení mapy po 2 s
	    return true;
	}
	
	/**
	 * Změna polohy mobilního telefonu, uložení aktuální polohy a nastavení Overlay vrstvy.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null)
		{
	    	this.location = location;
	    	myLocationOverlay.onLocationChanged(location);
	    }
	}  
	/**
	 * Změna stavu providera se nezpracovává.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Požádá o aktualizace polohy od zvoleného providera.
	 */
	public void requestUpdate(){
		// Much finer than LocationTask: updates every 400 ms, after a move of at least 1 m.
		locationManager.requestLocationUpdates(provider, 400, 1, this);
	}
	 
	/**
	 * Tato metoda je volána pokaždé, když je provider uveden do stavu enabled.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}
	 
	/**
	 * Tato metoda je volána pokaždé, když je provider uveden do stavu disabled.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Spustí asynchronní stažení poloh vozidel ze serveru.
	 */
	private Runnable fetchRunnable = new Runnable() {
		@Override
		public void run(){			
			downloadTask = new MyAsyncTask();
			downloadTask.execute();
		}
	};
	
	/**
	 * Překreslí vozidla v mapě podle posledních stažených řádků.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run(){
			refreshData(inputList);
		}
	};
	
	/**
	 * Spustí asynchronní třídu LocationTask pro získání aktuální lokace (polohy) mobilního zařízení
	 */
	private Runnable locationRunnable = new Runnable() {
		@Override
		public void run(){
			new LocationTask().execute();
		}
	};
	
	/**
	 * Dialogový box pro ukončení apliakce.
	 */
	public void showExitDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);		
		alertDialog.setTitle(" ");
		alertDialog.setMessage("Ukončit aplikaci?");	
		alertDialog.setPositiveButton("ANO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
				exitApp();
			}
		});
		alertDialog.setNegativeButton("NE",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
		});	

		alertDialog.create().show();
	}	
	
	/**
	 * Dialog v případě chyby.
	 * @param error chybová hláška
	 */
	public void showErrorDialog(String error){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);			
		alt_bld.setTitle("Chyba");
		alt_bld.setMessage(error);
		alt_bld.setCancelable(false);	
		alt_bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	/**
	 * Nastavení potřebných parametrů z předaného intentu.
	 */
	public void setParamsFromIntent(){
		userName = getIntent().getStringExtra("username");
		userPass = getIntent().getStringExtra("pass");
		// Overwritten in onCreate by the string downloaded from the server.
		init = getIntent().getStringExtra("init");
		fromLogin = getIntent().getBooleanExtra("fromLogin", false);
		fromRegistration = getIntent().getBooleanExtra("fromRegistration", false);
	}
	
	/**
	 * Stažení InitStringu asynchronně. Synchronizace pomocí get().
	 * @param name login
	 * @param pass heslo
	 * @return return init string
	 */
	public String getAsyncInit(String name, String pass){
		String init = null;
		try {
			init = new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					URL url = null;
					String init = null;
					try {
						url = new URL(im.generateURL(params[0], params[1]));
					} catch (MalformedURLException e1) {
						System.out.println("MalformedURL Exception: " + e1);
						e1.printStackTrace();
					}
					try (BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
						// The loop exits after the first line, so only that line is kept. An empty
						// response leaves init null.
						while((init = input.readLine()) != null) {
							break;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						System.out.println("IOException:" + e);
					}
					return init;
				}
			}.execute(name, pass).get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		return init;
	}
	/**
	 * Kontrola přihlášení
	 * @param init InitString
	 * @return true/false přihlášení
	 */
	public static boolean loginCheck(String init){
		// No init (the server did not answer) fails. The comparison is exact, so a different
		// error wording counts as a successful login.
		if (init == null || init.equals("{\"error\":\"Invalid username or password\"}") ||
			init.equals("{\"error\":\"User or password not set\"}")){
			return false;
		}
		else{
			return true;
		}
	}
}
