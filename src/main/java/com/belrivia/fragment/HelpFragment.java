/*
 * Shows a fixed help image: when the view is created it inflates the help layout, finds the image
 * view, and sets the help document drawable on it.
 */
package com.belrivia.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belrivia.espwifidabt.R;

/**
 * The help_layout resource must contain an ImageView with id iv_helpdoc, or initView fails when it
 * sets the image.
 */
public class HelpFragment extends Fragment {
	private View HelpLayout;
	private ImageView mImageView;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) {
		HelpLayout = inflater.inflate(R.layout.help_layout, container, false);
        initView();
        return HelpLayout;
    }
	private void initView() {
		mImageView = (ImageView) HelpLayout.findViewById(R.id.iv_helpdoc);
		mImageView.setImageResource(R.mipmap.help_doc);
	}
    
}
