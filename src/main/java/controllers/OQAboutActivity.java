/*
 * Shows a screen titled "Legal Notices" whose whole content is one TextView with 10sp text that
 * fills the width and is only as tall as its text.
 */
package controllers;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.FrameLayout;
import android.widget.TextView;

public class OQAboutActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Legal Notices");

        TextView body = new TextView(this);
        // ScrollingMovementMethod lets the TextView scroll its own text without an enclosing
        // ScrollView.
        body.setMovementMethod(new ScrollingMovementMethod());

        body.setTextSize(10);

        setContentView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));


    }

}
