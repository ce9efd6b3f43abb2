/*
 * Feeds a FragmentPagerAdapter from two parallel lists that addFragment appends to together, so
 * index i names the same tab's fragment and title. Each addition calls notifyDataSetChanged.
 */
package de.alderix.apps.rebuild;

import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OmViewPagerAdapter extends FragmentPagerAdapter {
    // Global
    public static final String TAG = OmViewPagerAdapter.class.getCanonicalName();
    private final static boolean LOG = false;

    /**
     * Only addFragment writes these lists, which keeps their sizes equal.
     */
    private final List<OmWebViewFragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();

    public OmViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException, which the generic branch catches, so any
     * out-of-range position is logged and gives null; addNotificationsToTab checks for that null.
     */
    @Override
    public OmWebViewFragment getItem(int position) {
        OmWebViewFragment result = null;
        try {
            result = mFragmentList.get(position);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("viewPager.getItem()", " could not get item with index " + position);
        } catch (Exception e) {
            Log.e("viewPager.getItem()", e.getMessage() != null ? e.getMessage() : "");
        }
        return result;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * Unlike getItem, this does not guard the index and throws for an out-of-range position.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }

    public void addFragment(OmWebViewFragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
        notifyDataSetChanged();
    }

}
