/*
 * Shows a centered popup for reading settings: screen brightness, font size, theme and font
 * family, all stored in the private "BookSettings" preferences. bindUI reads the saved values and
 * shows them on the controls. The user's theme, font and size choices stay in fields until Apply
 * writes them and calls the listener's onCommit; Cancel just closes. Brightness works differently:
 * the window brightness follows the slider as it moves and is saved as soon as the user lets go,
 * independent of Apply.
 */
package com.garrorel.bookreader.view.popup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.garrorel.bookreader.R;

public class SettingsPopup extends CustomPopupWindow {
    //--------------------------------------------------------------------------
    private final LayoutInflater inflater;
    private final View root;
    private final View anchor;
    private final Context context;
    private PopupListener listener;
    private SharedPreferences prefs;
    /**
     * Pending choices, loaded from preferences in bindUI and changed by the controls; they reach
     * preferences only on Apply.
     */
    private String theme;
    private String font;
    private int fontSize;

    private SeekBar sbBacklight;
    private SeekBar sbFontSize;

    //--------------------------------------------------------------------------
    public SettingsPopup(View anchor, PopupListener listener) {
        super(anchor);

        this.anchor = anchor;
        this.listener = listener;

        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.settings_popup, null);

        prefs = context.getSharedPreferences("BookSettings", Context.MODE_PRIVATE);

        setContentView(root);
        // Needs root and prefs, so it runs after both are set.
        bindUI();
    }

    //--------------------------------------------------------------------------
    private void bindUI()
    {
        // get preferences
        theme = prefs.getString("theme", "white");
        font = prefs.getString("font", "serif");
        fontSize = prefs.getInt("fontSize", 20);

        // get controls
        sbBacklight = (SeekBar) root.findViewById(R.id.sbBacklight);
        sbFontSize = (SeekBar) root.findViewById(R.id.sbFont);

        // Listeners are attached before setProgress restores the saved values below. So a restored
        // position that differs from the current one also passes through onProgressChanged, which
        // applies the saved brightness to the window.
        sbBacklight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is shifted by 10 and divided by 100, so progress 70 gives 0.8, and the
                // lowest value, at progress 0, is 0.1.
                float brightness = (float)(seekBar.getProgress() + 10) / 100;
                prefs.edit().putFloat("brightness", brightness).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float brightness = (float)(progress + 10) / 100;
                // Applied to the window on every change, programmatic ones included, so the screen
                // follows the slider while it is dragged.
                setBacklight(brightness);
            }
        });

        sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Font size is progress plus 10: progress 10 gives the default of 20.
                fontSize = progress + 10;
            }
        });

        // set preferences
        sbBacklight.setProgress((int)(prefs.getFloat("brightness",  0.8f) * 100 - 10));
        // Inverse of the font size mapping, so a saved 20 becomes progress 10; the brightness line
        // above inverts its own mapping the same way, so 0.8 becomes 0.8*100-10 = 70.
        sbFontSize.setProgress(prefs.getInt("fontSize", 20) - 10);

        // set theme buttons action
        root.findViewById(R.id.btnWhite).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                theme = "white";
                // Each theme button only records the choice and refreshes the selection; nothing
                // is saved until Apply.
                updateThemeButtons();
            }
        });
        root.findViewById(R.id.btnSepia).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                theme = "sepia";
                updateThemeButtons();
            }
        });
        root.findViewById(R.id.btnBlack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                theme = "black";
                updateThemeButtons();
            }
        });

        // Marks the button of the theme loaded from preferences.
        updateThemeButtons();

        // set font buttons action
        root.findViewById(R.id.btnFontSerif).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                font = "serif";
                updateFontButtons();
            }
        });
        root.findViewById(R.id.btnFontSans).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                font = "sans";
                updateFontButtons();
            }
        });

        updateFontButtons();

        // set cancel button action
        root.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending theme, font and size are dropped; brightness was already saved when
                // the slider was released.
                dismiss();
            }
        });

        root.findViewById(R.id.btnApply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written before onCommit so the listener reads the new values; commit writes
                // synchronously.
                prefs.edit().putString("theme", theme).commit();
                prefs.edit().putString("font", font).commit();
                prefs.edit().putInt("fontSize", fontSize).commit();
                listener.onCommit();
                dismiss();
            }
        });
    }

    //--------------------------------------------------------------------------
    protected void updateThemeButtons()
    {
        Button btnWhite = (Button) root.findViewById(R.id.btnWhite);
        Button btnSepia = (Button) root.findViewById(R.id.btnSepia);
        Button btnBlack = (Button) root.findViewById(R.id.btnBlack);

        btnWhite.setSelected(false);
        btnSepia.setSelected(false);
        btnBlack.setSelected(false);

        // Matching ignores case; a stored value that matches none of the three leaves every button
        // unselected.
        if (theme.equalsIgnoreCase("white")) {
            btnWhite.setSelected(true);
        }else
        if (theme.equalsIgnoreCase("sepia")) {
            btnSepia.setSelected(true);
        }else
        if (theme.equalsIgnoreCase("black")) {
            btnBlack.setSelected(true);
        }
    }

    //--------------------------------------------------------------------------
    protected void updateFontButtons()
    {
        Button btnSerif = (Button) root.findViewById(R.id.btnFontSerif);
        Button btnSans = (Button) root.findViewById(R.id.btnFontSans);

        btnSerif.setSelected(false);
        btnSans.setSelected(false);

        // Same rule as the theme buttons: an unknown font name leaves both buttons unselected.
        if (font.equalsIgnoreCase("serif")) {
            btnSerif.setSelected(true);
        }else
        if (font.equalsIgnoreCase("sans")) {
            btnSans.setSelected(true);
        }
    }

    //--------------------------------------------------------------------------
    protected void setBacklight(float level)
    {
        // Changes only this Activity window's brightness, on the 0 to 1 scale of screenBrightness;
        // context must be an Activity for the cast.
        WindowManager.LayoutParams layout = ((Activity)context).getWindow().getAttributes();
        layout.screenBrightness = level;
        ((Activity)context).getWindow().setAttributes(layout);
    }

    //--------------------------------------------------------------------------
    public void show()
    {
        root.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        location[0] = location[0] + anchor.getWidth() / 2 - root.getMeasuredWidth() / 2;
        location[1] = location[1] + anchor.getHeight() / 2;

        preShow();
        window.setFocusable(true);
        window.setAnimationStyle(R.style.popup_animation);
        // Shown at the center of the anchor's window, with no offset.
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }
}
