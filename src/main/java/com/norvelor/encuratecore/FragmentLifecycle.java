package com.norvelor.encuratecore;

/**
 * This interface is used to implement a callback after a fragment resumes to notify the resuming fragment
 * that it has resumed
 */
public interface FragmentLifecycle {
    /**
     * Called by the host after the fragment becomes visible again.
     */
    void onResumeFragment();
}
