/*
 * Shows simple alert dialogs built from resource ids or plain strings. The methods differ in how
 * the title is picked and in what the OK button does: it dismisses the dialog, calls a listener
 * the caller supplies, or sends message 0 to a Handler. Every method builds its dialog the same
 * way and shows it at once.
 */
package com.elvetra.libs.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;

import com.elvetra.libs.R;

/**
 * Static helpers that show a one-button alert whose OK label comes from R.string.btnOK.
 * Each returns without showing anything when the context is null or is an Activity that is
 * finishing.
 */
public class DialogUtils {


	/**
	 * A title or message of 0 is treated as absent and left unset, so showDialog(0, R.string.x,
	 * ctx) shows a dialog with no title.
	 */
	@SuppressLint("NewApi")
	public static void showDialog(int title, int message, Context context) {
		if (context != null) {
			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					return;
				}
			}

			AlertDialog.Builder builder = null;

			// The themed two-argument Builder constructor and THEME_HOLO_LIGHT exist only from
			// Honeycomb (API 11), so older versions use the default theme. This guard is why the
			// NewApi lint warning is suppressed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(context);
			} else {
				builder = new AlertDialog.Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			if (title != 0) {
				builder.setTitle(title);
			}
			if (message != 0) {
				builder.setMessage(message);
			}
			builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/**
	 * Always uses the app name as the title, and unlike showDialog it sets the message without
	 * checking for 0.
	 */
	@SuppressLint("NewApi")
	public static void showMessage(int message, Context context) {
		if (context != null) {

			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					return;
				}
			}

			AlertDialog.Builder builder = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(context);
			} else {
				builder = new AlertDialog.Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/**
	 * Parameters are in a different order from showDialog: the message comes first and the title
	 * third. The title is only set when it is positive.
	 */
	@SuppressLint("NewApi")
	public static void showDialogWithListener(int message, Context context,
			int title, final DialogInterface.OnClickListener onClickListener) {
		if (context != null) {

			if (context instanceof Activity) {
				if (((Activity) context).isFinishing()) {
					return;
				}
			}

			AlertDialog.Builder builder = null;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(context);
			} else {
				builder = new AlertDialog.Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			if (title > 0) {
				builder.setTitle(title);
			}
			builder.setMessage(message);
			// With no listener the button just dismisses the dialog; with one, the caller's
			// listener handles the click.
			if (onClickListener == null) {
				builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			} else {
				builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
						onClickListener);
			}
			builder.show();
		}
	}

	/**
	 * The finishing check is folded into one condition here, with the same effect as the nested
	 * checks above. The handler must be non-null, because it is only used when OK is pressed, so a
	 * null handler fails then and not when this method is called.
	 */
	@SuppressLint("NewApi")
	public static void showMessageWithHandler(int message, Context context,
			final Handler handler) {
		if (context != null && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
			AlertDialog.Builder builder = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(context);
			} else {
				builder = new AlertDialog.Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);

			}
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The handler decides what OK means; the message carries what=0 and no
							// data.
							handler.sendEmptyMessage(0);

						}

					});
			builder.show();
		}
	}

	/**
	 * Delegates to showMessage(String, Context), which repeats the null and finishing checks, so a
	 * null context also ends with nothing shown.
	 */
	public static void showMessageUnlessFinishing(Context context, String msg) {
		if (context != null && context instanceof Activity) {
			if (((Activity) context).isFinishing()) {
				return;
			}
		}
		showMessage(msg, context);
	}

    /**
     * String counterpart of showMessage(int, Context): the text is shown as given, under the app
     * name title.
     */
    @SuppressLint("NewApi")
    public static void showMessage(String message, Context context) {
        if (context != null) {

            if ((context instanceof Activity) && ((Activity) context).isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                builder = new AlertDialog.Builder(context);
            } else {
                builder = new AlertDialog.Builder(context,
                        AlertDialog.THEME_HOLO_LIGHT);
            }
            builder.setTitle(R.string.app_name);
            builder.setMessage(message);
            builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

	/**
	 * String counterpart of the handler variant above, and the same non-null handler rule applies.
	 */
	@SuppressLint("NewApi")
	public static void showMessageWithHandler(String message, Context context,
			final Handler handler) {
		if (context != null
				&& (!(context instanceof Activity) || !((Activity) context)
						.isFinishing())) {
			AlertDialog.Builder builder = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(context);
			} else {
				builder = new AlertDialog.Builder(context,
						AlertDialog.THEME_HOLO_LIGHT);

			}
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			builder.setPositiveButton(context.getResources().getString(R.string.btnOK),
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.sendEmptyMessage(0);

						}

					});
			builder.show();
		}
	}

}
