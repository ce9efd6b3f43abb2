/*
 * Builds and shows the AlertDialogs MainActivity needs: external-link confirmation, login saving,
 * feedback, a location permission prompt and a chain of debug dialogs. Each static method
 * configures a builder and wires its buttons to OmUtil helpers, MainActivity methods or the
 * activity's private SharedPreferences. It then shows the dialog at once. Most dialogs let the
 * back key cancel but ignore touches outside. The debug dialogs return to the debug overview on
 * cancel, so the overview acts as their hub.
 */
package de.alderix.apps.rebuild;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs used by MainActivity, including debug dialogs
 */

public class OmDialogs {



    /**
     * Asks before leaving the app: Text fills the $PLACEHOLDER$ marker in the message, and Url
     * reaches OmUtil.sendExternUrlLoadingIntent only through the positive button.
     */
    protected static void showOpenExternLinkDialog(final String Url, final String Text, final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme);


        builder.setTitle(mainActivity.getString(R.string.alertOpenExternLinkTitle));
        builder.setMessage(mainActivity.getString(R.string.alertOpenExternLinkMessage).replace("$PLACEHOLDER$", Text));

        builder.setNegativeButton(mainActivity.getString(R.string.alertNoButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mainActivity.getString(R.string.alertYesButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                OmUtil.sendExternUrlLoadingIntent(Url, mainActivity);
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        // show() returns the created AlertDialog, so touch-outside cancelling can only be switched
        // off after showing; back still cancels because cancelable is true.
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);

    }

    /**
     * Offers three answers for a login: never, no or yes; only never and yes write to
     * MainActivity's private preferences, and no leaves nothing stored.
     */
    protected static void showSavePasswordDialog(final String User, final String Pass, final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme);

        builder.setTitle(mainActivity.getString(R.string.alertPasswordSave));
        builder.setMessage(mainActivity.getString(R.string.alertSetMessageString));


        builder.setNeutralButton(mainActivity.getString(R.string.alertNeverButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putBoolean(OmConstants.NEVER_SAVE_PASSWORD, true);
                // commit writes synchronously on the main thread, so the flag is on disk before
                // the dialog closes.
                prefEdit.commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(mainActivity.getString(R.string.alertNoButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mainActivity.getString(R.string.alertYesButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = prefs.edit();
                prefEdit.putString(OmConstants.USER, User);
                // The password is saved as given, next to the user name, in the same preferences
                // file that OmFirebaseMessagingService uses for its token.
                prefEdit.putString(OmConstants.PASS, Pass);
                prefEdit.commit();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Shows the feedback layout with four buttons and no cancel path: setCancelable(false) means
     * only a button closes it.
     */
    protected static void showFeedbackDialog(final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.alertFeedback));

        final View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.feedback_dialog, null);
        builder.setView(dialogView);

        final int[] buttonIds = new int[]{R.id.feedbackButton0, R.id.feedbackButton1, R.id.feedbackButton2, R.id.feedbackButton3};
        // The dialog is shown before the buttons are wired so that each listener can capture it
        // and dismiss it.
        final AlertDialog dialog = builder.setCancelable(false).show();

        // Each listener captures its own button id, which fireFeedbackAction receives to tell the
        // four buttons apart.
        for (final int id : buttonIds) {
            final View button = dialogView.findViewById(id);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OmUtil.fireFeedbackAction(id, mainActivity);
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Prompts for one runtime permission on behalf of a WebView geolocation request and reports
     * the answer for origin through callback.
     */
    protected static void showOkCancelDialog(final String requestedPermission, final int requestCode, final String origin, final GeolocationPermissions.Callback callback, final Activity activity) {
        final List<String> Permissions = new ArrayList<>();
        final List<String> permissionCodes = new ArrayList<>();
        // Three cases follow. If the permission is granted, nothing is added. If it is missing and
        // a rationale is due, it is requested directly without the dialog. If it is missing and no
        // rationale is due, the location label is added and the explanation dialog is shown.
        if(!addPermission(permissionCodes,requestedPermission,activity)) {
                Permissions.add(activity.getString(R.string.alertPermissionNeededLocation));
            }
        // An empty code list means the permission is already granted; then nothing is shown and
        // callback is not invoked here.
        if (permissionCodes.size() > 0) {
            //Permission is not granted yet
            if (Permissions.size() > 0) {
                //Show Information about why you need the permission
                String message = activity.getString(R.string.alertPermissionNeededPrefix) + " " +  Permissions.get(0);
                // With a single label the loop never runs: prefix "P" and label "L" give "P L",
                // and further labels would be appended after ", ".
                for (int i = 1; i < Permissions.size(); i++)
                    message = message + ", " + Permissions.get(i);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.alertPermissionGrantedOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requests the permission and at once tells the WebView to allow the
                        // origin, before the system's result arrives; the false third argument
                        // asks it not to remember the choice.
                        activity.requestPermissions(permissionCodes.toArray(new String[permissionCodes.size()]),requestCode);
                        callback.invoke(origin,true,false);
                    }
                });
                builder.setNegativeButton(R.string.alertPermissionGrantedCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                                // Denies the origin for this request only, without remembering the
                                // denial.
                                callback.invoke(origin,false,false);
                    }
                });
                builder.show().setCanceledOnTouchOutside(false);
                // Returning here keeps the direct request below from firing a second time.
                return;
            }
            //Show request permission dialog
            activity.requestPermissions(permissionCodes.toArray(new String[permissionCodes.size()]),requestCode);
        }
    }

