/*
 * Turns SDK user-action broadcasts into alert dialogs on the SDK's current activity. onReceive
 * drops broadcasts with the wrong action or no code extra. It converts the optional quota extra
 * from bytes to megabytes, reads the best campaign's usage limit and updates two shared fields,
 * then switches on the code to build one dialog. The quota-check and quota-left cases list every
 * other campaign from the SDK as queued, with its limit and reformatted expiry. Most dialogs have
 * a button that calls tearDownSdk, the SIM-change dialogs report back through the NetworkListener
 * given to setOnEventListener, and the static dialogShown flag keeps repeated quota-check
 * broadcasts to one open dialog.
 */
package com.evdelia.app.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.evdelia.app.R;
import com.evdelia.app.model.NetworkListener;
import com.evdelia.app.network.Constants;
import com.crashlytics.android.Crashlytics;
import com.elteren.infinitysdk.InfinitySdk;
import com.elteren.infinitysdk.internal.domain.Campaign;
import com.elteren.infinitysdk.internal.domain.Plan;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds per-instance dialog and listener state, while count and dialogShown are static and so
 * shared by every instance in the process.
 */
public class BroadCastReceiverOld extends BroadcastReceiver {
    String TAG = "InfinitySdk";
    /**
     * Counts quota-check broadcasts that pass the filters in onReceive; it is incremented before
     * the switch.
     */
    public static int count = 0;
    /**
     * Holds the quota-check dialog most recently built and is replaced each time a new one is
     * created.
     */
    AlertDialog alertDialog;
    /**
     * True while a quota-check dialog is open: it is set before the dialog is built and cleared by
     * either button or by cancelling, so quota-check broadcasts in between show nothing.
     */
    public static boolean dialogShown;
    /**
     * Set only through setOnEventListener and may stay null, in which case the SIM-change dialogs
     * just close.
     */
    private NetworkListener mOnNetworkChangeListener;

    /**
     * The reference is kept on this instance only, so the SIM-change OK buttons of this receiver
     * notify whatever listener was set here last.
     */
    public void setOnEventListener(NetworkListener mOnNetworkChangeListener) {
        this.mOnNetworkChangeListener = mOnNetworkChangeListener;
    }

