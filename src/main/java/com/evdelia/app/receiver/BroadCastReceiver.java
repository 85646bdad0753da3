/*
 * Turns broadcasts that carry a "code" extra into modal alerts shown on the activity that
 * InfinitySdk reports, and some of their buttons tear the SDK down, finish that activity or exit
 * the process. onReceive first turns an optional "quota" extra from bytes into megabytes and reads
 * the best campaign's usage limit. It then updates the static count field and
 * Constants.ACCESS_DATANULL, and only after that dispatches on the code in a string switch.
 * Campaign ids, plan expiry dates keyed by operator name and the list of other campaigns are read
 * from the InfinitySdk singleton when each broadcast arrives. A listener set through
 * setOnEventListener is called back from two of the dialogs, and the quota-check dialog is limited
 * by the static dialogShown flag.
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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no campaign data of its own: every case reads what it needs from InfinitySdk.getSdk() and
 * from the intent at the time of the broadcast.
 */
public class BroadCastReceiver extends BroadcastReceiver {
    /**
     * Set only through setOnEventListener and read only by the OK buttons of the SIM-switch and
     * eligible-SIM dialogs, both of which skip the call when it is null.
     */
    private NetworkListener mOnNetworkChangeListener;
    /**
     * Static and shared by every receiver instance; this class only increments it, once per
     * quota-check broadcast.
     */
    public static int count = 0;
    /**
     * Assigned only by the quota-check case, and because it is an instance field, the dialogShown
     * guard only treats the dialog as already open when this same receiver created it.
     */
    AlertDialog alertDialog;
    /**
     * Static guard for the "401" dialog. It is shared across receiver instances and is cleared
     * by that dialog's two buttons. A receiver that has not shown the dialog itself, such as the
     * one of a screen recreated while the dialog was up, shows it again.
     */
    public static boolean dialogShown = false;
    /**
     * Log tag for all output here; the log call in the new-manifest case passes the same text as a
     * literal.
     */
    String TAG = "InfinitySdk";

    /**
     * Replaces any earlier listener, and passing null turns off both callbacks.
     */
    public void setOnEventListener(NetworkListener listener) {
        mOnNetworkChangeListener = listener;
    }

