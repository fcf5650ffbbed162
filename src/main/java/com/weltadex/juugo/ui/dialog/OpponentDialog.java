/*
 * Non-cancelable end-of-match dialog that shows a result icon, user and opponent chat bubbles, and
 * an optional match title. setContentView must run before any other method here, because they all
 * use the views it looks up, and several of those views are used without a null guard. One second
 * after the dialog appears, if chat is enabled, both bubbles become visible and the opponent
 * bubble gets a random line chosen by the outcome given to setResult. The checkbox reveals a title
 * field filled from GameDatabase's match count, and getMatchTitle reads that field back.
 */
package com.weltadex.juugo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.domain.dao.GameDatabase;
import com.weltadex.juugo.domain.model.MatchState;

public class OpponentDialog extends Dialog {

    private Button yesButton;
    private Button noButton;
    private TextView titleView;
    private ImageView iconView;
    private CheckBox checkBox;
    private EditText matchTitleView;
    private ImageView userIconView;
    private ImageView oppoIconView;
    private TextView userMsgView;
    private TextView oppoMsgView;
    private ViewGroup userWinMsg;
    private ViewGroup oppoWinMsg;
    /**
     * Written by setResult and read one second after showing to choose which message set the
     * opponent draws from.
     */
    private boolean userWin;
    /**
     * On by default. Set it false before showing to keep the automatic bubble reveal from
     * happening.
     */
    private boolean chatEnabled = true;

    public OpponentDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);

        setupWindow();
    }

    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.dialog_animation);

        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // code such as its own button handlers.
        setCancelable(false);
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);

        titleView = findViewById(R.id.title);
        iconView = findViewById(R.id.icon);
        checkBox = findViewById(R.id.checkBox1);
        matchTitleView = findViewById(R.id.match_title);
        yesButton = findViewById(R.id.yes);
        noButton = findViewById(R.id.no);
        userIconView = findViewById(R.id.user_icon);
        oppoIconView = findViewById(R.id.oppo_icon);
        userMsgView = findViewById(R.id.user_msg);
        oppoMsgView = findViewById(R.id.oppo_msg);
        userWinMsg = findViewById(R.id.win_msg_user);
        oppoWinMsg = findViewById(R.id.win_msg_oppo);
        // INVISIBLE rather than GONE keeps the bubbles' space in the layout, so nothing shifts
        // when they appear later.
        userWinMsg.setVisibility(View.INVISIBLE);
        oppoWinMsg.setVisibility(View.INVISIBLE);
        matchTitleView.setVisibility(View.GONE);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Gives the same default as MatchDialog: the match_ string plus the stored
                    // match count plus one.
                    matchTitleView.setText(getContext().getString(R.string.match_) + (GameDatabase.getInstance(getContext()).getMatchCount() + 1));
                    matchTitleView.setVisibility(View.VISIBLE);
                } else {
                    matchTitleView.setVisibility(View.GONE);
                }
            }
        });

        setOnShowListener(new  DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // The new Handler is bound to the thread running onShow. The reveal runs every
                // time the dialog is shown, one second afterwards.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (chatEnabled) {
                            // Both bubbles are shown, but only the opponent text is set here; the
                            // user text keeps whatever setUserMessage put there.
                            userWinMsg.setVisibility(View.VISIBLE);
                            oppoWinMsg.setVisibility(View.VISIBLE);
                            // A Lose, a Draw, or no setResult call at all leaves userWin false, so
                            // the opponent draws from win_chat_messages; only a user win uses
                            // lose_chat_messages.
                            if (!userWin) {
                                String[] msgs =  getContext().getResources().getStringArray(R.array.win_chat_messages);
                                // Math.random() is below 1, so the index falls from 0 to length -
                                // 1; for example, 5 messages and 0.73 give index 3.
                                int msgId = (int) (Math.random() * msgs.length);
                                oppoMsgView.setText(msgs[msgId]);
                            } else {
                                String[] msgs =  getContext().getResources().getStringArray(R.array.lose_chat_messages);
                                int msgId = (int) (Math.random() * msgs.length);
                                oppoMsgView.setText(msgs[msgId]);
                            }
                        }
                    }
                }, 1000);
            }

        });
    }

    public void showDelayed(long delayMillis) {
        // Each call posts on a handler bound to the calling thread. Hiding the bubbles and
        // enabling the yes button just before show() makes a reused dialog start in the same state
        // each time it appears.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                oppoWinMsg.setVisibility(View.INVISIBLE);
                userWinMsg.setVisibility(View.INVISIBLE);
                yesButton.setEnabled(true);
                show();
            }
        }, delayMillis);
    }

    public void setResult(MatchState result) {
        // A null result makes the switch throw. InProgress sets no icon and leaves the current one
        // in place.
        userWin = (result == MatchState.Win);
        switch (result) {
            case Draw:
                iconView.setImageResource(R.drawable.ic_draw_game);
                break;
            case Win:
                iconView.setImageResource(R.drawable.ic_win);
                break;
            case Lose:
                iconView.setImageResource(R.drawable.ic_lose);
                break;
        }
    }

    public void setOppoMessage(int msg) {
        // The bubble appears at once. If chat is enabled and the dialog is shown afterwards, the
        // one-second reveal replaces this text with a random line.
        oppoWinMsg.setVisibility(View.VISIBLE);
        oppoMsgView.setText(msg);
    }

    public void setOppoMessage(String msg) {
        oppoWinMsg.setVisibility(View.VISIBLE);
        oppoMsgView.setText(msg);
    }

    public void setUserMessage(int msg) {
        userWinMsg.setVisibility(View.VISIBLE);
        userMsgView.setText(msg);
    }

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * String overload alongside Dialog's resource-id setTitle, writing into the same layout view.
     */
    public void setTitle(String text) {
        titleView.setText(text);
    }

    public Button getYesButton() {
        return yesButton;
    }

    public void resetCheckBox() {
        // If the box was checked, unchecking it runs the listener, which hides the title field
        // again.
        checkBox.setChecked(false);
    }

    public String getMatchTitle() {
        // Returns the field's text even when the field is hidden. The default text is set only
        // when the box gets checked.
        return matchTitleView.getText().toString();
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }
}
