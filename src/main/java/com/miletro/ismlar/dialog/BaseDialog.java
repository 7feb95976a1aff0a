/*
 * Base for dialog fragments that keeps an optional constructor context for use before attachment
 * and forwards event codes to the host activity. Events are dropped when the host does not
 * implement EventListener or the fragment is not yet attached.
 */
package com.miletro.ismlar.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.gartavan.event.Event;
import com.gartavan.event.EventListener;

public class BaseDialog extends DialogFragment {
	private EventListener	activityEventListener;
	private Context			context;
	
	
	public BaseDialog() {
	}

	public BaseDialog(Context context) {
		this.context = context;
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EventListener)
			activityEventListener = (EventListener)activity;
	}
	
	protected void dispatchEvent(Event event){
		if (activityEventListener != null)
			activityEventListener.onEvent(event);
	}
	
	protected void dispatchEvent(int eventCode){
		dispatchEvent(new Event(eventCode));
	}


	public Context getContext() {
		return getActivity() != null ? getActivity() : context;
	}
	
	
}
