/*
 * Shows a help screen with one button per HelpType and sends the tapped type's name to LiveService
 * through a LiveHelpController. On a successful send the controller's callback hides the button
 * list and shows the result view. On failure the buttons stay visible, so the user can tap again.
 * The controller binds in onCreate and is unbound in onDestroy, and both exit buttons only finish
 * the activity.
 */
package com.telvolor.android.livesdk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

public class LiveHelpActivity extends FragmentActivity implements LiveHelpController.Listener {

    /**
     * Each constant's name() is the string sent to the service, so renaming a constant changes
     * what the request carries.
     */
    enum HelpType {
        CANT_JOIN,
        NO_TEACHER,
        CANT_SEE_TOPIC,
        CANT_HEAR,
    }

    private ScrollView helpResultScrollview;
    private LiveHelpController controller;
    private ScrollView helpButtonsScrollview;

    @Override
    public void onSentHelpRequest(boolean success) {
        Log.i("senthelp", success ? "yes" : "no");
        if (success) {
            // Switch to help result view
            helpButtonsScrollview.setVisibility(View.GONE);
            helpResultScrollview.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinding here stops further service connections. A result that arrives later only
        // reaches this activity if the controller's soft reference still holds it.
        controller.doUnbindService();
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setNunitoFont(this);
        setContentView(R.layout.activity_live_help);
        // The controller starts binding to the service here. Taps made before the connection
        // completes are held by the controller and sent once it connects.
        controller = new LiveHelpController(this, this);

        ViewGroup parent = findViewById(R.id.helpButtonContainer);
        // Each button is inserted at index 0, above any earlier children, so the buttons show in
        // reverse enum order: CANT_HEAR first and CANT_JOIN last.
        for (final HelpType type : HelpType.values()) {
            Button button = new Button(this);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click listener captures its own final loop variable, so every button
                    // sends its own type.
                    controller.sendHelpRequest(type.toString());
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            // Only a bottom margin is set, which spaces the stacked buttons.
            params.setMargins(0,0,0, (int) getResources().getDimension(R.dimen.kzl_margin_xsmall));
            button.setLayoutParams(params);
            int labelRes;
            switch (type) {
                case CANT_JOIN:
                    labelRes = R.string.help_cant_enter_course_page;
                    break;
                case CANT_HEAR:
                    labelRes = R.string.help_cant_hear_teacher;
                    break;
                case NO_TEACHER:
                    labelRes = R.string.help_no_teacher;
                    break;
                case CANT_SEE_TOPIC:
                    labelRes = R.string.help_no_contents;
                    break;
                default:
                    // Every current constant has a label. A constant added without a case makes
                    // onCreate throw an Error.
                    throw new Error("HelpType not handled.");
            }
            button.setText(labelRes);
            parent.addView(button, 0);
        }

        Button vButton = findViewById(R.id.helpExitB);
        vButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // onSentHelpRequest uses these two views, and a result can only come from a click, which
        // cannot happen until onCreate has finished.
        helpButtonsScrollview = findViewById(R.id.helpButtonsScrollview);
        helpResultScrollview = findViewById(R.id.helpResultScrollview);

        Button vButtonResult = findViewById(R.id.helpResultB);
        vButtonResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
