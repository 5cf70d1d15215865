/*
 * Reverse-geocodes a coordinate by sending an HTTP GET with the coordinate and a key, then parsing
 * the XML reply with SAX. reverseGeocode builds the query, connects, feeds the response to
 * GoogleReverseGeocodeXmlHandler and wraps that handler's address in a one-element list. Any read
 * or parse failure yields null instead. The handler works as a small state machine: startElement
 * raises a flag for a known tag, characters appends text to one shared builder while any flag is
 * up, and endElement copies that text into the Address and clears the builder. When the first
 * Placemark closes, further text and end tags are ignored.
 */
package com.valnozo.core.service;

import android.location.Address;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Ulysse geocoder uses Google reverse geocoding service.
 *
 * You need to get a map key from Google and put here if you need it.
 */

public class UlysseGeocoder {

    private static final String TAG_STATUS = "status";
    private static final String TAG_STATUS_CODE = "code";
    private static final String TAG_PLACEMARK = "Placemark";
    private static final String TAG_ADDRESS_LINE = "address";
    private static final String TAG_POSTAL_CODE_NUMBER = "PostalCodeNumber";
    private static final String TAG_COUNTRY_CODE = "CountryNameCode";
    private static final String TAG_COUNTRY_NAME = "CountryName";
    private static final String TAG_ADMIN_AREA_NAME = "AdministrativeAreaName";
    private static final String TAG_SUBADMIN_AREA_NAME = "SubAdministrativeAreaName";
    private static final String TAG_LOCALITY_NAME = "LocalityName";
    private static final String TAG_THOROUGHFARE_NAME = "ThoroughfareName";
    private static final String TAG_ADDRESS_DETAILS = "AddressDetails";

    /**
     * Appended verbatim as the key parameter of every request.
     */
    private static String sMapK = "YOUR_MAPS_API_KEY"; // key for the Google geocoder service


    public List<Address> reverseGeocode(double latitude, double longitude) throws ProtocolException, IOException, MalformedURLException, IllegalAccessError {

        StringBuilder httpCall = new StringBuilder();
        httpCall.append("http://maps.google.com/maps/geo?q=");
        // Double.toString gives plain decimal text: 10.5 and -3.25 become "q=10.5,-3.25".
        httpCall.append(Double.toString(latitude));
        httpCall.append(",");
        httpCall.append(Double.toString(longitude));
        httpCall.append("&output=xml&oe=utf8&sensor=true&key=");
        httpCall.append(sMapK);

        URL url = new URL(httpCall.toString());
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("GET");
        httpConnection.setDoOutput(true);
        // Only the read timeout is set, 10000 ms; connecting has no timeout here.
        httpConnection.setReadTimeout(10000);

        // Connecting happens outside the try, so connection errors reach the caller as the
        // declared exceptions rather than a null result.
        httpConnection.connect();

        ArrayList<Address> ret = null;
        try {
            InputStreamReader isr = new InputStreamReader(httpConnection.getInputStream());
            InputSource is = new InputSource(isr);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // never resolve external entities from the response
            xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            GoogleReverseGeocodeXmlHandler handler = new GoogleReverseGeocodeXmlHandler();
            xr.setContentHandler(handler);
            xr.parse(is);
            // The list is built only after a full parse; if no Placemark was seen, it holds a
            // single null.
            ret = new ArrayList<Address>();
            ret.add(handler.getAddress());
        } catch (Exception e) {
            // any read or parse failure results in null
        } finally {
            httpConnection.disconnect();
        }

        return ret;

    }

    private class GoogleReverseGeocodeXmlHandler extends DefaultHandler {

        private boolean inStatus = false;
        private boolean inStatusCode = false;
        private boolean inLocalityName = false;
        private boolean inThoroughfare = false;
        private boolean inSubAdminAreaName = false;
        private boolean inAdminAreaName = false;
        private boolean inCountryName = false;
        private boolean inCountryCode = false;
        private boolean inPostalCodeNumber = false;
        private boolean inAddressLine = false;
        private boolean inAddressDetails = false;
        private boolean inFeatureName = false;
        private boolean inPremises = false;
        /**
         * Once true, characters and endElement stop recording, which freezes the fields gathered
         * from the first Placemark.
         */
        private boolean finished = false;
        /**
         * Overwritten with the text of a code element nested in status when that element closes.
         */
        private String statusCode = "200";

        /**
         * Created in startDocument and shared by all elements; each end tag resets it, so a field
         * gets only the text since the previous end tag.
         */
        private StringBuilder builder;
        private Address currAddress = null;

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);

