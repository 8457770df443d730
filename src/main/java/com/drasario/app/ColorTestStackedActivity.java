package com.drasario.app;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The colour test's last questions, 7 and 8, asked through ColorTestActivity's own code. The
 * answer at index 8 ends the test.
 */
public class ColorTestStackedActivity extends ColorTestActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout fills the first question's dot; this part of the test goes on at question 7.
        ((ImageView) ((ViewGroup) findViewById(R.id.positionsContainer)).getChildAt(0)).setImageResource(R.drawable.circle_white);
    }

    @Override
    protected int firstQuestionIndex() {
        return 7;
    }

    @Override
    protected int lastQuestionIndex() {
        return 8;
    }
}
