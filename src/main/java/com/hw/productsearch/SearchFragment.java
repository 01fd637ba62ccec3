/*
 * Collects product-search criteria from a form, builds a query URL on the configured server from
 * them, and hands it to ResultsActivity through an Intent. When the view is created it wires up
 * click handling, a zip-code autocomplete fed by AutoCompleteApicall, and a location flow. That
 * flow checks or requests permission, reads the last known location, reverse-geocodes it into
 * currentZipcode, then checks location settings and starts periodic updates that keep lat and lon
 * fresh. The nearby checkbox decides whether the query carries a postal code and a distance, taken
 * either from the typed zip or from currentZipcode. isFormValid gates URL building; on failure it
 * shows inline error views and performSearch adds a toast.
 */
package com.hw.productsearch;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so one onClick dispatches by view id for the nearby checkbox,
 * both radio buttons and both buttons.
 */
public class SearchFragment extends Fragment implements View.OnClickListener {
    private EditText keywordText, distanceText;
    private Spinner categorySpinner;
    private CheckBox New, used, unspecified, local, free, near;
    private TextView keywordErrorText, zipcodeErrorText, zipcodeInValidText, from;

    private AutoCompleteTextView zipcodeText;

    // variable to store autocomplete data
    private Handler handler;
    /**
     * Holds the zip suggestions. makeApiCall replaces its list after each response, and
     * getObject(index) supplies the text placed in the field when a suggestion is picked.
     */
    private ZipCodeAutoCompleteAdapter autocompleteAdapter;

    private RadioButton currentLocation, zip;
    /**
     * Only zipcode gets the empty-string initializer; the other three stay null until
     * performSearch fills them just before isFormValid reads them.
     */
    private String keyword, distance, category, zipcode = "";
    /**
     * Set only by getCurrentZipCode, so it stays empty until a reverse geocode yields a postal
     * code.
     */
    private String currentZipcode = "";
    /**
     * Boxed and null until the first fix. Both the getLastLocation success listener and every
     * locationCallback update write them.
     */
    private Double lat, lon;


