package com.beldetia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.beldetia.btconfig.utils.ServicceIsExist;

/** Helpers around the Android system: packages, permissions, dialogs and links. */
public class SystemUtil {
	/** The meta-data of this app, or null when it has none. */
	public static Bundle getApplicationMetaData(Context context) {
		return getApplicationMetaData(context, context.getPackageName());
	}

	/** The meta-data of an installed app, or null when it has none or is not installed. */
	public static Bundle getApplicationMetaData(Context context, String packageName) {
		try {
			// NameNotFoundException means the package is not installed. metaData is null when the
			// app declares none.
			return context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		return ServicceIsExist.isAvilible(context, packageName);
	}

	public static boolean checkPermission(Context context, String permission) {
		// During an incoming IPC this checks the calling process; otherwise it checks this app.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** Shows a dialog with two buttons, each running its action when pressed. */
	public static void showMessageBox(Context context, String title, String message,
			String text1, final Runnable run1, String text2, final Runnable run2) {
		// Not cancelable: back and outside touches do not close the dialog, so one of the two
		// buttons must be pressed.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(text1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null action only closes the dialog.
						if (run1 != null)
							run1.run();
					}
				})
				.setNegativeButton(text2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (run2 != null)
							run2.run();
					}
				}).show();
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK. If no
		// app handles the URL, startActivity throws ActivityNotFoundException.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
