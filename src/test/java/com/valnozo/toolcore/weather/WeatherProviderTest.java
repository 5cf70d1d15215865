/*
 * Robolectric tests of the weather code. A local WeatherServer is started once for the class on a
 * port the system picks. Its URL is published in the weather.server system property and removed
 * after the last test. The first test seeds a GPS fix, creates the provider, registers a receiver
 * and polls until a reading arrives from that server. The other tests convert a reading's pressure
 * unit and parse a Google weather XML reply with SAX into a WeatherSet.
 */
package com.valnozo.toolcore.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import com.sun.net.httpserver.HttpServer;
import com.valnozo.core.weather.GoogleWeatherHandler;
import com.valnozo.core.weather.Weather;
import com.valnozo.core.weather.WeatherSet;

import openweathermap.WeatherServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherProviderTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address.
        server = WeatherServer.start(0, null);
        System.setProperty("weather.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Clearing the property keeps the local address from reaching later test classes.
        System.clearProperty("weather.server");
    }

    /** The provider asks the server about the fix and its receivers get the nearest station's weather. */
    @Test
    public void receiversGetTheServersWeatherForTheFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        // The fix is stamped with the current time so it reads as a fresh fix.
        fix.setTime(System.currentTimeMillis());
        // The provider has to find this fix as the last known GPS location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // A one-element array, because the lambda can only capture an effectively final local.
        final WeatherReading[] shown = new WeatherReading[1];
        WeatherProvider.getInstance(app);
        WeatherProvider.addReceiver(reading -> shown[0] = reading);
        // Polls for up to 200 × 20 ms, about 4 s. Each pass runs what was posted to the main
        // looper, and the sleep gives the network request time to finish.
        for (int i = 0; i < 200 && shown[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertNotNull(shown[0]);
        assertEquals("light rain", shown[0].getConditionDescription(0));
        assertEquals(500, shown[0].getConditionId(0));
        // Temperature comes back as text without decimals, but pressure keeps one decimal.
        assertEquals("14", shown[0].getTemperature());
        assertEquals("1012.0", shown[0].getPressure());
    }

    /** 1012 hPa in inches of mercury is about 29.88. */
    @Test
    public void pressureInInchesOfMercury() {
        // The tenth argument, 1012, is the pressure read back below.
        CurrentWeather reading = new CurrentWeather(0L, 14, 12, 16, 4.6f, 230, -1000, null,
                82, 1012, -1000, -1000, -1000, -1000);
        // In inches of mercury, 1012 × 0.02953 = 29.884, shown with two decimals as 29.88.
        reading.setPressureUnit(1, "inHg");
        try {
            assertEquals("29.88", reading.getPressure());
        } finally {
            // Put back to hPa even when the assertion fails.
            reading.setPressureUnit(2, "hPa");
        }
    }

    /** A Google weather reply gives its current conditions and each forecast day. */
    @Test
    public void googleReplyGivesTheCurrentAndForecastConditions() throws Exception {
        // The current conditions give only temp_c, and each forecast day gives only low, high and
        // condition. The asserts check that each missing value comes out as NO_DATA.
        String xml = "<xml_api_reply><weather>"
                + "<forecast_information><city data=\"Paris\"/><unit_system data=\"SI\"/></forecast_information>"
                + "<current_conditions><condition data=\"Clear\"/><temp_c data=\"14\"/></current_conditions>"
                + "<forecast_conditions><day_of_week data=\"Mon\"/><low data=\"8\"/><high data=\"17\"/><condition data=\"Rain\"/></forecast_conditions>"
                + "<forecast_conditions><day_of_week data=\"Tue\"/><low data=\"6\"/><high data=\"12\"/><condition data=\"Fog\"/></forecast_conditions>"
                + "</weather></xml_api_reply>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness on, SAX fills in localName on every element callback.
        factory.setNamespaceAware(true);
        GoogleWeatherHandler handler = new GoogleWeatherHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);

        WeatherSet set = handler.getWeatherSet();
        Weather now = set.getWeatherCurrentCondition();
        assertNotNull(now);
        assertEquals(14f, now.temp, 0f);
        assertEquals("Clear", now.conditionText);
        assertEquals(Weather.NO_DATA, now.tempLow, 0f);
        // Each forecast_conditions element adds one entry, in document order, so index 0 is
        // Monday.
        assertEquals(2, set.getWeatherForecastConditions().size());
        Weather monday = set.getWeatherForecastConditions().get(0);
        assertEquals(8f, monday.tempLow, 0f);
        assertEquals(17f, monday.tempHigh, 0f);
        assertEquals(Weather.NO_DATA, monday.temp, 0f);
        // The last forecast entry is Tuesday: Fog, with a high of 12.
        assertEquals("Fog", set.getLastWeatherForecastCondition().conditionText);
        assertEquals(12f, set.getLastWeatherForecastCondition().tempHigh, 0f);
    }
}
