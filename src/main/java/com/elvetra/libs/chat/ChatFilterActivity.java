/*
 * Dialog-style screen where the user picks chat partner filters for gender, membership, country
 * and age, and every choice other than "any" needs a subscription. onCreate binds the toggle
 * buttons and wires each group so the clicked button is checked and the others are cleared. It
 * then restores the stored choices through ChatPreferences and starts in-app billing setup. The OK
 * button runs saveSelections, which writes the choices back to ChatPreferences and returns them to
 * the caller as intent extras. Both the inventory query and a finished purchase mark the user
 * subscribed through AppPrefs when the "chat_inapp" purchase carries the expected payload. The
 * billing callbacks check billingHelper for null, which onDestroy sets after disposing it.
 */
package com.elvetra.libs.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ToggleButton;

import com.elvetra.libs.R;
import com.elvetra.libs.data.AppPrefs;

import elvetra.co.hoctienganh.purchase.util.BillingHelper;
import elvetra.co.hoctienganh.purchase.util.BillingResult;
import elvetra.co.hoctienganh.purchase.util.Inventory;
import elvetra.co.hoctienganh.purchase.util.Purchase;

public class ChatFilterActivity extends Activity {


    /**
     * Each group behaves as a radio group: the click listeners in onCreate check the clicked
     * button and uncheck the others of its group.
     */
    ToggleButton genderAny, genderMale, genderFemale;
    ToggleButton countryAny, countryGood;
    ToggleButton ageAny, age1, age2;
    ToggleButton memberAny, memberGood;

    /**
     * Maps the stored codes back onto the toggles. Gender uses 0 for male, 1 for female and 2 for
     * any; member, country and age use 0 for any, and age 1 and 2 are the two age bands. A code
     * that matches no button leaves its whole group unchecked, and saveSelections then falls
     * through to that group's last branch.
     */
    private void restoreSelections() {
        ChatPreferences prefs = new ChatPreferences(this);
        genderAny.setChecked(prefs.getFilterGender() == 2);
        genderMale.setChecked(prefs.getFilterGender() == 0);
        genderFemale.setChecked(prefs.getFilterGender() == 1);
        memberAny.setChecked(prefs.getFilterMember() == 0);
        memberGood.setChecked(prefs.getFilterMember() == 1);
        countryAny.setChecked(prefs.getFilterCountry() == 0);
        countryGood.setChecked(prefs.getFilterCountry() == 1);
        ageAny.setChecked(prefs.getFilterAge() == 0);
        age1.setChecked(prefs.getFilterAge() == 1);
        age2.setChecked(prefs.getFilterAge() == 2);
    }

