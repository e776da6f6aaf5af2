/*
 * Lists search result tracks in a vertical RecyclerView. The host activity must implement
 * SongListener, which is handed to the SearchResultsAdapter so taps on results reach the host.
 * showResults replaces the shown list and appendResults adds to it; either one builds the adapter
 * on its first call. Both use recyclerView, so they work only after onCreateView has run.
 */
package com.zalsanex.musicplayer.x2player.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.adapter.SearchResultsAdapter;
import com.zalsanex.musicplayer.x2player.listeners.SongListener;
import com.zalsanex.musicplayer.x2player.model.Track;

import java.util.ArrayList;

public class SearchListFragment extends Fragment {

    private SongListener listener;
    private RecyclerView recyclerView;

    public static SearchListFragment newInstance() {
        return new SearchListFragment();
    }

    public SearchListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searchfragment_list, container, false);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without SongListener throws a RuntimeException at once.
        if (context instanceof SongListener) {
            listener = (SongListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement SearchInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // An adapter built earlier still holds the listener it was given.
        listener = null;
    }

    public void showResults(ArrayList<Track> items) {
        // A null list is ignored; an empty one still goes to the adapter.
        if (items == null)
            return;
        // The first call builds the adapter around the given list; later calls hand the list to
        // the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new SearchResultsAdapter(
                    getActivity().getApplicationContext(), items, listener));
        } else {
            SearchResultsAdapter searchResultsAdapter = (SearchResultsAdapter) recyclerView
                    .getAdapter();
            searchResultsAdapter.setResults(items);
        }
    }

    public void appendResults(ArrayList<Track> items) {
        if (items == null)
            return;
        // With no adapter yet, appending behaves like showResults and shows just these items.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new SearchResultsAdapter(
                    getActivity().getApplicationContext(), items, listener));
        } else {
            SearchResultsAdapter searchResultsAdapter = (SearchResultsAdapter) recyclerView
                    .getAdapter();
            searchResultsAdapter.appendResults(items);
        }
    }
}
