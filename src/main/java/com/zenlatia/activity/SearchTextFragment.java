/*
 * Text search screen. A watcher on the input box strips newlines and, on every change once the
 * text is longer than two characters, calls searchText. searchText posts the auth value and the
 * query as JSON to the API and applies a reply only while the box still holds the query it was
 * sent for, so replies for earlier keystrokes are dropped. Accepted results replace the adapter
 * data on the UI thread and toggle between the list and the no-results view. Touching the list
 * hides the soft keyboard, and tapping a row starts a visit.
 */
package com.zenlatia.activity;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.adapter.AdapterSearchSite;
import com.zenlatia.converter.UserSiteParser;
import com.zenlatia.model.UserSite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Fragment text search.
 *
 */
public class SearchTextFragment extends Fragment {

    private View        v;
    private Context     ctx;
    private EditText    etSearchText;
    private ListView    lvSearchText;
    private AdapterSearchSite adapter;
    private ProgressBar pbSearchText;
    /**
     * Found and shown only for one app_code value, so it stays null otherwise and is null-checked
     * before use.
     */
    private View        lvGhost;

    private LinearLayout lvNoResults;
    /**
     * Each accepted reply points this at a newly parsed list and hands it to the adapter.
     */
    private List<UserSite> items = new ArrayList<>();
    private final Object    mItemsLock  = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, no view is built and none of the view fields are set.
        if (container == null) {
                return null;
        } else {

            Crashlytics.getInstance().core.log(Log.DEBUG, "searchTextFragment", "onCreateView");
            v = inflater.inflate(R.layout.stub_search_text, container, false);
            ctx = v.getContext();
            lvSearchText = (ListView) v.findViewById(R.id.lv_search_text);
            etSearchText = (EditText) v.findViewById(R.id.et_search_text);
            pbSearchText = (ProgressBar) v.findViewById(R.id.pb_search_text);
            lvNoResults = (LinearLayout) v.findViewById(R.id.lv_search_text_no_results);

            if (getString(R.string.show_poweredby).equals("true") && !Utils.isTablet) {
                View poweredBy= v.findViewById(R.id.powered_by);
                poweredBy.setVisibility(View.VISIBLE);
            }

            // Footer
            if (getString(R.string.app_code).equals("bestwestern")) {
                View footer = inflater.inflate(R.layout.list_footer, lvSearchText, false);
                lvSearchText.addFooterView(footer);
                // Shown together with the footer and hidden again once the first accepted results
                // arrive.
                lvGhost = v.findViewById(R.id.lv_search_ghost);
                lvGhost.setVisibility(View.VISIBLE);
            }
            etSearchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    boolean modif = false;
                    // Walks from the end so a deletion never shifts characters still to be
                    // checked: "a\nb\n" becomes "ab". A deletion runs this watcher again, which
                    // may shorten the text further, so indexes past the end are skipped.
                    for (int i = s.length(); i>0 ; --i) {
                        if (i <= s.length() && s.subSequence(i-1, i).toString().equals("\n")) {
                            s.replace(i-1, i,"");
                            modif  = true;
                        }
                    }
                    if (modif) {
                        // setText fires the watchers again, so onTextChanged may start another
                        // search with the cleaned text; the cursor is then put at the end.
                        etSearchText.setText(s);
                        etSearchText.setSelection(s.length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Longer than two characters: "ab" does nothing, "abc" searches. Shorter texts
                    // leave the list with its last results.
                    if (s.length()>2)
                        searchText(s.toString());
                }
            });
            adapter = new AdapterSearchSite(ctx, items, getFragmentManager());
            lvSearchText.setAdapter(adapter);
            // Focus goes to the input box when the view is created.
            etSearchText.setFocusableInTouchMode(true);
            etSearchText.requestFocus();
            lvSearchText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AdapterSearchSite.ViewHolder userSite = (AdapterSearchSite.ViewHolder) view.getTag();
                    if (userSite != null && userSite.tvName != null && userSite.tvName.getTag()!= null) {
                        MainApp.getCurrentUser().startVisit(getActivity(), userSite.tvName.getTag().toString(), "current");
                    }
                }
            });
            lvSearchText.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Hides the keyboard when the list is touched without focus; returning false
                    // lets the list still scroll and handle clicks.
                    if (!v.hasFocus())
                        Utils.hideSoftKeyboard(getActivity());
                    return false;
                }
            });

            return v;
        }

    }



    /**
     * For three or more characters, hides the no-results view, shows the progress bar and sends
     * the query; for shorter text it empties the list.
     */
    public void searchText(final String text) {
        if (text.length() > 2) {
            lvNoResults.setVisibility(View.GONE);

            pbSearchText.setVisibility(View.VISIBLE);

            // Gen query for API
            JSONObject json = new JSONObject();
            try {
                json.put("auth", MainApp.getCurrentUser().getAuth());
                json.put("query", text);
                TypedInput in;
                in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));

                MainApp.apiService.searchText(in, new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        try {
                            JSONObject responseJSON = Utils.responseToJSON(result);
                            JSONArray resut = responseJSON.getJSONArray("results");

                            // Stale-reply check: typing "abcd" sends "abc" then "abcd"; if the
                            // "abc" reply arrives after "abcd" is in the box, it no longer matches
                            // and is ignored.
                            if (etSearchText.getText().toString().equals(text)) {
                                synchronized (mItemsLock) {
                                if (MainApp.getInstance().getString(R.string.show_short_list).equals("true")) {
                                    items = UserSiteParser.fromJSONArray(resut, Api.imgWidth, Api.imgHeight);
                                } else {
                                    items = UserSiteParser.fromJSONArray(resut, (int) (Api.imgWidth * 0.3), (int) (Api.imgHeight * 0.3));
                                }

                                // getActivity is null once the fragment is detached; the parsed
                                // list is then kept but nothing is redrawn.
                                if (getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {

                                            // Adapter
                                            pbSearchText.setVisibility(View.GONE);
                                            adapter.setData(items);
                                            adapter.notifyDataSetChanged();

                                            if (lvGhost != null) {
                                                lvGhost.setVisibility(View.GONE);
                                            }

                                            // If no sites to show
                                            if (items.size() == 0 && etSearchText.getText().length() > 0) {
                                                lvNoResults.setVisibility(View.VISIBLE);
                                                lvSearchText.setVisibility(View.GONE);
                                            } else {
                                                lvNoResults.setVisibility(View.GONE);
                                                lvSearchText.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                                }
                            }
                            // A stale reply for a text now too short to search ends the wait: no
                            // later search is pending.
                            else if (etSearchText.getText().length() < 3) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            pbSearchText.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            // An unparsable body or a missing "results" key only hides the
                            // progress bar; the list is left as it was.
                            e.printStackTrace();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        pbSearchText.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only the progress bar is hidden, on the UI thread. The previous results
                        // stay on screen.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    pbSearchText.setVisibility(View.GONE);
                                }
                            });
                        }

                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Runs on the caller's thread, emptying the list object the adapter holds and
            // redrawing at once.
            synchronized (mItemsLock) {
                items.clear();
                adapter.setData(items);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
