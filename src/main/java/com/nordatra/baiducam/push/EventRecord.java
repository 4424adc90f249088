/*
 * Keeps each device's recent PIR and motion event messages in two in-memory lists and mirrors them
 * into the user SharedPreferences. Each device has a string set under "EventRecord-" plus its id,
 * holding one entry per message: a type letter ('p' or 'm') followed by the decimal start time. A
 * shared set of device ids that have records, and a count of that set, sit beside the per-device
 * sets. The constructor loads and sorts a device's entries, addMessage appends and rewrites the
 * stored set, and clearMessage removes it. The static methods read or clear the records of every
 * device.
 */
package com.nordatra.baiducam.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordatra.baiducam.CIApplication;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Used to store event messages.
 */
public class EventRecord {

    /**
     * The cap applies to each type list separately, so one device keeps at most 100 PIR and 100
     * motion messages.
     */
    public static final int MAX_RECORD_COUNT = 100;
    /**
     * Joined with a device id to form that device's key, e.g. device "abc" gives
     * "EventRecord-abc".
     */
    private static final String PREFIX_KEY_EVENT_RECORD_DESC = "EventRecord-";
    private static final String KEY_EVENT_RECORD_IDS = "event_record_ids";
    /**
     * Holds the size of the id set; addMessage, clearMessage and resolveCache each rewrite it from
     * that set.
     */
    private static final String KEY_EVENT_RECORD_COUNT = "event_record_count";

    /**
     * Each call builds a new instance that reads the preferences afresh, so two instances for one
     * device do not share their in-memory lists.
     */
    public static EventRecord getInstance(Context context, String deviceId) {
        return new EventRecord(context.getApplicationContext(), deviceId);
    }

    public static int getEventRecordCount(Context context) {
        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        return sp.getInt(KEY_EVENT_RECORD_COUNT, 0);
    }

    /**
     * Copies exactly ids.size() entries in the set's own iteration order, not sorted; returns an
     * empty array when no id set is stored.
     */
    public static String[] getRecordIds(Context context) {
        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        Set<String> ids = sp.getStringSet(KEY_EVENT_RECORD_IDS, null);
        String[] strings = new String[ids == null ? 0 : ids.size()];
        if (ids != null) {
            Iterator<String> iter = ids.iterator();
            for (int i = 0; i < strings.length; i++) {
                strings[i] = iter.next();
            }
            return strings;
        } else {
            return strings;
        }
    }

    /**
     * Only device sets whose ids are listed in the id set are removed, all in one editor together
     * with the id set and the count.
     */
    public static void clearAll(Context context) {
        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        Set<String> ids = sp.getStringSet(KEY_EVENT_RECORD_IDS, null);
        SharedPreferences.Editor editor = sp.edit();
        if (ids != null) {
            for (String id : ids) {
                editor.remove(PREFIX_KEY_EVENT_RECORD_DESC + id);
            }
        }
        editor.remove(KEY_EVENT_RECORD_IDS).remove(KEY_EVENT_RECORD_COUNT).apply();
    }

    /**
     * Accepts only unsigned decimal digits, 1 to 19 of them, so an entry such as "m-5" fails to
     * match.
     */
    private static final Pattern sStartTimePattern = Pattern.compile("[0-9]{1,19}");

    private Context mContext;
    private String mDeviceId;
    /**
     * Sorted ascending by startTime on load; addMessage appends at the tail, so removeFirst there
     * drops the head of the list.
     */
    private LinkedList<PushMessageParser.EventMessage> mPirMessages;
    private LinkedList<PushMessageParser.EventMessage> mMotionMessages;

