/*
 * Models one vehicle: its identity (id, name, operator, image path) plus telemetry such as signal,
 * GPS and BTS positions, traffic counters, Wi-Fi client counts and last-seen time. Identity comes
 * from the init-list constructor or setters, telemetry from a per-vehicle detail JSON parsed by
 * the String constructor or setVehicleDetails. Most values are kept as strings just as received,
 * and parse errors are swallowed, so any field may stay at its default or null. Equality and
 * hashing depend only on id, name and operator.
 */
package cz.dordatra.backend;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class Vehicle which keeps informations about vehicles.
 * 
 */
public class Vehicle {

    private short id;
    private String name;
    /**
     * Starts as an empty Operator, but the JSON and setter paths may replace it with null when the
     * operator id is unknown.
     */
    private Operator operator = new Operator();
    private String gsmType;
    private String satelites;
    private String signal;
    private String ping;
    /**
     * Object fields start as fresh empty instances so their getters return non-null before details
     * load; String fields stay null until then.
     */
    private Traffic actualTraffic = new Traffic();
    private String fix;
    private String speed;
    private Position position = new Position();
    private Position bts = new Position();
    private String wifiClientsDay;
    private String wifiClientsMonth;
    private String wifiClientsAct;
    private boolean isOnline;
    /**
     * Holds the moment of construction until details supply the real time.
     */
    private Date lastSeen = new Date();
    private Traffic dayTraffic = new Traffic();
    private Traffic weekTraffic = new Traffic();
    private Traffic monthTraffic = new Traffic();
    /**
     * The parsers store either "" or the shortened image path here.
     */
    private String img = "";

    public Vehicle() {
    }

    public Vehicle(short id, String name, Operator operator, Position position, boolean isOnline) {
        super();

        this.id = id;
        this.name = name;
        this.operator = operator;
        this.position = position;
        this.isOnline = isOnline;
    }

    /**
     * Konstruktor slouzi pro parsovani z JSON objektu vozidla.
     * 
     * @param jsonObject
     * @param operator
     */
    public Vehicle(JSONObject jsonObject, Operator operator) {

        // Fields assigned before an error keep their values and the rest stay at defaults, since
        // both caught exceptions are ignored; a bad record yields a partly filled vehicle.
        try {                        
            id = Short.parseShort(jsonObject.getString("id"));
            name = jsonObject.getString("name");
            this.operator = operator;
            img = jsonObject.getString("img");
            if(!img.isEmpty()){
                // Keeps the third "/"-separated part with a slash in front: "/b/c" splits into "",
                // "b", "c" and becomes "/c"; fewer than three parts throws
                // ArrayIndexOutOfBoundsException, which neither catch handles.
                String[] parsedImg = img.split("/");                
                img = "/" + parsedImg[2];
            }
        } catch (NumberFormatException e) {

        } catch (JSONException e) {

        }
    }

