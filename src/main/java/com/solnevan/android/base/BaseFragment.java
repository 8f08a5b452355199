package com.solnevan.android.base;

import android.view.View;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

	/**
	 * Looks the id up in this fragment's view; null before the view is created.
	 */
	public View findViewById(int id) {
		View view = getView();
		return view == null ? null : view.findViewById(id);
	}
}
