/*
 * Modal full-screen dialog that shows a centred white rounded card with a title, a message, a
 * divider and a confirm button. Title, message, button text and click listener assigned before
 * onCreate wait in public fields. onCreate copies them into the views and clears them. After
 * creation, setTitle updates the title view directly, but changes to the other pending fields have
 * no effect.
 */
package rock.paper.scissors.download;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

public final class PrivacyPolicyDialog extends Dialog {
    /**
     * Null until onCreate builds it.
     */
    public TextView confirmButton;
    /**
     * Title set before onCreate waits here, is applied to titleView when it is built, then
     * cleared.
     */
    public CharSequence titleText;
    public TextView titleView;
    /**
     * Pending message; copied into messageView in onCreate and then set to null.
     */
    public CharSequence messageText;
    public TextView messageView;
    public CharSequence buttonText;
    /**
     * Attached to the button only in onCreate, so assigning it later does nothing.
     */
    public View.OnClickListener buttonClickListener;
    /**
     * The white rounded card that holds every child view.
     */
    public LinearLayout contentLayout;

    public PrivacyPolicyDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user cannot dismiss the dialog by tapping outside it or pressing back.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // Must run before setContentView at the end of this method, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Display cutout modes exist from API 28; the helper edits the attributes, which are then
        // written back to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            DisplayCutoutHelper.applyCutoutMode(lp);
            getWindow().setAttributes(lp);
        }

        // Hides the status bar; the flags below also hide the navigation bar, and sticky immersive
        // lets swiped-in bars hide again by themselves.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        {
            Window window = getWindow();
            Objects.requireNonNull(window);
            {
                // The window fills the screen with no dimming and a transparent decor, so only the
                // centred card is visible over what lies beneath.
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
                attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
                attributes.dimAmount = 0.0f;
                getWindow().setAttributes(attributes);
                getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            }

        }

        // Transparent root; the card is centred inside it.
        FrameLayout outerLayout = new FrameLayout(getContext());
        outerLayout.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));

        FrameLayout.LayoutParams outerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outerParams.gravity = Gravity.CENTER;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        // The radius is 8dp converted to pixels for the current density, for example 16px at
        // density 2.0.
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics()));
        background.setColor(getContext().getResources().getColor(android.R.color.white));
        contentLayout.setBackground(background);

        // The card is a fixed 300dp wide (900px at density 3.0) whatever the screen width; its
        // height wraps its children.
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getContext().getResources().getDisplayMetrics());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                desiredWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.gravity = Gravity.CENTER;
        outerLayout.addView(contentLayout, contentParams);


        titleView = new TextView(getContext());
        titleView.setTextSize(16);
        // Built-in default title, replaced just below if a title was set before creation.
        titleView.setText("隐私政策指引");
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(Color.parseColor("#333333"));
        // A pending title wins over the default.
        if (titleText != null) {
            titleView.setText(titleText);
            titleText = null;
        }
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        titleParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        titleParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        contentLayout.addView(titleView, titleParams);


        messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setTextSize(14);
        // Adds 22 raw pixels, not dp, between lines, with a multiplier of 1.
        messageView.setLineSpacing(22.0f, 1.0f);
        messageView.setTextColor(Color.parseColor("#666666"));
        // With no pending message the view stays empty; there is no default text.
        if (messageText != null) {
            messageView.setText(messageText);
            messageText = null;
        }

        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        messageParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        messageParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        contentLayout.addView(messageView, messageParams);

        // One-dp divider across the full card width, 24dp below the message.
        View lineView = new View(getContext());
        lineView.setBackgroundColor(Color.parseColor("#EEEEEE"));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics())
        );
        lineParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
        contentLayout.addView(lineView, lineParams);

        confirmButton = new TextView(getContext());
        confirmButton.setTextSize(14);
        confirmButton.setTextColor(Color.parseColor("#1383EB"));
        // Reuses the title's typeface in bold.
        confirmButton.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        confirmButton.setGravity(Gravity.CENTER);
        // There is no default label, so without pending text the button is blank.
        if (buttonText != null) {
            confirmButton.setText(buttonText);
            buttonText = null;
        }
        // Without a pending listener, clicking the button does nothing.
        if (buttonClickListener != null) {
            confirmButton.setOnClickListener(buttonClickListener);
            buttonClickListener = null;
        }

        // The button spans the card width and is 50dp tall, directly under the divider.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()));
        contentLayout.addView(confirmButton, buttonParams);
        // The root is attached last, after all window setup and child views, so
        // requestWindowFeature above takes effect.
        setContentView(outerLayout, outerParams);
    }

    @Override
    public final void setTitle(CharSequence title) {
        // Before onCreate the view is null, so the title is stored for creation; afterwards the
        // view changes at once. Dialog's own setTitle is never called.
        if (titleView == null) {
            this.titleText = title;
       } else {
            titleView.setText(title);
        }
    }
}