    /**
     * Konstruktor slouzi pro parsovani JSONu ze serveru.
     * 
     * @param jsonString
     * @param receivedId
     */
    public Vehicle(String jsonString, String receivedId) {
        try {
            // The JSON is an object keyed by vehicle id; the entry under receivedId holds the
            // details.
            JSONObject init = new JSONObject(new JSONTokener(jsonString));

            JSONObject vehicleDetail = new JSONObject(new JSONTokener(init.getString(receivedId)));
            // All nested objects are parsed before any field is set, so a missing section leaves
            // every field at its default except the id set in the catch.
            JSONObject position = new JSONObject(new JSONTokener(vehicleDetail.getString("position")));
            JSONObject bts = new JSONObject(new JSONTokener(vehicleDetail.getString("bts")));
            JSONObject traffic = new JSONObject(new JSONTokener(vehicleDetail.getString("traffic")));
            JSONObject day = new JSONObject(new JSONTokener(traffic.getString("day")));
            JSONObject week = new JSONObject(new JSONTokener(traffic.getString("week")));
            JSONObject month = new JSONObject(new JSONTokener(traffic.getString("month")));

            this.id = Short.parseShort(receivedId);
            speed = vehicleDetail.getString("speed");
            signal = vehicleDetail.getString("signal");
            gsmType = vehicleDetail.getString("gsm_type");
            satelites = vehicleDetail.getString("satellites");
            ping = vehicleDetail.getString("ping");
            // Current download and upload come from top-level keys, while the day, week and month
            // totals come from the nested traffic object.
            actualTraffic = new Traffic(vehicleDetail.getString("download"), vehicleDetail.getString("upload"));
            fix = vehicleDetail.getString("fix");
            // The same Position constructor builds both positions, told apart only by the boolean
            // argument.
            this.position = new Position(position, true);
            this.bts = new Position(bts, false);
            // Counts arrive as JSON integers and are kept as decimal strings, e.g. 12 becomes
            // "12".
            wifiClientsDay = Integer.toString(vehicleDetail.getInt("wifi_clients_day"));
            wifiClientsMonth = Integer.toString(vehicleDetail.getInt("wifi_clients_month"));
            wifiClientsAct = Integer.toString(vehicleDetail.getInt("wifi_clients_act"));
            isOnline = vehicleDetail.getBoolean("online");
            // last_seen is in seconds and Date takes milliseconds: "1500" becomes 1500000 ms after
            // the epoch, multiplied as a long.
            lastSeen = new Date(Long.parseLong(vehicleDetail.getString("last_seen")) * 1000);
            dayTraffic = new Traffic(day.getString("download"), day.getString("upload"));
            weekTraffic = new Traffic(week.getString("download"), week.getString("upload"));
            monthTraffic = new Traffic(month.getString("download"), month.getString("upload"));
        } catch (Exception e) {
            // Whatever failed, the vehicle at least gets its id; if receivedId is not a short,
            // this parse throws NumberFormatException out of the constructor.
            this.id = Short.parseShort(receivedId);
        }
    }

    /**
     * Setter for vehicle details.
     * 
     * @param jsonString
     * @param receivedId
     */
    public void setVehicleDetails(String jsonString, String receivedId) {
        // Same parsing as the String constructor, applied to an existing vehicle: name, operator
        // and image path are kept while telemetry is replaced, and on an error fields assigned
        // before it hold new values while later ones keep their old ones.
        try {
            JSONObject init = new JSONObject(new JSONTokener(jsonString));

            JSONObject vehicleDetail = new JSONObject(new JSONTokener(init.getString(receivedId)));
            JSONObject position = new JSONObject(new JSONTokener(vehicleDetail.getString("position")));
            JSONObject bts = new JSONObject(new JSONTokener(vehicleDetail.getString("bts")));
            JSONObject traffic = new JSONObject(new JSONTokener(vehicleDetail.getString("traffic")));
            JSONObject day = new JSONObject(new JSONTokener(traffic.getString("day")));
            JSONObject week = new JSONObject(new JSONTokener(traffic.getString("week")));
            JSONObject month = new JSONObject(new JSONTokener(traffic.getString("month")));

            this.id = Short.parseShort(receivedId);
            speed = vehicleDetail.getString("speed");
            signal = vehicleDetail.getString("signal");
            gsmType = vehicleDetail.getString("gsm_type");
            satelites = vehicleDetail.getString("satellites");
            ping = vehicleDetail.getString("ping");
            actualTraffic = new Traffic(vehicleDetail.getString("download"), vehicleDetail.getString("upload"));
            fix = vehicleDetail.getString("fix");
            this.position = new Position(position, true);
            this.bts = new Position(bts, false);
            wifiClientsDay = Integer.toString(vehicleDetail.getInt("wifi_clients_day"));
            wifiClientsMonth = Integer.toString(vehicleDetail.getInt("wifi_clients_month"));
            wifiClientsAct = Integer.toString(vehicleDetail.getInt("wifi_clients_act"));
            isOnline = vehicleDetail.getBoolean("online");
            lastSeen = new Date(Long.parseLong(vehicleDetail.getString("last_seen")) * 1000);
            dayTraffic = new Traffic(day.getString("download"), day.getString("upload"));
            weekTraffic = new Traffic(week.getString("download"), week.getString("upload"));
            monthTraffic = new Traffic(month.getString("download"), month.getString("upload"));
        } catch (Exception e) {
            // As in the constructor only the id is reset, and a receivedId that is not a short
            // throws NumberFormatException.
            this.id = Short.parseShort(receivedId);
        }
    }

