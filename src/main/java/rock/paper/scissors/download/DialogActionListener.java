package rock.paper.scissors.download;

import android.view.View;

import com.single.mod.download.ui.MainActivity;

/**
 * The error dialog's button: closes the dialog when asked to, then runs the button's action.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final ButtonClickListener action;
    public final boolean dismiss;

    public DialogActionListener(MainActivity activity, ButtonClickListener action, boolean dismiss) {
        this.activity = activity;
        this.action = action;
        this.dismiss = dismiss;
    }

    @Override
    public final void onClick(View view) {
        if (dismiss) {
            activity.privacyDialog.dismiss();
        }
        action.onClick(view);
    }
}
