package com.galvonex.custservice;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments (Index). Everything its subclasses call (onCreate, setRetainInstance,
 * getArguments, onCreateView, onDestroy) is androidx Fragment's own behaviour.
 */
public class BaseFragment extends Fragment {
}
