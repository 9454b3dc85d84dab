/*
 * Subclasses supply the layout after platform creation, and one of two teardown hooks, chosen by
 * whether the activity is finishing, runs before the platform's own teardown.
 */
package beldevel.com.activities;

import android.app.Activity;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        doSetContentView();
    }
    
    @Override
    protected void onDestroy() {
        // False here when the system destroys the activity without finishing it, as on recreation.
        if (isFinishing()) {
            doDestroyIfIsFinishing();
        }
        else {
            doDestroyIfIsNotFinishing();
        }
        super.onDestroy();
    }
    
    protected abstract void doSetContentView();
    
    protected abstract void doDestroyIfIsFinishing();
    
    protected abstract void doDestroyIfIsNotFinishing();
}
