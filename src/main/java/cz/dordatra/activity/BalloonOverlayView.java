/*
 * Shows a popup over a map item with its title and vehicle details fetched over the network, and
 * keeps those details refreshed while it is open. setData fills the title, starts a
 * GetDataAsyncTask for the item's snippet and schedules refreshRunnable one second later. The
 * task's result goes through snippetRunnable, which writes the text and schedules the next
 * refresh, so each new request starts about a second after the previous answer is shown. All
 * runnables share one Handler and the stopped flag; setting stopped makes the pending refresh do
 * nothing, which ends the loop until setData is called again.
 */
package cz.dordatra.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.OverlayItem;

import cz.dordatra.R;
import cz.dordatra.backend.InitManager;
import cz.dordatra.backend.Vehicle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Balloon popup view showing details of a map OverlayItem
 *
 * @param <Item> extends OverlayItem
 *
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {
    private LinearLayout layout;
    private TextView title;
    private TextView snippet;
    private ToggleButton followButton;
    private Item item;
    /**
     * Built from this view's context and used only to build the detail URL for each request.
     */
    private InitManager im = new InitManager(BalloonOverlayView.this.getContext());
    /**
     * Created with the view, so it posts to the looper of the thread that constructs the view;
     * every runnable below touches views and must run there.
     */
    private Handler handler = new Handler();
    /**
     * Read only by refreshRunnable; it is false by default, so refreshing starts as soon as
     * setData is called.
     */
    private boolean stopped;
    /**
     * Last text received from GetDataAsyncTask, handed from onPostExecute to snippetRunnable; it
     * is null when a request failed.
     */
    private String snipText = "";

    /**
     * AsynchTask for retrieving GPS information
     */
    private class GetDataAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String all = null;
            StringBuilder sb = new StringBuilder();
            Vehicle vehicle = new Vehicle();

            // Only the first line of the response is read, so a reply must carry all details on
            // one line.
            try (BufferedReader input = new BufferedReader(new InputStreamReader(
                    new URL(im.generateDetailURL(params[0])).openStream(), "UTF-8"))) {
                all = input.readLine();
            } catch (IOException e) {
                // no answer, no details: the snippet is left empty
                return null;
            }

            // Vehicle is filled from that line and the same id; the getters below read what it
            // set.
            vehicle.setVehicleDetails(all, params[0]);

            // StringBuilder, we are not on mainThread, TextView not accessible
            sb.append("\nSpeed: ");
            sb.append(vehicle.getSpeed());
            sb.append(" km/h");
            sb.append("\nSignal: ");
            sb.append(vehicle.getSignal());
            sb.append(" dB\nGSM type: ");
            sb.append(vehicle.getGsmType());

            // Online vehicles show their position update and offline ones their last-seen time
            // formatted by getNiceDate; every entry starts with a newline, so the text begins with
            // an empty line.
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

        /**
         * Shows the received data in the snippet view, on the main thread
         */
        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground; a null result from a failed read is
            // stored as is and still schedules the next refresh through snippetRunnable.
            snipText = result;
            handler.post(snippetRunnable);
        }

    }

    /**
     * runnable for repetitions of data refresh, unless stopped
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // When stopped, nothing is posted again, so the loop stays ended; clearing stopped
            // alone does not restart it, and only setData does that through createHandler.
            if (!stopped)
                refreshData();
        }
    };

    /**
     * Runnable which shows snipText in the snippet view and schedules the next refresh
     */
    private Runnable snippetRunnable = new Runnable() {
        @Override
        public void run() {
            snippet.setText(snipText);
            handler.postDelayed(refreshRunnable, 1000);
        }
    };

    /**
     * Runnable used for repeat of refreshing data
     */
    private Runnable balloonDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Uses the current item field, so a later setData changes what the next refresh
            // fetches.
            setBalloonData(item, layout);
        }
    };

    /**
     * Sets layout of BalloonOverlay view.
     * <p/>
     * Other general settings of this view.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        // setPadding are padding of BalloonOverlay bubble icon
        setPadding(10, 0, 10, balloonBottomOffset);

        // Width-limited container that holds the inflated balloon layout; setupView looks up title
        // and snippet inside it.
        layout = new LimitLinearLayout(context);
        layout.setVisibility(VISIBLE);

        setupView(context, layout);

        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        addView(layout, params);
    }

    /**
     * Defines max_width of this layout
     */
    private class LimitLinearLayout extends LinearLayout {

        private static final int MAX_WIDTH_DP = 280;
        final float SCALE = getContext().getResources().getDisplayMetrics().density;

        public LimitLinearLayout(Context context) {
            super(context);
        }

        public LimitLinearLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
            int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);

            // Converts 280 dp to pixels with rounding: at density 2.0 this is 280*2.0+0.5 = 560.5,
            // truncated to 560, so a 720 px spec is cut to 560 while a 400 px spec is kept.
            int maxWidth = (int) (MAX_WIDTH_DP * SCALE + 0.5f);
            int width = Math.min(specWidthSize, maxWidth);

            // The original measure mode is kept, so an EXACTLY parent gets exactly the reduced
            // width and an AT_MOST parent gets it as the upper bound.
            int newWidthSpec = MeasureSpec.makeMeasureSpec(width, specWidthMode);
            super.onMeasure(newWidthSpec, heightMeasureSpec);
        }
    }


    /**
     * Requests data update about current "Item", without waiting for it: GetDataAsyncTask shows
     * the data received
     *
     * @param snippet Part of Url for requesting data
     */
    public void fetchData(String snippet) {
        // A snippet equal to the text of Integer.MIN_VALUE starts no request; since no answer
        // arrives, snippetRunnable is not posted and the refresh cycle for that item stops after
        // the next refresh. The snippet must be non-null, which setBalloonData checks before
        // calling.
        if (!snippet.equals(String.valueOf(Integer.MIN_VALUE))) {
            new GetDataAsyncTask().execute(snippet);
        }
    }

    /**
     * Leaves layout, title and snippet unset; setData and setBalloonData rely on the two-argument
     * constructor having built them.
     */
    public BalloonOverlayView(Context context) {
        super(context);
    }

    /**
     * inflate "balloon_overlay" as main layout
     */
    protected void setupView(Context context, final ViewGroup parent) {
        // inflate balloon_overlay into layout
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with parent as root attaches the views to parent and returns parent itself, so
        // findViewById searches the inflated balloon_overlay inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, parent);
        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
    }

    /**
     * Sets information about overlay, which will be shown in popup. Called when
     * user clicks vehicle on map.
     * <p/>
     * Also creates hanlder for refresh of data
     *
     * @param item Chosen OverlayItem
     */
    public void setData(Item item) {
        // Stored so that balloonDataRunnable refetches this item on each refresh.
        this.item = item;
        layout.setVisibility(VISIBLE);

        setBalloonData(item, layout);
        // setBalloonData has just removed any refresh still pending from a previous item, so only
        // this one refresh is queued.
        createHandler();
    }

    /**
     * @return returns true, if we should stop popup with information
     */
    public boolean getStopped() {
        return stopped;
    }

    /**
     * Sets stopped value
     *
     * @param stopped if true, stops refreshing of popup with information
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Fills title and snippet from the item and fetches the vehicle details
     */
    protected void setBalloonData(Item item, ViewGroup parent) {
        // Drops a pending refresh so this method never leaves two refreshes queued; refreshData
        // relies on this to cancel the delayed refresh it posts right after this runnable.
        handler.removeCallbacks(refreshRunnable);
        if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setText("");
            title.setVisibility(GONE);
        }
        // The snippet text is not shown directly: it is the id sent to fetchData, and the snippet
        // view is filled later with the fetched details.
        if (item.getSnippet() != null) {
            snippet.setVisibility(VISIBLE);
            this.fetchData(item.getSnippet());
        } else {
            snippet.setText("");
            snippet.setVisibility(GONE);
        }
    }

    /**
     * Changes state of the follow button; currently does nothing
     *
     * @param vehicle if true, is clicked
     */
    public void changeFollowButton(boolean vehicle) {
    }

    /**
     * Refreshes drawable state and begins runnable for changing data
     */
    public void refreshData() {
        this.layout.refreshDrawableState();
        layout.setVisibility(VISIBLE);
        // balloonDataRunnable runs before the delayed refresh posted next and cancels it in
        // setBalloonData, so the next refresh is normally scheduled by snippetRunnable once the
        // fetch answers.
        handler.post(balloonDataRunnable);

        handler.postDelayed(refreshRunnable, 1000);
    }

    /**
     * Creates handler used for controlling refresh and update of popup
     * information
     */
    private void createHandler() {
        // The first refresh comes one second after setData; from then on the cycle of refreshData,
        // fetch and snippetRunnable repeats until stopped is set.
        handler.postDelayed(refreshRunnable, 1000);
    }

}
