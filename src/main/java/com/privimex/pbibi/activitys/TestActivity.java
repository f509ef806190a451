/*
 * A bare activity that shows the empty layout and writes an error-level log entry when it is
 * created.
 */
package com.privimex.pbibi.activitys;

import android.os.Bundle;
import android.util.Log;

import com.privimex.pbibi.R;

public class TestActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        Log.e("aaaaa", "onCreate");
    }
}
