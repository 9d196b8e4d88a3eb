/*
 * Lists the devices of one category as a screen inside a navigation-bar activity. rebuildList
 * fills an ItemAdapter from DeviceRegistry and can run again on refresh. onShow adds a banner ad
 * unless the app mode excludes it, and measure and layout keep one row's height at the bottom free
 * for that banner. Tapping a device row starts NavigationBarActivity with that device's code and
 * type. In blind mode, the nav bar's right button closes the activity.
 */
package com.fennenex.app.gui.devices;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.text.Localizer;

public class DeviceList extends NavigationScreen implements AdapterView.OnItemClickListener, View.OnClickListener
{
    private ResultListView listView;
    private DeviceHandler selectedDevice;
    private DevicesActivity activity;
    private ItemAdapter adapter;
    private BannerAd bannerAd;
    private NavItemConfig navBar;
    /**
     * Device type passed to DeviceRegistry; it selects which devices are listed and which array a
     * tapped row indexes.
     */
    private int category;
    /**
     * False after every rebuild, so the next onLayout positions the new list even when the bounds
     * did not change.
     */
    private boolean listLaidOut;

    public DeviceList(DevicesActivity activity, int category)
    {
        super(activity);
        this.activity = activity;
        this.category = category;

        // The list is built before the nav bar config, so the view already has its list child when
        // the screen is first shown.
        rebuildList();

        navBar = new NavItemConfig();
        navBar.setEnabled(false);
        // Only in blind mode is the nav bar shown, with its right button routed to onClick and a
        // localized description.
        if (AppSettings2.getInstance(activity).isBlindMode())
        {
            navBar.setVisible(true);
            navBar.setRightClickListener(this);
            navBar.setLabelResId(1);
            navBar.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
        }
        else
        {
            navBar.setVisible(false);
        }
    }

    private void rebuildList()
    {
        // The previous list is removed so the screen keeps a single list child across refreshes.
        if (listView != null)
        {
            removeView(listView);
        }

        listView = new ResultListView(activity);
        listLaidOut = false;
        adapter = new ItemAdapter(activity);
        listView.setOnItemClickListener(this);

        // Each device's name fills both fields of its item, and all items go into group 0 in
        // registry order. That order is what onItemClick relies on to map a row back to a device.
        DeviceHandler[] devices = DeviceRegistry.getDevicesOfType(category);
        for (int i = 0; i < devices.length; i++)
        {
            PairItem pairItem = new PairItem();
            pairItem.setFirst(devices[i].getName());
            pairItem.setSecond(devices[i].getName());
            adapter.addItem(pairItem, 0);
        }
        // The screen registers itself with AppSettings each time the list is rebuilt.
        AppSettings.getInstance().registerListener(this);

        listView.setAdapter(adapter);
        addView(listView);
    }

    @Override
    public void onShow()
    {
        // app modes 3 and 4 show no banner
        if (AppSettings2.getInstance(activity).getAppMode() == 4 || AppSettings2.getInstance(activity).getAppMode() == 3)
        {
            // A banner is still requested, with false as its last argument, but any view it
            // returns is removed and the reference is cleared. Measure and layout then give the
            // list the full height.
            bannerAd = BannerManager.getInstance(activity).loadBanner(activity,
                                                                      LayoutSizes.rowHeight,
                                                                      this,
                                                                      false);
            if (bannerAd != null)
            {
                removeView(((AdBannerView) bannerAd).getView());
                bannerAd = null;
            }
        }
        else
        {
            bannerAd = BannerManager.getInstance(activity).loadBanner(activity,
                                                                      LayoutSizes.rowHeight,
                                                                      this,
                                                                      true);
            // Here the returned BannerAd is assumed to be an AdBannerView, and its view is added
            // below the list.
            addView(((AdBannerView) bannerAd).getView());
        }
    }

    @Override
    public void onHide()
    {
    }

    @Override
    public void onClick(View view)
    {
        // Only the nav bar's right button is handled, and it closes the whole activity.
        if (view == activity.getNavBar().getRightButton())
        {
            activity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long id)
    {
        // Header rows (TextBarLayout) and spacer rows (BlankView) are ignored on click.
        if (view instanceof TextBarLayout || view instanceof BlankView)
        {
        }
        else
        {
            ItemAdapter itemAdapter = (ItemAdapter) listView.getAdapter();
            IndexPair indexes = itemAdapter.getIndexPair(position);
            // A row that maps to no item reports end -1 and fails hard. Otherwise end is the
            // device's position in the array, in the order rebuildList added the items.
            if (indexes.getEnd() == -1)
            {
                throw new RuntimeException();
            }
            selectedDevice = DeviceRegistry.getDevicesOfType(category)[indexes.getEnd()];
            // The device is passed as its code under "ViewToShow" and its type under "DeviceId",
            // with request code 0.
            Intent i = new Intent(getContext(), NavigationBarActivity.class);
            i.putExtra("ViewToShow", selectedDevice.getCode());
            i.putExtra("DeviceId", selectedDevice.getType());
            activity.startActivityForResult(i, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are only repositioned when this view's bounds changed or the list was rebuilt.
        if (changed || !listLaidOut)
        {
            listLaidOut = true;
            // With a banner, the bottom rowHeight is given to the ad; for a 800 px tall screen and
            // a 100 px row, the list spans 0-700 and the ad 700-800.
            if (bannerAd != null && ((AdBannerView) bannerAd).hasAdView())
            {
                listView.layout(0, 0, r - l, b - t - LayoutSizes.rowHeight);
                ((AdBannerView) bannerAd).layoutAd(0, b - t - LayoutSizes.rowHeight, r - l, b - t);
            }
            else
            {
                listView.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measuring mirrors onLayout: the list loses one row's height only when an ad view is
        // present.
        if (bannerAd != null && ((AdBannerView) bannerAd).hasAdView())
        {
            listView.measure(width, height - LayoutSizes.rowHeight);
            ((AdBannerView) bannerAd).measureAd(width, LayoutSizes.rowHeight);
        }
        else
        {
            listView.measure(width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public NavItemConfig getNavigationItem()
    {
        return navBar;
    }

    @Override
    public String getTitle()
    {
        return Localizer.getInstance(activity).getText(activity, "430");
    }

    @Override
    public void onRefresh()
    {
        // Refresh rebuilds the list, so devices added to the registry since the last build appear.
        rebuildList();
    }
}
