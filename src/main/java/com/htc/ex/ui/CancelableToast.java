/*
 * Shows the text under the "Toast" bundle key as a toast-style view added directly to the
 * WindowManager, instead of calling Toast.show. handleCommand updates toastText from create,
 * new-intent and restore commands and finishes when the key is missing. When visibility turns on,
 * getWindowContext removes a view with stale text and adds a fresh one. When it turns off,
 * setupTranslucentWindow removes the view. shownToastText tracks the text of the view that was
 * last added.
 */
package com.htc.ex.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.apputil2.ReflectionUtil;
import com.htc.apputil2.cmd.CmdInfo;
import com.htc.apputil2.cmd.CommandActivity;
import com.htc.telecomm.PopupKind;

public class CancelableToast extends CommandActivity {

	/**
	 * Expected tag of your activity.
	 */
	@Override
	public String getLogTag() {
		return "TcUiToast";
	}

	@Override
	public void configure(Context context, CmdInfo info) {
		info.tag = "com.android.phone";
		info.label = "com.htc.intent.action.SERVICE_REQUEST";
		info.level = PopupKind.CANCELABLE_TOAST.ordinal();
		info.message = "com.htc.telecomm.intent.REQUEST";
	}

	@Override
	public void onSaveState(Bundle outState) {
		if (toastText != null) {
			outState.putString("Toast", toastText);
		}
	}

	@Override
	public boolean handleCommand(String action, Bundle state) {
		boolean windowChanged = false;
		if (TextUtils.equals(action, "onCreate") || 
				TextUtils.equals(action, "onNewIntent") ||
				TextUtils.equals(action, "onRestoreInstanceState")) {
			String previousText = toastText;
			// Unlike the popup, the field is overwritten even with null, so a command without the
			// key clears the text before finishing.
			toastText = (state != null) ? state.getString("Toast") : null;
			if (toastText == null) {
				finish();
			} else {
				// Reports a change whenever the text differs from before, for example null to "Hi"
				// or "Hi" to "Bye".
				windowChanged = !TextUtils.equals(toastText, previousText);
			}
		}
		return windowChanged;
	}

	@Override
	public boolean onBackKey(Bundle state) {
		if (isLogEnabled()) {
			Log.d(getLogTag(), "receive sysKey: " + state.getString("reason"));
		}
		toastText = null;
		finish();
		return true;
	}

	@Override
	public void onVisibilityChanged(boolean displayOn) {
		if (displayOn) {
			getWindowContext();
		} else {
			setupTranslucentWindow();
		}
	}

	private void getWindowContext() {
		boolean textChanged = !TextUtils.equals(toastText, shownToastText);
		// A view is added when there is text and either the text changed or no view exists. For
		// example, the same text after setupTranslucentWindow gives textChanged false but
		// toastView null, so the view is only re-added.
		boolean recreateWindow = (toastText != null) && (textChanged || toastView == null);
		if (textChanged || recreateWindow) {
			WindowManager wm = (WindowManager) getContext(false).getSystemService(Context.WINDOW_SERVICE);
			if (textChanged && toastView != null) {
				try {
					// Errors are swallowed here, and both fields are cleared either way.
					wm.removeView(toastView);
				} catch (Throwable thr) {
					// ignore any error
				}
				shownToastText = null;
				toastView = null;
			}
			if (recreateWindow) {
				// The Toast itself is never shown; it only supplies the view and the placement
				// values copied below.
				Toast toast = Toast.makeText(getContext(false), toastText, Toast.LENGTH_LONG);
				toastView = toast.getView();
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				// copy the toast's own window params through reflection
				Class toastClass = new ReflectionUtil(null, null).loadClass("android.widget.Toast");
				try {
					// Starts from the Toast's own window params, fetched through ReflectionUtil.
					// If that throws, the default params are kept and only the fields set below
					// apply.
					params.copyFrom((WindowManager.LayoutParams) ReflectionUtil.invokeExecutable(
							ReflectionUtil.getStaticExecutable(toastClass, "getWindowParams", new Class[0]), toast));
				} catch (Throwable thr) {
					// ignore any error
				}
				params.x = toast.getXOffset();
				params.y = toast.getYOffset();
				params.gravity = toast.getGravity();
				params.horizontalMargin = toast.getHorizontalMargin();
				params.verticalMargin = toast.getVerticalMargin();
				// Clears these bits of any copied flags before the flags below are OR-ed in.
				params.flags &= ~0xc60080;
				params.flags |= 0x38; // not focusable, not touchable, not touch modal
				try {
					wm.addView(toastView, params);
				} catch (Throwable thr) {
					// ignore any error
				}
				// Recorded whether or not addView succeeded. Because toastView is also set, a
				// later call with the same text does not add the view again.
				shownToastText = toastText;
			}
		}
	}

	private void setupTranslucentWindow() {
		// Only the view is dropped and shownToastText stays. The next getWindowContext with the
		// same text therefore sees textChanged false and re-adds the view through the toastView
		// null check.
		if (toastView != null) {
			WindowManager wm = (WindowManager) getContext(false).getSystemService(Context.WINDOW_SERVICE);
			try {
				wm.removeView(toastView);
			} catch (Throwable thr) {
				// ignore any error
			}
			toastView = null;
		}
	}

	private String toastText;
	private String shownToastText;
	private View toastView;
}
