package com.nordatra.baiducam.push;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Used to parse JSON formatter message into {@link Message} subclass object.
 */
public final class PushMessageParser {

    private static final String KEY_MSG_TYPE = "msg_type";
    private static final String KEY_VERSION = "version";
    private static final String KEY_THUMBNAIL = "thumbnail";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_UTC = "utc";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Parse a single String which represent JSON formatter message into Message object.
     *
     * @param msg JSON formatter String.
     * @return Message object which is the subclass of {@link Message},
     * if the passed String is not a standard message, {@link java.text.ParseException}
     * will be raised.
     * @throws java.text.ParseException to indicate a parse error.
     */
    public static Message parse(String msg) throws ParseException {
        // The do/while(false) lets every failure break out to the single ParseException at the
        // end.
        JSONTokener jsonTokener = new JSONTokener(msg);
        do {
            Object object;
            try {
                // Only the first JSON value is read; any text after it is ignored.
                object = jsonTokener.nextValue();
            } catch (Exception e) {
                break;
            }
            // Resolve JSONObject
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;

                // message type must be a String.
                String type;
                try {
                    type = jsonObject.getString(KEY_MSG_TYPE);
                } catch (JSONException e) {
                    break;
                }

                // Verify message type.
                Type msgType = null;
                // Matches the wire names "event_pir" and "event_motion" from Type.toString(), not
                // the enum constant names. An unknown type fails the parse.
                for (Type aType : Type.values()) {
                    if (aType.toString().equals(type)) {
                        msgType = aType;
                        break;
                    }
                }
                if (msgType == null) {
                    break;
                }

                // version is optional, perhaps don't exist.
                String version = "1.0";
                try {
                    version = jsonObject.getString(KEY_VERSION);
                } catch (JSONException ignore) {
                }
                // Every accepted type builds an EventMessage, so callers may cast the result to
                // it.
                Message message = new EventMessage(msgType); // Here only handle event message.
                message.version = version;
                try {
                    // A missing event field raises JSONException here, which fails the whole
                    // parse.
                    message.parse(jsonObject);
                    return message;
                } catch (JSONException ignore) {
                }
            }
        } while (false);
        // Reached for unreadable JSON, a non-object root, a missing or unknown type, or missing
        // event fields.
        throw new ParseException("Parse message failed.", -1);
    }

    /**
     * Indicates the message type represented by {@link Message} subclass.
     */
    public enum Type {
        /**
         * Represent a {@link EventMessage}
         * which is parsed from JSON message that carrying PIR event.
         */
        EVENT_PIR("event_pir"),
        /**
         * Represent a {@link EventMessage}
         * which is parsed from JSON message that carrying motion event.
         */
        EVENT_MOTION("event_motion");
        private String mString;

        /**
         * The string is the msg_type value that parse matches against.
         */
        private Type(String str) {
            mString = str;
        }

        @Override
        public String toString() {
            return mString;
        }
    }

    /**
     * Message holder for push service.
     */
    public static abstract class Message implements Parcelable {

        /**
         * Resolve the message from {@link android.os.Parcel}.
         */
        public static final Creator<Message> CREATOR = new Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };
        /**
         * The version of message.
         */
        public String version;
        /**
         * The type of message, {@link Type}.
         */
        public Type type;

        /**
         * Default public constructor.
         */
        public Message() {
        }

        /**
         * Construct the instance from JSON message.
         *
         * @param jsonObject JSONObject parsed from push message.
         * @throws org.json.JSONException             JSON format error.
         * @throws java.text.ParseException Entity parse failed.
         */
        protected abstract void parse(JSONObject jsonObject) throws JSONException, ParseException;

        /**
         * Construct the instance from a {@link Parcel} instance.
         *
         * @param parcel {@link Parcel} instance.
         */
        protected Message(Parcel parcel) {
            // Read order must match writeToParcel: version, then type.
            this.version = parcel.readString();
            // Type travels as a Serializable, and enums serialize by constant name.
            this.type = (Type) parcel.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.version);
            dest.writeSerializable(this.type);
        }
    }

    /**
     * Represent the PIR or motion event message, parsed from JSON message.
     */
    public static class EventMessage extends Message {

        /**
         * Used when an EventMessage is read back from intent extras.
         */
        public static final Parcelable.Creator<EventMessage> CREATOR =
                new Parcelable.Creator<EventMessage>() {
                    @Override
                    public EventMessage createFromParcel(Parcel parcel) {
                        return new EventMessage(parcel);
                    }

                    @Override
                    public EventMessage[] newArray(int size) {
                        return new EventMessage[size];
                    }
                };
        /**
         * The thumbnail path of event picture.
         */
        public String thumbnailPath;
        /**
         * The description of event.
         */
        public String description;
        /**
         * The start time of the event, read from the "utc" field.
         */
        public long startTime;
        /**
         * Destination device.
         */
        public String deviceId;

        /**
         * Construct an empty event message of the given type.
         */
        public EventMessage(Type type) {
            this.type = type;
        }

        @Override
        protected void parse(JSONObject jsonObject) throws JSONException, ParseException {
            // All four keys are required; any missing key throws JSONException and parse rejects
            // the message.
            this.deviceId = jsonObject.getString(KEY_DEVICE_ID);
            this.description = jsonObject.getString(KEY_DESCRIPTION);
            this.startTime = jsonObject.getLong(KEY_UTC);
            this.thumbnailPath = jsonObject.getString(KEY_THUMBNAIL);
        }

        /**
         * Fields are read after the base class's, in exactly the order writeToParcel writes them.
         */
        protected EventMessage(Parcel parcel) {
            super(parcel);
            this.deviceId = parcel.readString();
            this.description = parcel.readString();
            this.startTime = parcel.readLong();
            this.thumbnailPath = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.deviceId);
            dest.writeString(this.description);
            dest.writeLong(this.startTime);
            dest.writeString(this.thumbnailPath);
        }
    }
}
