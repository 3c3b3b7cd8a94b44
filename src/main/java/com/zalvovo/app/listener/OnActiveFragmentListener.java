/*
 * Tracks which pager page is active and tells the fragments on the old and new pages when they
 * lose or gain that state. The constructor records each fragment in the list that implements
 * ActiveFragmentListener, with its index as its page position, and later lookups search the map by
 * position. On each page selection the previous page's listener gets onFragmentInactive and the
 * new one gets onFragmentActive, and 800 ms later the matching delayed callbacks follow on the
 * main thread. currentPosition starts at 0, so the first selection treats page 0 as the previous
 * page.
 */
package com.zalvovo.app.listener;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.zalvovo.app.fragments.FullscreenFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OnActiveFragmentListener implements ViewPager.OnPageChangeListener {

    private int currentPosition;
    /**
     * Keyed by listener with its page position as the value, so each listener has one position,
     * and a lookup by position has to scan the keys.
     */
    private Map<ActiveFragmentListener, Integer> activeFragmentListener = new HashMap<>();

    public OnActiveFragmentListener(ArrayList<MasterFragment> fragmentList) {
        int position = 0;
        // position advances for every fragment, including those that are not listeners, so stored
        // values match adapter page indexes; for a list [A, B, C] where only C listens, C maps to
        // 2.
        for (MasterFragment masterFragment : fragmentList) {
            if (masterFragment instanceof ActiveFragmentListener) {
                addActiveFragmentListener(position, masterFragment);
            }
            position++;
        }
    }

    private void addActiveFragmentListener(int position, ActiveFragmentListener activeFragmentListener) {
        this.activeFragmentListener.put(activeFragmentListener, position);
    }

    private void removeActiveFragmentListener(ActiveFragmentListener activeFragmentListener) {
        this.activeFragmentListener.remove(activeFragmentListener);
    }

    /**
     * The new listener takes over the old listener's page position; if the old listener is not
     * registered, nothing changes.
     */
    public void replaceActiveFragmentListener(ActiveFragmentListener oldActiveFragmentListener, ActiveFragmentListener activeFragmentListener) {
        if (this.activeFragmentListener.containsKey(oldActiveFragmentListener)) {
            int position = this.activeFragmentListener.get(oldActiveFragmentListener);
            removeActiveFragmentListener(oldActiveFragmentListener);
            addActiveFragmentListener(position, activeFragmentListener);
        }
    }

    /**
     * After the map is emptied, every selection finds no listeners and makes no calls.
     */
    public void unregisterListener() {
        activeFragmentListener.clear();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final ActiveFragmentListener previous = getListenerAt(currentPosition);
        final ActiveFragmentListener current = getListenerAt(position);
        // Computed from both fragments' fullscreen flags as they are before any callback below
        // runs.
        final boolean keepFullscreen = keepFullscreen(previous, current);

        currentPosition = position;

        if (previous != null) {

            // When both pages are fullscreen, the previous fragment's flag is off during its
            // onFragmentInactive call and is turned back on afterwards, so it ends fullscreen as
            // before; the casts hold because keepFullscreen is true only for FullscreenFragments.
            if (keepFullscreen)
                ((FullscreenFragment) previous).setFullscreenEnabled(false);

            previous.onFragmentInactive();

            if (keepFullscreen)
                ((FullscreenFragment) previous).setFullscreenEnabled(true);
        }

        if (current != null) {
            // A page nested in a ViewPagerFragment reports activation through that parent rather
            // than itself; the cast expects the listener to be a MasterFragment, which is what the
            // constructor registers.
            if (((MasterFragment) current).parentFragment instanceof ViewPagerFragment)
                ((MasterFragment) current).parentFragment.onFragmentActive();
            else
                current.onFragmentActive();
        }

        // A handler on the main looper, so the delayed callbacks run on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        final long delayMillis = 800;

        // The runnable captures previous and current, so the delayed calls reach these pages even if
        // another page is selected within the 800 ms.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (previous != null)
                    previous.onFragmentInactiveDelayed();

                if (current != null) {
                    if (((MasterFragment) current).parentFragment instanceof ViewPagerFragment)
                        ((MasterFragment) current).parentFragment.onFragmentActiveDelayed();
                    else
                        current.onFragmentActiveDelayed();
                }
            }
        }, delayMillis);
    }

    /**
     * True only when both are FullscreenFragments with fullscreen enabled; a null on either side
     * gives false, since instanceof is false for null.
     */
    private boolean keepFullscreen(ActiveFragmentListener previous,
                                   ActiveFragmentListener current) {
        return previous instanceof FullscreenFragment && ((FullscreenFragment) previous).isFullscreenEnabled() &&
                current instanceof FullscreenFragment && ((FullscreenFragment) current).isFullscreenEnabled();
    }

    /**
     * Linear scan for the listener stored at position; a negative position or a page without a
     * listener yields null.
     */
    private ActiveFragmentListener getListenerAt(int position) {
        if (position >= 0) {
            for (ActiveFragmentListener key : activeFragmentListener.keySet()) {
                if (activeFragmentListener.get(key) == position)
                    return key;
            }
        }
        return null;
    }

    /**
     * Implemented by page fragments; onPageSelected makes the immediate calls at once and the
     * Delayed ones 800 ms later.
     */
    public interface ActiveFragmentListener {

        public void onFragmentActive();

        public void onFragmentInactive();

        public void onFragmentActiveDelayed();

        public void onFragmentInactiveDelayed();

    }

}
