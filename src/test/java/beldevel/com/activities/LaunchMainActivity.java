package beldevel.com.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test: it plays the launcher and stands in for the phone's battery.
 * It sends the sticky ACTION_BATTERY_CHANGED intent (-Dlevel, -Dscale), starts MainActivity
 * as the system would, prints what the screen shows and lets the app run until it closes itself.
 * Run: mvn -q test -Dtest=LaunchMainActivity -Dlevel=42 -Dscale=100
 */
@RunWith( RobolectricTestRunner.class )
public class LaunchMainActivity {
    
    @Test
    public void launch() throws InterruptedException {
        Intent battery = new Intent( Intent.ACTION_BATTERY_CHANGED );
        battery.putExtra( BatteryManager.EXTRA_LEVEL, Integer.getInteger( "level", 42 ) );
        battery.putExtra( BatteryManager.EXTRA_SCALE, Integer.getInteger( "scale", 100 ) );
        // A sticky broadcast also reaches receivers registered after it is sent, so the activity
        // can read this battery state when it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast( battery );
        
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> controller = Robolectric.buildActivity( MainActivity.class ).setup();
        TextView text = controller.get().findViewById( R.id.textView );
        // Masking drops the alpha byte, so the colour prints as six hex digits.
        System.out.println( "Screen shows " + text.getText() + " in #"
            + Integer.toHexString( text.getCurrentTextColor() & 0xffffff ) + ", text size "
            + text.getTextSize() + " px" );
        
        // Idling the main looper runs work that other threads post to it. The 15 s cap ends the
        // run if nothing closes the app.
        while (!controller.get().isFinishing() && System.currentTimeMillis() - start < 15000) {
            Thread.sleep( 50 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        System.out.println( controller.get().isFinishing()
            ? "The app closed itself after " + (System.currentTimeMillis() - start) + " ms"
            : "The app did not close itself within 15 s" );
        // Destroying while not finishing takes the onDestroy path for recreation, not the one for
        // closing for good.
        controller.destroy();
    }
}
