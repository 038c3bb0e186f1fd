package tech.selriren.w610;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Register the glasses audio-link plugin before the bridge initializes.
		registerPlugin(GlassesAudio.class);
		// The bridge starts here, so registration must come first.
		super.onCreate(savedInstanceState);
	}
}
