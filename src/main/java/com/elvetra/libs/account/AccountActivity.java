/*
 * Shows the signed-in user's profile and lets the user edit address, gender, mobile, birthday and
 * avatar, and sign out. onCreate loads a UserData object from preferences, wraps it in a User and
 * fills the views through populateViews. Every edit updates the text view and the same userData
 * object, then saves the whole object back under __PREFS_OBJECT_USER__, so that one object is the
 * state shared by all handlers. An avatar change goes through an ImageChooser: onActivityResult
 * hands the result to the chooser, which calls back onResult or onError. Sign-out first backs up
 * data, then logs out or asks the user, clears local state and returns to SignInActivity.
 */
package com.elvetra.libs.account;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elvetra.libs.R;
import com.elvetra.libs.chooser.ChooserCallback;
import com.elvetra.libs.chooser.ChooserResult;
import com.elvetra.libs.chooser.ImageChooser;
import com.elvetra.libs.common.CommonUtils;
import com.elvetra.libs.common.DialogUtils;
import com.elvetra.libs.common.ImageHelper;
import com.elvetra.libs.common.Logger;
import com.elvetra.libs.common.PrefsStore;
import com.elvetra.libs.entry_account.BaseBackupController;
import com.elvetra.libs.entry_account.User;
import com.elvetra.libs.entry_account.UserData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

/**
 * Serves as the click listener for every profile row and as the ChooserCallback that receives the
 * picked image path.
 */
public class AccountActivity extends Activity implements OnClickListener, ChooserCallback {

	private ImageView avatarImage;
	/**
	 * Both places that use it check it for null first, so if ImageHelper returns null the avatar
	 * is never drawn and nothing fails.
	 */
	ImageLoader imageLoader;
	private TextView nameText;
	private TextView emailText;
	private TextView addressText;
	private TextView genderText;
	private TextView mobileText;
	private TextView birthdayText;
	private TextView signOutText;
	/**
	 * The only in-memory copy of the profile; each setter changes one field and re-saves the whole
	 * object, so any unsaved change to another field gets saved with it.
	 */
	private UserData userData;
	private User user;
	private View progressView;
	private ScrollView mainScroll;
	/**
	 * Holds whichever NiftyDialogBuilder was opened last; the button listeners read this field
	 * when clicked, not when built, so they act on the dialog stored at that moment.
	 */
	private NiftyDialogBuilder dialog;
	private Handler logoutHandler;
	/**
	 * Kept in a field so that onActivityResult can pass the activity result back to the chooser
	 * that started it.
	 */
	private ImageChooser imagePicker;