    /**
     * Prepares the quota and limit values shared by several messages, updates the static flags,
     * then shows at most one dialog chosen by the code; codes that match no case fall to default
     * and show nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with no action are only logged.
        if (intent.getAction() != null) {
            String intentCode = intent.getStringExtra("code");
            // This early return is required because a switch on a null String throws
            // NullPointerException, and it also leaves Constants.ACCESS_DATANULL at its previous
            // value.
            if (intentCode == null) {
                Log.d(TAG, "No code in broadCast");
                return;
            }
            // Defaults: with no quota extra, every message shows 0.0 MB remaining and intentQuota
            // stays empty.
            String intentQuota = "";
            Double quotaMb = 0.0;
            Double limitMb = 0.0;

            if (intent.getStringExtra("quota") != null) {
                intentQuota = intent.getStringExtra("quota");
                long quotaBytes = 0;
                // A non-numeric quota is logged and leaves quotaBytes at 0, so it ends up in the
                // else branch below.
                if (intentQuota != null && !intentQuota.isEmpty()) {
                    try {
                        quotaBytes = Long.parseLong(intentQuota);
                    } catch (NumberFormatException ex) {
                        Log.d(TAG, "Invalid quota : " + intentQuota);
                    }
                }
                // Only a positive byte count is converted; for example "1572864" gives 1.5 and
                // "1000000" gives 0.95367…, which the format turns into "0.95" (DecimalFormat
                // rounds half-even by default).
                if (quotaBytes > 0) {
                    // bytes to megabytes, rounded to two decimals
                    Double mb = Double.parseDouble(intentQuota)/1024/1024;
                    // a decimal point in every locale, for Double.valueOf
                    DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                    quotaMb = Double.valueOf(df.format(mb));
                } else {
                    // Zero, negative or unparsable quotas are normalised to "0" and quotaMb stays
                    // 0.0.
                    intentQuota = "0";
                }
            }
            Log.d(TAG, "Key is : "+intentCode+"quota is : "+quotaMb);
            Campaign campaign;
            AlertDialog.Builder alert;

            // limitMb stays 0.0 when there is no best campaign, and the limit is 0 when the
            // campaign has no usage record.
            if (InfinitySdk.getSdk().getBestCampaign() != null) {
                 Long limit = InfinitySdk.getSdk().getBestCampaign().getUsage() != null ? Long.valueOf(InfinitySdk.getSdk().getBestCampaign().getUsage().getLimit()) : Long.valueOf(0);
                 // Both divisions are long divisions, done before the conversion to Double, so the
                 // limit comes out in whole megabytes: 5767168 bytes gives 5632, then 5, then 5.0.
                 limitMb = Double.valueOf((limit/1024)/1024);
            }

            Log.d(TAG, "Key is : "+intentCode+" Quota : "+intentQuota+" Integer quota : "+quotaMb+" Limit : "+limitMb);

            if (intentCode == Constants.CASE_QUOTA_CHECK || intentCode.equals(Constants.CASE_QUOTA_CHECK)) {
                count++;
            }

            // Runs for every broadcast that passed the null-code check, so the flag always
            // reflects the code of the most recent such broadcast.
            if (intentCode == Constants.CASE_ACCESS_DATA_NULL || intentCode.equals(Constants.CASE_ACCESS_DATA_NULL)) {
                Constants.ACCESS_DATANULL = true;
            } else {
                Constants.ACCESS_DATANULL = false;
            }

            // The case labels are compile-time String constants from Constants, and the switch
            // matches them with equals.
            switch (intentCode) {
                case Constants.CASE_QUOTA_LEFT:
                    String campaignId;
                    String endDate;
                    // Each case attaches its dialog to the activity held by the SDK, not to the
                    // receiver's context.
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    campaign = InfinitySdk.getSdk().getBestCampaign();
                    Log.d(TAG, "campaign id  : " + campaign.toString());
                    campaignId = campaign.getCmpId();
                    // The expiry comes from the plan stored under the current operator name in the
                    // best campaign's plan map.
                    endDate = campaign.getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();

                    // Turns an ISO-style timestamp with milliseconds and a zone offset into a
                    // plain date-time text for the message.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String ed;
                    try {
                        ed = format.format(sdf.parse(endDate));
                    } catch (ParseException ex) {
                        Crashlytics.logException(ex);
                        Log.d(TAG, "exception at 201 : " + ex.getMessage());
                        // On a parse failure the message reads "Expiry: null", because string
                        // concatenation prints null.
                        ed = null;
                    }
                    // Limit and remaining data come from limitMb and quotaMb computed above, not
                    // from the campaign object read in this case.
                    String messageForNetworkPolicy = "Welcome FreeG user!\n" + "Campaign " + campaignId + " with free access to " + context.getString(R.string.app_name) + " is now active on your device.\n" + "Data Limit: " + limitMb + "MB\n" + "Data Remaining:  " + quotaMb + "MB\n" + "Expiry: " + ed + "\n\n" + "FreeG notification indicates that you are incurring no data charges. Click on the notification for more details regarding the campaign and data consumed.\n";
                    ArrayList<String> listOfCampaigns = new ArrayList<String>();
                    // Collects the id of every campaign whose id differs from the best campaign's,
                    // compared case-insensitively, and reads each one's limit (usage limit, or the
                    // plan's data allocation when there is no usage record) and expiry.
                    for (int i = 0; i < InfinitySdk.getSdk().getAllCampaigns().size(); i++) {
                        if (!InfinitySdk.getSdk().getAllCampaigns().get(i).getCmpId().equalsIgnoreCase(campaign.getCmpId())) {
                            Campaign otherCampaign = InfinitySdk.getSdk().getAllCampaigns().get(i);
                            Long limit = otherCampaign.getUsage() != null ? Long.valueOf(otherCampaign.getUsage().getLimit()) : Long.valueOf(InfinitySdk.getSdk().getAllCampaigns().get(i).getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDataAllocated());
                            String ddate = InfinitySdk.getSdk().getAllCampaigns().get(i).getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();
                            try {
                                ddate = format.format(sdf.parse(ddate));
                            } catch (ParseException ex) {
                                Crashlytics.logException(ex);

                            }

                            listOfCampaigns.add(otherCampaign.getCmpId());
                        }
                    }
                    alert.setMessage(messageForNetworkPolicy);
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    alert.setCancelable(false);
                    alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Stopping here tears the SDK down but leaves the activity running.
                    alert.setNegativeButton(R.string.stop_freeg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InfinitySdk.getSdk().tearDownSdk();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog quotaLeftDialog = alert.create();
                    quotaLeftDialog.show();


                    break;

                // The only way to close this dialog is its OK button, which always tears the SDK
                // down.
                case Constants.CASE_QUOTA_EXHAUSTED:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_freeg_quota_exausted)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    InfinitySdk.getSdk().tearDownSdk();
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog quotaExhaustedDialog = alert.create();
                    if (quotaExhaustedDialog.isShowing()) {
                        Log.d(TAG, "already showing 202");
                    } else {
                        quotaExhaustedDialog.show();
                    }

                    break;

                // Expects a "message" extra of the form id:date; the quota shown in this dialog
                // comes from the "quota" extra.
                case Constants.CASE_NEW_MANIFEST_DOWNLOAD:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    String intentMessage = intent.getStringExtra("message");
                    Log.d("InfinitySdk", "Intent msg in 301 : " + intentMessage);
                    // Splitting on every colon means any text after a second colon lands in later
                    // elements and is ignored, which is why the date pattern below ends at the
                    // hour.
                    String[] messageParts = intentMessage != null ? intentMessage.split(":") : new String[0];
                    // A missing message, or one with no colon, ends the switch here without
                    // showing a dialog.
                    if (messageParts.length < 2) {
                        Log.d(TAG, "Invalid message in 301");
                        break;
                    }
                    campaignId = messageParts[0];
                    String date = messageParts[1];

                    Log.d(TAG, "Case 301 : campaignId : " + campaignId + " dDate : " + date);

                    SimpleDateFormat sdf301 = new SimpleDateFormat("yyyy-MM-dd'T'HH");
                    SimpleDateFormat format301 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    // Stays empty if parsing fails, so the dialog then shows a blank date line.
                    String ddate = new String();
                    try {
                        ddate = format301.format(sdf301.parse(date));
                    } catch (ParseException ex) {
                        Crashlytics.logException(ex);
                        Log.d(TAG, "exception at 201 : " + ex.getMessage());
                    }

                    alert.setMessage("Hi user! You are eligible for access to Toll Free app campaign as below: \n" + campaignId + "\n" + quotaMb + " MB" + "\n" + ddate)
                            .setCancelable(false)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.stop_freeg, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    InfinitySdk.getSdk().tearDownSdk();
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog newManifestDialog = alert.create();
                    newManifestDialog.show();
                    break;

                // Cancelable: back or an outside touch dismisses it, like OK, without stopping
                // anything.
                case Constants.CASE_WITHOUT_FREEG:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_without_freeg)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton("I don't want", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Declining tears the SDK down and then finishes the SDK's
                                    // activity.
                                    InfinitySdk.getSdk().tearDownSdk();
                                    dialog.dismiss();
                                    InfinitySdk.getSdk().getActivity().finish();
                                }
                            });

                    AlertDialog withoutFreegDialog = alert.create();
                    withoutFreegDialog.show();
                    break;

                case Constants.CASE_FREE_APP_PASS_EXHAUSTED:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_free_app_pass_exausted)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    InfinitySdk.getSdk().tearDownSdk();

                                    dialog.dismiss();

                                }
                            });

                    AlertDialog passExhaustedDialog = alert.create();
                    passExhaustedDialog.show();
                    break;
                case Constants.CASE_WIFI_NETWORK:
                    // Set before the dialog is shown so that other code can tell the Wi-Fi popup
                    // is up.
                    Constants.WIFI_POPUP_SHOWING_ON_RESUME = true;
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_wifi_network)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button clears the flag before dismissing.
                                    Constants.WIFI_POPUP_SHOWING_ON_RESUME = false;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    InfinitySdk.getSdk().tearDownSdk();

                                }
                            });

                    AlertDialog wifiNetworkDialog = alert.create();
                    wifiNetworkDialog.show();
                    break;
                case Constants.CASE_MANIFESTS_REMOVED:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_all_manifest_removed)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog manifestsRemovedDialog = alert.create();
                    manifestsRemovedDialog.show();

                    break;
                case Constants.CASE_SINGLE_MANIFEST_REMOVED:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_maniest_removed)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog manifestRemovedDialog = alert.create();
                    manifestRemovedDialog.show();

                    break;


                case Constants.CASE_SINGLE_MANIFEST_REMOVED_FAILED:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_manifest_removal_failed)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog manifestRemovalFailedDialog = alert.create();
                    manifestRemovalFailedDialog.show();

                    break;

                // Constants.ACCESS_DATANULL was already set to true above for this code.
                case Constants.CASE_ACCESS_DATA_NULL:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_access_data_null)
                            .setCancelable(true);
                    // The SDK is torn down as soon as this code arrives, before the user sees or
                    // answers the dialog.
                    InfinitySdk.getSdk().tearDownSdk();
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InfinitySdk.getSdk().tearDownSdk();
                            dialog.dismiss();
                            // OK ends the whole process once the dialog is dismissed.
                            System.exit(0);
                        }
                    });

                    AlertDialog accessDataNullDialog = alert.create();
                    accessDataNullDialog.show();


                    break;

                // On OK, the registered listener is told that mobile data has started, if one was
                // set.
                case Constants.CODE_WIFI_TO_SIM:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_wifi_to_sim)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mOnNetworkChangeListener != null) {
                                        mOnNetworkChangeListener.mobileDataHasStarted();
                                    }
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog wifiToSimDialog = alert.create();
                    wifiToSimDialog.show();

                    break;
                case Constants.CASE_ELIGIBLE_SIM:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_eligible_sim)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Unlike the SIM-switch case, this callback runs after the
                                    // dismiss call.
                                    if (mOnNetworkChangeListener != null)
                                        mOnNetworkChangeListener.onNetworkChanged();

                                }
                            });

                    AlertDialog eligibleSimDialog = alert.create();
                    eligibleSimDialog.show();

                    break;
                // Not cancelable: OK only closes the dialog, while Close tears the SDK down and
                // finishes the activity.
                case Constants.CASE_NON_ELIGIBLE_SIM:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_non_eligible_sim)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    InfinitySdk.getSdk().tearDownSdk();
                                    dialog.dismiss();
                                    InfinitySdk.getSdk().getActivity().finish();
                                }
                            });

                    AlertDialog nonEligibleSimDialog = alert.create();
                    nonEligibleSimDialog.show();
                    break;
                // Same buttons as the non-eligible SIM case, but this one can also be dismissed
                // with back.
                case Constants.CASE_NON_ELIGIBLE_SIM_ON_DOWNLOADING_MANIFEST:
                    alert = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity());
                    alert.setMessage(R.string.case_non_eligible_sim_on_downloading_manifest)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    InfinitySdk.getSdk().tearDownSdk();
                                    dialog.dismiss();
                                    InfinitySdk.getSdk().getActivity().finish();
                                }
                            });

                    AlertDialog nonEligibleSimOnDownloadDialog = alert.create();
                    nonEligibleSimOnDownloadDialog.show();
                    break;
                // Builds a summary of the best campaign followed by one line for each other
                // campaign, then shows it only if the guard below allows.
                case Constants.CASE_QUOTA_CHECK:

                    campaign = InfinitySdk.getSdk().getBestCampaign();
                    // Falls back to the plan's data allocation for the current operator when the
                    // campaign has no usage record.
                    Long dataLimit = campaign.getUsage() != null ? Long.valueOf(campaign.getUsage().getLimit()) : Long.valueOf(InfinitySdk.getSdk().getBestCampaign().getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDataAllocated());
                    endDate = InfinitySdk.getSdk().getBestCampaign().getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();

                    SimpleDateFormat samSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String ed2;
                    try {
                        ed2 = sdf2.format(samSdf.parse(endDate));
                    } catch (ParseException ex) {
                        Log.d(TAG, "exception at 401 : " + ex.getMessage());
                        Crashlytics.logException(ex);
                        // A null expiry is printed as "Expiry: null" in the message.
                        ed2 = null;
                    }
                    String messageOutOfPolicy = "Welcome FreeG user!\n" + "Campaign " + campaign.getCmpId() + " with free access to " + context.getString(R.string.app_name) + " is now active on your device.\n" + "Data Limit: " + limitMb + "MB\n" + "Data Remaining:  " + quotaMb + "MB\n" + "Expiry: " + ed2 + "\n\n" + "FreeG notification indicates that you are incurring no data charges. Click on the notification for more details regarding the campaign and data consumed.\n";
                    listOfCampaigns = new ArrayList<String>();
                    // Each campaign whose id differs case-insensitively from the best one adds a
                    // line to the message.
                    for (int i = 0; i < InfinitySdk.getSdk().getAllCampaigns().size(); i++) {
                        if (!InfinitySdk.getSdk().getAllCampaigns().get(i).getCmpId().equalsIgnoreCase(campaign.getCmpId())) {
                            Campaign otherCampaign = InfinitySdk.getSdk().getAllCampaigns().get(i);
                            Long limit = otherCampaign.getUsage() != null ? Long.valueOf(otherCampaign.getUsage().getLimit()) : Long.valueOf(InfinitySdk.getSdk().getAllCampaigns().get(i).getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDataAllocated());
                            String ddate2 = InfinitySdk.getSdk().getAllCampaigns().get(i).getPlans().get(InfinitySdk.getSdk().getOperatorName()).getDdate();
                            try {
                                ddate2 = sdf2.format(samSdf.parse(ddate2));
                            } catch (ParseException ex) {
                                Crashlytics.logException(ex);
                                ddate2 = null;
                            }
                            // The limit here is shown in whole megabytes through long division, so
                            // 10485760 bytes shows as 10 and 5767168 shows as 5.
                            messageOutOfPolicy += "\n" + otherCampaign.getCmpId() + " , Limit : " + limit / 1024 / 1024 + " MB, Expiry : " + ddate2;
                            listOfCampaigns.add(otherCampaign.getCmpId());
                        }

                    }
                    // only one out-of-policy dialog is shown at a time
                    if (dialogShown && alertDialog != null) {
                       return;

                    }
                        // Set before the dialog is built, and cleared only by the Continue and
                        // Stop FreeG buttons.
                        dialogShown = true;
                    // Built with create() and setButton instead of builder calls so that the
                    // dialog object is kept in alertDialog, which the guard above checks.
                    alertDialog = new AlertDialog.Builder(InfinitySdk.getSdk().getActivity()).create();
                    alertDialog.setMessage(messageOutOfPolicy);
                    // Not cancelable, so dialogShown can only go back to false through one of the
                    // two buttons.
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Continue", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialogShown = false;
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop FreeG", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            InfinitySdk.getSdk().tearDownSdk();

                            dialog.dismiss();
                            dialogShown = false;
                        }
                    });

                    // Only the Stop FreeG button tears the SDK down; Continue just closes the
                    // dialog and clears the flag.
                    alertDialog.show();

                    break;

                default:
                    break;
            }
        } else
            Log.d(TAG, "Filtering Done in broadCast");
    }
}
