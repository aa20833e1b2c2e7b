/*
 * Switches fragments as tabs change: it detaches the old tab's fragment and attaches or creates
 * the new one in the container given to setup. setup must run before tabs are added, since it
 * supplies the FragmentManager and container and registers the host as its own tab listener.
 * Fragment work happens only while the view is attached. The last tab shown is remembered, so
 * selecting it again does nothing.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment tab host whose content container may stand anywhere in the activity's layout, not
 * only inside the host: the host itself is just the tab bar.
 */
public class MyFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private final List<TabInfo> tabs = new ArrayList<>();
    private Context context;
    private FragmentManager manager;
    private int containerId;
    /**
     * The caller's listener, called after the host's own fragment switch.
     */
    private OnTabChangeListener listener;
    private TabInfo lastTab;
    private boolean attached;

    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    public MyFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.manager = manager;
        this.containerId = containerId;
        // Registered through super because this class overrides setOnTabChangedListener to store
        // the caller's listener instead.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        listener = l;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        if (attached) {
            // When attached, a fragment already in the manager under this tag is reused and
            // detached, so it stays hidden until its tab is chosen.
            info.fragment = manager.findFragmentByTag(info.tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                manager.beginTransaction().detach(info.fragment).commit();
            }
        }
        tabs.add(info);
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        FragmentTransaction ft = doTabChanged(getCurrentTabTag());
        if (ft != null) {
            ft.commit();
            // Executing at once makes the current tab's fragment exist as soon as the host is on
            // screen.
            manager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Changes made while detached only reach the listener. lastTab stays put, so
        // onAttachedToWindow shows the current tab later.
        if (attached) {
            FragmentTransaction ft = doTabChanged(tabId);
            if (ft != null) {
                ft.commit();
            }
        }
        if (listener != null) {
            listener.onTabChanged(tabId);
        }
    }

    private FragmentTransaction doTabChanged(String tag) {
        TabInfo newTab = null;
        for (TabInfo tab : tabs) {
            // With duplicate tags the last match wins.
            if (tab.tag.equals(tag)) {
                newTab = tab;
            }
        }
        // Null means there is no transaction to run: the tag is unknown, or its tab is already
        // shown.
        if (newTab == null || lastTab == newTab) {
            return null;
        }
        FragmentTransaction ft = manager.beginTransaction();
        if (lastTab != null && lastTab.fragment != null) {
            ft.detach(lastTab.fragment);
        }
        // A tab's fragment is created on its first selection and reattached afterwards.
        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(context, newTab.clss.getName(), newTab.args);
            ft.add(containerId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        lastTab = newTab;
        return ft;
    }
}