    private EventRecord(Context context, String deviceId) {
        // The device id becomes part of every preference key this instance uses.
        if (deviceId == null) {
            throw new NullPointerException();
        }
        mContext = context;
        mDeviceId = deviceId;
        mPirMessages = new LinkedList<>();
        mMotionMessages = new LinkedList<>();

        boolean initCache = false;
        // Resolve cache
        SharedPreferences sp = CIApplication.instance(context).getUserPreferences();
        // A string set has no order, which is why both lists are sorted after loading.
        Set<String> messages = sp.getStringSet(PREFIX_KEY_EVENT_RECORD_DESC + deviceId, null);
        try {
            if (messages != null) {
                for (String string : messages) {
                    PushMessageParser.EventMessage message = decapsulateMessage(string);
                    // decapsulateMessage yields only PIR or MOTION, so every non-PIR entry here is
                    // a motion event.
                    if (message.type == PushMessageParser.Type.EVENT_PIR) {
                        mPirMessages.add(message);
                    } else {
                        mMotionMessages.add(message);
                    }
                }
                Collections.sort(mPirMessages, sStartTimeComparator);
                Collections.sort(mMotionMessages, sStartTimeComparator);
            }
        } catch (ParseException e) {
            mPirMessages.clear();
            mMotionMessages.clear();
            initCache = true;
        }
        if (initCache) {
            resolveCache(true);
        }
    }

    // If message 'a' start after message 'b', 'a' is greater than 'b'.
    private static final Comparator<PushMessageParser.EventMessage> sStartTimeComparator =
            new Comparator<PushMessageParser.EventMessage>() {
                public int compare(PushMessageParser.EventMessage lhs, PushMessageParser.EventMessage rhs) {
                    // Reduces the difference to its sign, e.g. start times 5 and 9 give -4,
                    // returned as -1.
                    long result = lhs.startTime - rhs.startTime;
                    return result == 0 ? 0 : (result < 0 ? -1 : 1);
                }
            };

    /**
     * For example, a PIR message with startTime 1400000000 encodes to "p1400000000".
     */
    private String encapsulateMessage(PushMessageParser.EventMessage message) {
        StringBuilder builder = new StringBuilder();
        if (message.type == PushMessageParser.Type.EVENT_PIR) {
            builder.append('p');
        } else if (message.type == PushMessageParser.Type.EVENT_MOTION) {
            builder.append('m');
        } else {
            throw new IllegalArgumentException();
        }
        builder.append(message.startTime);
        return builder.toString();
    }

    /**
     * Reverses encapsulateMessage: "m42" gives a MOTION message with startTime 42, "x42" fails at
     * offset 0 and "p4a" fails at offset 1.
     */
    private PushMessageParser.EventMessage decapsulateMessage(String string) throws ParseException {
        PushMessageParser.EventMessage message;
        if (string.charAt(0) == 'p') {
            message = new PushMessageParser.EventMessage(PushMessageParser.Type.EVENT_PIR);
        } else if (string.charAt(0) == 'm') {
            message = new PushMessageParser.EventMessage(PushMessageParser.Type.EVENT_MOTION);
        } else {
            throw new ParseException("Parse type failed.", 0);
        }

        String subString = string.substring(1);
        if (sStartTimePattern.matcher(subString).matches()) {
            message.startTime = Long.valueOf(subString);
        } else {
            throw new ParseException("Parse start tiem failed", 1);
        }

        return message;
    }

