package com.drasario.app;

/**
 * The colour test's last questions, 7 and 8, asked through ColorTestActivity's own code. The
 * answer at index 8 ends the test.
 */
public class ColorTestStackedActivity extends ColorTestActivity {
    @Override
    protected int firstQuestionIndex() {
        return 7;
    }

    @Override
    protected int lastQuestionIndex() {
        return 8;
    }
}
