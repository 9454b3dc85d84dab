/*
 * Robolectric tests of MainActivity. Each case first sends a sticky ACTION_BATTERY_CHANGED
 * broadcast with a chosen level and scale, then builds the activity. The cases check the
 * percentage text, its band colour and its size against the shorter display side, and the black
 * background. They also check that the activity closes itself no sooner than 3 s after launch, and
 * that recreation and destruction stop the worker thread and unregister receivers.
 */
package beldevel.com.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.TextView;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
    
    /**
     * The broadcast is sent before building because a sticky broadcast is kept and handed to a
     * receiver when it registers. A null level leaves out EXTRA_LEVEL, so the missing-extra case
     * can be tested, and setup() drives the activity through creation to a resumed, visible state.
     */
    private static ActivityController<MainActivity> launch( Integer level, int scale ) {
        Intent battery = new Intent( Intent.ACTION_BATTERY_CHANGED );
        if (level != null) {
            // The cast unboxes the value so the int overload of putExtra is chosen; with an
            // Integer argument Java would pick the Serializable overload.
            battery.putExtra( BatteryManager.EXTRA_LEVEL, (int) level );
        }
        battery.putExtra( BatteryManager.EXTRA_SCALE, scale );
        RuntimeEnvironment.getApplication().sendStickyBroadcast( battery );
        return Robolectric.buildActivity( MainActivity.class ).setup();
    }
    
    private static TextView textOf( Integer level, int scale ) {
        return launch( level, scale ).get().findViewById( R.id.textView );
    }
    
    /**
     * Expected text sizes are fractions of this value, in pixels, so the checks follow whatever
     * display the test runs on.
     */
    private static float smallerSide() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        return Math.min( metrics.widthPixels, metrics.heightPixels );
    }
    
    /**
     * Reads the private worker field by reflection so a test can join the exact thread the
     * activity started; renaming that field makes this throw NoSuchFieldException.
     */
    private static Thread workerOf( MainActivity activity ) throws Exception {
        Field field = MainActivity.class.getDeclaredField( "worker" );
        field.setAccessible( true );
        return (Thread) field.get( activity );
    }
    
    /**
     * Counts receivers registered on the application through its shadow; used to see that teardown
     * unregisters them.
     */
    private static int registeredReceivers() {
        return shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().size();
    }
    
    @After
    public void stopLeftWorkers() throws InterruptedException {
        // A worker left running would close the next test's activity with its tick
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matched by type, so workers from any activity instance are stopped; join() waits
            // without limit for each one to end.
            if (thread instanceof MainActivity.Worker) {
                thread.interrupt();
                thread.join();
            }
        }
    }
    
    @Test
    public void showsTheBatteryLevel() {
        MainActivity activity = launch( 42, 100 ).get();
        TextView text = activity.findViewById( R.id.textView );
        assertEquals( "42%", text.getText().toString() );
        // 42 of 100 falls in the 26 to 50 band, and two digits plus the percent sign use a third
        // of the shorter side.
        assertEquals( 0xffff7f27, text.getCurrentTextColor() );
        assertEquals( smallerSide() / 3f, text.getTextSize(), 0.01f );
        ColorDrawable background = (ColorDrawable) activity.getWindow().getDecorView().getBackground();
        assertEquals( Color.BLACK, background.getColor() );
    }
    
    @Test
    public void closesItselfOnTheWorkersTick() throws Exception {
        long start = System.currentTimeMillis();
        MainActivity activity = launch( 42, 100 ).get();
        // A connectivity change, with queued main-thread work run by idle(), must leave the
        // activity open.
        activity.sendBroadcast( new Intent( ConnectivityManager.CONNECTIVITY_ACTION ) );
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( activity.isFinishing() );
        // Sleeping lets the worker thread run, and idle() then executes anything it posted to the
        // main looper; the 15 s cap stops a stalled worker from hanging the test.
        while (!activity.isFinishing() && System.currentTimeMillis() - start < 15000) {
            Thread.sleep( 50 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        assertTrue( activity.isFinishing() );
        // Elapsed time is counted from before launch, so this fails if the close comes early.
        assertTrue( System.currentTimeMillis() - start >= 3000 );
    }
    
    @Test
    public void closesDownOnDestroyAndOnRecreate() throws Exception {
        ActivityController<MainActivity> controller = launch( 42, 100 );
        Thread worker = workerOf( controller.get() );
        // recreate() destroys without finishing and builds a new instance; the old worker must end
        // and exactly one receiver must stay registered.
        controller.recreate();
        worker.join( 5000 );
        assertFalse( worker.isAlive() );
        assertEquals( 1, registeredReceivers() );
        
        worker = workerOf( controller.get() );
        // Calling finish() before destroy makes isFinishing() true, so the finishing teardown path
        // runs and no receiver remains.
        controller.get().finish();
        controller.destroy();
        worker.join( 5000 );
        assertFalse( worker.isAlive() );
        assertEquals( 0, registeredReceivers() );
    }
    
    @Test
    public void colourBandsAtTheirEdges() {
        // Each adjacent pair straddles a band boundary, at 75/76, 50/51 and 25/26, with 0 still in
        // the lowest band.
        assertEquals( 0xff22b14c, textOf( 76, 100 ).getCurrentTextColor() );
        assertEquals( 0xfffff200, textOf( 75, 100 ).getCurrentTextColor() );
        assertEquals( 0xfffff200, textOf( 51, 100 ).getCurrentTextColor() );
        assertEquals( 0xffff7f27, textOf( 50, 100 ).getCurrentTextColor() );
        assertEquals( 0xffff7f27, textOf( 26, 100 ).getCurrentTextColor() );
        assertEquals( 0xffed1c24, textOf( 25, 100 ).getCurrentTextColor() );
        assertEquals( 0xffed1c24, textOf( 0, 100 ).getCurrentTextColor() );
        // The code's own check: with no EXTRA_LEVEL the level is -1, below every band
        TextView text = textOf( null, 100 );
        assertEquals( "-1%", text.getText().toString() );
        assertEquals( Color.WHITE, text.getCurrentTextColor() );
    }
    
    @Test
    public void threeDigitsUseAQuarterOfTheShorterSide() {
        // 100 of 100 shows "100%", three digits, so the size drops to a quarter of the shorter
        // side.
        assertEquals( smallerSide() / 4f, textOf( 100, 100 ).getTextSize(), 0.01f );
    }
    
    @Test
    public void levelCountsAgainstTheScale() {
        // 3 of 4 shows 75%, so the value is scaled by EXTRA_SCALE rather than shown as the raw
        // level.
        assertEquals( "75%", textOf( 3, 4 ).getText().toString() );
    }
}
