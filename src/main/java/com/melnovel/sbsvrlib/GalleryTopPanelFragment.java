/*
 * A top panel fragment holding a back button and a delete button, each forwarding its click to the
 * host activity through OnGalleryItemInteraction. The panel view starts hidden and slides in or
 * out when the host calls togglePanel. On each resume it tells the host it is ready, so the host
 * can set the delete button's enabled state once a view exists.
 */
package com.melnovel.sbsvrlib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;

public class GalleryTopPanelFragment extends Fragment {
    private OnGalleryItemInteraction mListener;
    private Animation slideInAnim;
    private Animation slideOutAnim;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_gallery_top_panel, container, false);
    	Button btn_back = (Button) view.findViewById(R.id.btn_back_to_gallery);
    	btn_back.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    			 mListener.closeItemPreview();
    		}
    	});
    	 
    	ImageButton btn_delete = (ImageButton) view.findViewById(R.id.btn_erase_img);
    	btn_delete.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v){
    			mListener.removeItem();
    		}
    	});
    	slideOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_up);
        slideInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_down);
        // Starts GONE, so nothing shows until the first togglePanel(true).
        view.setVisibility(View.GONE);
        
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // onResume comes after onCreateView, so the host's setEditing call here finds the view.
        mListener.topPanelInitDone();
    }

    public void setEditing(boolean edit){
    	// Calls before the view exists do nothing.
    	View view = getView();
        if (view != null)
		  view.findViewById(R.id.btn_erase_img).setEnabled(edit);
	}
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnGalleryItemInteraction; otherwise attach fails
            // with a message naming it.
            mListener = (OnGalleryItemInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGalleryItemInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no clicks reach a detached host.
        mListener = null;
    }

    public void togglePanel(boolean isOff) {
        View view = getView();
        if (view != null) {
            // isOff true means the panel is currently hidden, so it slides in; false slides it
            // out.
            if (!isOff) {
                view.bringToFront();
                view.startAnimation(slideOutAnim); //start slide out animation
                view.setVisibility(View.INVISIBLE); // after animation is started, hide the view
            } else {
                view.bringToFront(); // put the view in front of any other widgets/views
                view.startAnimation(slideInAnim);
                view.setVisibility(View.VISIBLE); // make view visible, so it can be animated
            }
        }
    }
}
