/*
 * Pages through the levels of a JSON search tree, one ViewPager page per depth, each page holding
 * a list of tree items. The constructor fills page 0 from the tree's top-level keys and adds an
 * empty list for each deeper level that parseTree counts. Tapping an item whose value is a JSON
 * object refills the next page's list with that object's keys and moves the pager forward. Tapping
 * a leaf posts its value to the search API; on success the parsed sites appear in the results list
 * through an AdapterSearchSite and the pager is hidden.
 */
package com.zenlatia.adapter;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.R;
import com.zenlatia.Utils;
import com.zenlatia.activity.MainActivity;
import com.zenlatia.commons.Animations;
import com.zenlatia.converter.UserSiteParser;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.model.TreeItem;
import com.zenlatia.model.UserSite;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class TreeListAdapter extends PagerAdapter {


    private JSONObject tree;
    private Context ctx;

    private NoSwipeViewPager pager;
    private ListView lvResults;

    public ListView lvSearch;

    /**
     * Caches page views by position; destroyItem does nothing, so a page stays in the container
     * once added and is returned from here afterwards.
     */
    private HashMap<Integer, Object> instantiatedItems = new HashMap<>();

    /**
     * Static and sized to the page count; a slot is filled only when its page is first
     * instantiated.
     */
    public static AdapterTreeItem[] adapters;
    public HashMap<Integer, List<TreeItem>> values = new HashMap<>();

    /**
     * Static, so it is shared across instances; each successful search replaces it.
     */
    private static List<UserSite> results = new ArrayList<>();
    private final Object mItemsLock = new Object();

    private AdapterSearchSite ass;

    /**
     * Titles of the branch items tapped, in order, one per level descended.
     */
    public List<String> treeHistory = new ArrayList<>();

    private LinearLayout treeWrapper;

    public TreeListAdapter(JSONObject tree, NoSwipeViewPager pager, ListView lvResults, LinearLayout treeWrapper, Context ctx) {

        this.ctx = ctx;
        this.tree = tree;
        this.pager = pager;
        this.lvResults = lvResults;
        this.treeWrapper = treeWrapper;

        List<TreeItem> items = new ArrayList<>();

        try {

            Iterator<?> keys = tree.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Keys come from the tree passed in, but values are read from the current user's
                // searchTree; the flag marks a value that is itself an object, i.e. a branch.
                String value = MainApp.getCurrentUser().searchTree.get(key).toString();

                items.add(new TreeItem(key, value, MainApp.getCurrentUser().searchTree.get(key) instanceof JSONObject));
            }

        } catch (JSONException e) {
            Log.d("malformed json", "error");
        }

        values.put(0, items);

        // parseTree gives the deepest brace nesting; e.g. {"a":{"b":1}} gives 2, so only page 1 is
        // added here and values ends with two pages.
        for (int i = 1; i < parseTree(tree); i++) {
            values.put(i, new ArrayList<TreeItem>());
        }

        adapters = new AdapterTreeItem[values.size()];

        List<UserSite> list = new ArrayList<>();

        FragmentManager fragmentManager = MainActivity.act.getFragmentManager();
        ass = new AdapterSearchSite(ctx, list, fragmentManager);
        lvResults.setAdapter(ass);

        // Result rows carry the site key in the holder's tvName tag, set by
        // AdapterSearchSite.getView.
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                AdapterSearchSite.ViewHolder holder = ((AdapterSearchSite.ViewHolder) view.getTag());

                MainApp.getCurrentUser().startVisit(MainActivity.act, holder.tvName.getTag().toString(), "current");
            }
        });
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        Object item;

        if (instantiatedItems.containsKey(position)) {
            item = instantiatedItems.get(position);
        } else {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = inflater.inflate(R.layout.search_tree, null);

            // Overwritten for each page built, so this field refers to the list of the last page
            // instantiated.
            lvSearch = (ListView) ((View) item).findViewById(R.id.lv_search_tree);
            adapters[position] = new AdapterTreeItem(ctx, values.get(position));
            lvSearch.setAdapter(adapters[position]);
            lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    AdapterTreeItem.ViewHolder vh = ((AdapterTreeItem.ViewHolder) view.getTag());

                    String item = (String) vh.tvName.getTag();
                    ((AppCompatActivity) MainActivity.act).getSupportActionBar().setTitle(vh.tvName.getText());

                    Animations.showTextToolbar(MainActivity.toolbar, Animations.DIRECTION_UP);

                    // A value without "{" is a leaf and is searched; a value containing a brace is
                    // parsed as the next level's object.
                    if (!item.contains("{")) {
                        //search for the hotels
                        searchTree(item);
                    } else {
                        //show the next tree level

                        treeHistory.add(vh.tvName.getText().toString());

                        // The next page's existing list is cleared and refilled from the tapped
                        // branch; e.g. a tap on page 0 rebuilds page 1, and the pager then moves
                        // to 1.
                        List<TreeItem> it = values.get(pager.getCurrentItem() + 1);
                        it.clear();

                        JSONObject tr;
                        try {
                            tr = new JSONObject(item);
                            Iterator<?> keys = tr.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                it.add(new TreeItem(key, tr.get(key).toString(), tr.get(key) instanceof JSONObject));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        values.put(pager.getCurrentItem() + 1, it);

                        // The page adapter is given the refilled list before it is notified, so
                        // the redraw shows the new level.
                        adapters[pager.getCurrentItem() + 1].setValues(values.get(pager.getCurrentItem() + 1));
                        adapters[pager.getCurrentItem() + 1].notifyDataSetChanged();

                        pager.setCurrentItem(pager.getCurrentItem() + 1);

                        ((AppCompatActivity) MainActivity.act).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                }
            });

            ((ViewPager) container).addView((View) item, 0);
            // Registered after the view is added, so a later call for the same position skips
            // inflation and reuses this view.
            instantiatedItems.put(position, item);
        }

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }

    /**
     * Counts nesting on the serialized text, so braces inside string values are counted too.
     */
    private int parseTree(JSONObject tree) {
        int max = 0;
        int current = 0;
        String t = tree.toString();

        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == '{') {
                if (++current > max) {
                    max = current;
                }
            } else if (t.charAt(i) == '}') {
                if (current > 0) {
                    current--; // Should not be necessary, just in case your JSON document is off.
                }
            }
        }
        return max;
    }

    /**
     * Posts {"auth": …, "tree": item} as a UTF-8 JSON body. On success the static results are
     * replaced under mItemsLock, then the adapter update and the switch from tree to results list
     * run on the UI thread. A failure changes nothing, so the tree stays on screen.
     */
    private void searchTree(final String item) {

        Crashlytics.getInstance().core.log(Log.DEBUG, "searchTree", "ok");

        //get hotels
        JSONObject json = new JSONObject();
        try {
            json.put("auth", MainApp.getCurrentUser().getAuth());
            json.put("tree", item);

            TypedInput in = new TypedByteArray("application/json", json.toString().getBytes("UTF-8"));

            MainApp.apiService.searchTree(in, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    try {

                        JSONArray resut = Utils.responseToJSON(result).getJSONArray("results");

                        synchronized (mItemsLock) {
                            //put hotels in search tab
                            results.clear();

                            // Short-list mode parses images at the full Api size; otherwise at 30%
                            // of each side, e.g. a width of 1000 becomes 300 after the int cast.
                            if (MainApp.getInstance().getString(R.string.show_short_list).equals("true")) {

                                results = UserSiteParser.fromJSONArray(resut, Api.imgWidth, Api.imgHeight);

                            } else {

                                results = UserSiteParser.fromJSONArray(resut, (int)(Api.imgWidth *.3), (int)(Api.imgHeight*.3));
                            }

                        }

                        MainActivity.act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the static results field when the runnable runs, outside
                                // the lock.
                                ass.setData(results);
                                ass.notifyDataSetChanged();

                                pager.setVisibility(View.GONE);
                                treeWrapper.setVisibility(View.GONE);
                                lvResults.setVisibility(View.VISIBLE);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
