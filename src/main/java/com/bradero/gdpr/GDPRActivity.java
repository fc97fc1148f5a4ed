/*
 * Shows one of three non-cancelable GDPR dialogs and returns the player's answer to the calling
 * activity as a result code. onCreate picks the dialog from the GDPRActivityEnum obtained from the
 * launching intent. Each button handler may record the choice through GDPRStorage, sets one of the
 * result codes declared here and finishes the activity.
 */
package com.bradero.gdpr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GDPRActivity extends AppCompatActivity {
    public static final int GDPR_ACTIVITY_CODE = 1;
    /**
     * Result codes handed back through setResult, one per dialog outcome; the caller has to match
     * these exact values.
     */
    public static int GDPR_CONSENT_OK = 0;
    public static int GDPR_CONSENT_NOK = 1;
    public static int GDPR_OPT_OUT_OK = 2;
    public static int GDPR_OPT_OUT_NOK = 3;
    public static int GDPR_ASK_AGAIN_OK = 4;

    private static final String TAG = "GDPRActivity";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);

        // Each create method shows its dialog and returns at once, and the activity stays open
        // until a button handler finishes it.
        GDPRActivityEnum gdprActivity =  GDPRActivityEnum.detachFrom(getIntent());
        switch (gdprActivity){
            case GDPR_CONSENT:
                createGDPRConsent();
                break;
            case GDPR_OPT_OUT:
                createGDPROptOut();
                break;
            case GDPR_ASK_AGAIN:
                createGDPRAskAgain();
                break;
        }
    }

    private void createGDPRConsent(){
        // Linkify.ALL turns web addresses, emails and the other patterns it covers into clickable
        // spans in the message.
        SpannableString text = new SpannableString(getText(R.string.gdpr_consent_message));
        Linkify.addLinks(text, Linkify.ALL);

        // Wrapping the activity in Holo Light gives the dialog that look whatever the activity's
        // own theme is.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
        // It has a single button and is not cancelable, so back presses and outside touches do
        // nothing, and the activity ends only when the player agrees.
        AlertDialog alertDialog = new AlertDialog.Builder(themedContext)
                .setTitle(R.string.gdpr_consent_title)
                .setMessage(text)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.agree,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Consent is stored before the result is sent, so validate returns
                                // true on the next check even if the caller ignores the result.
                                GDPRStorage.setGdprConsent(getApplicationContext(), true);
                                Log.d(TAG, "[GDPR][GDPRActivity] Player pressed Agree");
                                Intent intent = new Intent();
                                setResult(GDPR_CONSENT_OK, intent);
                                finish();
                            }}
                )
                .setCancelable(false)
                .show();

        // The message view exists only after show(); LinkMovementMethod is what makes the
        // linkified spans respond to taps.
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void createGDPROptOut(){
        SpannableString text = new SpannableString(getText(R.string.gdpr_optout_message));
        Linkify.addLinks(text, Linkify.ALL);

        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
        // Two buttons: agreeing stores false consent, while declining leaves storage as it was,
        // and each returns an EXTRA_TEXT tag with its code.
        AlertDialog alertDialog = new AlertDialog.Builder(themedContext)
                .setTitle(R.string.gdpr_optout_title)
                .setMessage(text)
                .setIcon(android.R.drawable.ic_delete)
                .setPositiveButton(R.string.agree_opt_out,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Storing false makes validate ask for consent again on its next
                                // check.
                                GDPRStorage.setGdprConsent(getApplicationContext(), false);

                                Log.d(TAG, "[GDPR][GDPRActivity] Player wants to Opt-Out!");

                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_TEXT, "OPT-OUT");
                                setResult(GDPR_OPT_OUT_OK, intent);
                                finish();
                            }}
                )
                .setNegativeButton(R.string.disagree_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Declining writes nothing, so only the result code and the
                                // CANCEL-OPT-OUT tag tell the caller what happened.
                                Log.d(TAG, "[GDPR][GDPRActivity] Player pressed Disagree when opt-out");
                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_TEXT, "CANCEL-OPT-OUT");
                                setResult(GDPR_OPT_OUT_NOK, intent);
                                finish();
                            }}
                )
                .setCancelable(false)
                .show();

        // Dialog buttons exist only after show(); the opt-out confirmation is colored red.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setTextColor(Color.RED);
        TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The message is plain text without links, and nothing is written to GDPRStorage, so what
     * GDPR_ASK_AGAIN_OK leads to is up to the caller.
     */
    private void createGDPRAskAgain(){
        ContextThemeWrapper themedContext = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);
        new AlertDialog.Builder(themedContext)
                .setTitle(R.string.gdpr_consent_title)
                .setMessage(R.string.disagree_optIn)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.agree,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                setResult(GDPR_ASK_AGAIN_OK, intent);
                                finish();
                            }}
                )
                .setCancelable(false)
                .show();
    }
}
