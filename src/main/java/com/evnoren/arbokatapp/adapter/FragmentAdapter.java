/*
 * Supplies the six register tabs of a ViewPager. Each position indexes both the fragment array and
 * the title array, so the two arrays must keep the same length and order. The fragments are built
 * once, with the adapter, and getItem and getFragment hand out those same instances; titles are
 * resolved through RP.string only when the pager asks for them.
 */
package com.evnoren.arbokatapp.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.control.RP;
import com.evnoren.arbokatapp.view.fragments.RegisterAllgemeinFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterBewertungFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterFotoFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterHistorieFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterKontrolleFragment;
import com.evnoren.arbokatapp.view.fragments.RegisterSymptomeFragment;

/**
 * The registers of the smart bar. The fragments are created once and kept, so getFragment(i)
 * returns the instance that the pager shows.
 */
public class FragmentAdapter extends FragmentPagerAdapter {
    /**
     * Position 5 is the photo register, and the photo tests open it with setCurrentItem(5), so
     * reordering this array moves that tab.
     */
    private final Fragment[] fragments = {RegisterAllgemeinFragment.newInstance(), RegisterSymptomeFragment.newInstance(),
            RegisterBewertungFragment.newInstance(), RegisterKontrolleFragment.newInstance(),
            RegisterHistorieFragment.newInstance(), RegisterFotoFragment.newInstance()};
    private final int[] titles = {R.string.register_allgemein, R.string.symptome, R.string.register_bewertung,
            R.string.register_kontrolle, R.string.register_historie, R.string.foto};

    public FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    /**
     * Same lookup as getItem, for callers outside the pager; a position outside 0..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return RP.string(titles[position]);
    }
}
