/*
 * Shows a static about screen. onCreate inflates the layout, turns web and email text in the about
 * view into tappable links, and gives that view a font loaded from the app's assets. It then
 * attaches the button listeners, and the back button closes the screen.
 */
package com.brisania.shadowmotor_android;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ASAboutActivity extends AppCompatActivity {
    private Button mBtnOdb2;
    private Button mBtnSet;
    private Button mBtnBack;

    private TextView mTvAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        mBtnOdb2 = findViewById(R.id.btn_odb2);
        mBtnBack = findViewById(R.id.btn_back);
        mBtnSet = findViewById(R.id.btn_set);

        mTvAbout = findViewById(R.id.tv_about);
        // Linkify marks web URLs and email addresses as link spans, and the LinkMovementMethod set
        // next lets taps on those spans open them.
        mTvAbout.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        mTvAbout.setMovementMethod(LinkMovementMethod.getInstance());

        // The font is read from the assets folder each time the screen is created.
        Typeface tf = Typeface.createFromAsset(getAssets(), "font/arial.ttf");
        mTvAbout.setTypeface(tf);

        createButtonListener ();
    }

    private void createButtonListener () {
        mBtnOdb2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes this activity, which returns to the screen that started it.
                finish();
            }
        });

        mBtnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
