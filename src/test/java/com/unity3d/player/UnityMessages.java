/*
 * Collects the "UnitySendMessage" log lines, in the order they were logged, as the list of
 * messages sent to Unity.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Reads the messages that reached the Unity stand-in, as "GameObject.method(value)".
 */
public class UnityMessages {
    /**
     * Builds a new list from the whole log on each call. Callers compare it whole or skip by index
     * what they have already seen.
     */
    public static List<String> sent() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
