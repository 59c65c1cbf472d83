/*
 * Shows a single legal statement whose text is chosen by the launching intent's action: the
 * partner action shows the certified statement and the other action shows the general one. The
 * activity finishes at once when the intent or its action is missing, or when the action matches
 * neither string. The Up button also finishes it.
 */
package com.motorola.modservice.ui.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.motorola.modservice.R;
import com.motorola.modservice.ui.Logger2;

public class ModLegalStmtActivity extends Activity {
    private static final String logTag = ModLegalStmtActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView, so a launch without an action closes without inflating
        // the layout.
        if(getIntent() == null || getIntent().getAction() == null) {
            Log.e(logTag, "Null intent; show error and return");
            closeActivity();
            return;
        }

        setContentView(R.layout.settings_legal_stmt);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(R.string.settings_legal_safety);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        TextView legalStmt = (TextView) findViewById(R.id.legalstmt);

        // Action strings are compared with the constant on the left, so equals cannot throw here.
        String action = getIntent().getAction();
        if ("com.motorola.modservice.settings.SHOW_PARTNER_LEGAL_INFO".equals(action)) {
            legalStmt.setText(R.string.legal_stmt_cert);
        } else if ("com.motorola.modservice.settings.SHOW_OTHER_LEGAL_INFO".equals(action)) {
            legalStmt.setText(R.string.legal_stmt_other);
        } else {
            Log.e(logTag, "Unknown action; show error and return");
            // The layout is already inflated by this point, but the activity still finishes
            // without setting any text.
            closeActivity();
        }
    }

    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                Logger2.debug(logTag, "up pressed, finish myself");
                finish();
                break;
        }
        // Returns true for every item, so no menu selection is passed on to default handling.
        return true;
    }
}
