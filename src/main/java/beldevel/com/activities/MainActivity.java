/*
 * Shows the battery charge as a large coloured percentage on a black screen, then closes itself
 * when a background thread's first tick arrives. onStart reads the battery level, sizes the text
 * from the screen and colours it by charge band, then starts a Worker that broadcasts ACTION_VIEW
 * every 3000 ms. The receiver registered in onCreate turns that broadcast into doJob, which
 * finishes the activity. Both destroy hooks unregister the receiver and block until the worker's
 * loop has exited.
 */
package beldevel.com.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

public class MainActivity extends BaseActivity {
    
    /**
     * Connectivity broadcasts also match the filter but are ignored, since only ACTION_VIEW leads
     * to doJob.
     */
    public BroadcastReceiver messageInfoReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive( Context context, Intent intent ) {
            if (Intent.ACTION_VIEW.equals( intent.getAction() )) {
                doJob();
            }
        }
    };
   	
    private IntentFilter iFilter = null;
    /**
     * Holds the sticky battery intent from the first call, so later onStart calls reuse that
     * snapshot instead of registering again.
     */
    private Intent batteryStatus = null;
    private Worker worker = null;
    /**
     * Stops doJob from re-entering while finish is in progress.
     */
    private boolean isLocked = false;
    private int currBat = 0;
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Register the receiver that closes the activity when the worker broadcasts its tick
        IntentFilter filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
        filter.addAction( Intent.ACTION_VIEW );
        registerReceiver( messageInfoReceiver, filter );
    }
    
    @Override
    protected void doDestroyIfIsFinishing() {
        unregisterReceiver( messageInfoReceiver );
        if (worker != null) {
            if (worker.isActive()) {
                // The worker only sees the stop flag after its current sleep ends, so this can
                // block the calling thread for up to one sleep period, 3000 ms here.
                worker.stopAndWaitUntilDied();
            }
            
            worker = null;
        }
    }
    
    @Override
    protected void doDestroyIfIsNotFinishing() {
        unregisterReceiver( messageInfoReceiver );
        if (worker != null) {
            if (worker.isActive()) {
                worker.stopAndWaitUntilDied();
            }
            
            worker = null;
        }
    }
    
    @Override
    protected void doSetContentView() {
        setContentView( R.layout.activity_main );
    }
    
    @Override
    public void onStart() {
        super.onStart();
        setActivityBackground( Color.BLACK );
        currBat = getBatteryPercent();
        drawBatStatus();
        // The null check keeps a second onStart from starting a second thread while the first
        // worker still exists.
        if (worker == null) {
            worker = new Worker( 3000 );
            worker.start();
        }
    }
    
    private void drawBatStatus() {
        // A divider of 0 lets prepareTextView pick the divisor from the percentage.
        TextView myTextView = prepareTextView( Color.BLACK, getPercentColor( currBat ), currBat, 0 );
        myTextView.setText( String.valueOf( currBat ) + "%" );
    }
    
    public void doJob() {
        if (isLocked) {
            return;
        }
        isLocked = true;
        finish();
        isLocked = false;
    }
    
    private void setActivityBackground( int color ) {
        getWindow().getDecorView().setBackgroundColor( color );
    }
    
    private TextView prepareTextView(int bgColor, int textColor, int percent, int divider) {
        TextView text = findViewById( R.id.textView );
        text.setBackgroundColor( bgColor );
        text.setTextColor( textColor );
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
        // The smaller side is used so the text fits in either orientation.
        int smaller = (displaymetrics.widthPixels < displaymetrics.heightPixels)
            ? displaymetrics.widthPixels : displaymetrics.heightPixels;
        // On a 1080x1920 screen, 85% gives 1080 / 3 = 360 px, while 100% gives 1080 / 4 = 270 px,
        // leaving room for the third digit.
        float divisor = (divider != 0) ? divider : (percent < 100) ? 3f : 4f;
        text.setTextSize( TypedValue.COMPLEX_UNIT_PX, smaller / divisor );
        return text;
    }
    
    private int getBatteryPercent() {
        if (iFilter == null) {
            iFilter = new IntentFilter( Intent.ACTION_BATTERY_CHANGED );
        }
        if (batteryStatus == null) {
            batteryStatus = this.registerReceiver( null, iFilter );
        }
        int level = batteryStatus.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 );
        // With level 57 and scale 100: 0.57 * 10000 = 5700, then 5700 / 100 = 57.
        int scale = batteryStatus.getIntExtra( BatteryManager.EXTRA_SCALE, -1 );
        // Scale to hundredths of a percent, then truncate to a whole percent
        return (int) ((float) level / scale * 10000f) / 100;
    }
    
    /**
     * Bands are 76 to 100 green, 51 to 75 yellow, 26 to 50 orange, 0 to 25 red, and any negative
     * value white.
     */
    private int getPercentColor(int percent) {
        if (percent > 75) {
            return Color.rgb( 34, 177, 76 ); // #22b14c
        }
        else if (percent > 50) {
            return Color.rgb( 255, 242, 0 ); // #fff200
        }
        else if (percent > 25) {
            return Color.rgb( 255, 127, 39 ); // #ff7f27
        }
        else if (percent >= 0) {
            return Color.rgb( 237, 28, 36 ); // #ed1c24
        }
        else {
            return Color.WHITE;
        }
    }
    
    /**
     * The volatile flags are shared between the worker thread and the main thread, which stops it.
     */
    class Worker extends Thread {
        
        protected volatile boolean isActive = false;
        protected volatile boolean isStarted = false;
        protected volatile boolean shouldDie = false;
        protected long sleepTime = 1000;
        
        public Worker( long sleepTime ) {
            this.sleepTime = sleepTime;
            // Set in the constructor so stopAndWaitUntilDied waits even if run has not begun yet.
            isActive = true;
        }
        
        @Override
        public void run() {
            isActive = true;
            doWorkLoop();
            isActive = false;
        }
        
        protected void doWorkLoop() {
            isStarted = true;
            // shouldDie is volatile, so the loop sees a stop set from another thread
            while (!shouldDie) {
                try {
                    sleep( sleepTime );
                    // Broadcast a tick to the activity's receiver
                    Intent intent = new Intent();
                    intent.setAction( Intent.ACTION_VIEW );
                    MainActivity.this.sendBroadcast( intent );
                }
                catch (InterruptedException e) {
                    // An interrupt ends the loop instead of being swallowed, so the thread exits.
                    shouldDie = true;
                }
            }
            isActive = false;
        }
        
        public boolean isActive() {
            return isActive;
        }
        
        public void shouldDie() {
            shouldDie = true;
        }
        
        public void stopAndWaitUntilDied() {
            shouldDie();
            // Polls every 10 ms until run clears isActive; interrupts of the waiting thread are
            // ignored.
            while (isActive()) {
                try {
                    sleep( 10 );
                }
                catch (InterruptedException e) {}
            }
        }
    }
}