	/**
	 * Maps 0, 1 and 2 to their localized names; any other value, such as -1, returns null, which
	 * callers pass straight to setText.
	 */
	private static String getGenderName(int gender, Context context) {
		String result = null;

		switch (gender) {
		case 0:
			result = context.getResources().getString(R.string.gender_male);
			break;
		case 1:
			result = context.getResources().getString(R.string.gender_female);
			break;
		case 2:
			result = context.getResources().getString(R.string.gender_other);
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * setAddress, setMobile and setBirthday follow the same order: show the value, store it in
	 * userData, then save the whole object, so the screen and the store agree after each edit.
	 */
	private void setGender(int gender) {
		genderText.setText(getGenderName(gender, this));
		userData.gender = gender;
		PrefsStore.saveObject(this, "__PREFS_OBJECT_USER__", userData);
	}

	private void setAddress(String address) {
		addressText.setText(address);
		userData.location = address;
		PrefsStore.saveObject(this, "__PREFS_OBJECT_USER__", userData);

	}

	@SuppressLint("NewApi")
	private void populateViews() {
		if (imageLoader != null) {
			if (userData.avatarLink != null && !userData.avatarLink.equals("")) {
				imageLoader.displayImage(userData.avatarLink, avatarImage);
			} else {
				imageLoader.displayImage("drawable://" + R.drawable.ic_user, avatarImage);
			}
		}
		nameText.setText(userData.fullname);
		emailText.setText(userData.email);
		addressText.setText(userData.location);
		genderText.setText(getGenderName(userData.gender, this));
		birthdayText.setText(userData.birthday);
		mobileText.setText(userData.mobile);

		// The spinner is hidden and the scroll view shown before the fade starts, otherwise the
		// fade would run on an invisible view.
		progressView.setVisibility(View.GONE);
		mainScroll.setVisibility(View.VISIBLE);

		// Fades the profile from alpha 0 to 1 over 1000 ms.
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(ObjectAnimator.ofFloat(mainScroll, View.ALPHA, 0, 1));
		animSet.setDuration(1000).start();
	}

	private void setMobile(String mobile) {
		mobileText.setText(mobile);
		userData.mobile = mobile;
		PrefsStore.saveObject(this, "__PREFS_OBJECT_USER__", userData);
	}

	private void openGallery() {
		// Request code 291 marks the gallery pick; onActivityResult forwards only 291 and 294, so
		// this must stay in step with that check.
		imagePicker = new ImageChooser(this, 291, true);
		imagePicker.setCallback(this);
		imagePicker.choose();

		try {
			// The spinner stays visible until onActivityResult hides it, whether or not an image
			// was picked.
			progressView.setVisibility(View.VISIBLE);

		} catch (IllegalArgumentException exception) {
			Logger.error("Error", exception.toString());
		} catch (Exception exception) {
			Logger.error("Error", exception.toString());
		}

	}

	private void setBirthday(String birthday) {
		birthdayText.setText(birthday);
		userData.birthday = birthday;
		PrefsStore.saveObject(this, "__PREFS_OBJECT_USER__", userData);
	}

	private void openCamera() {

		// 294 marks the camera capture, checked alongside 291 in onActivityResult.
		imagePicker = new ImageChooser(this, 294, true);
		imagePicker.setCallback(this);
		imagePicker.choose();

		try {
			progressView.setVisibility(View.VISIBLE);

		} catch (IllegalArgumentException exception) {
			Logger.error("Error", exception.toString());
		} catch (Exception exception) {
			Logger.error("Error", exception.toString());
		}

	}

	public User toUser(UserData user) {
		return new User(user);
	}

	/**
	 * With no network, only an error message appears and no state changes. Otherwise the spinner
	 * is shown and the backup-then-logout sequence starts.
	 */
	public void signOut() {
		if (!CommonUtils.isNetworkAvailable(this)) {
			DialogUtils.showMessage(R.string.error_no_network, this);
		} else {
			progressView.setVisibility(View.VISIBLE);
			Runnable r = new Runnable() {

				@Override
				public void run() {
					// The backup result comes back through this handler; arg1 == 0 is taken as
					// failure and leads to a confirmation dialog, and any other value goes
					// straight to logout.
					user.backupPostData(AccountActivity.this, new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							// Skips all UI work if the activity is already finishing by the time
							// the reply arrives.
							if (!AccountActivity.this.isFinishing()) {
								if (msg.arg1 == 0) {
									// On backup failure, Cancel only closes the dialog and the
									// user stays signed in; OK signs out locally without calling
									// user.logout.
									dialog = NiftyDialogBuilder.getInstance(AccountActivity.this);
									dialog.withTitle(getString(R.string.backup_data_fail))
											.withMessage(null)
											.withIcon(null)
											.isCancelableOnTouchOutside(false)
											.withDuration(700)
											.setCustomView(R.layout.backup_fail_dialog_content,
													AccountActivity.this)
											.withEffect(Effectstype.Fadein)
											.withButton1Text(getString(R.string.cancel))
											.withButton2Text(getString(R.string.ok))
											.setButton1Click(new OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.cancel();
												}
											}).setButton2Click(new OnClickListener() {

												@Override
												public void onClick(View v) {
													dialog.cancel();
													// Local sign-out: store userStatus 2 in userData,
													// clear the login flag, wipe backup data, then
													// redirect. The logout handler below repeats the
													// same steps, so keep the two in step.
													userData.userStatus = 2;
													PrefsStore.saveObject(AccountActivity.this,
															"__PREFS_OBJECT_USER__", userData);
													PrefsStore.saveBoolean(AccountActivity.this,
															"__PREFS_BOOLEAN_LOG_IN__", false);

													BaseBackupController backupController = user
															.getBackupController(AccountActivity.this);
													// getBackupController can return null, and clearing
													// is skipped in that case.
													if (backupController != null) {
														backupController.clearAll();
													}

													redirectToSignIn();
												}
											}).show();
								} else {

									// Runs the same local sign-out steps once logout replies,
									// whatever the reply contains.
									logoutHandler = new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message reply) {

											if (!AccountActivity.this.isFinishing()) {
												userData.userStatus = 2;
												PrefsStore.saveObject(AccountActivity.this,
														"__PREFS_OBJECT_USER__", userData);
												PrefsStore.saveBoolean(AccountActivity.this,
														"__PREFS_BOOLEAN_LOG_IN__", false);

												BaseBackupController backupController = user
														.getBackupController(AccountActivity.this);
												if (backupController != null) {
													backupController.clearAll();

												}
												redirectToSignIn();
											}
											return false;
										}
									});
									user.logout(logoutHandler);

								}
								// Hides the spinner as soon as the dialog is shown or logout has
								// started, not when logout finishes.
								progressView.setVisibility(View.GONE);
							}
							return false;
						}
					}));

				}
			};
			// Runs the runnable directly on the calling thread; no new thread or post is involved.
			r.run();
		}
	}

	@Override
	public void onResult(final ChooserResult result) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The upload is started and the local file is shown at once without waiting for
				// it, so after a failed upload the new picture stays on screen while avatarLink
				// keeps its old value.
				user.postAvatar(result.getPath(), new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						if (!AccountActivity.this.isFinishing()) {
							// A null message, or a message whose obj is null, counts as upload
							// failure; only a non-null link string is saved.
							if (msg == null) {

								Toast.makeText(AccountActivity.this, R.string.upload_avatar_fail,
										Toast.LENGTH_SHORT).show();

							} else {
								String link = (String) msg.obj;
								if (link != null) {
									userData.avatarLink = link;
									PrefsStore.saveObject(AccountActivity.this,
											"__PREFS_OBJECT_USER__", userData);

								} else {
									Toast.makeText(AccountActivity.this, R.string.upload_avatar_fail,
											Toast.LENGTH_SHORT).show();
								}

							}
						}
						return false;
					}
				}));

				if (imageLoader != null) {
					imageLoader.displayImage("file:///" + result.getPath(), avatarImage);
				}
			}
		});

	}

	@Override
	public void onError(final String reason) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(AccountActivity.this, reason, Toast.LENGTH_LONG).show();

			}
		});

	}

	/**
	 * Clears the stored login info, opens SignInActivity with type_signin set to 1, and finishes
	 * this screen so that Back does not return to a signed-out profile.
	 */
	public void redirectToSignIn() {
		PrefsStore.setLoginInfo(this, "");
		// redirect to signin screen

		Intent signinIntent = new Intent(this, SignInActivity.class);
		signinIntent.putExtra("type_signin", 1);
		startActivity(signinIntent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results for the two chooser request codes are forwarded; in both branches the
		// spinner that openGallery or openCamera showed is hidden.
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 291 || requestCode == 294)) {
			// the chooser is gone if the activity was recreated meanwhile
			if (imagePicker != null) {
				imagePicker.onActivityResult(requestCode, data);
			}

			progressView.setVisibility(View.GONE);

		} else {
			progressView.setVisibility(View.GONE);

		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.tv_sign_out) {
			signOut();

		} else if (id == R.id.img_back_header) {
			finish();

		} else if (id == R.id.ln_address_content) {
			// Address editor: both buttons hide the keyboard before closing. The field is filled
			// with the current location, and the keyboard is requested only after show() so the
			// field is on screen.
			dialog = NiftyDialogBuilder.getInstance(this);
			dialog.withTitle(getString(R.string.address)).withMessage(null).withIcon(null).isCancelableOnTouchOutside(false)
					.withDuration(700).withEffect(Effectstype.Fadein).withButton1Text(getString(R.string.cancel))
					.withButton2Text(getString(R.string.ok)).setCustomView(R.layout.edit_address_dialog_content, v.getContext())
					.setButton1Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonUtils.hideKeyboard(AccountActivity.this, (EditText) dialog
							.findViewById(R.id.new_address));
					dialog.cancel();
				}
			}).setButton2Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonUtils.hideKeyboard(AccountActivity.this, (EditText) dialog
							.findViewById(R.id.new_address));

					// The text is read before cancel() closes the dialog that holds the field.
					String addressString = ((EditText) dialog.findViewById(R.id.new_address))
							.getText().toString();
					dialog.cancel();

					setAddress(addressString);
				}
			});

			((EditText) dialog.findViewById(R.id.new_address)).setText(userData.location);
			dialog.show();

			CommonUtils.showKeyboard(this,
					(EditText) dialog.findViewById(R.id.new_address));

		} else if (id == R.id.ln_gender_content) {
			dialog = NiftyDialogBuilder.getInstance(this);
			dialog.withTitle(getString(R.string.gender)).withMessage(null).withIcon(null).isCancelableOnTouchOutside(false)
					.withDuration(700).withEffect(Effectstype.Fadein).withButton1Text(getString(R.string.cancel))
					.withButton2Text(getString(R.string.ok)).setCustomView(R.layout.edit_gender_dialog_content, v.getContext())
					.setButton1Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			}).setButton2Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
					setGender(((GenderChooserLayout) dialog.findViewById(R.id.gender_chooser)).getSelected());

				}
			});

			// The chooser is preselected only when the current text matches male or female. For
			// example, with "other" shown nothing is preselected, and pressing OK without a choice
			// saves 2, because getSelected maps -1 to 2.
			if (genderText.getText().equals(getString(R.string.gender_male))
					|| genderText.getText().equals(getString(R.string.gender_female))) {
				((GenderChooserLayout) dialog.findViewById(R.id.gender_chooser)).setSelected(genderText.getText().equals(
						getString(R.string.gender_male)) ? 0 : 1);

			}

			dialog.show();

		} else if (id == R.id.ln_mobile_content) {
			dialog = NiftyDialogBuilder.getInstance(this);
			dialog.withTitle(getString(R.string.mobile)).withMessage(null).withIcon(null).isCancelableOnTouchOutside(false)
					.withDuration(700).withEffect(Effectstype.Fadein).withButton1Text(getString(R.string.cancel))
					.withButton2Text(getString(R.string.ok)).setCustomView(R.layout.edit_mobile_dialog_content, v.getContext())
					.setButton1Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonUtils.hideKeyboard(AccountActivity.this, (EditText) dialog
							.findViewById(R.id.new_mobile));
					dialog.cancel();
				}
			}).setButton2Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonUtils.hideKeyboard(AccountActivity.this, (EditText) dialog
							.findViewById(R.id.new_mobile));

					String mobileString = ((EditText) dialog.findViewById(R.id.new_mobile))
							.getText().toString();
					dialog.cancel();

					setMobile(mobileString);
				}
			});
			((EditText) dialog.findViewById(R.id.new_mobile)).setText(userData.mobile);

			dialog.show();

			CommonUtils.showKeyboard(this,
					(EditText) dialog.findViewById(R.id.new_mobile));

		} else if (id == R.id.ln_birthday_content) {
			// The picker's zero-based month goes straight into Calendar.set, which also counts
			// months from zero, and the date is saved as text in the locale's pattern from
			// CommonUtils.
			OnDateSetListener setDateListener = new OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, monthOfYear, dayOfMonth);
					SimpleDateFormat dateFormat = new SimpleDateFormat(CommonUtils.getDateFormatPattern(Locale.getDefault()),
							Locale.getDefault());
					String date = dateFormat.format(calendar.getTime());

					setBirthday(date);

				}
			};
			
			// parse previous date

			SimpleDateFormat formatter = new SimpleDateFormat(CommonUtils.getDateFormatPattern(Locale.getDefault()),
					Locale.getDefault());

			// Starts at the current date; if the stored birthday is missing or does not parse with
			// the same pattern, the exception is swallowed and the picker opens on today.
			final Calendar birthdayCalendar = Calendar.getInstance();
			try {
				birthdayCalendar.setTime(formatter.parse(userData.birthday));
			} catch (Exception e) {
				// do nothing
			}
			// picker

			DatePickerDialog dp = new DatePickerDialog(this,
					DatePickerDialog.THEME_HOLO_LIGHT, setDateListener,
					birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH),
					birthdayCalendar.get(Calendar.DAY_OF_MONTH));

			dp.show();
		} else if (id == R.id.img_user) {
			// Avatar dialog: each of the two buttons in the custom view closes the dialog before
			// starting the camera or the gallery, so the chooser's screen is not opened under the
			// open dialog.
			dialog = NiftyDialogBuilder.getInstance(this);
			dialog.withTitle(getString(R.string.change_avatar)).withMessage(null)
					.withButton1Text(getString(R.string.cancel)).withIcon(null).isCancelableOnTouchOutside(false).withDuration(700).withEffect(Effectstype.Fadein)
					.setCustomView(R.layout.edit_avatar_dialog_content, v.getContext())
					.setButton1Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			}).setButton2Click(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			dialog.findViewById(R.id.btn_take_picture)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
							openCamera();
						}
					});

			dialog.findViewById(R.id.btn_choose_image)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
							openGallery();

						}
					});
			dialog.show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is created before the views, so populateViews can already use it.
		imageLoader = ImageHelper.getImageLoader(this, true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// requestFeature must be called before setContentView, which is why the action bar is
			// requested and hidden here first.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		}

		setContentView(R.layout.activity_account);
		mainScroll = (ScrollView) findViewById(R.id.main_fragment);
		mainScroll.setBackgroundColor(getResources().getColor(R.color.background_color));

		CommonUtils.applyTranslucentStatusBar(R.color.background_status_bar, this);
		// On KitKat and later the status bar is translucent, so the header grows by its height and
		// is padded down. For example, a status bar of 24 and a header of 56 give a header of 80
		// with its content starting 24 lower, and the scroll view moves down by the same amount.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int statusBarHeight = CommonUtils.getStatusBarHeight(this);

			FrameLayout header = (FrameLayout) findViewById(R.id.header);
			// Layout params can be null before layout, so the height change is skipped in that
			// case while the padding is still applied.
			if (header.getLayoutParams() != null) {
				header.getLayoutParams().height += statusBarHeight;
			}
			header.setPadding(0, statusBarHeight, 0, header.getPaddingBottom());

			mainScroll.setPadding(0, statusBarHeight + mainScroll.getPaddingTop(), 0, 0);

		}

		findViewById(R.id.img_back_header).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title_header)).setText(R.string.menu_account);

		avatarImage = (ImageView) findViewById(R.id.img_user);
		avatarImage.setOnClickListener(this);

		progressView = findViewById(R.id.progress);
		nameText = (TextView) findViewById(R.id.tv_user_name);
		emailText = (TextView) findViewById(R.id.tv_email);
		addressText = (TextView) findViewById(R.id.tv_address);
		genderText = (TextView) findViewById(R.id.tv_gender);
		mobileText = (TextView) findViewById(R.id.tv_mobile);
		birthdayText = (TextView) findViewById(R.id.tv_birthday);
		signOutText = (TextView) findViewById(R.id.tv_sign_out);
		signOutText.setOnClickListener(this);
		findViewById(R.id.ln_email_content).setOnClickListener(this);
		findViewById(R.id.ln_address_content).setOnClickListener(this);
		findViewById(R.id.ln_gender_content).setOnClickListener(this);
		findViewById(R.id.ln_birthday_content).setOnClickListener(this);
		findViewById(R.id.ln_mobile_content).setOnClickListener(this);

		// get user data from preferences

		userData = PrefsStore.loadObject(this, "__PREFS_OBJECT_USER__", UserData.class);
		user = toUser(userData);
		populateViews();
		// sendCoins is called only when a network is available; with no network this step is
		// skipped.
		if (CommonUtils.isNetworkAvailable(this)) {
			CoinLinearLayout.sendCoins(this, user, null);

		}
	}

	/**
	 * Adds nothing beyond the superclass call.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
