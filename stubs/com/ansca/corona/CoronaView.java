package com.ansca.corona;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the Corona engine's view, which is not rebuilt here: it runs no Lua and draws
 * nothing. It records and logs each event the app sends to the Lua side, and hands the Lua side's
 * events to the app's listener through {@link #dispatchLuaEvent}.
 */
public class CoronaView extends View {
    private static final String TAG = "CoronaView";
    private final List<Hashtable<Object, Object>> sentEvents = new ArrayList<>();
    private CoronaEventListener listener;

    public interface CoronaEventListener {
        Object onReceivedCoronaEvent(CoronaView view, Hashtable<Object, Object> event);
    }

    public CoronaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Names the folder the engine would load its Lua resources from.
     */
    public void init(String resourceDirectory) {
    }

    public void setZOrderMediaOverlay(boolean onTop) {
    }

    public void setCoronaEventListener(CoronaEventListener listener) {
        this.listener = listener;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }

    /**
     * An event for the Lua side.
     */
    public void sendEvent(Hashtable<Object, Object> event) {
        synchronized (sentEvents) {
            sentEvents.add(event);
        }
        Log.i(TAG, "sendEvent " + event);
    }

    /**
     * The events sent so far, oldest first.
     */
    public List<Hashtable<Object, Object>> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    /**
     * An event from the Lua side, {message: {mode, text}}; returns the listener's answer.
     */
    public Object dispatchLuaEvent(String mode, Object text) {
        Hashtable<Object, Object> message = new Hashtable<>();
        message.put("mode", mode);
        if (text != null) {
            message.put("text", text);
        }
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("message", message);
        return listener == null ? null : listener.onReceivedCoronaEvent(this, event);
    }
}
