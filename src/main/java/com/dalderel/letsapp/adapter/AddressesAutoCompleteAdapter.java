/*
 * Feeds an auto-complete text field with address suggestions. The Filter's performFiltering
 * fetches predictions from the places autocomplete web service on the filter's worker thread, and
 * publishResults swaps them into mAddresses on the UI thread. getCount and getItem read only
 * mAddresses, not ArrayAdapter's own list, so that field is the adapter's sole data.
 */
package com.dalderel.letsapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.dalderel.letsapp.AppConfig;
import com.dalderel.letsapp.net.HttpUtils;
import com.dalderel.letsapp.util.Logr;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggests addresses for the typed text with Google's places autocomplete
 */
public class AddressesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * Replaced whole by publishResults, never edited in place.
     */
    private List<String> mAddresses = new ArrayList<String>();

    public AddressesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public int getCount() {
        return mAddresses.size();
    }

    @Override
    public String getItem(int position) {
        return mAddresses.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint leaves count at 0 and makes no network call.
                if (constraint != null) {
                    List<String> addresses = autocomplete(constraint.toString());
                    results.values = addresses;
                    results.count = addresses.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty or failed search keeps the previous list and only invalidates the view.
                if (results.count > 0) {
                    mAddresses = (List<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private List<String> autocomplete(String input) {
        List<String> addresses = new ArrayList<String>();
        try {
            // URL-encoding turns input such as "12 Main St" into "12+Main+St".
            String url = AppConfig.getGoogleMapsUrl() + "/place/autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8")
                    + "&key=" + "YOUR_GOOGLE_PLACES_API_KEY";
            String response = HttpUtils.getOkHttpClient().newCall(new Request.Builder().url(url).build())
                    .execute().body().string();
            JSONObject result = new JSONObject(response);
            // Any status other than OK returns an empty list.
            if ("OK".equalsIgnoreCase(result.optString("status"))) {
                JSONArray predictions = result.getJSONArray("predictions");
                for (int i = 0; i < predictions.length(); i++) {
                    addresses.add(predictions.getJSONObject(i).getString("description"));
                }
            }
        } catch (IOException e) {
            Logr.e("PLACES AUTOCOMPLETE", "Error calling Google places autocomplete webservice.", e);
        } catch (JSONException e) {
            // A parse error partway through the array returns the descriptions read before it.
            Logr.e("PLACES AUTOCOMPLETE", "Error parsing Google places autocomplete webservice response.", e);
        }
        return addresses;
    }
}
