package com.talnorio.parkingzone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parking zone or sub-zone definition
 */
public class ParkingZone {
    /**
     * Duration in milliseconds, within which availability counts as recently checked. Two minutes.
     */
    static final Long RECENT_CHECK_MILLIS = 2L * 60 * 1000;

    /**
     * Duration in milliseconds, while result from check of availability is fresh. 15 minutes.
     */
    static final Long FRESH_CHECK_MILLIS = 15L * 60 * 1000;

    /**
     * Last check of availability for zone; before the first one, a time no window reaches
     */
    private Long lastCheckTime = Long.MIN_VALUE;

    /**
     * Name. Used as zone identifier
     */
    private final String name;
    /**
     * Title of zone
     */
    private final String title;
    private final String smsNumber;
    private final int unit;
    private final int maxUnits;
    private final double unitPrice;
    private final ArrayList<OpeningRule> workTimeRanges;
    private final ArrayList<OpeningRule> holidayRanges;
    private final String colorCode;
    private final String info;
    private final String phones;
    private final String web;
    private final String city;
    private final String fence;
    private final String mapLayerId;
    private final String availUrl;
    private final HashMap<String, SubZone> subZones = new HashMap<>();

    /**
     * All keys except avail_url and sub_zones are required; a missing or mistyped one throws
     * InvalidParameterException containing the whole input.
     */
    public ParkingZone(final String json) {
        try {
            JSONObject jsonData = new JSONObject(json);
            this.name = jsonData.getString("name");
            this.title = jsonData.getString("title");
            this.smsNumber = jsonData.getString("sms");
            this.unit = jsonData.getInt("unit");
            this.maxUnits = jsonData.getInt("max_units");
            this.unitPrice = jsonData.getDouble("unit_price");
            this.workTimeRanges = parseWorkTimeRanges(jsonData.getString("work_time"));
            this.holidayRanges = parseWorkTimeRanges(jsonData.getString("holidays"));
            this.colorCode = jsonData.getString("color_code");
            this.info = jsonData.getString("info");
            this.phones = jsonData.getString("phones");
            this.web = jsonData.getString("web");
            this.city = jsonData.getString("city");
            this.fence = jsonData.getString("fence");
            this.mapLayerId = jsonData.getString("map_layer_id");
            // An empty URL means availability checks are unsupported; see supportsAvailability.
            this.availUrl = jsonData.has("avail_url") ? jsonData.getString("avail_url") : "";
            JSONArray subZones = jsonData.has("sub_zones") ? jsonData.getJSONArray("sub_zones") : null;
            if (subZones != null) {
                for (int i = 0; i < subZones.length(); i++) {
                    SubZone zone = new SubZone(subZones.getJSONObject(i));
                    // Sub-zones are keyed by id, so a later entry with the same id replaces an
                    // earlier one.
                    this.subZones.put(zone.getId(), zone);
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error by parsing JSON");
            throw new InvalidParameterException("Invalid parking initialization string! " + json);
        }
    }

    /**
     * Each ';'-separated piece becomes one rule after trimming. Example: "a; b" gives rules "a"
     * and "b". split drops trailing empty pieces.
     */
    private ArrayList<OpeningRule> parseWorkTimeRanges(String str) {
        String[] rangesStr = str.split(";");
        ArrayList<OpeningRule> result = new ArrayList<>();
        if (rangesStr.length > 0) {
            for (String rangeStr : rangesStr) {
                result.add(new OpeningRule(rangeStr.trim()));
            }
        } else if (str.length() != 0) {
            result.add(new OpeningRule(str.trim()));
        }
        return result;
    }

    public SubZone getSubZone(String id) {
        return subZones.containsKey(id) ? subZones.get(id) : null;
    }

    /**
     * While the zone is open, the result is the SMS and tariff summary; otherwise it is one of two
     * closed messages, chosen by hasOpenWindow.
     */
    public String describeStatus(Context context) {
        return isWorkTime(null)
                ? String.format(context.getString(R.string.shortInfoFormat_sms),
                getSms(), getUnit(), getUnitPrice(), getMaxUnits())
                : !hasOpenWindow()
                ? context.getString(R.string.msg_not_in_worktime)
                : context.getString(R.string.msg_not_in_worktime_but_soon);
    }

    /**
     * Checks, was check a moment or few moments before
     *
     * @return true, if availability check is fresh and zone is in work time
     */
    public boolean isCheckFresh() {
        Long currentRealtime = SystemClock.elapsedRealtime();
        // Uses elapsedRealtime, which is time since boot, so changes to the wall clock do not
        // affect freshness. A fresh result also requires the zone to be open now.
        return lastCheckTime >= (currentRealtime - FRESH_CHECK_MILLIS) && isWorkTime(null);
    }

    public boolean isOverLimit(long duration) {
        long maxDuration = getMaxMillis();
        long unitDuration = getUnitMillis();
        // True when one more unit would exceed the maximum. Example: 30-minute unit and 4 max
        // units give 120 min, so any duration over 90 min is over the limit.
        return duration > maxDuration - unitDuration;
    }

    /**
     * Check is point inside zone
     *
     * @param location initial location
     * @return true, if location point inside zone
     */
    public boolean isInsideZone(Location location) {
        if (location == null) return false;
        double x = location.getLatitude();
        double y = location.getLongitude();
        Boolean inside = false;
        Boolean aIntersects;
        Boolean bIntersects;
        ArrayList<GeoPoint> fence = getFencePoints();
        for (int i = 0; i < fence.size() - 1; i++) {
            // The half-open comparisons count a vertex lying on the ray's latitude only once. They
            // also ensure the edge's latitudes differ, so the division below is never by zero.
            aIntersects = fence.get(i).getLatitude() <= x && x < fence.get(i + 1).getLatitude();
            bIntersects = fence.get(i + 1).getLatitude() <= x && x < fence.get(i).getLatitude();
            if ((aIntersects || bIntersects) && (y < ((fence.get(i + 1).getLongitude() - fence.get(i).getLongitude())
                     * (x - fence.get(i).getLatitude()) / (fence.get(i + 1).getLatitude() - fence.get(i).getLatitude()) + fence.get(i).getLongitude()))) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * A null calendar means now. A matching holiday rule overrides any matching work-time rule.
     */
    public boolean isWorkTime(Calendar calendar) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }

        boolean isRegularWorkTime = false;
        boolean isHoliday = false;

        for (OpeningRule range : holidayRanges) {
            if (range.isOpenAt(calendar)) {
                isHoliday = true;
                break;
            }
        }
        for (OpeningRule range : workTimeRanges) {
            if (range.isOpenAt(calendar)) {
                isRegularWorkTime = true;
                break;
            }
        }
        return !isHoliday && isRegularWorkTime;
    }

    /**
     * Calculates distance from point, close to border or inside zone,
     * and border of polygon
     *
     * @param location - initial point
     * @return distance in meters, or -1 if fence has no segments
     */
    public float distanceToBorder(Location location) {
        GeoPoint loc = new GeoPoint(location);
        ArrayList<GeoPoint> fence = getFencePoints();
        GeoPoint a = null;
        GeoPoint b = null;
        float distanceToA = 0;
        float distanceToB = 0;
        float side = 0;
        float distance = -1;
       // Every segment's start vertex farther than 50 km returns that vertex distance at once,
       // without the border computation.
       for (int i = 0; i < fence.size() - 1; i++) {
            GeoPoint pointA = fence.get(i);
            GeoPoint pointB = fence.get(i + 1);
            distance = pointA.toLocation().distanceTo(loc.toLocation());
            if (distance > 50000) {
                return distance;
            }
            side = pointB.toLocation().distanceTo(loc.toLocation());
            // keeps the segment with the smallest sum of distances to its ends
            if (0 == distanceToA + distanceToB || distanceToA + distanceToB > distance + side) {
                a = pointA;
                b = pointB;
                distanceToA = distance;
                distanceToB = side;
            }
        }
        if (a != null) {
            side = a.toLocation().distanceTo(b.toLocation());
            // Heron's formula turned into the height from the point to the line through a and b.
            // Example: distances 5 and 5 to ends 8 m apart give a height of 3.
            distance = (float) Math.sqrt((distanceToA + distanceToB - side) * (distanceToA - distanceToB + side)
                    * (distanceToB + side - distanceToA) * (distanceToA + distanceToB + side)) / (2 * side);
            // The result is never larger than the distance to the nearer endpoint.
            distance = Math.min(Math.min(distanceToA, distanceToB), distance);
        }
        return distance;
    }

    /**
     * Returns formatted text by availability info
     *
     * @param context - current context
     * @return formatted text, multi-line
     */
    public String getAvailabilityText(Context context) {
        String text = "n/a";
        if (supportsAvailability() && isCheckFresh()) {
            text = context.getString(R.string.last_parking_avail_check);

            for (SubZone zone : subZones.values()) {
                // Negative counts (the "FREE" value -1) are left out of the listing.
                if (zone.getFreeSpots() >= 0) {
                    text += String.format(
                            context.getString(R.string.last_parking_avail_check_line),
                            zone.getFreeSpots(),
                            zone.getName()
                    );
                }
            }
        }
        return text;
    }

    /**
     * Returns true if zone was checked no later than RECENT_CHECK_MILLIS ago
     *
     * @return status, was zone checked recently
     */
    public boolean isRecentlyChecked() {
        Long currentRealtime = SystemClock.elapsedRealtime();
        // Uses a strict comparison and also requires availability support, unlike isCheckFresh.
        return supportsAvailability() && lastCheckTime > (currentRealtime - RECENT_CHECK_MILLIS);
    }

    /**
     * Return image of zone icon
     *
     * @param context - current context, to get proper resources dir
     * @return zone icon bitmap
     */
    public Bitmap getIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), getIconRes());
    }

    /**
     * Checks, support zone availability checks
     *
     * @return status, support availability checks
     */
    public boolean supportsAvailability() {
        return !availUrl.isEmpty() && subZones.size() > 0;
    }

    /**
     * Marks parking zone as freshly checked now
     */
    public void markChecked() {
        this.lastCheckTime = SystemClock.elapsedRealtime();
    }

    public long getLastCheckTime() {
        return lastCheckTime;
    }

    /**
     * Gets name
     *
     * @return parking zone name
     */
    public String getName() {
        return name;
    }


    public String getAvailUrl() {
        return availUrl;
    }

    public ArrayList<GeoPoint> getFencePoints() {
        ArrayList<GeoPoint> list = new ArrayList<>();
        // Any run of characters other than digits, '.', ',' and '-' separates points, so each
        // remaining "lon,lat" token becomes one GeoPoint.
        String[] fencePoints = fence.split("[^0-9.,-]+");
        for (int i = 0; i < fencePoints.length; i++) {
            list.add(i, new GeoPoint(fencePoints[i].trim()));
        }
        return list;
    }

    /**
     * Returns title
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets info string
     *
     * @return info/warnings
     */
    public String getInfo() {
        return info;
    }

    /**
     * Returns phones
     *
     * @return phones
     */
    public String getPhones() {
        return phones;
    }

    /**
     * Returns web-site URL
     *
     * @return web-site URL
     */
    public String getWeb() {
        return web;
    }

    public String getSms() {
        return smsNumber;
    }

    /**
     * Gets background color of icon and neighbour areas
     *
     * @return color code, like #009746
     */
    public String getColorCode() {
        return colorCode;
    }

    /**
     * Gets zone specific icon resource ID.
     *
     * @return drawable resource ID
     */
    public int getIconRes() {
        // Only this exact, case-sensitive code selects the green icon; any other value gets the
        // blue one.
        return "#009746".equals(colorCode)
                ? R.drawable.btn_green
                : R.drawable.btn_blue;
    }

    /**
     * Returns cost of one parking unit
     *
     * @return cost of unit of parking
     */
    public double getUnitPrice() {
        return this.unitPrice;
    }

    /**
     * Returns unit of parking, in minutes
     *
     * @return unit of parking, in minutes
     */
    public int getUnit() {
        return this.unit;
    }

    /**
     * Returns unit, in milliseconds
     *
     * @return unit, in milliseconds
     */
    long getUnitMillis() {
        // The 60L literal makes the multiplication run in long arithmetic.
        return getUnit() * 60L * 1000;
    }

    /**
     * Returns maximal parking duration, in milliseconds
     *
     * @return maximal parking duration, in milliseconds
     */
    public long getMaxMillis() {
        // Example: a 15-minute unit and 8 units give 7,200,000 ms, which is 2 hours.
        return getMaxUnits() * getUnitMillis();
    }

    /**
     * Returns maximum units of parking, allowed by zone rules.
     *
     * @return maximum units
     */
    int getMaxUnits() {
        return maxUnits;
    }


    @Override
    public String toString() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("name", name);
            jsonObj.put("title", title);
            jsonObj.put("sms", smsNumber);
            jsonObj.put("unit", unit);
            jsonObj.put("max_units", maxUnits);
            jsonObj.put("unit_price", unitPrice);
            jsonObj.put("work_time", TextUtils.join("; ", workTimeRanges));
            jsonObj.put("holidays", TextUtils.join("; ", holidayRanges));
            jsonObj.put("color_code", colorCode);
            jsonObj.put("info", info);
            jsonObj.put("phones", phones);
            jsonObj.put("web", web);
            jsonObj.put("city", city);
            jsonObj.put("fence", fence);
            jsonObj.put("map_layer_id", mapLayerId);
            // avail_url and sub_zones are written only when present, matching the optional keys
            // the constructor accepts.
            if (!availUrl.isEmpty()) {
                jsonObj.put("avail_url", availUrl);
            }
            if (subZones.size() > 0) {
                Collection<SubZone> zones = subZones.values();
                JSONArray jsonAvailArray = new JSONArray();
                for (SubZone zone : zones) {
                    jsonAvailArray.put(zone.toJson());
                }
                jsonObj.put("sub_zones", jsonAvailArray);
            }
            return jsonObj.toString();
        } catch (JSONException e) {
            // Do-nothing
        }
        return "{}";
    }

    /**
     * Returns the value from the first work-time rule that gives a non-null duration now, or null
     * when no rule does.
     */
    public Integer getCurrentWindowLeft() {
        Calendar calendar = Calendar.getInstance();
        for (OpeningRule range : workTimeRanges) {
            Integer left = range.durationAt(calendar);
            if (left != null) {
                return left;
            }
        }
        return null;
    }

    public boolean hasOpenWindow() {
        Integer left = getCurrentWindowLeft();
        // A remaining window of zero counts as no open window.
        return left != null && left > 0;
    }

    /**
     * Represents sub-zone (some parking zones have it).
     */
    public class SubZone {
        private String zoneName;
        private String zoneId;
        private String fence = null;
        private int freeSpots = 0;

        /**
         * Creates instance from JSON
         *
         * @param json - initialization JSON object
         */
        public SubZone(JSONObject json) {
            // A missing id or name is logged and leaves the field null instead of throwing.
            try {
                zoneId = json.getString("id");
                zoneName = json.getString("name");
                fence = json.has("fence") ? json.getString("fence") : null;
            } catch (JSONException e) {
                Log.e("json Parkingzone", "invalid json");
            }
        }

        public String getId() {
            return zoneId;
        }

        public void setFreeSpots(String freeSpots) {
            // The comparison ignores case. "FULL" maps to 0 and "FREE" to -1; any other text must
            // be an integer, or NumberFormatException is thrown.
            this.freeSpots = freeSpots.toUpperCase().equals("FULL")
                    ? 0
                    : freeSpots.toUpperCase().equals("FREE")
                    ? -1
                    : Integer.parseInt(freeSpots);
        }

        public String getName() {
            return zoneName;
        }

        public int getFreeSpots() {
            return freeSpots;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        public JSONObject toJson() {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("id", zoneId);
                jsonObj.put("name", zoneName);
                if (null != fence) {
                    jsonObj.put("fence", fence);
                }
            } catch (JSONException e) {
                Log.e(getClass().getName(), "error by generating JSON");
            }
            return jsonObj;
        }
    }
}
