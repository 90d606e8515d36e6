package cz.dordatra.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import cz.dordatra.R;
import cz.dordatra.backend.InitManager;
import cz.dordatra.backend.Vehicle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Activita zobrazuje Google mapu s pozici jednoho zadaneho vozidla. S touto
 * aktivitou .je mozno prechazet zpet na detail aktivitiu, nebo prepnout mezi
 * leteckym a mapovym zobrazenim.
 *
 * Pozice vozidla se pravidelne nacita ze serveru a vozidlo je na mape
 * zobrazeno markerem. Mapou je mozno posouvat, pripadne vozidlo nasledovat.
 *
 */
public class MapOneVehicle extends MapActivity implements LocationListener {
    /**
     * The map is centred on the vehicle only on the first refresh. The saved state always stores
     * false, so a restored activity keeps its own view.
     */
    private boolean first = true;

    /**
     * Created during construction on the UI thread, so all posted runnables run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * A new AsyncTask is created on every run, because one AsyncTask instance can execute only
     * once.
     */
    private Runnable fetchRunnable = new Runnable() {

        @Override
        public void run() {
            downloadTask = new GetDataAsyncTask();
            downloadTask.execute();
        }
    };

    private Runnable positionRunnable = new Runnable() {

        @Override
        public void run() {
            new LocationTask().execute();
        }
    };

    /**
     * Runs refreshMap with the last downloaded text, on the handler's thread.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            refreshMap(refreshInput);
        }
    };
    private GetDataAsyncTask downloadTask;
    private TapControlledMapView mapView;
    private GeoPoint vehiclePosition;
    private GeoPoint mapCenter;
    private MyItemizedOverlay itemizedOverlay;
    private MyLocationOverlay myLocationOverlay;
    private Drawable drawable;
    private MapController mc;

    private ImageButton mapButton;
    private ImageButton listButton;
    private ImageButton positionButton;
    private Button followVehicle;
    private Location location;
    private LocationManager locationManager;
    private String provider;

    private List<Overlay> mapOverlays;

    private float lat;
    private float lng;
    private OverlayItem lastOverlayItem = null;

    private boolean tailVehicle = false;
    private Vehicle vehicle = new Vehicle();
    /**
     * Integer.MIN_VALUE marks "no zoom chosen yet"; onCreate replaces it with 14.
     */
    private int zoom = Integer.MIN_VALUE;

    private String name;

    private String id;
    private String init;
    private URL url;
    private String userName;
    private String pass;
    private String operator;
    private String imgPath;
    private boolean fromDetail;
    private String refreshInput;
    private InitManager im;
	private boolean paused;



