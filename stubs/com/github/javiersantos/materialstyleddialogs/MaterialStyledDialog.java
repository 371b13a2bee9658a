/*
 * The Builder only stores what its setters are given, and show() builds every view in code from
 * those values: the header, title, description and buttons, with padding of 16dp scaled by screen
 * density (32px at density 2). It also asks for a window with no title before setting the content
 * view, then shows the dialog and returns it.
 */
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

/**
 * Replacement for the styled-dialog library: a dialog with a coloured header holding the icon
 * (Style.HEADER_WITH_ICON), then the title, the description and the two buttons. The positive
 * button runs the onPositive callback with DialogAction.POSITIVE, and either button closes it.
 */
public class MaterialStyledDialog {
    public static class Builder {
        private final Context context;
        private String title;
        private String description;
        private int headerColor;
        private int icon;
        private Style style;
        private int positiveText;
        private int negativeText;
        private MaterialDialog.SingleButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            headerColor = colorRes;
            return this;
        }

        public Builder setIcon(int drawableRes) {
            icon = drawableRes;
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setPositiveText(int stringRes) {
            positiveText = stringRes;
            return this;
        }

        public Builder setNegativeText(int stringRes) {
            negativeText = stringRes;
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(context);
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            LinearLayout header = new LinearLayout(context);
            header.setPadding(padding, padding, padding, padding);
            header.setBackgroundColor(ContextCompat.getColor(context, headerColor));
            if (style == Style.HEADER_WITH_ICON) {
                ImageView iconView = new ImageView(context);
                iconView.setImageResource(icon);
                header.addView(iconView);
            }
            content.addView(header);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(20);
            titleView.setPadding(padding, padding, padding, 0);
            content.addView(titleView);

            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setPadding(padding, padding, padding, padding);
            content.addView(descriptionView);

            LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(Gravity.END);
            buttons.addView(button(negativeText, view -> dialog.dismiss()));
            buttons.addView(button(positiveText, view -> {
                if (onPositive != null) {
                    onPositive.onClick(dialog, DialogAction.POSITIVE);
                }
                dialog.dismiss();
            }));
            content.addView(buttons);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content);
            dialog.show();
            return dialog;
        }

        private Button button(int text, View.OnClickListener listener) {
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(listener);
            return button;
        }
    }
}
