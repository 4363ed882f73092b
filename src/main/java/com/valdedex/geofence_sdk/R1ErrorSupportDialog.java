/*
 * Fragments that show a dialog built elsewhere: the outer one uses the support library, the nested
 * one the platform fragment, and both return whatever setDialog stored.
 */
package com.valdedex.geofence_sdk;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class R1ErrorSupportDialog extends DialogFragment{
	private Dialog mDialog =null;	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return mDialog;
	}

	/**
	 * Call before showing the fragment, since onCreateDialog just returns this field.
	 */
	public void setDialog(Dialog dialog){
		mDialog = dialog;
	}
	
	public static class R1ErrorDialog extends android.app.DialogFragment{
		private Dialog mDialog =null;	
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}

		public void setDialog(Dialog dialog){
			mDialog = dialog;
		}
	}
}
