/*
 * Shows a progress dialog that the user cannot cancel, with either the host's "loading" word from
 * show() or a caller's text from show(String). Both add it under one tag through the support
 * fragment manager, and a copy rebuilt from saved state dismisses itself at once.
 */
package com.miletro.ismlar.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.miletro.ismlar.activity.BaseActivity;

public class ProgressDialogFragment extends BaseDialog {

	/**
	 * Read only when the dialog is built, so it must be set before showing; it is not saved across
	 * recreation.
	 */
	private String text = "";
	
	public ProgressDialogFragment() {
	}

	public ProgressDialogFragment(Context context) {
		super(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One restored after a recreation has no task left to end it.
		if (savedInstanceState != null) dismiss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Back presses and outside taps cannot close it; only dismiss does.
		this.setCancelable(false);
		ProgressDialog progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage(text);
		return progressDialog;
	}
	
	public void show(){
		if (getContext() instanceof BaseActivity) {
			text = ((BaseActivity)getContext()).getWord("loading");
		}
		if (getContext() instanceof FragmentActivity) {
			show(((FragmentActivity)getContext()).getSupportFragmentManager(), "progress_dialog_fragment");
		}
		
	}
	
	public void show(String text){
		this.text = text;
		if (getContext() instanceof FragmentActivity) {
			show(((FragmentActivity)getContext()).getSupportFragmentManager(), "progress_dialog_fragment");
		}
		
	}

}
