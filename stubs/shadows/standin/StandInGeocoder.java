/*
 * Stand-in for the device's geocoder, which Robolectric does not serve on SDK 35: a Robolectric
 * shadow of android.location.Geocoder (listed in robolectric.properties) that answers from the
 * places of the stand-in server's data file, stubs/server/places.tsv.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers Geocoder lookups from the place rows of stubs/server/places.tsv, reread on each call,
 * instead of from a device geocoding service.
 */
@Implements(Geocoder.class)
public class StandInGeocoder {

    /** A place further than this from the asked point is no answer for it. */
    private static final double NEAR_KM = 3;

    @Implementation
    protected static boolean isPresent() {
        // Always true here, while on a device it depends on whether a geocoding backend is
        // installed.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) throws IOException {
        // Android throws IllegalArgumentException for latitude outside -90..90 or longitude
        // outside -180..180, but this stub has no range check.
        List<Address> near = new ArrayList<>();
        for (Address place : places()) {
            if (km(latitude, longitude, place.getLatitude(), place.getLongitude()) <= NEAR_KM) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparingDouble(a -> km(latitude, longitude, a.getLatitude(), a.getLongitude())));
        return near.subList(0, Math.min(maxResults, near.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String wanted = locationName.trim().toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (Address place : places()) {
            if (found.size() < maxResults && (place.getPremises().toLowerCase(Locale.ROOT).contains(wanted)
                    || place.getAddressLine(0).toLowerCase(Locale.ROOT).contains(wanted))) {
                found.add(place);
            }
        }
        return found;
    }

    private static List<Address> places() throws IOException {
        List<Address> places = new ArrayList<>();
        for (String row : Files.readAllLines(Paths.get("stubs/server/places.tsv"), StandardCharsets.UTF_8)) {
            String[] f = row.split("\t", -1);
            if (!f[0].equals("place")) {
                continue;
            }
            Address address = new Address(Locale.getDefault());
            address.setPremises(f[1]);
            address.setAddressLine(0, f[2]);
            address.setThoroughfare(f[3]);
            address.setFeatureName(f[4]);
            address.setLocality(f[5]);
            address.setLatitude(Double.parseDouble(f[6]));
            address.setLongitude(Double.parseDouble(f[7]));
            places.add(address);
        }
        return places;
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
