/*
 * Static helpers that read device data for the bridge and the main activity. One helper finds the
 * most frequent e-mail-shaped account name. The others find the city or state of the last known
 * location by reverse geocoding. The city and state getters share one lookup routine that resolves
 * both values and returns the one asked for, so each call repeats the full location and geocoder
 * lookup.
 */
package com.dradenor.darkit.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Patterns;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class AccountInformation {

    // Returns the e-mail address that occurs most often among the device accounts
    public static String getEmailInformation(Context context) {
        // Counts how often each account name matching the e-mail pattern appears; names that don't
        // match are skipped.
        Map<String, Integer> emailCountMap = new HashMap<String, Integer>();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();

        for (Account account: accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                if(emailCountMap.containsKey(possibleEmail))
                    emailCountMap.put(possibleEmail, emailCountMap.get(possibleEmail) + 1);
                else
                    emailCountMap.put(possibleEmail, 1);
            }
        }

        // With no matching accounts the map is empty, the loop never runs and null is returned.
        String emailWithMaxOcurrences = null;
        int maxOcurrencesRegistered = 0;

        // The first key seen becomes the initial answer with its count, and a later key replaces
        // it only with a strictly higher count. For counts a=1 and b=2, b wins in either order.
        // For a=2 and b=2, the result is whichever key the HashMap yields first.
        for (String email : emailCountMap.keySet()){
            if(emailWithMaxOcurrences == null)
                emailWithMaxOcurrences = email;
            if(maxOcurrencesRegistered == 0)
                maxOcurrencesRegistered = emailCountMap.get(email);

            if(emailCountMap.get(email) > maxOcurrencesRegistered){
                maxOcurrencesRegistered = emailCountMap.get(email);
                emailWithMaxOcurrences = email;
            }
        }
        return emailWithMaxOcurrences;
    }

    public static String getCity(Context context) {
        return getPosition(context, "city");
    }

    public static String getState(Context context) {
        return getPosition(context, "state");
    }


    private static String getPosition(Context context, String which) {
        String result = null;
        String city = null;
        String state = null;
        Location l = null;

        double lat;
        double lng;

        // Picks the best provider with default criteria, disabled providers included, and uses
        // only its cached last fix; no new location update is requested.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        String provider = locationManager.getBestProvider(criteria, false);

        try {
            l = locationManager.getLastKnownLocation(provider);
            if (l != null) {
                lat = l.getLatitude();
                lng = l.getLongitude();
                Geocoder gcd = new Geocoder(context, Locale.getDefault());
                // Asks for at most one address, and both city and state come from that first
                // result. They stay null when the list is empty.
                List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                if (addresses.isEmpty()) {
                    city = null;

                }
                else if (addresses.size() > 0) {
                    city = addresses.get(0).getLocality();
                }
                if (addresses.isEmpty()) {
                    state = null;
                }
                else if (addresses.size() > 0) {
                    state = addresses.get(0).getAdminArea();
                }
            }
        }
        catch (SecurityException se) {se.printStackTrace();}
        catch (Exception e) {
            e.printStackTrace();
        }
        // Any key other than city or state yields null.
        if (which.equals("city")) {
            result = city;
        }
        else if (which.equals("state")) {
            result = state;
        }
        return result;
    }
}
