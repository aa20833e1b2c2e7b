/*
 * Keeps a tab's page and the windows opened over it as child fragments in one container, so each
 * tab has its own back stack. onCreate adds the page once under the tag "content", openWindow
 * hides the current top and pushes a new page, and getContentFragment finds the top through that
 * stack; reselect events go to that top fragment.
 */
package com.telvolio.webapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telvolio.webapp.uiconfig.LayoutItem;

/** One tab: its page (a WebFragment) plus the windows opened over it, in the child back stack. */
public class TabFragment extends Fragment implements WebCallback {
    /**
     * Generated once for the class, so every TabFragment's root carries the same id, and the page
     * and windows are added to it.
     */
    private static final int CONTAINER = View.generateViewId();
    private WebFragment content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // After recreation the child manager has already restored the page, so the lookup by tag
        // keeps a second one from being added.
        content = (WebFragment) fm.findFragmentByTag("content");
        if (content == null) {
            content = new WebFragment();
            // The page gets its own copy of the tab's arguments, so it reads the same url and
            // tab_index.
            content.setArguments(getArguments() == null ? new Bundle() : new Bundle(getArguments()));
            fm.beginTransaction().add(CONTAINER, content, "content").commitNow();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(CONTAINER);
        return root;
    }

    /** The fragment on top: the last opened window, or the tab's page. */
    public Fragment getContentFragment() {
        FragmentManager fm = getChildFragmentManager();
        int n = fm.getBackStackEntryCount();
        if (n > 0) {
            // openWindow uses one string as both tag and back-stack name, so the name finds the
            // window; with an empty stack the page is the top.
            Fragment top = fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
            if (top != null) {
                return top;
            }
        }
        return content;
    }

    /** Opens url in a new window over the current page (back or closeTopWindow closes it). */
    public void openWindow(String url) {
        Bundle args = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        args.putString("url", url);
        // No fixed title, so the page's own title is shown; newFragment makes
        // WebFragment.onTabReselect skip this window unless forced.
        args.putString("titleText", null);
        args.putBoolean("newFragment", true);
        args.putBoolean("is_tab", false);
        WebFragment window = new WebFragment();
        window.setArguments(args);
        FragmentManager fm = getChildFragmentManager();
        // The tag comes from the depth before the push: the first window is window0, the next
        // window1; popping lowers the count, so a tag is reused only after its window is gone.
        String tag = "window" + fm.getBackStackEntryCount();
        FragmentTransaction t = fm.beginTransaction();
        Fragment top = getContentFragment();
        if (top != null) {
            // Hide and add are one back-stack entry, so back undoes both and the page below shows
            // again.
            t.hide(top);
        }
        t.add(CONTAINER, window, tag).addToBackStack(tag).commit();
        // Runs the commit now, so getContentFragment returns the new window as soon as this method
        // returns.
        fm.executePendingTransactions();
    }

    @Override
    public void onTabReselect(LayoutItem item, int index, boolean force) {
        Fragment f = getContentFragment();
        if (f instanceof WebCallback) {
            ((WebCallback) f).onTabReselect(item, index, force);
        }
    }
}