    /**
     * Returns without a dialog when the action differs or the code extra is missing. A code that
     * matches no case still updates count and ACCESS_DATANULL but shows nothing.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The action must match this string exactly, case included. The null check comes first so
        // equals is never called on null.
        if (intent.getAction() == null || !intent.getAction().equals(".infinitysdk.USER_ACTION")) {
            Log.d(TAG, "Filtering Done in broadCast");
            return;
        }
        String key = "", quotaSt = "";
        // quotaInt stays 0.0 when no quota extra is sent or it is not positive, and limitDouble
        // stays 0.0 when the SDK has no best campaign.
        Double quotaInt = 0.0, limitDouble = 0.0;
        // The code extra must be a String, because the cast fails on any other type, and it
        // selects the switch case below.
        key = (String) intent.getSerializableExtra("code");
        if (key == null) {
            Log.d(TAG, "No code in broadCast");
            return;
        }
        if (intent.getSerializableExtra("quota") != null) {
            quotaSt = (String) intent.getSerializableExtra("quota");
            // quotaSt must hold a whole number of bytes, since Long.parseLong runs before the size
            // check and throws NumberFormatException on a decimal or non-numeric value. Zero or
            // negative values are normalised to "0".
            if (quotaSt != null && !quotaSt.isEmpty() && Long.parseLong(quotaSt) > 0) {
                // Bytes become megabytes and are rounded to two places: 1572864 gives 1.5, and
                // 1000000 gives 0.95367…, which formats as "0.95".
                double quotaDouble = Double.parseDouble(quotaSt) / 1024 / 1024;
                // Locale.US fixes the decimal separator to a dot so Double.valueOf can parse the
                // formatted text back. A comma-decimal default locale would produce text that
                // Double.valueOf rejects.
                quotaInt = Double.valueOf(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format(quotaDouble));
            } else {
                quotaSt = "0";
            }
        }
        Log.d(TAG, "Key is : " + key + "quota is : " + quotaInt);
        // limit stays 0 when the best campaign has no usage record, which shows as a 0.0 MB limit
        // in the dialogs.
        long limit = 0;
        if (InfinitySdk.getSdk().getBestCampaign() != null) {
            if (InfinitySdk.getSdk().getBestCampaign().getUsage() != null) {
                limit = InfinitySdk.getSdk().getBestCampaign().getUsage().getLimit();
            }
            // Integer division runs before the conversion to double, so the fraction is lost:
            // 1572864 bytes gives 1.0, not 1.5.
            limitDouble = Long.valueOf(limit / 1024 / 1024).doubleValue();
        }
        Log.d(TAG, "Key is : " + key + " Quota : " + quotaSt + " Integer quota : " + quotaInt + " Limit : " + limitDouble);
        // The count is taken before the switch, so it also counts broadcasts whose dialog the
        // dialogShown guard skips.
        if (key == Constants.CASE_QUOTA_CHECK || key.equals(Constants.CASE_QUOTA_CHECK)) {
            count++;
        }
        // ACCESS_DATANULL is shared state. It becomes true only for the access-data-null code and
        // is reset to false by every other code that gets this far.
        if (key == Constants.CASE_ACCESS_DATA_NULL || key.equals(Constants.CASE_ACCESS_DATA_NULL)) {
            Constants.ACCESS_DATANULL = true;
        } else {
            Constants.ACCESS_DATANULL = false;
        }
        // Case labels are String constants from Constants, matched by equals. Each case builds its
        // dialog on the SDK's activity, because an AlertDialog needs an activity window rather
        // than the receiver's context.
        switch (key){
            case Constants.CASE_QUOTA_CHECK:
                // Precondition: the SDK must have a best campaign and a plan for the current
                // operator name, because both are dereferenced with no null check.
                Campaign bestCampaign = InfinitySdk.getSdk().getBestCampaign();
                Long limit1;
                // The limit comes from the usage record when present, otherwise from the plan's
                // allocated data for the current operator, parsed as a whole number.
                if (bestCampaign.getUsage() != null) {
                    limit1 = bestCampaign.getUsage().getLimit();
                } else {
                    limit1 = Long.parseLong(bestCampaign.getPlans().get((InfinitySdk.getSdk().getOperatorName())).getDataAllocated());
                }
                String expiry = null;
                String expiryDate = bestCampaign.getPlans().get((InfinitySdk.getSdk().getOperatorName())).getDdate();
                // Expiry text must be a date and time with milliseconds and a numeric zone offset
                // (the Z letter). It is rewritten as yyyy-MM-dd HH:mm:ss in the device's default
                // time zone.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    // If parsing fails, expiry stays null and the exception goes to Crashlytics,
                    // and the concatenation below prints it as null.
                    expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.parse(expiryDate));
                } catch (ParseException e) {
                    Log.d(TAG, "exception at 401 : " + e.getMessage());
                    Crashlytics.logException(e);
                }
                // remain is the text the dialog shows. It uses limitDouble and quotaInt from the
                // top of the method, and the loop appends one line per queued campaign.
                String remain = "Welcome FreeG user!\nCampaign " + bestCampaign.getCmpId() + " with free access to " + context.getString(R.string.app_name) + " is now active on your device.\nData Limit: " + limitDouble + "MB\nData Remaining:  "+quotaInt+"MB\nExpiry: " + expiry + "\n\nFreeG notification indicates that you are incurring no data charges. Click on the notification for more details regarding the campaign and data consumed.\n";
                // hello and message build a separate summary of remaining quota and queue state
                // from the same values.
                String hello= "Hi! You have " +quotaInt+ " MB remaining out of your free data quota of "+limitDouble+" MB for data free access to app." + "\n";
                String message = hello + "The current camapign " + bestCampaign.getCmpId() + " expires on " + expiry;
                message += "\n Campaigns in Queue : ";
                ArrayList<String> cmpID = new ArrayList<>();
                // Every campaign whose id differs from the best one, ignoring case, counts as
                // queued, and formatter f is reused for its expiry.
                for (int i = 0; i < InfinitySdk.getSdk().getAllCampaigns().size(); i++) {
                    if (!InfinitySdk.getSdk().getAllCampaigns().get(i).getCmpId().equalsIgnoreCase(bestCampaign.getCmpId())) {
                        Campaign cam = InfinitySdk.getSdk().getAllCampaigns().get(i);
                        Long limit2;
                        if (cam.getUsage() != null) {
                            limit2 = cam.getUsage().getLimit();
                        } else {
                            limit2 = Long.parseLong(cam.getPlans().get((InfinitySdk.getSdk().getOperatorName())).getDataAllocated());
                        }
                        String expiryDate1 = cam.getPlans().get((InfinitySdk.getSdk().getOperatorName())).getDdate();
                        String expiry1 = null;
                        try {
                            expiry1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(f.parse(expiryDate1));
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                        // The Long limit is printed in whole MB by integer division: 3670016 bytes
                        // gives 3, not 3.5.
                        remain += "\n" + cam.getCmpId() + " , Limit : " + limit2 / 1024 / 1024 + " MB, Expiry : " + expiry1;
                        cmpID.add(cam.getCmpId());
                    }
                }
                // The empty-queue note is added only when no other campaign id was collected.
                message += cmpID.size() > 0 ? "" : " No Campaigns in Queue";
                message += "\n Note: Queued campaigns to be activated  once the current campaign expires or the usage quota is over, whichever earlier.";
                // The guard is set before the dialog is built, so a broadcast arriving during
                // construction already sees it.
                if (!dialogShown) {
                    dialogShown = true;
                    // The dialog is kept in alertDialog, and its buttons are attached afterwards
                    // with setButton because create() is called first.
                    alertDialog = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity()).create();
                    alertDialog.setMessage(remain);
                    alertDialog.setCancelable(true);
                    // a dialog closed by Back or a touch outside clears the guard too
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogShown = false;
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continue",
                            new DialogInterface.OnClickListener() {
                                // Continue only closes the dialog and clears the guard, leaving
                                // the SDK running.
                                public void onClick(DialogInterface dialog, int which) {

                                    dialog.dismiss();
                                    dialogShown = false;
                                }
                            });
                    // Stop tears down the SDK before dismissing and still clears the guard, so a
                    // later quota check can show a dialog again.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop FreeG", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InfinitySdk.getSdk().tearDownSdk();
                            dialog.dismiss();
                            dialogShown = false;
                        }
                    });
                    alertDialog.show();
                }
                break;
            // Builds the same details as the quota-check case but has no dialogShown guard, so
            // every such broadcast opens a new dialog.
            case Constants.CASE_QUOTA_LEFT:
                AlertDialog.Builder quotaLeftBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                Campaign bestCampaign1 = InfinitySdk.getSdk().getBestCampaign();
                Log.d(TAG, "campaign id  : " + bestCampaign1.toString());
                // limit5 uses the same usage-or-plan fallback as limit1 and needs the same best
                // campaign and operator plan.
                Long limit5;
                if (bestCampaign1.getUsage() != null)
                    limit5 = bestCampaign1.getUsage().getLimit();
                else
                    limit5 = Long.parseLong(bestCampaign1.getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDataAllocated());
                String ddate = null;
                String queueMessage;
                String ddate1 = bestCampaign1.getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();
                // Uses the same expiry format and default time zone as the quota-check case, and
                // ddate stays null on a parse failure.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                try {
                    ddate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(format.parse(ddate1));
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "exception at 201 : " + e.getMessage());
                }

                // message1 is what the dialog shows, while queueMessage lists the current campaign
                // with limit5 in whole MB followed by each other campaign.
                String message1 = "Welcome FreeG user!\nCampaign " + bestCampaign1.getCmpId() + " with free access to " + context.getString(R.string.app_name) + " is now active on your device.\nData Limit: " + limitDouble + "MB\nData Remaining:  "+quotaInt+"MB\nExpiry: " + ddate + "\n\nFreeG notification indicates that you are incurring no data charges. Click on the notification for more details regarding the campaign and data consumed.\n";
                queueMessage = " Current campaign in Use : " + bestCampaign1.getCmpId() + " , Limit : " + limit5 / 1024 / 1024 + " MB, Expiry : " + ddate;
                queueMessage += "\n Campaigns in Queue : ";
                ArrayList<String> campIds = new ArrayList<>();
                // This queue loop matches the quota-check one: ids are compared ignoring case and
                // each limit is truncated to whole MB.
                for (int i = 0; i < InfinitySdk.getSdk().getAllCampaigns().size(); i++) {
                    if (!InfinitySdk.getSdk().getAllCampaigns().get(i).getCmpId().equalsIgnoreCase(bestCampaign1.getCmpId())) {
                        Campaign cam = InfinitySdk.getSdk().getAllCampaigns().get(i);
                        Long limit6;
                        if (cam.getUsage() != null)
                            limit6 = cam.getUsage().getLimit();
                        else
                            limit6 = Long.parseLong(cam.getPlans().get((InfinitySdk.getSdk().getOperatorName())).getDataAllocated());
                        String ddate2 = cam.getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();
                        String ddate3 = null;
                        try {
                            ddate3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(format.parse(ddate2));
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                        queueMessage += "\n" + cam.getCmpId() + " , Limit : " + limit6 / 1024 / 1024 + " MB, Expiry : " + ddate3;
                        campIds.add(cam.getCmpId());
                    }
                }
                queueMessage += campIds.size() > 0 ? "" : " No Campaigns in Queue";
                queueMessage += "\n Note: Queued campaigns to be activated  once the current campaign expires or the usage quota is over, whicever earlier.";
                quotaLeftBuilder.setMessage(message1);
                quotaLeftBuilder.setCancelable(true);
                quotaLeftBuilder.setPositiveButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.dismiss();
                            }
                        });
                // Stop freeG tears down the SDK before dismissing, while Continue only closes the
                // dialog.
                quotaLeftBuilder.setNegativeButton("Stop freeG", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                    }
                });
                quotaLeftBuilder.create().show();
                break;
            // The two ways out of this cancellable dialog differ: OK tears down the SDK, while
            // Back or a touch outside only closes it.
            case Constants.CASE_QUOTA_EXHAUSTED:
                AlertDialog.Builder quotaExhaustedBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                quotaExhaustedBuilder.setMessage("Thank you for using the free app pass, your free app pass is exhausted.");
                quotaExhaustedBuilder.setCancelable(true);
                quotaExhaustedBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                    }
                });
                AlertDialog quotaExhaustedDialog = quotaExhaustedBuilder.create();
                if (quotaExhaustedDialog.isShowing())
                    Log.d(TAG, "already showing 202");
                else
                     quotaExhaustedDialog.show();
                break;
            // The message extra must have the form campaignId:expiry. A missing message, or one
            // without a colon, is logged and leaves the switch without a dialog.
            case Constants.CASE_NEW_MANIFEST_DOWNLOAD:
                AlertDialog.Builder newManifestBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                String message2 = (String) intent.getSerializableExtra("message");
                Log.d("InfinitySdk", "Intent msg in 301 : " + message2);
                // A missing message becomes an empty array, so the length check handles null and
                // colon-free text the same way.
                String[] messageParts = message2 == null ? new String[0] : message2.split(":");
                if (messageParts.length < 2) {
                    Log.d(TAG, "Invalid message at 301");
                    break;
                }
                String campaignId = messageParts[0];
                // Only part 1 is used as the date. A value of the form yyyy-MM-ddTHH:mm splits
                // into three parts and keeps only the date and hour, which is what the hour-only
                // pattern below parses.
                String dDate = messageParts[1];
                Log.d(TAG, "Case 301 : campaignId : " + campaignId + " dDate : " + dDate);
                SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH");
                // This stays an empty string if the date fails to parse, so the dialog then shows
                // a blank expiry line.
                String formattedDate = new String();

                try {
                    formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(hourFormat.parse(dDate));
                } catch (ParseException e) {
                    Crashlytics.logException(e);
                    Log.d(TAG, "exception at 201 : " + e.getMessage());
                }
                // The MB figure is quotaInt from the quota extra, or 0.0 when none was sent.
                newManifestBuilder.setMessage("Hi user! You are eligible for access to Toll Free app campaign as below: \n" + campaignId + "\n" + quotaInt + " MB\n" + formattedDate);
                newManifestBuilder.setCancelable(true);
                newManifestBuilder.setPositiveButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                newManifestBuilder.setNegativeButton("Stop freeG", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                    }
                });
                newManifestBuilder.create().show();
                break;
            // OK carries on without free access, while the negative button tears down the SDK and
            // finishes the SDK's activity.
            case Constants.CASE_WITHOUT_FREEG:
                AlertDialog.Builder withoutFreegBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                withoutFreegBuilder.setMessage("Welcome FreeG user!\n\nWe could not find a suitable plan for you. Accessing internet will cost money. Do you want to continue?");
                withoutFreegBuilder.setCancelable(true);
                withoutFreegBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                withoutFreegBuilder.setNegativeButton("I don't want", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                        InfinitySdk.getSdk().getActivity().finish();
                    }
                });
                withoutFreegBuilder.create().show();
                break;
            // The dialog is not cancellable, so OK, which tears down the SDK, is the only way to
            // close it.
            case Constants.CASE_FREE_APP_PASS_EXHAUSTED:
                AlertDialog.Builder passExhaustedBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());

                passExhaustedBuilder.setMessage("Thank you for using the free app pass, your free app pass is exhausted.");
                passExhaustedBuilder.setCancelable(false);
                passExhaustedBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                    }
                });
                passExhaustedBuilder.create().show();
                break;
            case Constants.CASE_WIFI_NETWORK:
                // The flag is set before the dialog shows and cleared only by OK. Closing with No,
                // thanks tears down the SDK and leaves the flag true.
                Constants.WIFI_POPUP_SHOWING_ON_RESUME = true;
                AlertDialog.Builder wifiNetworkBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                wifiNetworkBuilder.setMessage("You have switched to a Wifi network. Data free access to app will no longer be applicable. Switch back to mobile data on your eligible SIM to start accessing the app free of data charges!.");
                wifiNetworkBuilder.setCancelable(false);
                wifiNetworkBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Constants.WIFI_POPUP_SHOWING_ON_RESUME = false;
                                dialog.dismiss();
                            }
                        });
                wifiNetworkBuilder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        InfinitySdk.getSdk().tearDownSdk();
                    }
                });
                wifiNetworkBuilder.create().show();
                break;
            // The three manifest-removal cases only inform the user: OK dismisses and nothing else
            // changes.
            case Constants.CASE_MANIFESTS_REMOVED:
                AlertDialog.Builder manifestsRemovedBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                manifestsRemovedBuilder.setMessage("All manifests removed");
                manifestsRemovedBuilder.setCancelable(true);
                manifestsRemovedBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                manifestsRemovedBuilder.create().show();
                break;
            case Constants.CASE_SINGLE_MANIFEST_REMOVED:
                AlertDialog.Builder manifestRemovedBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                manifestRemovedBuilder.setMessage("Manifest removed");
                manifestRemovedBuilder.setCancelable(true);
                manifestRemovedBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                manifestRemovedBuilder.create().show();
                break;
            case Constants.CASE_SINGLE_MANIFEST_REMOVED_FAILED:
                AlertDialog.Builder manifestRemovalFailedBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                manifestRemovalFailedBuilder.setMessage("Manifest removal failed");
                manifestRemovalFailedBuilder.setCancelable(true);
                manifestRemovalFailedBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                manifestRemovalFailedBuilder.create().show();
                break;
            // This case arrives with ACCESS_DATANULL already set to true by the check above the
            // switch.
            case Constants.CASE_ACCESS_DATA_NULL:
                AlertDialog.Builder accessDataNullBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                accessDataNullBuilder.setMessage("Fetching user access data is null.");
                accessDataNullBuilder.setCancelable(true);
                // The SDK is torn down as soon as the dialog is built, before the user answers. OK
                // tears it down again and then ends the process with System.exit(0).
                InfinitySdk.getSdk().tearDownSdk();
                accessDataNullBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                InfinitySdk.getSdk().tearDownSdk();
                                dialog.dismiss();
                                System.exit(0);
                            }
                        });
                accessDataNullBuilder.create().show();
                break;
            // OK calls the listener's mobileDataHasStarted before dismissing, and with no listener
            // set it only closes the dialog.
            case Constants.CODE_WIFI_TO_SIM:
                final AlertDialog.Builder wifiToSimBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                wifiToSimBuilder.setMessage("You have switched to a Mobile Data.");
                wifiToSimBuilder.setCancelable(true);
                wifiToSimBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (mOnNetworkChangeListener != null) {
                                    mOnNetworkChangeListener.mobileDataHasStarted();
                                }
                                dialog.dismiss();

                            }
                        });
                wifiToSimBuilder.create().show();
                break;
            case Constants.CASE_ELIGIBLE_SIM:
                final AlertDialog.Builder eligibleSimBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                eligibleSimBuilder.setMessage("You have switched to eligible SIM");
                eligibleSimBuilder.setCancelable(true);
                eligibleSimBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Here the dialog is dismissed first and onNetworkChanged is
                                // called after, the reverse of the order in the Wi-Fi-to-SIM case.
                                if (mOnNetworkChangeListener != null) {
                                    mOnNetworkChangeListener.onNetworkChanged();
                                }
                            }
                        });
                eligibleSimBuilder.create().show();
                break;
            // The dialog is not cancellable: OK only closes it, while Close tears down the SDK and
            // finishes the SDK's activity.
            case Constants.CASE_NON_ELIGIBLE_SIM:
                final AlertDialog.Builder nonEligibleSimBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                nonEligibleSimBuilder.setMessage("You have switched to another sim from non-eligible network. Data free access to app will no longer be applicable. Switch back to mobile data on your eligible SIM to start accessing the app free of data charges!");
                nonEligibleSimBuilder.setCancelable(false);
                nonEligibleSimBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                            }
                        });
                nonEligibleSimBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                        InfinitySdk.getSdk().getActivity().finish();
                    }
                });
                nonEligibleSimBuilder.create().show();
                break;

            // Has the same two buttons as the non-eligible-SIM case, but this dialog can also be
            // cancelled, which neither tears down the SDK nor finishes the activity.
            case Constants.CASE_NON_ELIGIBLE_SIM_ON_DOWNLOADING_MANIFEST:
                final AlertDialog.Builder nonEligibleSimOnDownloadBuilder = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                nonEligibleSimOnDownloadBuilder.setMessage("You are using sim from non-eligible network. Data free access to app will not be applicable. Switch to mobile data on your eligible SIM to start accessing the app free of data charges!");
                nonEligibleSimOnDownloadBuilder.setCancelable(true);
                nonEligibleSimOnDownloadBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                nonEligibleSimOnDownloadBuilder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        InfinitySdk.getSdk().tearDownSdk();
                        dialog.dismiss();
                        InfinitySdk.getSdk().getActivity().finish();
                    }
                });
                nonEligibleSimOnDownloadBuilder.create().show();
                break;
        }
    }

}
