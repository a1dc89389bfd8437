/*
 * Tests choosing the main screen's opening tab from the country of a location fix. Activity_Main
 * asks for fine and coarse location; answer() delivers the user's result and fix() simulates a GPS
 * fix. The fix is resolved to a country by CountryGeocoder and stored in shared preferences, and
 * the next start selects the tab whose group in "tab1_section_countries" holds that country. In
 * this setting Kenya sits in the second '|' group and is expected to select tab 1, while a country
 * in no group keeps tab 0.
 */
package com.jalrarel.greatwhitelabel;

import static android.Manifest.permission.*;
import static android.location.LocationManager.*;
import static com.jalrarel.greatwhitelabel.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLooper;

/** The section chosen by location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.CountryGeocoder.class)
public class LocationTest {
    /**
     * Order matters: answer() checks the request against this exact array and passes it back with
     * the grant results.
     */
    static final String[] ASKED = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = app.getSystemService(LocationManager.class);

    /** The device's geocoder (ShadowGeocoder is set per instance; the app makes one per fix). */
    @Implements(Geocoder.class)
    public static class CountryGeocoder {
        /**
         * Static because the shadow instances are created for the app's Geocoders, out of the
         * test's reach.
         */
        static String country;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ROOT);
            address.setCountryName(country);
            return List.of(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        startFeedServer();
        AppConfig.initialize(app).loadConfig();
        AppConfig.getInstance().settings.put("tab1_section_countries", "South Africa|Kenya~Uganda");
        // GPS enabled and network provider disabled is the default; individual tests change these.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
    }

    @Test
    public void oneFixStoresCountryAndNextStartSelectsItsSection() throws Exception {
        // Both permissions granted (0 is PERMISSION_GRANTED). Only the first fix is stored, so
        // Kenya is kept even though a South Africa fix follows.
        answer(launchToMain(), 0, 0, ASKED);
        fix("Kenya");
        fix("South Africa");
        assertEquals("Kenya", savedCountry());
        assertEquals(1, start().getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void noProviderOrOneGrantTakesNoFix() {
        // With no provider enabled, the main screen asks for no permission.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        assertNull(shadowOf(start()).getLastRequestedPermission());
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        // Fine is granted and coarse denied (-1 is PERMISSION_DENIED), so no location listener is
        // registered.
        answer(start(), 0, -1, ACCESS_FINE_LOCATION);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void countryInNoSectionKeepsDefault() {
        // With both permissions already granted, no request is made, but a fix is still taken and
        // its country saved.
        shadowOf(app).grantPermissions(ASKED);
        assertNull(shadowOf(start()).getLastRequestedPermission());
        fix("France");
        assertEquals("France", savedCountry());
        assertEquals(0, start().getActionBar().getSelectedNavigationIndex());
    }

    Activity_Main start() {
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        waitForLoad();
        return main;
    }

    /** The user's answer, as the system delivers it. */
    void answer(Activity_Main main, int fine, int coarse, String... granted) {
        // Grants the named permissions on the shadow application before delivering the result, so
        // the activity's own permission checks agree with the results array.
        assertArrayEquals(ASKED, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(granted);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, ASKED, new int[]{fine, coarse});
    }

    void fix(String country) {
        CountryGeocoder.country = country;
        shadowOf(lm).simulateLocation(new Location(GPS_PROVIDER));
        ShadowLooper.idleMainLooper();
    }

    String savedCountry() {
        // The preference file and key the app writes; null when no country has been stored. Mode 0
        // is MODE_PRIVATE.
        return app.getSharedPreferences("GreatWhiteLabel - JalriDex", 0).getString("defaultCountry", null);
    }
}
