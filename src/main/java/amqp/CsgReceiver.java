/*
 * Starts RQReceiveService on each broadcast this receiver gets; a start on a running service only
 * reaches its onStart again.
 */
package amqp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CsgReceiver extends BroadcastReceiver {




    @Override
        public void onReceive(final Context context, final Intent intent) {

            Intent service =new Intent(context, RQReceiveService.class);
            context.startService(service);


        }
    }
