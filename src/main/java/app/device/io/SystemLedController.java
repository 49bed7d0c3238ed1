/*
 * Drives an indicator LED in one of two ways, chosen in init. On devices whose serial number does
 * not start with "8200" it sends red and blue on/off broadcasts. On the others it posts a
 * notification whose ledARGB carries the colour. init must run first, because show needs the
 * context, manager and notification it prepares; until then show does nothing.
 */
package app.device.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.port.Adapt;
import com.port.LEDManager;

public class SystemLedController extends LEDManager {

    Context context;
    boolean useBroadcast = false;

    public void init(Context context) {
        synchronized(this) {
            this.context = context;
            try {
                // Below API 16 nothing is set up, so show stays a no-op.
                if (Build.VERSION.SDK_INT >= 16) {
                    setupLedNotification();
                }
            } catch (Exception e) {

            }
        }
    }

    NotificationManager notificationManager;

    Notification notification;

    @RequiresApi(api = 16)
    private void setupLedNotification() {
        if (this.context == null)
            return;
        // Broadcast mode also starts with the LEDs off. The notification below is still built, but
        // show never uses it in this mode.
        if(!Adapt.getSN().startsWith("8200")){
            useBroadcast = true;
            sendLedBroadcast(0,0,0);
        }


        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);

        notification = builder.build();

        notification.vibrate = new long[]{0, 0};//震动

        // The light starts black, and show replaces the colour before each post; an on time of 1
        // with an off time of 0 asks for a steady light.
        notification.ledARGB = 0x00000000;
        notification.ledOnMS = 1;
        notification.ledOffMS = 0;
        notification.flags = Notification.FLAG_SHOW_LIGHTS;
    }

    @Override
    public void show(int r, int g, int b) {
        if(useBroadcast){
            sendLedBroadcast(r,g,b);
            return;
        }
        synchronized(this) {
            try {
                if (notificationManager != null && notification != null) {
                    // Cancelling id 1 turns the light off first, and it is reposted only for a
                    // nonzero colour. Example: show(255,0,0) gives 0xFFFF0000, whose low 24 bits
                    // are nonzero, so it is posted; show(0,0,0) leaves the light off.
                    notificationManager.cancel(1);
                    notification.ledARGB = 0xFF << 24 | r << 16 | g << 8 | b;
                    boolean open = ((notification.ledARGB & 0x00FFFFFF) != 0);
                    if (open) {
                        notificationManager.notify(1, notification);

                    }
                }
            } catch (Exception e) {

            }
        }
    }

    public void sendLedBroadcast(int r, int g, int b) {
        try {
            String strAction = "com.ygf.android.SCAN_LED_CONTROL";

            Intent intent = new Intent(strAction);
            intent.putExtra("led", "red");
            // Only red and blue are sent, each just on or off: any positive value turns it on, and
            // green is ignored.
            intent.putExtra("state", r > 0);
            context.sendBroadcast(intent);

            Intent intent2 = new Intent(strAction);
            intent2.putExtra("led", "blue");
            intent2.putExtra("state", b > 0);
            context.sendBroadcast(intent2);
        } catch (Exception e) {
            Log.e("HYH820", e.toString());
        }
    }

}