            if (inLocalityName
                    || inThoroughfare
                    || inSubAdminAreaName
                    || inAdminAreaName
                    || inCountryName
                    || inCountryCode
                    || inPostalCodeNumber
                    || inAddressLine
                    || inAddressDetails
                    || inFeatureName
                    || inPremises
                    || inStatusCode) {
                // SAX may split text across calls; a chunk whose first character is a newline or
                // space is dropped whole, which also skips indentation between tags.
                if (!finished && ch[start] != '\n' && ch[start] != ' ')
                    builder.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            super.endElement(uri, localName, name);

            if (!finished) {
                // A separate if rather than part of the chain below, so it runs before the chain
                // on every end tag.
                if (name.equalsIgnoreCase(TAG_STATUS_CODE)) {
                    statusCode = builder.toString();
                    inStatusCode = false;
                }
                if (name.equalsIgnoreCase(TAG_STATUS)) {
                    inStatus = false;
                } else if (name.equalsIgnoreCase(TAG_COUNTRY_CODE)) {
                    // currAddress exists only after a Placemark start tag; a field tag outside one
                    // throws NullPointerException, which reverseGeocode turns into a null result.
                    currAddress.setCountryCode(builder.toString()); // Saving the country code
                    inCountryCode = false;
                } else if (name.equalsIgnoreCase(TAG_COUNTRY_NAME)) {
                    currAddress.setCountryName(builder.toString()); // Saving the country name
                    inCountryName = false;
                } else if (name.equalsIgnoreCase(TAG_ADMIN_AREA_NAME)) {
                    currAddress.setAdminArea(builder.toString());
                    inAdminAreaName = false;
                } else if (name.equalsIgnoreCase(TAG_SUBADMIN_AREA_NAME)) {
                    currAddress.setSubAdminArea(builder.toString());
                    inSubAdminAreaName = false;
                } else if (name.equalsIgnoreCase(TAG_LOCALITY_NAME)) {
                    currAddress.setLocality(builder.toString());
                    inLocalityName = false;
                } else if (name.equalsIgnoreCase(TAG_THOROUGHFARE_NAME)) {
                    currAddress.setThoroughfare(builder.toString());
                    inThoroughfare = false;
                } else if (name.equalsIgnoreCase(TAG_POSTAL_CODE_NUMBER)) {
                    currAddress.setPostalCode(builder.toString());
                    inPostalCodeNumber = false;
                } else if (name.equalsIgnoreCase(TAG_ADDRESS_LINE)) {
                    // The address element's text is stored as the Address's first line.
                    currAddress.setAddressLine(0, builder.toString());
                    inAddressLine = false;
                } else if (name.equalsIgnoreCase(TAG_PLACEMARK)) {
                    finished = true;
                }

                // Cleared after every end tag handled before finished is set.
                if (builder != null) {
                    builder.setLength(0);
                }
            }
        }

        public Address getAddress() {
            return currAddress;
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            builder = new StringBuilder();
        }

        @Override
        public void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
            super.startElement(namespaceURI, localName, name, atts);
            // Namespace-unaware parsers may report an empty local name, so the qualified name is
            // used; endElement matches on the qualified name only.
            if (localName == null || localName.length() == 0) localName = name;

            if (localName.equalsIgnoreCase(TAG_PLACEMARK)) {
                // Each Placemark start creates a fresh default-locale Address and lowers every
                // field flag.
                currAddress = new Address(Locale.getDefault()); // Creating the address
                inLocalityName = false;
                inThoroughfare = false;
                inSubAdminAreaName = false;
                inAdminAreaName = false;
                inCountryName = false;
                inCountryCode = false;
                inPostalCodeNumber = false;
                inAddressLine = false;
                inAddressDetails = false;
                inFeatureName = false;
                inPremises = false;
            } else if (localName.equalsIgnoreCase(TAG_STATUS)) {
                inStatus = true;
            } else if (localName.equalsIgnoreCase(TAG_STATUS_CODE) && inStatus) {
                inStatusCode = true;
            } else if (localName.equalsIgnoreCase(TAG_ADDRESS_LINE)) {
                inAddressLine = true;
            } else if (localName.equalsIgnoreCase(TAG_ADDRESS_DETAILS)) {
                inAddressDetails = true;
            } else if (localName.equalsIgnoreCase(TAG_COUNTRY_CODE)) {
                inCountryCode = true;
            } else if (localName.equalsIgnoreCase(TAG_COUNTRY_NAME)) {
                inCountryName = true;
            } else if (localName.equalsIgnoreCase(TAG_ADMIN_AREA_NAME)) {
                inAdminAreaName = true;
            } else if (localName.equalsIgnoreCase(TAG_SUBADMIN_AREA_NAME)) {
                inSubAdminAreaName = true;
            } else if (localName.equalsIgnoreCase(TAG_LOCALITY_NAME)) {
                inLocalityName = true;
            } else if (localName.equalsIgnoreCase(TAG_THOROUGHFARE_NAME)) {
                inThoroughfare = true;
            } else if (localName.equalsIgnoreCase(TAG_POSTAL_CODE_NUMBER)) {
                inPostalCodeNumber = true;
            }
        }
    }
}
