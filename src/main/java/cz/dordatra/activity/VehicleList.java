package cz.dordatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dordatra.R;
import cz.dordatra.backend.Operator;
import cz.dordatra.backend.OperatorMap;
import cz.dordatra.backend.Parser;
import cz.dordatra.backend.Vehicle;
import cz.dordatra.backend.VehicleComparator;
import cz.dordatra.backend.VehicleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Trida reprezentuje aktivitu s listem vozidel
 * 
 */
public class VehicleList extends Activity {

	/** The user name. */
	private String userName;

	/** All vehicles from accessible operators. */
	private List<Vehicle> vehicleList;

	/** Filtered list of vehicles by operator. */
	private List<Vehicle> pomList;

	/** The operator list. */
	private List<Operator> operatorList;

	/** The array spinner. */
	private String[] array_spinner;

	/** The user pass. */
	private String userPass;

	/** The init. */
	private String init;

	/** The selected vehicle. */
	private int selectedVehicle;

	/** Vehicle names shown in the list view */
	private String[] lv_arr = { "a" };

	/** The adapter. */
	private ArrayAdapter<String> adapter;

	/** The selected operator. */
	private int selectedOperator = 0;

	/** Call from mapActivity or loginActivity. */
	private boolean fromLogin;

	/**
	 * Gets the selected vehicle.
	 * 
	 * @return the selectedVehicle
	 */
	public int getSelectedVehicle() {
		return selectedVehicle;
	}

	/**
	 * Sets the selected vehicle.
	 * 
	 * @param mSelectedVehicle
	 *            the mSelectedVehicle to set
	 */
	public void setSelectedVehicle(int mSelectedVehicle) {
		selectedVehicle = mSelectedVehicle;
	}

	/**
	 * Gets the lv_arr.
	 * 
	 * @return the lV_ARR
	 */
	public String[] getLv_arr() {
		return lv_arr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init(), which parses the init string taken from the intent.
		setAttributesFromIntent();
		setContentView(R.layout.activity_vehicle_list);

		ListView tl = (ListView) findViewById(R.id.vehicleList);
		TextView userView = (TextView) findViewById(R.id.user);
		userView.setText(userName);

		init();

		// lv_arr was just rebuilt by init(), so the names appear in pomList order.
		adapter = new ArrayAdapter<String>(this, R.layout.list_items, lv_arr);
		tl.setAdapter(adapter);

		/**
		 * Create listener. OnItemListener Shows dialog menu for more detail info
		 * about vehicle.
		 */
		AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
			/**
			 * OnItemClickListener
			 */
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {

				// Dialog positions are passed as nextActivity codes: 0 opens the detail, 1 the
				// single-vehicle map.
				final CharSequence[] items = {
						getString(R.string.detail_vozidla),
						getString(R.string.zobraz_na_mape) };
				AlertDialog.Builder builder = new AlertDialog.Builder(VehicleList.this);
				String[] a = getLv_arr();
				// This is the position in the shown list, used later as an index into pomList.
				setSelectedVehicle(position);
				builder.setTitle(a[position]);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item != 3) {
							nextActivity(item);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		};

		tl.setOnItemClickListener(oicl);

	}

	/**
	 * Parses the init data and initializes this Activity.
	 */
	private void init() {
		OperatorMap mOperatorMap = new OperatorMap();
		Parser parser = new Parser(mOperatorMap);
		VehicleMap vehicleMap = parser.parseInit(init);
		operatorList = parser.getOperatorMap().getOperatorList();

		// Create content for spinner (array_spinner)
		array_spinner = new String[operatorList.size() + 1];
		// Entry 0 means no filter, so operator k of operatorList sits at index k+1. For example,
		// three operators give a four-entry array.
		array_spinner[0] = "Všichni dopravci";
		int i = 1;

		for (Operator op : operatorList) {
			array_spinner[i] = op.getName();
			i++;
		}

		// Set values into the spinner
		Spinner s = (Spinner) findViewById(R.id.operator_spinner);
		ArrayAdapter<String> spinnAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array_spinner);
		spinnAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Every selection, including the spinner's first report of position 0, rebuilds the shown
		// list through operatorFilter.
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				selectedOperator = position;
				operatorFilter();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		s.setAdapter(spinnAdapter);

