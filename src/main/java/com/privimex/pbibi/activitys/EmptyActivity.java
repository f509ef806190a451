package com.privimex.pbibi.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.privimex.pbibi.R;

/**
 * Hosts the one fragment named by the "FRAGMENT_NAME" extra (see BaseActivity.gotoPager). The
 * intent's extras become its arguments, so getArguments() is never null there.
 */
public class EmptyActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);

        // After a restore the fragment manager puts the fragment back itself.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra("FRAGMENT_NAME");
            Bundle args = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            Fragment fragment = Fragment.instantiate(this, fragmentName, args);
            // Not put on the back stack: goBack and the back key then finish this activity.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, fragmentName).commit();
        }
    }
}