    /**
     * Metoda nastavuje prvotni parametry activity.Volana pri jejim vytvoreni.
     * Je nastaven content view, ve kterem si aktivita tahne svoje komponenty.
     * Dale je nastavena mapa se zakladnim povinnymi komponentami, jako jsou
     * tlacitka,pritt nastaveny listenery,prvni overlay,maplistener,.. Pro
     * dalsi pouziti je pozice vozidla promenna triedy. Stejne tak pro Marker.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        im = new InitManager(this);

        setDataFromIntent();

        setContentView(R.layout.activity_google_map);

        drawable = this.getResources().getDrawable(R.drawable.yellow);
        mapView = (TapControlledMapView) findViewById(R.id.mapView);

        itemizedOverlay = new MyItemizedOverlay(drawable, mapView);
        myLocationOverlay = new MyLocationOverlay(this, mapView);

        mapButton = (ImageButton) findViewById(R.id.map);

        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mapView.isSatellite()) {
                    mapView.setSatellite(false);
                } else {
                    mapView.setSatellite(true);
                }
                // The map is redrawn 2000 ms after the mode changes.
                mapView.postInvalidateDelayed(2000);
            }
        });

        listButton = (ImageButton) findViewById(R.id.listButton);
        listButton.invalidate();
        listButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextActivity(0);

            }
        });

        followVehicle = (Button) findViewById(R.id.followVehicle);
        followVehicle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // followChange takes the current following state, not the wanted one, so passing
                // tailVehicle toggles it. When following has just been switched on, the map jumps
                // to the vehicle at once instead of waiting up to 4 s for the next refresh.
                followChange(tailVehicle);
                if (tailVehicle) {
                    mc.animateTo(vehiclePosition);
                }
            }
        });
        followVehicle.invalidate();

        positionButton = (ImageButton) findViewById(R.id.positionButton);
        positionButton.invalidate();
        positionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Following is ended first, otherwise the next refresh would pull the map back
                // from the device position to the vehicle.
                if (tailVehicle) {
                    followChange(true);
                }
                if (myLocationOverlay.getMyLocation() == null) {
                    Toast.makeText(MapOneVehicle.this, "Neznámá pozice",
                            Toast.LENGTH_SHORT).show();
                } else {
                    mapCenter = myLocationOverlay.getMyLocation();
                    mc.animateTo(mapCenter);
                }
            }
        });

        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);

        mapOverlays = mapView.getOverlays();

        mapView.setOnSingleTapListener(new OnSingleTapListener() {

            @Override
            public boolean onSingleTap(MotionEvent e) {
                itemizedOverlay.hideAllBalloons();
                return true;
            }
        });

        mc = mapView.getController();
        // On a new instance zoom still holds the sentinel here. A saved zoom is applied later, in
        // onRestoreInstanceState, which runs after onCreate.
        if (zoom == Integer.MIN_VALUE) {
            zoom = 14;
        }
        mc.setZoom(zoom);

        setLocationListeners();
    }

    /**
     * Vstupnim parametrem je String.Provadi vymazani starych overlays,nastaveni
     * pozice vozidla, vozidlu jsou nastaveny imgPath a name.
     * Mapa je posunuta na pozici vozidla pri prvnim zobrazeni, nebo pri
     * nasledovani vozidla.
     *
     * @param input
     */
    public void refreshMap(String input) {
        // All overlays are removed and exactly these two are added back below, so the list does
        // not grow by two on every 4 s refresh.
        mapOverlays.clear();

        onLocationChanged(location);

        vehicle.setVehicleDetails(input, id);
        vehicle.setName(name);
        vehicle.setImagePath(imgPath);

        lat = vehicle.getPosition().getLat();
        lng = vehicle.getPosition().getLng();

        // GeoPoint takes integer microdegrees. A latitude of 50.087 becomes about 50087000, and
        // float math can shift the last digits by a few units.
        vehiclePosition = new GeoPoint((int) (lat * 1E6F), (int) (lng * 1E6F));
        // The snippet carries the vehicle id as text; onBalloonTap parses it back to open the
        // detail.
        OverlayItem overlayitem = new OverlayItem(vehiclePosition,
                vehicle.getName(), Integer.toString(vehicle.getId()));
        // Only one vehicle marker is kept. On the first call lastOverlayItem is null, and removing
        // null from the list changes nothing.
        itemizedOverlay.removeOverlay(lastOverlayItem);
        itemizedOverlay.addOverlay(overlayitem);
        lastOverlayItem = overlayitem;
        mapOverlays.add(myLocationOverlay);
        mapOverlays.add(itemizedOverlay);
        mapView.invalidate();
        if (first) {
        	
            mc.animateTo(vehiclePosition);
            mapCenter = mapView.getMapCenter();
            
            first = false;
        }

        if (tailVehicle) {
            mc.animateTo(vehiclePosition);
            mapCenter = vehiclePosition;
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Nastavi options menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_google_map, menu);
        return true;
    }

