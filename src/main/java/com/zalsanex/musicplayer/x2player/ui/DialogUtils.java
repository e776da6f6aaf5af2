/*
 * Builds and shows the app's custom modal dialogs: a text prompt, a list picker with a create
 * button, a rating prompt, two-button boxes with caller-supplied or layout-default labels, and a
 * three-button box. Every show method follows the same path: it creates a Dialog with the theme
 * read from shared preferences, removes the title bar, makes the window background transparent,
 * applies the animation style, inflates a layout, fills its views, wires listeners and shows the
 * dialog. Each listener dismisses the dialog before invoking its callback. Any callback may be
 * null, in which case the action only closes the dialog. Results return solely through the
 * callback interfaces at the bottom; no method returns a value.
 */
package com.zalsanex.musicplayer.x2player.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.R;

import java.util.ArrayList;

public class DialogUtils {

    /**
     * Returns at once after showing the prompt; the outcome arrives later on the UI thread, with
     * OK handing back the trimmed text and Cancel only reporting the cancellation.
     */
    public static void showEditTextDialog(final Context context, String title, String hint, final TextEnteredCallback textEnteredCallback, final CancelCallback cancelCallback) {

        // With a stored theme value of 0, the Dialog constructor falls back to the context's
        // default dialog theme.
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background leaves only the layout's own backgrounds visible around
        // the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Animations are set on the window attributes before show, which is when the enter
        // animation is used.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.playlist_utils_dialog_2);

        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        // Pre-Lollipop devices get a separate compat drawable for the title strip. The same branch
        // recurs in every dialog here; the list dialog applies it to its header container instead
        // of the title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleText.setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            titleText.setBackgroundResource(R.drawable.rectangle_top);
        }
        titleText.setText(title);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok);
        final TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
        final EditText editText = (EditText) dialog.findViewById(R.id.edit_text);
        // Text colour is forced to black whatever the dialog theme is.
        editText.setTextColor(Color.BLACK);
        editText.setHint(hint);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means any dialog the callback opens is not layered over this
                // one.
                dialog.dismiss();
                // Input of only spaces arrives as an empty string; no emptiness check happens
                // here.
                if (textEnteredCallback != null)
                    textEnteredCallback.onTextEntered(editText.getText().toString().trim());
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing Back closes the dialog without reaching cancelCallback; only this
                // button fires it.
                dialog.dismiss();
                if (cancelCallback != null)
                    cancelCallback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Item taps report the tapped position, which is the index into list, and the image button
     * reports a create request; both close the dialog first.
     */
    public static void showListDialog(Context context, String title, String emptyText, ArrayList<String> list, final ItemSelectedCallback itemSelectedCallback, final CreateCallback createCallback) {
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Requests a fixed width of 100 pixels and a height that wraps the content.
        dialog.getWindow().setLayout(100, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.playlist_utils_dialog_1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog.findViewById(R.id.rl).setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            dialog.findViewById(R.id.rl).setBackgroundResource(R.drawable.rectangle_top);
        }
        ListView listView = (ListView) dialog.findViewById(R.id.list);
        ImageButton fab = (ImageButton) dialog.findViewById(R.id.create_playlist);
        TextView emptyTextView = (TextView) dialog.findViewById(R.id.text_empty);
        emptyTextView.setText(emptyText);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        titleText.setText(title);
        // An empty list hides the ListView and shows emptyText instead. No adapter is attached
        // then, so the item listener below never fires.
        if (list.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else
            listView.setAdapter(new ArrayAdapter<String>(context, R.layout.simple_dialog_list_item, list));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                if (itemSelectedCallback != null)
                    itemSelectedCallback.onItemSelected(position);
            }
        });
        // Closing here before createCallback lets a follow-up dialog, such as the name prompt
        // PlaylistUtils opens, take this one's place.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (createCallback != null)
                    createCallback.onCreate();
            }
        });
        dialog.show();
    }

    /**
     * OK reports whether the checkbox is ticked. Releasing a touch on the rating bar closes the
     * dialog and reports the touch instead.
     */
    public static void showRatingDialog(Context context, String title, String message, final CheckedCallback checkedCallback, final TouchCallback touchCallback) {
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.play_utils_dialog_4);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok);
        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar);
        // Rating starts at zero each time the dialog is built.
        ratingBar.setRating(0f);
        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.chkbox);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleText.setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            titleText.setBackgroundResource(R.drawable.rectangle_top);
        }
        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        titleText.setText(title);
        messageText.setText(message);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (checkedCallback != null)
                    checkedCallback.onChecked(checkBox.isChecked());
            }
        });
        // Because onTouch returns true for every event, the RatingBar's own touch handling never
        // runs and the shown rating stays at zero; only the release matters.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only ACTION_UP acts, so a tap or drag that ends in a release gives one dismiss
                // and one touchCallback call.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    dialog.dismiss();
                    if (touchCallback != null)
                        touchCallback.onTouched();
                }
                return true;
            }
        });
        // Back closes this dialog without calling either callback.
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Buttons map in order to the callbacks: button_one to firstButtonCallback, button_two to
     * secondButtonCallback, button_three to thirdButtonCallback. The locals okBtn and cancelBtn
     * are simply the first and second buttons.
     */
    public static void showThreeButtonDialog(Context context, String title, String message, String firstButton, String secondButton, String thirdButton, final FirstButtonCallback firstButtonCallback, final SecondButtonCallback secondButtonCallback, final ThirdButtonCallback thirdButtonCallback) {
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.playlist_utils_dialog_4);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.button_one);
        okBtn.setText(firstButton);
        final TextView cancelBtn = (TextView) dialog.findViewById(R.id.button_two);
        cancelBtn.setText(secondButton);
        final TextView thirdBtn = (TextView) dialog.findViewById(R.id.button_three);
        thirdBtn.setText(thirdButton);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleText.setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            titleText.setBackgroundResource(R.drawable.rectangle_top);
        }
        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        titleText.setText(title);
        messageText.setText(message);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (firstButtonCallback != null)
                    firstButtonCallback.onFirstButton();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (secondButtonCallback != null)
                    secondButtonCallback.onSecondButton();
            }
        });
        thirdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (thirdButtonCallback != null)
                    thirdButtonCallback.onThirdButton();
            }
        });
        dialog.show();
    }

    /**
     * Two-button confirm dialog whose button labels come from the caller; each button closes it
     * and fires its own callback.
     */
    public static void showOkCancelDialog(Context context, String title, String message, String okButton, String cancelButton, final OkCallback okCallback, final CancelCallback cancelCallback) {
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.playlist_utils_dialog_3);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok);
        okBtn.setText(okButton);
        final TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
        cancelBtn.setText(cancelButton);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleText.setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            titleText.setBackgroundResource(R.drawable.rectangle_top);
        }
        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        titleText.setText(title);
        messageText.setText(message);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okCallback != null)
                    okCallback.onOk();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelCallback != null)
                    cancelCallback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * Same layout and wiring as showOkCancelDialog, but the buttons keep the labels the layout
     * defines.
     */
    public static void showMessageDialog(Context context, String title, String message, final OkCallback okCallback, final CancelCallback cancelCallback) {
        final Dialog dialog = new Dialog(context, getDialogTheme(context));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogTheme;
        dialog.setContentView(R.layout.playlist_utils_dialog_3);
        final TextView okBtn = (TextView) dialog.findViewById(R.id.ok);
        final TextView cancelBtn = (TextView) dialog.findViewById(R.id.cancel);
        TextView titleText = (TextView) dialog.findViewById(R.id.title);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            titleText.setBackgroundResource(R.drawable.rectangle_top_compat);
        } else {
            titleText.setBackgroundResource(R.drawable.rectangle_top);
        }
        TextView messageText = (TextView) dialog.findViewById(R.id.message);
        titleText.setText(title);
        messageText.setText(message);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (okCallback != null)
                    okCallback.onOk();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelCallback != null)
                    cancelCallback.onCancel();
            }
        });
        dialog.show();
    }

    /**
     * If "theme_dialog" was never stored, this returns 0.
     */
    private static int getDialogTheme(Context context) {
        // Reads the private "my-default-pref" file on every call, so a newly stored theme applies
        // to the next dialog built.
        SharedPreferences preferences = context.getSharedPreferences("my-default-pref", Context.MODE_PRIVATE);
        return preferences.getInt("theme_dialog", 0);
    }

    /**
     * Receives the trimmed contents of the text field from showEditTextDialog.
     */
    public interface TextEnteredCallback {
        void onTextEntered(String text);
    }

    /**
     * Shared by the text, OK/cancel and message dialogs; only their cancel button fires it.
     */
    public interface CancelCallback {
        void onCancel();
    }

    /**
     * Fired by the list dialog's image button.
     */
    public interface CreateCallback {
        void onCreate();
    }

    /**
     * Position is the zero-based index into the list passed to showListDialog.
     */
    public interface ItemSelectedCallback {
        void onItemSelected(int position);
    }

    /**
     * Fired by the OK button of showOkCancelDialog and showMessageDialog.
     */
    public interface OkCallback {
        void onOk();
    }

    public interface FirstButtonCallback {
        void onFirstButton();
    }

    public interface SecondButtonCallback {
        void onSecondButton();
    }

    public interface ThirdButtonCallback {
        void onThirdButton();
    }

    /**
     * Receives the checkbox state when the rating dialog's OK button is pressed.
     */
    public interface CheckedCallback {
        void onChecked(boolean shouldShow);
    }

    /**
     * Fired when a touch on the rating dialog's rating bar is released.
     */
    public interface TouchCallback {
        void onTouched();
    }
}
