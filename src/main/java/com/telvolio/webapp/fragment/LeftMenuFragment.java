/*
 * Builds the left drawer's list in code: a vertical RecyclerView whose adapter is filled from the
 * drawer menu in the app config, using the menu's normal text and background colors.
 */
package com.telvolio.webapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvolio.webapp.adapter.MenuAdapter;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.uiconfig.LayoutGroup;

/** Rows of the left drawer; a click reaches the activity's menuItemClick through MenuAdapter. */
public class LeftMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        LayoutGroup menu = AppConfig.getInstance(getActivity()).tabLayout.getDrawerMenu();
        // Without a drawer menu the list is returned with no adapter and shows nothing.
        if (menu != null) {
            list.setAdapter(new MenuAdapter(getActivity(), menu.getItems(), menu.getTextColorNormal(), menu.getBgColorNormal()));
        }
        return list;
    }
}