    /* Setters and getters. */
    public short getId() {
        return id;
    }

    public void setId(short id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public String getGsmType() {
        return gsmType;
    }

    public void setGsmType(String gsmType) {
        this.gsmType = gsmType;
    }

    public String getSatelites() {
        return satelites;
    }

    public void setSatelites(String satelites) {
        this.satelites = satelites;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getPing() {
        return ping;
    }

    public void setPing(String ping) {
        this.ping = ping;
    }

    public Traffic getActualTraffic() {
        return actualTraffic;
    }

    public void setActualTraffic(Traffic actualTraffic) {
        this.actualTraffic = actualTraffic;
    }

    public String getFix() {
        return fix;
    }

    public void setFix(String fix) {
        this.fix = fix;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public Position getBts() {
        return bts;
    }

    public void setBts(Position bts) {
        this.bts = bts;
    }

    public String getWifiClientsDay() {
        return wifiClientsDay;
    }

    public void setWifiClientsDay(String wifiClientsDay) {
        this.wifiClientsDay = wifiClientsDay;
    }

    public String getWifiClientsMonth() {
        return wifiClientsMonth;
    }

    public void setWifiClientsMonth(String wifiClientsMonth) {
        this.wifiClientsMonth = wifiClientsMonth;
    }

    public String getWifiClientsAct() {
        return wifiClientsAct;
    }

    public void setWifiClientsAct(String wifiClientsAct) {
        this.wifiClientsAct = wifiClientsAct;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public Traffic getDayTraffic() {
        return dayTraffic;
    }

    public void setDayTraffic(Traffic dayTraffic) {
        this.dayTraffic = dayTraffic;
    }

    public Traffic getWeekTraffic() {
        return weekTraffic;
    }

    public void setWeekTraffic(Traffic weekTraffic) {
        this.weekTraffic = weekTraffic;
    }

    public Traffic getMonthTraffic() {
        return monthTraffic;
    }

    public void setMonthTraffic(Traffic monthTraffic) {
        this.monthTraffic = monthTraffic;
    }

    public String getImagePath() {
        return img;
    }

    public void setImagePath(String img) {
        this.img = img;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: id 5 with null name and null operator gives 31*1+5 = 36, then 31*36 = 1116,
        // then 31*1116 = 34596.
        result = prime * result + id;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((operator != null) ? operator.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Vehicle))
            return false;
        Vehicle other = (Vehicle) obj;
        if (id != other.id)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        // Operators are compared with Operator.equals, so two distinct but equal Operator objects
        // still match.
        if (operator == null) {
            if (other.operator != null)
                return false;
        } else if (!operator.equals(other.operator))
            return false;
        return true;
    }

    /**
     * Method return data to specifed pattern.
     * 
     * @param date
     * @return String date
     */
    public String getNiceDate(Date date) {
        String returnDate = "";
        try {
            // A new formatter per call means no SimpleDateFormat instance is shared between calls;
            // the pattern gives day.month.year, " | " and 24-hour time, and Locale.US fixes the
            // digit style.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy | HH:mm:ss", Locale.US);
            returnDate = dateFormat.format(date);
        } catch (Exception e) {

        }
        // A null date makes format throw; the exception is swallowed and "" is returned.
        return returnDate;

    }
}
