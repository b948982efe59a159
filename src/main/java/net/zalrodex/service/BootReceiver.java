/*
 * Starts PushService when the device finishes booting, so its repeating push-poll alarm is set
 * again.
 */
package net.zalrodex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	private Context cntxt;

    @Override
    public void onReceive(Context context, Intent intent) {
    	try {
		    this.cntxt = context;
		    // A null action throws here and is caught, so no service starts.
		    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))  {
		    	Intent bootIntent = new Intent(this.cntxt, PushService.class);
		    	context.startService(bootIntent); 
		    }
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
    }
}
