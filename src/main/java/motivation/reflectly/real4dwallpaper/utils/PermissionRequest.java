/*
 * Requests runtime permissions through the top activity and reports the outcome through a
 * callback. If every permission is already granted, the callback is posted on the main thread at
 * once. Otherwise it is stored under a key made from the permission names and the system dialog is
 * opened, first behind a rationale dialog when Android asks for one and a message is given.
 * invokeOnRequestPermissionsResultCallback must later be called with the same permission array so
 * the key matches and the stored callback runs.
 */
package motivation.reflectly.real4dwallpaper.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import java.util.HashMap;

import motivation.reflectly.real4dwallpaper.R;
import motivation.reflectly.real4dwallpaper.base.ActivityManager;

public class PermissionRequest {

	/**
	 * Pending callbacks keyed by getKey; a second request for the same permissions replaces the
	 * earlier callback.
	 */
	private static HashMap<String, OnRequestPermissionsResultCallback> CallbackMap = new HashMap<>();

	public static boolean request(String permission, String title, String message, final OnRequestPermissionsResultCallback callback) {
		String[] permissions = {permission};
		return request(permissions, title, message, callback);
	}

	/**
	 * Returns false only when there is no top activity, and then the callback is never called.
	 */
	public static boolean request(final String[] permissions, String title, String message, final OnRequestPermissionsResultCallback callback) {
		final Activity activity = ActivityManager.getManager().getTopActivity();
		if (activity == null) return false;
		int[] result = new int[permissions.length];
		boolean needCallback = true;
		boolean needShowDialog = false;
		for (int i = 0; i < permissions.length; i ++) {
			String permission = permissions[i];
			result[i] = ActivityCompat.checkSelfPermission(activity, permission);
			// One denied permission is enough to need a system request; the rationale dialog is
			// needed if Android wants a rationale for any denied one.
			if (result[i] == PackageManager.PERMISSION_DENIED) {
				needCallback = false;
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
					needShowDialog = true;
				}
			}
		}

		// All granted: the callback still runs later on the main thread, never inside this call.
		if(needCallback) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onRequestPermissionsResult(permissions, result);
				}
			});
			return true;
		}

		// Stored before asking, so a result arriving for request code 1018 can find it.
		synchronized (CallbackMap) {
			CallbackMap.put(getKey(permissions), callback);
		}

		// With an empty message the rationale dialog is skipped and the system prompt is shown
		// directly.
		if (needShowDialog && !TextUtils.isEmpty(message)) {
			new androidx.appcompat.app.AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(activity, permissions, 1018);
						}
					})
					.show();
		} else {
			ActivityCompat.requestPermissions(activity, permissions, 1018);
		}

		return true;
	}

	/**
	 * Removes the callback so it runs at most once, then posts it on the main thread 350
	 * milliseconds later.
	 */
	public static void invokeOnRequestPermissionsResultCallback(final String[] permissions, final int[] result) {
		final OnRequestPermissionsResultCallback callback;
		synchronized (CallbackMap) {
			// Returns quietly when nothing is pending or the key has no callback, so results from
			// other requests are ignored.
			if (CallbackMap.size() == 0) return;
			callback = CallbackMap.remove(getKey(permissions));
			if (callback == null) return;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				callback.onRequestPermissionsResult(permissions, result);
			}
		}, 350);
	}

	// Key built from the last dotted segment of each permission name
	private static String getKey(String[] permissions) {
		// Joins the last dotted segment of each name in array order; READ_EXTERNAL_STORAGE then
		// WRITE_EXTERNAL_STORAGE gives READ_EXTERNAL_STORAGEWRITE_EXTERNAL_STORAGE, so the same
		// permissions in another order give another key.
		if (permissions == null || permissions.length == 0) return "";
		StringBuilder sb = new StringBuilder();
		for (String permission : permissions) {
			if (TextUtils.isEmpty(permission)) continue;
			String[] array = permission.split("\\.");
			if (array.length == 0) continue;
			sb.append(array[array.length - 1]);
		}
		return sb.toString();
	}

	public interface OnRequestPermissionsResultCallback {
		public void onRequestPermissionsResult(String[] permissions, int[] result);
	}
	
}