    /**
     * Adds permission to permissionCodes when it is not granted and reports whether a rationale
     * applies. A granted permission gives true with nothing added. A missing permission gives true
     * if the rationale is due and false otherwise. checkSelfPermission and requestPermissions on
     * Activity need API 23.
     */
    private static boolean addPermission(List<String > permissionCodes, String permission, Activity activity) {
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionCodes.add(permission);
            if (!activity.shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }


    /**
     * which is the tapped row of alertDebugOptions, so the case numbers follow that array's order.
     */
    protected static void showDebugOverviewDialog(final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(mainActivity.getString(R.string.alertDebug));
        builder.setItems(R.array.alertDebugOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        showDebugOpenUrlDialog(mainActivity);
                        break;
                    }
                    case 1: {
                        // Loads a fixed test URL in the order tab with animation; the tab id and
                        // the flag are passed as strings.
                        String url = mainActivity.getString(R.string.testurl_externlink);
                        String tab = Integer.toString(OmConstants.ORDER_TAB);
                        String showAnimation = Boolean.toString(true);
                        OmUtil.sendUrlLoadingIntent(url, tab, showAnimation, mainActivity);
                        break;
                    }
                    case 2: {
                        showDebugDataResetDialog(mainActivity);
                        break;
                    }
                    case 3: {
                        // Raises the order success count by three for each tap.
                        mainActivity.tabManager.incrementOrderSuccessCount();
                        mainActivity.tabManager.incrementOrderSuccessCount();
                        mainActivity.tabManager.incrementOrderSuccessCount();
                        break;
                    }
                    case 4: {
                        // Turns debug mode off; a row index without a case simply closes the list.
                        mainActivity.setDebugModeEnabled(false);
                        break;
                    }
                    case 5: {
                        showDebugMercuryRequestDialog(mainActivity);
                        break;
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Takes a URL and a target tab, then either loads it inside the app or hands it to the
     * external-link path; cancelling returns to the overview.
     */
    protected static void showDebugOpenUrlDialog(final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.alertUrl);
        // A LinearLayout defaults to horizontal, so the text field with weight 1 takes the free
        // width and the spinner with weight 0 keeps its own size.
        final LinearLayout layout = new LinearLayout(mainActivity);
        final EditText textField = new EditText(mainActivity);
        textField.setHint("url");
        textField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final Spinner spinner = new Spinner(mainActivity);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mainActivity, R.array.tab_titles, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        layout.addView(textField);
        layout.addView(spinner);
        builder.setView(layout);
        builder.setPositiveButton(R.string.alertUrlButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String url = textField.getText().toString();
                // The spinner position becomes the tab id, so entries in tab_titles are matched by
                // position against the OmConstants tab numbers.
                String tab = Integer.toString(spinner.getSelectedItemPosition());
                String showAnimation = Boolean.toString(true);
                OmUtil.sendUrlLoadingIntent(url, tab, showAnimation, mainActivity);
            }
        });
        builder.setNegativeButton(R.string.alertUrlButtonExtern, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the typed text as both the URL and the label to the JS interface's
                // openExternLink.
                OmWebViewJsInterface jsInterface = new OmWebViewJsInterface(mainActivity);
                jsInterface.openExternLink(textField.getText().toString(), textField.getText().toString());
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showDebugOverviewDialog(mainActivity);
                dialog.dismiss();
            }
        });
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Collects a mail address and a store code in a vertical layout and passes both to
     * OmUtil.sendMercuryRequest; there is no negative button, and cancelling returns to the
     * overview.
     */
    protected static void showDebugMercuryRequestDialog(final MainActivity mainActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.alertMercury);
        final EditText textFieldUser = new EditText(mainActivity);
        textFieldUser.setHint("mail");
        textFieldUser.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final EditText textFieldStoreCode = new EditText(mainActivity);
        textFieldStoreCode.setHint("storeCode");
        textFieldStoreCode.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        final LinearLayout layout = new LinearLayout(mainActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(textFieldUser);
        layout.addView(textFieldStoreCode);
        builder.setView(layout);
        builder.setPositiveButton(R.string.alertMercuryButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OmUtil.sendMercuryRequest(textFieldUser.getText().toString(), textFieldStoreCode.getText().toString(), mainActivity);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showDebugOverviewDialog(mainActivity);
                dialog.dismiss();
            }
        });
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);
    }

    /**
     * Lets the user tick reset options; ticked indices collect in selectedItems and take effect
     * only on OK.
     */
    protected static void showDebugDataResetDialog(final MainActivity mainActivity) {
        // A raw list of boxed Integer indices; contains(0) and contains(1) below autobox so they
        // match these entries.
        final ArrayList selectedItems = new ArrayList();
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(R.string.alertReset);
        builder.setMultiChoiceItems(R.array.alertResetOptions, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    selectedItems.add(which);
                } else if (selectedItems.contains(which)) {
                    // Integer.valueOf makes this a removal by value. remove(which) with a plain
                    // int would remove by position instead: unticking row 1 from [1] would throw
                    // IndexOutOfBoundsException.
                    selectedItems.remove(Integer.valueOf(which));
                }
            }
        });
        builder.setPositiveButton(R.string.alertResetOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 clears cookies and index 1 clears shared preferences; both can run in
                // the same confirmation.
                if (selectedItems.contains(0)) {
                    mainActivity.deleteCookies();
                }
                if (selectedItems.contains(1)) {
                    mainActivity.deleteSharedPreferences();
                }
            }
        });
        // Cancel goes back to the overview without resetting anything.
        builder.setNegativeButton(R.string.alertResetCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDebugOverviewDialog(mainActivity);
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showDebugOverviewDialog(mainActivity);
                dialog.dismiss();
            }
        });
        builder.setCancelable(true).show().setCanceledOnTouchOutside(false);
    }
}
