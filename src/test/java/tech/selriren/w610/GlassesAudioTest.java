/*
 * Starts the app from its launcher intent under Robolectric and checks the answers of the
 * GlassesAudio plugin's audioState method. Each check posts a JSON call to the activity's
 * "androidBridge" JavaScript interface, as the web layer does, and then reads the last script the
 * WebView evaluated. Each test shapes the shadow Bluetooth adapter with bonded devices and an A2DP
 * proxy whose device states come from pairGlasses. The data of each answer must read exactly
 * bonded, then connected.
 */
package tech.selriren.w610;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GlassesAudioTest {
	/**
	 * Upper case, so the test that passes the same address in lower case shows that matching
	 * ignores case.
	 */
	private static final String MAC = "00:11:22:33:AA:BB";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice glasses = adapter.getRemoteDevice(MAC);
	/**
	 * Shadow.newInstanceOf builds the proxy without its real constructor, so its Robolectric
	 * shadow can be given device states.
	 */
	private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
	private WebView webView;
	/**
	 * Raised before each call, so the first call uses "1" and each answer can be matched to its
	 * own request.
	 */
	private int callbackId;

	@Before
	public void launchFromLauncher() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
			.getLaunchIntentForPackage("tech.selriren.w610");
		// Finds the activity class through the launcher intent, so the manifest's launcher entry
		// is what gets started; the first test checks that it is MainActivity.
		Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs the activity's lifecycle through onCreate, which makes the WebView the
		// first child of the content view.
		ViewGroup content = Robolectric.buildActivity(started, launch).setup().get().findViewById(android.R.id.content);
		webView = (WebView) content.getChildAt(0);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
	}

	/** Calls GlassesAudio.audioState({mac}) as the web layer does and checks its answer. */
	private void assertAudioState(String mac, boolean bonded, boolean connected) throws Exception {
		String id = String.valueOf(++callbackId);
		JSONObject options = new JSONObject().put("mac", mac); // null puts no MAC
		((BridgeActivity) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
			.put("callbackId", id).put("pluginId", "GlassesAudio").put("methodName", "audioState")
			.put("options", options).toString());
		// Runs the main looper so the answer posted to the WebView is evaluated; without this the
		// last script would be stale or missing.
		shadowOf(Looper.getMainLooper()).idle();
		String js = shadowOf(webView).getLastEvaluatedJavascript();
		// Keeps the text between the first '(' and the last ')', so fromNative({...}) gives {...}.
		JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
		assertEquals(id, answer.getString("callbackId"));
		// Compared as a string, so key order and spacing matter.
		assertEquals("{\"bonded\":" + bonded + ",\"connected\":" + connected + "}", answer.getString("data"));
	}

	/**
	 * Makes the glasses the only bonded device and gives the A2DP proxy a state for them.
	 */
	private void pairGlasses(int a2dpState) {
		shadowOf(adapter).setBondedDevices(Set.of(glasses));
		((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(glasses, a2dpState);
	}

	@Test
	public void startsAndAnswersCallWithoutMac() throws Exception {
		assertEquals(MainActivity.class, webView.getContext().getClass());
		assertAudioState(null, false, false);
	}

	@Test
	public void lowerCaseMacOfConnectedGlassesIsBondedAndConnected() throws Exception {
		pairGlasses(BluetoothProfile.STATE_CONNECTED);
		assertAudioState("00:11:22:33:aa:bb", true, true);
	}

	@Test
	public void connectedOnlyForAWellFormedMacWhoseA2dpLinkIsUp() throws Exception {
		pairGlasses(BluetoothProfile.STATE_CONNECTED);
		// The glasses are bonded and connected, yet a malformed MAC reports neither.
		assertAudioState("glasses", false, false);
		// Without an A2DP proxy, the answer comes at once, not after the 3 s timeout.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, null);
		// Bonded still shows, but connected is false without a proxy.
		assertAudioState(MAC, true, false);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
		// Keeps the glasses bonded while the A2DP link reads as disconnected.
		pairGlasses(BluetoothProfile.STATE_DISCONNECTED);
		assertAudioState(MAC, true, false);
	}
}
