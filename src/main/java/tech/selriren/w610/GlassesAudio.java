/*
 * Reports, for a Bluetooth address passed in as "mac", whether the phone is bonded to that device
 * and whether its A2DP audio link is connected right now. audioState starts with both flags false,
 * fills in "bonded" from the bonded-device set, then requests an A2DP profile proxy
 * asynchronously. The proxy listener, a 3-second main-thread timeout and the failure paths race to
 * answer the call, and the shared AtomicBoolean lets only the first of them resolve it.
 */
package tech.selriren.w610;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Inspects the Bluetooth A2DP profile (the glasses' audio link).
 * Read-only: bonded → paired, A2DP STATE_CONNECTED → audio receiver ready.
 */
@CapacitorPlugin(name = "GlassesAudio")
public class GlassesAudio extends Plugin {

    /**
     * Returns null when the Bluetooth system service is absent, which audioState treats as neither
     * bonded nor connected.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager mgr =
            (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return mgr == null ? null : mgr.getAdapter();
    }

    /**
     * Compares addresses case-insensitively, so a lower-case "mac" still matches; a
     * SecurityException from missing permission reads as not bonded.
     */
    private boolean bondedTo(BluetoothAdapter adapter, String mac) {
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return false;
            for (BluetoothDevice d : bonded) {
                if (d.getAddress().equalsIgnoreCase(mac)) return true;
            }
        } catch (SecurityException ignored) { }
        return false;
    }

    @PluginMethod
    public void audioState(PluginCall call) {
        final String mac = call.getString("mac");
        final BluetoothAdapter adapter = adapter();

        final JSObject result = new JSObject()
            .put("bonded", false)
            .put("connected", false);

        // With no address or no adapter, both flags stay false and the call resolves at once.
        if (mac == null || adapter == null) {
            call.resolve(result);
            return;
        }

        result.put("bonded", bondedTo(adapter, mac));

        // A2DP profile = glasses audio link. Ask: is it connected right now?
        final AtomicBoolean resolved = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // If no proxy arrives within 3000 ms, this resolves with "connected" still false.
        final Runnable timeout = () -> {
            if (resolved.compareAndSet(false, true)) call.resolve(result);
        };

        BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                handler.removeCallbacks(timeout);
                // The proxy arrived after the timeout already answered, so it is only released.
                if (!resolved.compareAndSet(false, true)) {
                    try { adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy); }
                    catch (Exception ignored) { }
                    return;
                }
                try {
                    // getRemoteDevice accepts only upper-case hex addresses; a malformed address
                    // throws IllegalArgumentException, which leaves "connected" false.
                    BluetoothDevice dev = adapter.getRemoteDevice(mac.toUpperCase(Locale.ROOT));
                    int state = proxy.getConnectionState(dev);
                    result.put("connected",
                        state == BluetoothProfile.STATE_CONNECTED);
                } catch (SecurityException | IllegalArgumentException ignored) {
                    // Leave connected=false.
                } finally {
                    // Resolving in finally completes the call even when the state query throws,
                    // and the proxy is closed afterwards.
                    call.resolve(result);
                    try { adapter.closeProfileProxy(BluetoothProfile.A2DP, proxy); }
                    catch (Exception ignored) { }
                }
            }

            @Override
            public void onServiceDisconnected(int profile) { }
        };

        try {
            boolean ok = adapter.getProfileProxy(getContext(), listener,
                BluetoothProfile.A2DP);
            // A false return means no listener callback will follow, so the call resolves
            // immediately and no timeout is posted.
            if (!ok) {
                if (resolved.compareAndSet(false, true)) call.resolve(result);
                return;
            }
            handler.postDelayed(timeout, 3000L);
        } catch (SecurityException e) {
            if (resolved.compareAndSet(false, true)) call.resolve(result);
        }
    }
}
