/*
 * Builds one of three alert dialogs, chosen by the id of an Alert: a plain message (201), a
 * network prompt whose second button dispatches event code 115 (211), or a report form whose typed
 * text goes to BaseActivity.sendReport (212). A caller sets the alert with show(Alert) before the
 * dialog is built, and onCreate restores the id and message from saved state after a recreation.
 * Labels come from getWord, which asks the host BaseActivity and yields an empty string for any
 * other host.
 */
package com.miletro.ismlar.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.miletro.ismlar.R;
import com.miletro.ismlar.activity.BaseActivity;

public class AlertDialogFragment extends BaseDialog {

	/**
	 * Picks the dialog layout in onCreateDialog, so it must be set by show(Alert) or by restoring
	 * saved state before the dialog is created.
	 */
	private Alert	alert;

	public AlertDialogFragment() {
	}

	/**
	 * The context is kept by BaseDialog for use before the fragment is attached to an activity.
	 */
	public AlertDialogFragment(Context context){
		super(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the id and message are restored, because onSaveInstanceState writes just those two
		// values.
		if (savedInstanceState != null) {
			int id = savedInstanceState.getInt("ALERT_ID");
			String message = savedInstanceState.getString("ALERT_MESSAGE");
			alert = new Alert(id, message);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		Context context;
		// If there is neither an activity nor a constructor context, no dialog is built and null
		// is returned.
		if (getActivity() != null)
			context = getActivity();
		else
			context = getContext();
		
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Any id other than 201, 211 or 212 falls to the default case and yields a dialog with
			// no title, message or buttons.
			switch (alert.getId()) {
			case 201:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getWord("alert"));
				builder.setMessage(alert.getMessage());
				builder.setPositiveButton("OK", null);
				break;
			case 211:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getWord("alert"));
				builder.setMessage(getWord("check-network-settings"));
				builder.setPositiveButton("OK", null);
				builder.setNegativeButton(getWord("settings"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Reaches the activity only when it implements EventListener, as
								// BaseDialog checks on attach.
								dispatchEvent(115);
							}
						});
				break;
			case 212:
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				// The dialog supplies the parent, so the view is inflated without a root.
				View v = inflater.inflate(R.layout.report_dialog, null);
				
				builder.setView(v);
				
				final EditText reportInput = (EditText)v.findViewById(R.id.reportInput);
				
				builder.setTitle(getWord("report"));

				builder.setPositiveButton(getWord("send"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The report is sent only when the host is a BaseActivity, and the
								// second argument is always null here.
								if (getContext() instanceof BaseActivity) {
									((BaseActivity) getContext()).sendReport(
											reportInput.getText().toString(), null);
								}
							}
							
						});
				builder.setNegativeButton(getWord("cancel"), null);
				break;
			default:
				break;
			}
			final Dialog createdDialog = builder.create();
			
			// The listener is set for every id, so for layouts without reportInput the lookup
			// gives null and the exception is swallowed. With data "Amir" the input reads "Amir -
			// " and the cursor sits at 7, after the space.
			createdDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface d) {
					// Pre-fill the report input, if this dialog has one
					try {
						EditText reportInput = (EditText) createdDialog.findViewById(R.id.reportInput);
						
						String txt = alert.getData() + " - ";
						reportInput.setText(txt);		
						reportInput.setSelection(txt.length());
					} catch (Exception e) {
					}
				}
			});
			
			dialog = createdDialog;
		}

		return dialog;
	}

	public void show(Alert alert) {
		this.alert = alert;

		// Nothing is shown unless the context is a FragmentActivity, though the alert is still
		// stored.
		if (getContext() instanceof FragmentActivity) {
			this.show(((FragmentActivity) getContext())
					.getSupportFragmentManager(), "ALERT_DIALOG_FRAGMENT");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (alert != null) {
			outState.putInt("ALERT_ID", alert.getId());
			outState.putString("ALERT_MESSAGE", alert.getMessage());
		}
	}

	public String getWord(String key) {
		String word = "";

		Context context;
		if (getActivity() != null)
			context = getActivity();
		else
			context = getContext();
		
		if (context instanceof BaseActivity) {
			word = ((BaseActivity) context).getWord(key);
		}

		return word;
	}
}