    // variable to store location
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Written by getLocationPermissions and onRequestPermissionsResult. It gates
     * getCurrentLocation, and it decides whether performSearch asks for permission instead of
     * searching.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this fragment's own
     * request.
     */
    private static final int MY_LOCATION_REQUEST_CODE = 1234;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstances) {
        View v = inflater.inflate(R.layout.fragment_search, parent, false);
        keywordText = v.findViewById(R.id.sf_keyword);
        categorySpinner = v.findViewById(R.id.sf_category);
        New = v.findViewById(R.id.sf_new);
        used = v.findViewById(R.id.sf_used);
        unspecified = v.findViewById(R.id.sf_unspecified);
        local = v.findViewById(R.id.sf_local);
        free = v.findViewById(R.id.sf_free);
        near = v.findViewById(R.id.sf_nearby);
        near.setOnClickListener(this);
        distanceText = v.findViewById(R.id.sf_distance);
        from = v.findViewById(R.id.sf_from);
        currentLocation = v.findViewById(R.id.sf_current_location);
        currentLocation.setOnClickListener(this);
        zip = v.findViewById(R.id.sf_zip);
        zip.setOnClickListener(this);
        Button searchBtn = v.findViewById(R.id.sf_search);
        searchBtn.setOnClickListener(this);
        Button clearBtn = v.findViewById(R.id.sf_clear);
        clearBtn.setOnClickListener(this);

        keywordErrorText = v.findViewById(R.id.sf_keyword_error);
        zipcodeErrorText = v.findViewById(R.id.sf_zip_code_error);
        zipcodeInValidText = v.findViewById(R.id.sf_zip_code_invalid_msg);

        zipcodeText = v.findViewById(R.id.sf_zip_code);

        // requireNonNull throws if the fragment is not attached to an activity while the view is
        // being built.
        autocompleteAdapter = new ZipCodeAutoCompleteAdapter(Objects.requireNonNull(getActivity()), android.R.layout.simple_dropdown_item_1line);
        zipcodeText.setAdapter(autocompleteAdapter);

        zipcodeText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
                // Picking a suggestion replaces the field text, which also fires the text watcher
                // and schedules another lookup for the chosen zip.
                zipcodeText.setText(autocompleteAdapter.getObject(index));
            }
        });
        zipcodeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Debounce: each change cancels any pending message 100 and schedules a new one
                // 300 ms later, so a lookup runs only after a 300 ms pause. Typing three digits
                // 100 ms apart sends one request, 300 ms after the third key.
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 300);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An empty field sends no request, so suggestions from the last lookup remain. Returning
        // false passes the message on to the Handler's own handleMessage, which does nothing here.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 100 && !TextUtils.isEmpty(zipcodeText.getText()))
                    makeApiCall(zipcodeText.getText().toString());
                return false;
            }
        });

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(v.getContext());
        // Receives the updates started by createLocationRequest. It only refreshes lat and lon;
        // currentZipcode is geocoded once per getCurrentLocation call, not per update.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result leaves the previous coordinates in place.
                if (locationResult == null) {
                    return;
                }

                // only the first reported location is used
                Iterator<Location> iterator = locationResult.getLocations().iterator();
                if (iterator.hasNext()) {
                    Location location = iterator.next();
                    lat = location.getLatitude();
                    lon = location.getLongitude();
                }
            }
        };
        // Location work starts as soon as the view exists, not when the nearby option is chosen,
        // so currentZipcode may be ready by the time a search runs.
        getLocationPermissions();
        return v;
    }

    /**
     * Does nothing unless the permission flag is set. A null last location skips the coordinates
     * and geocoding but still calls createLocationRequest, so updates start either way. The
     * listener is bound to the activity and is dropped when that activity stops.
     */
    public void getCurrentLocation() {
        // Use fusedLocationClient.getLastLocation() to access user's current position
        try {
            if (locationPermissionGranted) {
                fusedLocationClient.getLastLocation().addOnSuccessListener(Objects.requireNonNull(getActivity()), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            lat = location.getLatitude();
                            lon = location.getLongitude();
                            getCurrentZipCode();
                        }
                        createLocationRequest();

                    }
                });
            }
        } catch (SecurityException e) {
            Toast.makeText(getActivity(), "Location permission denied. Cannot access device location.", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Builds a high-accuracy request with a 10 s interval and a 5 s fastest interval. It asks
     * SettingsClient whether the device settings satisfy it and registers locationCallback only if
     * they do. With a null Looper, updates arrive on the calling thread, which here is the thread
     * running the success listener.
     */
    protected void createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(Objects.requireNonNull(getActivity()));
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                try {
                    fusedLocationClient.requestLocationUpdates(locationRequest,
                            locationCallback,
                            null /* Looper */);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });

        task.addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // When the settings can be fixed by the user, shows the system resolution dialog;
                // its result goes to the activity under request code 1. Any other failure is
                // ignored, and no updates start.
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException exp = (ResolvableApiException) e;
                        exp.startResolutionForResult(getActivity(), 1);
                    } catch (IntentSender.SendIntentException sendEx) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Either fine or coarse permission counts as granted. Otherwise it asks for both through the
     * fragment's requestPermissions, so the answer is delivered to this fragment's
     * onRequestPermissionsResult.
     */
    private void getLocationPermissions() {
        if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getActivity()), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true;
            getCurrentLocation();
        } else {
            locationPermissionGranted = false;
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the updates registered in createLocationRequest, so the callback no longer writes
        // into a fragment whose views are gone.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Requires every requested permission: one denial, such as coarse granted but fine denied,
     * clears the flag and shows a toast. An empty grantResults array, as for an interrupted
     * request, changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permission, @NonNull int[] grantResults) {

        if (requestCode == MY_LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = false;
                        Toast.makeText(getActivity(), "Location permission denied. Cannot access device location.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                locationPermissionGranted = true;
                getCurrentLocation();
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sf_nearby:
                showNearBy();
                break;
            case R.id.sf_search:
                performSearch();
                break;
            case R.id.sf_clear:
                clearForm();
                break;
            case R.id.sf_zip:
                showZipCodeText();
                break;
            case R.id.sf_current_location:
                hideZipCodeText();
                break;
            default:
                break;
        }
    }

    private void showZipCodeText() {
        zipcodeText.setEnabled(true);
    }

    /**
     * Besides disabling the field, this empties it and hides both zip error views, so messages
     * about an earlier zip do not linger in current-location mode.
     */
    private void hideZipCodeText() {
        zipcodeText.setEnabled(false);
        zipcodeText.setText("");
        zipcodeErrorText.setVisibility(View.GONE);
        zipcodeInValidText.setVisibility(View.GONE);
    }


    /**
     * Checking resets to current-location mode: the zip field is shown but disabled and emptied,
     * and the distance is cleared. Unchecking only hides the location controls and zip errors;
     * radio states and field texts stay as they were.
     */
    private void showNearBy() {
        if (near.isChecked()) {
            currentLocation.setChecked(true);
            zip.setChecked(false);
            distanceText.setVisibility(View.VISIBLE);
            from.setVisibility(View.VISIBLE);
            currentLocation.setVisibility(View.VISIBLE);
            zip.setVisibility(View.VISIBLE);
            zipcodeText.setText("");
            distanceText.setText("");
            zipcodeText.setVisibility(View.VISIBLE);
            zipcodeText.setEnabled(false);
        } else {
            distanceText.setVisibility(View.GONE);
            from.setVisibility(View.GONE);
            currentLocation.setVisibility(View.GONE);
            zip.setVisibility(View.GONE);
            zipcodeText.setVisibility(View.GONE);
            zipcodeErrorText.setVisibility(View.GONE);
            zipcodeInValidText.setVisibility(View.GONE);
        }
    }

    private void performSearch() {
        // Clears old error views first, so isFormValid shows only errors from this attempt.
        clearErrorMsg();
        keyword = keywordText.getText().toString();
        // Maps the spinner position to a fixed category id string. "0" means no category and is
        // left out of the query.
        switch (categorySpinner.getSelectedItemPosition()) {
            case 0:
                category = "0";
                break;
            case 1:
                category = "550";
                break;
            case 2:
                category = "2984";
                break;
            case 3:
                category = "267";
                break;
            case 4:
                category = "11450";
                break;
            case 5:
                category = "58058";
                break;
            case 6:
                category = "26395";
                break;
            case 7:
                category = "11233";
                break;
            case 8:
                category = "1249";
                break;
        }

        // A blank distance defaults to "10". If current location is chosen without permission, it
        // requests permission and returns without validating or searching, so the user must press
        // search again.
        if (near.isChecked()) {
            distance = distanceText.getText().toString();
            if (distance.equals("")) {
                distance = "10";
            }
            if (zip.isChecked()) {
                zipcode = zipcodeText.getText().toString();
            } else if (!locationPermissionGranted) {
                getLocationPermissions();
                return;
            } else {
                // The geocoded zip may still be empty if geocoding has not finished or found
                // nothing; isFormValid checks the zip only in zip mode.
                zipcode = currentZipcode;
            }
        }


        if (isFormValid()) {
            String keywords = "";
            try {
                // UTF-8 is supported on every Java platform, so the catch is not expected to run;
                // if it did, keywords would stay empty.
                keywords = URLEncoder.encode(keyword, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            String search = "keywords=" + keywords;
            if (!category.equals("0")){
                search = search + "&categoryId=" + category;
            }

            // Keeps itemFilter indexes consecutive from 0. With nearby on, plus free, local, New
            // and Used checked, the order is MaxDistance(0), HideDuplicateItems(1),
            // FreeShippingOnly(2), LocalPickupOnly(3), Condition(4) with value(0)=New and
            // value(1)=Used. With nearby off, HideDuplicateItems takes index 0.
            int filterIndex = 0;
            if (near.isChecked()) {
                filterIndex = 1;
                search = search + "&buyerPostalCode=" + zipcode;
                search = search + "&itemFilter(0).name=MaxDistance&itemFilter(0).value=" + distance;
            }
            search = search + "&itemFilter(" + filterIndex + ").name=HideDuplicateItems&itemFilter(" + filterIndex + ").value=true";

            filterIndex += 1;
            if (free.isChecked()) {
                search = search + "&itemFilter(" + filterIndex + ").name=FreeShippingOnly&itemFilter(" + filterIndex + ").value=true";
                filterIndex += 1;
            }

            if (local.isChecked()) {
                search = search + "&itemFilter(" + filterIndex + ").name=LocalPickupOnly&itemFilter(" + filterIndex + ").value=true";
                filterIndex += 1;
            }

            // A single Condition filter gets one numbered value per checked box. val counts only
            // the checked ones, so the values stay consecutive: Used and Unspecified alone give
            // value(0)=Used and value(1)=Unspecified.
            if (New.isChecked() || used.isChecked() || unspecified.isChecked()) {
                search = search + "&itemFilter(" + filterIndex + ").name=Condition";

                int val = 0;
                if (New.isChecked()) {
                    search = search + "&itemFilter(" + filterIndex + ").value(" + val + ")=New";
                    val += 1;
                }

                if (used.isChecked()) {
                    search = search + "&itemFilter(" + filterIndex + ").value(" + val + ")=Used";
                    val += 1;
                }

                if (unspecified.isChecked()) {
                    search = search + "&itemFilter(" + filterIndex + ").value(" + val + ")=Unspecified";
                }
            }
            // Prefixes the query with the server string resource and the /searchproducts path, for
            // example
            // server/searchproducts?keywords=phone&itemFilter(0).name=HideDuplicateItems&itemFilter(0).value=true.
            String url = getString(R.string.server);
            url = url + "/searchproducts?" + search;

            Intent resultsIntent = new Intent(getActivity(), ResultsActivity.class);
            // ResultsActivity gets the full URL and the unencoded keyword under the keys "url" and
            // "keyword".
            resultsIntent.putExtra("url", url);
            resultsIntent.putExtra("keyword", keyword);
            startActivity(resultsIntent);
        } else {
            Toast.makeText(getActivity(), R.string.error_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The first of up to five addresses that has a postal code wins. If none has one, or the
     * geocoder fails, currentZipcode keeps its previous value, which may still be empty.
     */
    private void getCurrentZipCode() {
        Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        List<Address> addresses;
        try {
            // Geocoder.getFromLocation runs synchronously on the calling thread. It unboxes lat
            // and lon, which getCurrentLocation sets just before this call.
            addresses = geocoder.getFromLocation(lat, lon, 5);
            if (addresses != null && addresses.size() > 0) {
                for (int i = 0; i < addresses.size(); i++) {
                    Address address = addresses.get(i);
                    if (address.getPostalCode() != null) {
                        currentZipcode = address.getPostalCode();
                        break;
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Resets inputs and hides every error view; zipcodeInValidText is hidden only through
     * clearErrorMsg.
     */
    private void clearForm() {
        resetInputs();
        clearErrorMsg();
    }


    private void clearErrorMsg() {
        keywordErrorText.setVisibility(View.GONE);
        zipcodeErrorText.setVisibility(View.GONE);
        zipcodeInValidText.setVisibility(View.GONE);
    }

    /**
     * Returns the form to its initial look with nearby unchecked and location controls hidden. The
     * radio buttons are left alone, because showNearBy sets them again when nearby is rechecked.
     */
    public void resetInputs() {
        keywordText.setText("");
        categorySpinner.setSelection(0);
        New.setChecked(false);
        used.setChecked(false);
        unspecified.setChecked(false);
        local.setChecked(false);
        free.setChecked(false);
        near.setChecked(false);
        distanceText.setText("");
        zipcodeText.setText("");
        distanceText.setVisibility(View.GONE);
        from.setVisibility(View.GONE);
        currentLocation.setVisibility(View.GONE);
        zip.setVisibility(View.GONE);
        zipcodeText.setVisibility(View.GONE);
        zipcodeErrorText.setVisibility(View.GONE);
    }


    /**
     * Checks every rule before returning, so several error views can appear together. It relies on
     * keyword and zipcode set by performSearch. The two zip rules exclude each other: an empty zip
     * shows the required error, while a non-empty one must be exactly five ASCII digits, so "9007"
     * or "9007a" show the invalid message.
     */
    public boolean isFormValid() {
        boolean valid = true;
        if (keyword == null || keyword.equals("")) {
            valid = false;
            keywordErrorText.setVisibility(View.VISIBLE);
        }

        if (near.isChecked() && zip.isChecked() && zipcode.equals("")) {
            valid = false;
            zipcodeErrorText.setVisibility(View.VISIBLE);
        }
        if (near.isChecked() && zip.isChecked() && !zipcode.isEmpty()) {
            if (zipcode.length() != 5 || !zipcode.matches("[0-9]+")) {
                valid = false;
                zipcodeInValidText.setVisibility(View.VISIBLE);
            }
        }

        return valid;
    }


    /**
     * Expects a JSON array of objects, each with a "zipcode" string. If parsing fails partway, the
     * entries read so far are still used; a bad third item leaves two suggestions. The adapter is
     * replaced even with an empty list, which clears old suggestions. A network error only shows a
     * toast and leaves the adapter untouched.
     */
    private void makeApiCall(String zipcode) {
        AutoCompleteApicall.make(getContext(), zipcode, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<String> list = new ArrayList<>();
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        list.add(jsonObject.getString("zipcode"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                autocompleteAdapter.setData(list);
                autocompleteAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();

            }
        });
    }

}