		vehicleList = vehicleMap.getVehicleList();
		// Sorted in place. pomList then refers to the same list, so list positions and pomList
		// indices agree.
		Collections.sort(vehicleList, new VehicleComparator());
		pomList = vehicleList;

		String[] a = new String[vehicleList.size()];

		i = 0;
		for (Vehicle v : vehicleList) {
			a[i] = v.getName();
			i++;
		}
		lv_arr = a;
	}

	/**
	 * Start next activity.
	 * 
	 * @param int result : 0 -> startDetailActivity, 1 ->
	 *        startVehicleOnMapActivity, 2 -> startAllVehiclesOnMapActivity
	 */
	public void nextActivity(int result) {
		// selectedVehicle is the position last tapped in the list. When the shown pomList no longer
		// has it (code 2, after filtering, or an empty list), an empty Vehicle stands in.
		Vehicle vehicle = selectedVehicle < pomList.size() ? pomList.get(selectedVehicle) : new Vehicle();

		Intent intent = new Intent();

		intent.putExtra("id", String.valueOf(vehicle.getId()));
		intent.putExtra("username", userName);
		intent.putExtra("pass", userPass);
		intent.putExtra("init", init);
		intent.putExtra("name", vehicle.getName());
		intent.putExtra("operator", vehicle.getOperator()
				.getName());
		intent.putExtra("imgPath", vehicle.getImagePath());
		if (result == 0) {
			intent.setClass(this, Detail.class);
		}
		if (result == 1) {
			intent.setClass(this, MapOneVehicle.class);
		}
		// Code 2 still sends the extras of the selected vehicle, or of the empty one.
		if (result == 2) {
			intent.setClass(this, MapAllVehicles.class);
		}
		startActivity(intent);

	}

	/**
	 * Shows only vehicles, which is selected in spinner.
	 */
	private void operatorFilter() {
		List<Vehicle> vList = new ArrayList<Vehicle>();
		String[] a;
		if (selectedOperator == 0) {
			a = new String[vehicleList.size()];
			pomList = vehicleList;
			int i = 0;
			for (Vehicle v : vehicleList) {
				a[i] = v.getName();
				i++;
			}
		} else {
			for (Vehicle v : vehicleList) {
				// Vehicles are matched by operator name against the spinner label, so operators
				// sharing a name are listed together.
				if (v.getOperator().getName()
						.equals(array_spinner[selectedOperator])) {
					vList.add(v);
				}
			}
			pomList = vList;
			a = new String[vList.size()];
			int i = 0;
			for (Vehicle v : vList) {
				a[i] = v.getName();
				i++;
			}
		}
		lv_arr = a;
		// A new adapter is built because lv_arr is replaced, not changed in place.
		adapter = new ArrayAdapter<String>(this, R.layout.list_items, lv_arr);

		ListView tl = (ListView) findViewById(R.id.vehicleList);
		tl.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_vehicle_list, menu);
		return true;
	}

	/**
	 * Handler for menu action.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.allVehiclesOnMap:
			// Calls the base back action directly, so the fromLogin branch of onBackPressed is
			// skipped and this only returns to the previous screen.
			super.onBackPressed();
			break;

		case R.id.refresh:

			// Re-parses the init string from the intent; no new data is downloaded.
			init();
			adapter = new ArrayAdapter<String>(this, R.layout.list_items, lv_arr);

			ListView tl = (ListView) findViewById(R.id.vehicleList);
			tl.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			break;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (fromLogin) {
			// When coming from login, back closes the list and opens the all-vehicles map.
			finish();
			nextActivity(2);
		} else {
			super.onBackPressed();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		finish();
		super.onDestroy();
	}

	/*
	 * Sets the attributes from intent, which remains from login activity.
	 */
	public void setAttributesFromIntent() {
		Intent intent = getIntent();

		this.userName = intent.getStringExtra("username");
		this.userPass = intent.getStringExtra("pass");
		this.init = intent.getStringExtra("init");
		// A missing extra gives false. The map activity sends "fromMap" instead, so lists opened
		// from it take the plain back path.
		this.fromLogin = intent.getBooleanExtra("fromLogin", false);
	}

}
