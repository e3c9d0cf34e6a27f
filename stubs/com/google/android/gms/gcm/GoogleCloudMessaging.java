/*
 * Stand-in for Google Cloud Messaging (a remote push service): register gives a registration id
 * of this device and sender, and the message type is read from the intent's "message_type" extra.
 */
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context _context;

	private GoogleCloudMessaging(Context context)
	{
		_context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException
	{
		String key = _context.getPackageName() + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
