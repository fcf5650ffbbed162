/*
 * Reusable themed dialog that can be filled from several layouts. setContentView looks up the
 * title, body, icon, checkbox, match-title field and yes/no buttons, hides the icon and
 * match-title field, and wires the checkbox. When the box is checked, the title field shows a
 * default name built from the stored match count in GameDatabase. Calls that would fail on a view
 * the layout lacks are wrapped, so layouts without some of these views still load. showDelayed
 * posts a show through a handler that holds the dialog only weakly.
 */
package com.weltadex.juugo.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.domain.dao.GameDatabase;

import java.lang.ref.WeakReference;

public class MatchDialog extends Dialog {

    private Button yesButton;
    private Button noButton;
    private TextView titleView;
    private TextView bodyView;
    private ImageView iconView;
    private CheckBox checkBox;
    private EditText matchTitleView;

    /**
     * Handler's no-argument constructor binds it to the Looper of the thread that constructs the
     * dialog.
     */
    private final DelayHandler handler = new DelayHandler();
    /**
     * Holds the dialog only weakly, so a pending post does not keep a discarded dialog alive.
     */
    private final DelayedShowRunnable delayedShow = new DelayedShowRunnable(this);

    public MatchDialog(Context context) {
        super(context, R.style.AppTheme_Dialog);

        setupWindow();
    }

    private void setupWindow() {
        // Must run before any content is set, because Android rejects requestWindowFeature after
        // that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.dialog_animation);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        titleView = findViewById(R.id.title);
        bodyView = findViewById(R.id.body);
        iconView = findViewById(R.id.icon);
        checkBox = findViewById(R.id.checkBox1);
        matchTitleView = findViewById(R.id.match_title);

        try {
            yesButton = findViewById(R.id.yes);
        } catch (Exception e) {
            // irrelevant
        }

        try {
            noButton = findViewById(R.id.no);
        } catch (Exception e) {
            // irrelevant
        }

        try {
            // If the layout has no icon view, this call throws a NullPointerException, which the
            // catch absorbs; the same holds for the next two blocks.
            iconView.setVisibility(View.GONE);// may not be used for some dialogs
        } catch (Exception e) {
            // irrelevant
        }

        try {
            matchTitleView.setVisibility(View.GONE);
        } catch (Exception e) {
        }

        try {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // The text is the match_ string followed by the stored match count plus
                        // one; for example, four stored matches give the suffix 5. Each check
                        // walks the whole Match table on this thread.
                        matchTitleView.setText(getContext().getString(R.string.match_) + (GameDatabase.getInstance(getContext()).getMatchCount() + 1));
                        matchTitleView.setVisibility(View.VISIBLE);
                    } else {
                        matchTitleView.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    public void showDelayed(long delayMillis) {
        // If the dialog has been garbage-collected before the delay ends, the runnable finds null
        // and nothing is shown.
        handler.postDelayed(delayedShow, delayMillis);
    }

    @Override
    public void setTitle(int resId) {
        // Writes into the layout's own title view, since the window title is turned off.
        // setContentView must have run first.
        titleView.setText(resId);
    }

    public void setBodyText(int resId) {
        bodyView.setText(resId);
    }

    public Button getYesButton() {
        // Null when the layout has no yes view.
        return yesButton;
    }

    public Button getNoButton() {
        return noButton;
    }


    static class DelayedShowRunnable implements Runnable {

        private WeakReference<MatchDialog> dialogRef;

        public DelayedShowRunnable(MatchDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void run() {
            MatchDialog dialog = dialogRef.get();
            if(dialog != null) {
                dialog.show();
            }
        }
    }

    static class DelayHandler extends Handler {

    }
}
