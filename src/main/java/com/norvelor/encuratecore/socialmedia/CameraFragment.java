package com.norvelor.encuratecore.socialmedia;

import androidx.fragment.app.Fragment;

// SKELETON: written out in issue 7.
public class CameraFragment extends Fragment {
    public static CameraFragment newInstance() { return new CameraFragment(); }
}
