/*
 * Builds the navigation drawer of the hosting activity. It fills the list with six fixed entries
 * and routes a tapped entry to a page change, to the map view or to the exit prompt. While the
 * drawer slides, it moves a highlight between rows. The click listener records the tapped row in
 * newSelectedView and the slide listener later paints it, so the two listeners share that field
 * and lastSelectedView. The passed context must be the activity itself, with its layout already
 * set, because the constructor casts it and looks up the list and drawer views through it.
 */
package com.elsario.drawer;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elsario.MainActivity;
import com.elsario.R;
import com.elsario.fragments.MainFragment;

import java.util.ArrayList;
import java.util.List;

public class TheDrawer {

    /**
     * Row currently painted as selected; the slide listener clears its background before painting
     * the next one.
     */
    public View lastSelectedView;
    /**
     * Row tapped most recently, set by the click listener and painted on the next drawer slide;
     * null until the first tap.
     */
    public View newSelectedView;
    public DrawerLayout drawer;
    public ListView mDrawerList;

    Context localContext;
    List<DrawerItem> dataList;
    private CustomDrawerAdapter mAdapter;
    private MainActivity mainActivity;

    public TheDrawer(Context appContext) {
        localContext = appContext;
        mainActivity = (MainActivity) localContext;

        mDrawerList = (ListView) mainActivity.findViewById(R.id.navList);
        addDrawerItems();
    }

    private void addDrawerItems() {

        dataList = new ArrayList<>();
        // The order of these adds sets the row order, but the click handler matches rows by their
        // label text, not by position.
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_profile),
                R.drawable.dr_profile));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_map),
                R.drawable.dr_map));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_history),
                R.drawable.dr_history));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_info),
                R.drawable.dr_info));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_help),
                R.drawable.dr_help));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_exit),
                R.drawable.dr_exit));

        mAdapter = new CustomDrawerAdapter(localContext, R.layout.custom_drawer_item, dataList);
        drawer = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);
        mDrawerList.setAdapter(mAdapter);
        setItemClickListener(drawer);
        setDrawerOpenCloseListener(drawer);
    }

    private void setItemClickListener(final DrawerLayout drawer) {

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawer.closeDrawers();
                String itemName = dataList.get(position).ItemName;

                if (itemName.equals(localContext.getString(R.string.sidebar_profile))) {
                    displayPageDelayed("profile");
                } else if (itemName.equals(localContext.getString(R.string.sidebar_map))) {
                    // The map entry loads no page: it clears the stored page and removes both the
                    // dummy and webview subfragments.
                    mainActivity.valueBundle.setWebviewPage(null);
                    mainActivity.mainFragment.whichFragmentToRemove(MainFragment.DUMMY_SUBFRAGMENT);
                    mainActivity.mainFragment.whichFragmentToRemove(MainFragment.WEBVIEW_SUBFRAGMENT);
                } else if (itemName.equals(localContext.getString(R.string.sidebar_history))) {
                    displayPageDelayed("history");
                } else if (itemName.equals(localContext.getString(R.string.sidebar_info))) {
                    displayPageDelayed("info");
                } else if (itemName.equals(localContext.getString(R.string.sidebar_help))) {
                    displayPageDelayed("help");
                } else if (itemName.equals(localContext.getString(R.string.sidebar_exit))) {
                    mainActivity.useExitAlert();
                }
                // The exit entry does not become the selection, so the highlight stays on the row
                // of the page still shown.
                if (!itemName.equals(localContext.getString(R.string.sidebar_exit))) {
                    newSelectedView = view;
                }
            }
        });
    }

    /**
     * The page switch waits 300 ms on a handler bound to the calling thread, here the main thread
     * running the click, so it starts after the drawer has begun closing. The dummy subfragment is
     * displayed first, then the page key is stored, then the webview subfragment is displayed.
     */
    private void displayPageDelayed(final String whichOne) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mainActivity.mainFragment.whichFragmentToDisplay(MainFragment.DUMMY_SUBFRAGMENT);
                mainActivity.valueBundle.setWebviewPage(whichOne);
                mainActivity.mainFragment.whichFragmentToDisplay(MainFragment.WEBVIEW_SUBFRAGMENT);
            }
        }, 300);
    }

    private void setDrawerOpenCloseListener(DrawerLayout fullLayout) {
        if (fullLayout != null) {
            if (fullLayout instanceof DrawerLayout) {
                fullLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                        // Before any tap, the second visible row (index 1, the map entry when the
                        // list is not scrolled) is taken as selected and highlighted.
                        if (newSelectedView == null) {
                            lastSelectedView = mDrawerList.getChildAt(1);
                            newSelectedView = mDrawerList.getChildAt(1);
                            lastSelectedView.setBackgroundResource(R.color.almost_transparent_color);
                        } else {
                            if (lastSelectedView == null) {
                                lastSelectedView = mDrawerList.getChildAt(1);
                            }
                            // Slide events repeat while the drawer moves. After the first one,
                            // last and new are the same view, so each later event clears and
                            // repaints that one row and it stays highlighted.
                            lastSelectedView.setBackgroundResource(R.color.transparent_color);
                            newSelectedView.setBackgroundResource(R.color.almost_transparent_color);
                            lastSelectedView = newSelectedView;
                        }
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {

                    }
                });
            }
        }
    }

}
