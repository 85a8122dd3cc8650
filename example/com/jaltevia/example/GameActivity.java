/*
 * Acts as the game: onCreate registers the activity as the SDK's listener, then calls init with
 * the server_url taken from its own intent. Every callback is printed and recorded in events.
 * onAdAvailable also calls playAd at once, which starts the SDKActivity that ExampleRun picks up.
 */
package com.jaltevia.example;

import android.app.Activity;
import android.os.Bundle;

import com.jaltevia.JalteViaEventListener;
import com.jaltevia.sdk.Flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The game's side of the example: it listens to the SDK, starts it, and shows an ad when one comes. */
public class GameActivity extends Activity implements JalteViaEventListener {
    /**
     * ExampleRun polls this list with contains while the callbacks add to it, so access goes
     * through the synchronized wrapper.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Flow.INSTANCE.setEventListener(this);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("server_url", getIntent().getStringExtra("server_url"));
        Flow.INSTANCE.init(this, "example-game", parameters);
    }

    private void event(String name) {
        System.out.println("Game: " + name);
        events.add(name);
    }

    @Override
    public void onAdAvailable() {
        event("onAdAvailable");
        Flow.INSTANCE.playAd(this);
    }

    @Override public void onAdUnavailable() { event("onAdUnavailable"); }
    @Override public void onAdStart() { event("onAdStart"); }
    @Override public void onAdEnd() { event("onAdEnd"); }
    @Override public void onView(boolean completed) { event("onView(" + completed + ")"); }
}