    /**
     * With clear set, removes this device from a copy of the id set, because sets returned by
     * getStringSet must not be modified. It then resets the count to the set's size and removes
     * the device's message set.
     */
    private void resolveCache(boolean clear) {
        SharedPreferences sp = CIApplication.instance(mContext).getUserPreferences();
        SharedPreferences.Editor editor = sp.edit();
        int eventRecordCount = sp.getInt(KEY_EVENT_RECORD_COUNT, 0);
        Set<String> ids = sp.getStringSet(KEY_EVENT_RECORD_IDS, null);
        if (clear) {
            boolean exist = ids != null && ids.contains(mDeviceId);
            // delete current messages
            if (exist) {
                ids = new HashSet<>(ids);
                ids.remove(mDeviceId);
                editor.putStringSet(KEY_EVENT_RECORD_IDS, ids);
            }
        }
        // sync event record count.
        if (eventRecordCount != ids.size()) {
            editor.putInt(KEY_EVENT_RECORD_COUNT, ids.size());
        }
        if (clear) {
            editor.remove(PREFIX_KEY_EVENT_RECORD_DESC + mDeviceId);
        }
        editor.apply();
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getPirMessageCount() {
        return mPirMessages.size();
    }

    public PushMessageParser.EventMessage getPirMessageAt(int index) {
        return mPirMessages.get(index);
    }

    public int getMotionMessageCount() {
        return mMotionMessages.size();
    }

    public PushMessageParser.EventMessage getMotionMessageAt(int index) {
        return mMotionMessages.get(index);
    }

    /**
     * Appends to the list for the message's type and drops from the head until at most
     * MAX_RECORD_COUNT remain. Both lists then replace the stored set. Other types throw
     * before anything is stored.
     */
    public void addMessage(PushMessageParser.EventMessage message) {
        // Resolve in memory cache.
        if (message.type == PushMessageParser.Type.EVENT_PIR) {
            mPirMessages.add(message);
            while (mPirMessages.size() > MAX_RECORD_COUNT) {
                mPirMessages.removeFirst();
            }
        } else if (message.type == PushMessageParser.Type.EVENT_MOTION) {
            mMotionMessages.add(message);
            while (mMotionMessages.size() > MAX_RECORD_COUNT) {
                mMotionMessages.removeFirst();
            }
        } else {
            throw new IllegalArgumentException();
        }

        // Resolve preference cache.
        SharedPreferences sp = CIApplication.instance(mContext).getUserPreferences();
        SharedPreferences.Editor editor = sp.edit();
        // A missing stored set marks this device's first record, so the device joins the id set
        // and the count follows it, e.g. ids {a, b} plus c gives 3.
        Set<String> preferenceMessages = sp.getStringSet(PREFIX_KEY_EVENT_RECORD_DESC + mDeviceId, null);
        if (preferenceMessages == null) {
            preferenceMessages = new HashSet<>();
            Set<String> ids = sp.getStringSet(KEY_EVENT_RECORD_IDS, null);
            if (ids == null) {
                ids = new HashSet<>();
            } else {
                // Work on a copy of the set returned by the preferences.
                ids = new HashSet<>(ids);
            }
            ids.add(mDeviceId);
            editor.putInt(KEY_EVENT_RECORD_COUNT, ids.size()).putStringSet(KEY_EVENT_RECORD_IDS, ids);
        } else {
            // A new set, so messages trimmed from the lists above leave the stored set too.
            preferenceMessages = new HashSet<>();
        }
        // The stored set is rewritten from both lists, and identical type/start pairs collapse
        // into one entry.
        for (PushMessageParser.EventMessage msg : mPirMessages) {
            preferenceMessages.add(encapsulateMessage(msg));
        }
        for (PushMessageParser.EventMessage msg : mMotionMessages) {
            preferenceMessages.add(encapsulateMessage(msg));
        }
        // apply commits asynchronously; the in-memory lists already hold the change.
        editor.putStringSet(PREFIX_KEY_EVENT_RECORD_DESC + mDeviceId, preferenceMessages).apply();
    }

    public void clearMessage() {
        // When both lists are already empty, the preferences are left untouched.
        boolean cached = mPirMessages.size() != 0 || mMotionMessages.size() != 0;
        mPirMessages.clear();
        mMotionMessages.clear();

        if (cached) {
            SharedPreferences sp = CIApplication.instance(mContext).getUserPreferences();
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(PREFIX_KEY_EVENT_RECORD_DESC + mDeviceId);
            Set<String> ids = sp.getStringSet(KEY_EVENT_RECORD_IDS, null);
            if (ids != null) {
                ids = new HashSet<>(ids);
                ids.remove(mDeviceId);
                // The copy is written back together with its new size, keeping the count in step
                // with the id set.
                editor.putStringSet(KEY_EVENT_RECORD_IDS, ids).putInt(KEY_EVENT_RECORD_COUNT, ids.size());
            }
            editor.apply();
        }
    }
}