    /**
     * Starts from a copy of the extras the activity was launched with, so the caller gets its own
     * extras back plus the filter values. It also stores the same codes in ChatPreferences for the
     * next restoreSelections. It only sets the result; the finish() call in the OK listener
     * delivers it.
     */
    private void saveSelections() {
        Intent intent = new Intent();
        intent.putExtras(getIntent());

        ChatPreferences prefs = new ChatPreferences(this);

        // When neither "any" nor "male" is checked, the else branch records female (1).
        if (genderAny.isChecked()) {
            intent.putExtra("gender", 2);
            prefs.setFilterGender(2);
        } else if (genderMale.isChecked()) {
            intent.putExtra("gender", 0);
            prefs.setFilterGender(0);
        } else {
            intent.putExtra("gender", 1);
            prefs.setFilterGender(1);
        }

        if (memberAny.isChecked()) {
            intent.putExtra("member", 0);
            prefs.setFilterMember(0);
        } else {
            intent.putExtra("member", 1);
            prefs.setFilterMember(1);
        }

        if (countryAny.isChecked()) {
            intent.putExtra("country", 0);
            prefs.setFilterCountry(0);
        } else {
            intent.putExtra("country", 1);
            prefs.setFilterCountry(1);
        }

        // Each age choice becomes a range as well as a code: "any" sends 0..1000, band 1 sends
        // 0..20 and band 2 sends 20..1000, so 20 bounds both bands.
        if (ageAny.isChecked()) {
            intent.putExtra("age_min", 0);
            intent.putExtra("age_max", 1000);
            prefs.setFilterAge(0);
        } else if (age1.isChecked()) {
            intent.putExtra("age_min", 0);
            intent.putExtra("age_max", 20);
            prefs.setFilterAge(1);
        } else {
            intent.putExtra("age_min", 20);
            intent.putExtra("age_max", 1000);
            prefs.setFilterAge(2);
        }

        // Leaving by a touch outside skips this method, so the caller then receives the default
        // RESULT_CANCELED.
        setResult(RESULT_OK, intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView; a later request is rejected
        // by the framework.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_filter_activity);

        // setFinishOnTouchOutside exists only from API 11, which is why the version check and the
        // NewApi suppression are needed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(true);
        }


        // OK is the only path that saves and returns the filter.
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelections();
                finish();
            }
        });


        genderAny = (ToggleButton) findViewById(R.id.btn_gender_any);
        genderMale = (ToggleButton) findViewById(R.id.btn_gender_male);
        genderFemale = (ToggleButton) findViewById(R.id.btn_gender_female);
        countryAny = (ToggleButton) findViewById(R.id.btn_country_any);
        countryGood = (ToggleButton) findViewById(R.id.btn_country_good);
        ageAny = (ToggleButton) findViewById(R.id.btn_age_any);
        age1 = (ToggleButton) findViewById(R.id.btn_age_1);
        age2 = (ToggleButton) findViewById(R.id.btn_age_2);

        memberAny = (ToggleButton) findViewById(R.id.btn_member_any);
        memberGood = (ToggleButton) findViewById(R.id.btn_member_good);

        // A ToggleButton flips its own checked state before this listener runs, so each listener
        // sets the final state explicitly. For example, clicking an already checked "any" button
        // first unchecks it, and the listener then checks it again.
        memberAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memberAny.setChecked(true);
                memberGood.setChecked(false);
            }
        });

        // Paid option. With a subscription, the click selects this button and clears the rest of
        // its group. Without one, the upgrade dialog opens and the toggle's own flip is undone, so
        // the previous choice stays checked.
        memberGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    memberAny.setChecked(false);
                    memberGood.setChecked(true);
                } else {
                    showUpgradeDialog();
                    memberGood.setChecked(false);
                }
            }
        });


        ageAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ageAny.setChecked(true);
                age1.setChecked(false);
                age2.setChecked(false);
            }
        });

        // The two age bands use the same subscription gate as memberGood.
        age1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    ageAny.setChecked(false);
                    age1.setChecked(true);
                    age2.setChecked(false);
                } else {
                    showUpgradeDialog();
                    age1.setChecked(false);
                }
            }
        });
        age2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    ageAny.setChecked(false);
                    age1.setChecked(false);
                    age2.setChecked(true);
                } else {
                    showUpgradeDialog();
                    age2.setChecked(false);
                }
            }
        });


        genderAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderAny.setChecked(true);
                genderMale.setChecked(false);
                genderFemale.setChecked(false);
            }
        });
        // The male and female choices are gated the same way; only "any" is free.
        genderMale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    genderAny.setChecked(false);
                    genderMale.setChecked(true);
                    genderFemale.setChecked(false);
                } else {
                    showUpgradeDialog();
                    genderMale.setChecked(false);
                }
            }
        });
        genderFemale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    genderAny.setChecked(false);
                    genderMale.setChecked(false);
                    genderFemale.setChecked(true);
                } else {
                    showUpgradeDialog();
                    genderFemale.setChecked(false);
                }
            }
        });


        countryAny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryAny.setChecked(true);
                countryGood.setChecked(false);
            }
        });
        countryGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppPrefs.isSubscribed(ChatFilterActivity.this)) {
                    countryAny.setChecked(false);
                    countryGood.setChecked(true);
                } else {
                    showUpgradeDialog();
                    countryGood.setChecked(false);
                }
            }
        });

        // Runs only after every toggle field has been bound, because it calls setChecked on each
        // of them.
        restoreSelections();


        // When the key resource is empty, no helper is created: the dialog's OK closes the
        // activity, billingHelper stays null, and onActivityResult falls through to super.
        String base64 = getString(R.string.base64EncodedPublicKey);
        if (base64.equals("")) {
            showDialog("Base64 must not be empty", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {
            // Create the helper, passing it our context and the public key to verify signatures with
            billingHelper = new BillingHelper(this, base64);

            // debug logging off
            billingHelper.setDebugLogging(false);

            // Start setup; the listener is called once setup completes.
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    Log.d(TAG, "Setup finished.");

                    if (!result.isSuccess()) {
                        showMessage("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // Have we been disposed of in the meantime? If so, quit.
                    if (billingHelper == null) return;

                    // Billing is set up; query the items we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    // The result arrives in inventoryListener, which may mark the user subscribed.
                    billingHelper.queryInventory(inventoryListener);
                }
            });
        }
    }

    public void enableMainUi() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field after dispose lets the billing callbacks drop results that arrive
        // after the activity is gone. A failing dispose is ignored, so the field is still cleared.
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (Exception e) {
            }
            billingHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when no helper exists or the helper reports that it did not handle this
            // result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Null before setup, when the key resource is empty, and after onDestroy. The billing
     * callbacks check it before querying or recording anything.
     */
    BillingHelper billingHelper;

    // Listener that's called when we finish querying the items we own
    BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showMessage("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            /*
             * Check for items we own. For each purchase the developer
             * payload is checked, see isPurchaseValid().
             */

            boolean premiumApp = false;
            // Do we have the premium upgrade?
            Purchase premiumPurchase = inventory.getPurchase("chat_inapp");
            // The owned item counts only when it is present and its developer payload matches the
            // one launchPurchaseFlow sends.
            if (premiumPurchase != null && isPurchaseValid(premiumPurchase)) {
                premiumApp = true;
            }
            Log.d(TAG, "User is " + (premiumApp ? "PREMIUM" : "NOT PREMIUM"));
            if (premiumApp) AppPrefs.setSubscribed(ChatFilterActivity.this);

            enableMainUi();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    void showMessage(String message) {
        showDialog(message, null);
    }

    /**
     * The dialog is not cancelable, so only its single button closes it. A null listener, as
     * showMessage passes, just dismisses it.
     */
    void showDialog(String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton(android.R.string.ok, listener);
        bld.setCancelable(false);
        bld.create().show();
    }

    // Starts the purchase of the chat upgrade.
    private void launchPurchaseFlow() {
        try {
            // RC_REQUEST routes the purchase screen's result back through onActivityResult, and
            // "abc" is the payload isPurchaseValid later expects. Any exception, including the
            // case where no helper was created, is caught, so the click then does nothing further.
            billingHelper.launchPurchaseFlow(this, "chat_inapp", "inapp",
                    RC_REQUEST, purchaseListener, "abc");
        } catch (Exception e) {
        }
    }

    // Callback for when a purchase is finished
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (billingHelper == null) return;
            if (result.isFailure()) {
                // -1005: the user cancelled the purchase
                if (result.getResponse() != -1005) {
                    showMessage("Error purchasing: " + result);
                }
                return;
            }
            // A successful purchase must still carry the expected payload. Only then is the SKU
            // checked, and only "chat_inapp" marks the user subscribed.
            if (!isPurchaseValid(purchase)) {
                showMessage("Error purchasing. Authenticity verification failed.");
                return;
            }
            if (purchase.getSku().equals("chat_inapp")) {
                showMessage("Thank you for upgrading to VIP user!");
                AppPrefs.setSubscribed(ChatFilterActivity.this);

                enableMainUi();
            }
        }
    };

    /**
     * Shared by the inventory check at setup and by a fresh purchase, so both paths apply the same
     * payload test.
     */
    boolean isPurchaseValid(Purchase purchase) {
        // the developer payload must match the one sent with the purchase
        return purchase.getDeveloperPayload().equals("abc");
    }

    private static final int RC_REQUEST = 10001; // request code for the purchase flow
    private static final String TAG = "ChatFilterActivity";

    /**
     * Called from the paid toggles when the user is not subscribed. Below API 11 the default
     * dialog theme is used, because THEME_HOLO_LIGHT exists only from that level. OK dismisses the
     * dialog and starts the purchase; Cancel only dismisses it.
     */
    @SuppressLint("NewApi")
    public void showUpgradeDialog() {
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(this);
        } else {
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        builder.setTitle(R.string.chat_subscription_tile);
        builder.setMessage(R.string.chat_subscription_mess);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                launchPurchaseFlow();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
