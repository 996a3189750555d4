/*
 * Builds a full-screen native overlay in the constructor: a centred vertical column holding a
 * title, a body and a button, with the overlay visible but the button hidden. show fills in the
 * texts, wires the button to the given Function0 (such as MessageButtonAction) and makes the
 * button and the overlay visible. Nothing in this class hides the overlay again.
 */
package app.sync;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

import webkitboundary.Compat;

/**
 * The native status overlay above the WebView: blank while the first page loads, or a message
 * with a title, a body and one action button. It takes every touch while it is shown.
 */
public final class MessageView extends FrameLayout {
    public final TextView titleView;
    public final TextView bodyView;
    public final Button button;

    public MessageView(Context context) {
        super(context);
        // The background comes from the theme's colorBackground attribute, so the overlay fully
        // covers the WebView beneath it in either light or dark themes.
        setBackgroundColor(Compat.resolveColor(context, android.R.attr.colorBackground));
        setClickable(true);
        // Converts 24 dp to pixels for the current screen; for example, density 2.0 gives pad = 48
        // px.
        int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        bodyView = new TextView(context);
        bodyView.setGravity(Gravity.CENTER);
        // The body gets half the padding above it and the full padding below it, so with pad 48 it
        // sits 24 px under the title and 48 px above the button.
        bodyView.setPadding(0, pad / 2, 0, pad);
        button = new Button(context);
        // The button stays hidden until show supplies a label and an action, so the blank loading
        // state shows no button.
        button.setVisibility(View.GONE);
        column.addView(titleView);
        column.addView(bodyView);
        column.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The column spans the full width and wraps its height, and Gravity.CENTER centres it
        // vertically in the overlay.
        addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows the message; the button runs {@code action}. */
    public void show(String title, String body, String buttonLabel, Function0<?> action) {
        titleView.setText(title);
        bodyView.setText(body);
        button.setText(buttonLabel);
        // Each call replaces the previous click listener, so only the action from the latest show
        // runs.
        button.setOnClickListener(v -> action.invoke());
        button.setVisibility(View.VISIBLE);
        setVisibility(View.VISIBLE);
    }
}
