package com.zalsanex.musicplayer.x2player;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    private RecyclerView tabList(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(tab);
        idle();
        ItemListFragment fragment = (ItemListFragment) ((FragmentTabAdapter) pager.getAdapter()).getFragment(tab);
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void startsAndListsTheLibraryInItsTabs() {
        addLibrary();
        MainActivity activity = start(MainActivity.class);
        assertEquals(3, activity.songs.size());
        assertTrue(texts(tabList(activity, 0)).containsAll(java.util.Arrays.asList("Alpha", "Bravo", "Charlie")));
        assertEquals(2, tabList(activity, 1).getAdapter().getItemCount());
        assertEquals(2, tabList(activity, 2).getAdapter().getItemCount());
        assertEquals(2, tabList(activity, 3).getAdapter().getItemCount());
        assertEquals(2, tabList(activity, 5).getAdapter().getItemCount());
    }
}
