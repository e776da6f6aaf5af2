/*
 * Tracks which fragment the state pager currently holds at each position, so callers can reach a
 * live page by index through getFragment. instantiateItem records each page the pager creates or
 * returns, and destroyItem drops it, so getFragment gives null for pages not held.
 */
package com.zalsanex.musicplayer.x2player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentTabAdapter extends FragmentStatePagerAdapter {
    private SparseArray<Fragment> fragments;

    public FragmentTabAdapter(FragmentManager fm) {
        super(fm);
        fragments = new SparseArray<>();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }
}