    /**
     * Rozhodnuti podle staves tailVehicle o tom,zda menu zobrazi moznost ukoncit
     * nasledovani, nebu `zacit nasledat
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so it always offers the opposite of the current
        // following state.
        if (tailVehicle) {
            menu.clear();
            this.getMenuInflater().inflate(R.menu.activity_google_map2, menu);
        } else {
            menu.clear();
            this.getMenuInflater().inflate(R.menu.activity_google_map, menu);
        }

        return true;
    }

    /**
     * Podle itemu nastavi buto letecky nebi mapovy pohled, navrat pomoci
     * finish k predchozi činnosti, nebo zmeni nasledovani vozidla. Vraci vzdy
     * true
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.satellite:
                mapView.setSatellite(true);
                mapView.refreshDrawableState();
                break;
            case R.id.map:
                mapView.setSatellite(false);
                mapView.refreshDrawableState();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.tailVehicle:
                // Same toggle as the follow button: the current state is passed, and the map moves
                // only when following was just turned on.
                followChange(tailVehicle);
                if (tailVehicle) {
                    mc.animateTo(vehiclePosition);
                }
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Podle zadaneho vstupu boolean buto nastavi sledovani vozidla,a nebo toto
     * ukonci
     *
     * @param following
     */
    public void followChange(boolean following) {

        // The parameter is the state before the change: true turns following off, false turns it
        // on.
        if (following) {
            Toast.makeText(getApplicationContext(), R.string.konec_nasledovani,
                    Toast.LENGTH_SHORT).show();
            followVehicle.setText(R.string.nasleduj);
            tailVehicle = false;
        } else {
            tailVehicle = true;
            Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.nasleduji) + " " + vehicle.getName(),
                    Toast.LENGTH_SHORT).show();
            followVehicle.setText(R.string.konec);
        }
    }

    /**
     * Metoda uchovava informace o stavu aktivity (stred mapy, zoom,
     * nasledovani) pro pouziti predchoziho stavu
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Coordinates are stored as integer microdegrees, the same units GeoPoint uses.
        outState.putInt("lng", mapCenter.getLongitudeE6());
        outState.putInt("lat", mapCenter.getLatitudeE6());
        outState.putInt("zoom", zoom);
        outState.putBoolean("follow", tailVehicle);
        // Saved as false so a recreated activity does not jump to the vehicle again.
        outState.putBoolean("first", false);
        super.onSaveInstanceState(outState);
    }

    /**
     * Metoda obnovuje stav aplikace pomoci predaneho parametru.Jsou tu
     * inicialnzovany mapCenter,zoom,tailvehicle a button text. Mapa je nastvena
     * na default, nebo predchozi stav
     *
     * @param savedInstance
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        // mc already exists because onCreate always runs before this method.
        mapCenter = new GeoPoint(savedInstance.getInt("lat"),
                savedInstance.getInt("lng"));
        zoom = savedInstance.getInt("zoom");
        tailVehicle = savedInstance.getBoolean("follow");
        first = savedInstance.getBoolean("first");
        if (tailVehicle) {
            followVehicle.setText(R.string.konec);
        }
        mc.setZoom(zoom);
        mc.animateTo(mapCenter);

        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * Pri pauze aktivity jsou odstraneny handler,vypnuta pozuce zarizeni,
     * odhlaseny updaty z locationmanager
     */
    @Override
    public void onPause() {
        // A download still in flight is cancelled, so that it neither schedules a new one after the
        // pause nor, after a resume, starts a second refresh loop.
        paused = true;
        downloadTask.cancel(false);
        // The current centre and zoom are captured here so that onSaveInstanceState stores the
        // view the user left.
        setMapCenterAndZoom();
        myLocationOverlay.disableMyLocation();
        handler.removeCallbacks(fetchRunnable);
        handler.removeCallbacks(refreshRunnable);
        locationManager.removeUpdates(this);

        super.onPause();
    }

    public void setMapCenterAndZoom() {

        // Half the view size in pixels is the centre of the map, which fromPixels turns into a
        // geographic point.
        mapCenter = mapView.getProjection().fromPixels(mapView.getWidth() / 2,
                mapView.getHeight() / 2);

        zoom = mapView.getZoomLevel();
    }

    /**
     * Po navratu aktivity se zapnou opet jednotlive updaty.Tedy aktualizace
     * pozice zarizeni, a aplikace zacne volat info o poloze vozidla
     */
    @Override
    public void onResume() {
    	paused = false;

        // The first download starts at once, without waiting for it; the task then reschedules
        // itself every 4 s.
        fetchRunnable.run();
        handler.post(positionRunnable);
        myLocationOverlay.enableMyLocation();
        mapView.invalidate();

        super.onResume();
    }

    /**
     * Metoda vymaha informace o uzivateli ze extras bundle,
     */
    public void setDataFromIntent() {
        // Missing extras come back as null.
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        userName = getIntent().getStringExtra("username");
        pass = getIntent().getStringExtra("pass");
        init = getIntent().getStringExtra("init");
        operator = getIntent().getStringExtra("operator");
        imgPath = getIntent().getStringExtra("imgPath");
        try {
            // If the URL is malformed, url stays null.
            url = new URL(im.generateDetailURL(id));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        fromDetail = getIntent().getBooleanExtra("fromDetail", false);
        name = getIntent().getStringExtra("name");
    }

    /**
     * Podle vstupu id buto otevre detail zadaneho vozidla,nebo jen
     * ukonci soucasnou activitu
     *
     * @param id
     */
    public void nextActivity(int id) {
        // An id of 0 means go back, so a vehicle whose id is 0 cannot be opened from here.
        if (id == 0) {
            onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("username", userName);
            intent.putExtra("pass", pass);
            intent.putExtra("init", init);
            intent.putExtra("name", vehicle.getName());
            intent.putExtra("operator", operator);
            intent.putExtra("imgPath", vehicle.getImagePath());
            intent.putExtra("id", String.valueOf(id));
            intent.setClass(this, Detail.class);
            this.startActivity(intent);
        }
    }

    /**
     * Metoda ziska nejlepsiho poskytovatele polohy a posledni znamou pozici
     * zarizeni, kterou pripadne zobrazi
     */
    public void setLocationListeners() {
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();

        // With enabledOnly set to false, the chosen provider may be one that is currently switched
        // off.
        provider = locationManager.getBestProvider(criteria, false);

        location = locationManager.getLastKnownLocation(provider);

        // A null last known location is skipped, so the device marker stays unset until an update
        // arrives.
        if (location != null) {
            onLocationChanged(location);
        }
    }

    /**
     * Pri zmene pozice je aktualizovana pozice zarizeni
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            myLocationOverlay.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void requestUpdate() {
        // Minimum interval of 400 ms and minimum distance of 1 m between updates.
        locationManager.requestLocationUpdates(provider, 400, // 400 ms
                1, // 1 metry
                this);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider,
                Toast.LENGTH_SHORT).show();
    }
    private class MyItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

        public MyItemizedOverlay(Drawable defaultMarker, MapView mapView) {
            // boundCenter sets the marker's anchor to the centre of the drawable, so the icon sits
            // centred on the position.
            super(boundCenter(defaultMarker), mapView);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView,
                         boolean shadow) {
            // The shadow pass is skipped, so the marker is drawn once and without a shadow.
            if (!shadow) {
                super.draw(canvas, mapView, false);
            }
        }

        public void addOverlay(OverlayItem overlayItem) {
            m_overlays.add(overlayItem);
            // populate() rebuilds the overlay's items from m_overlays and must follow every
            // addition.
            populate();
        }

        public void removeOverlay(OverlayItem overlayItem) {
            // There is no populate() here; in refreshMap an addOverlay call always follows.
            m_overlays.remove(overlayItem);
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
            // The snippet must be a decimal integer, or parseInt throws NumberFormatException.
            int id = Integer.parseInt(item.getSnippet());
            if (id != Integer.MIN_VALUE) {
                nextActivity(id);
            }
            return true;
        }
    }

    /**
     * Asynchronni uloha, ktera nacte data vozidla ze serveru, preda je k
     * obnoveni mapy a naplanuje dalsi nacteni
     */
    private class GetDataAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Stays null if the download fails. Only the first line of the response is read.
            String output = null;
            try (BufferedReader input = new BufferedReader(new InputStreamReader(
                    url.openStream(), "UTF-8"))) {
                output = input.readLine();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return output;
        }

        @Override
        protected void onPostExecute(String string) {
            // The text is kept in a field because refreshRunnable reads it when it later runs on
            // the handler.
            refreshInput = string;
            handler.post(refreshRunnable);
            // Each finished download schedules the next one 4000 ms later, which gives the
            // periodic refresh. Once paused, the chain stops here.
            if (!paused) {
                handler.postDelayed(fetchRunnable, 4000);
            }
        }

    }

    private class LocationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Provider selection and the last known position run off the UI thread.
            setLocationListeners();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Device updates arrive at most every 10000 ms and only after a move of at least 5 m.
            // This runs on the UI thread after the background lookup; once the screen has paused,
            // onPause has already removed the updates, so none are asked for.
            if (!paused) {
                locationManager.requestLocationUpdates(provider, 10000, 5,
                        MapOneVehicle.this);
            }
        }
    }
}
