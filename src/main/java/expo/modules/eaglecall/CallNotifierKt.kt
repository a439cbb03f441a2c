/*
 * Declares the intent extra keys shared by the intents CallNotifier builds and those CallActions
 * and DeclineReceiver read, plus the ringtone audio attributes given to the ringing channel.
 */
@file:JvmName("CallNotifierKt")

package expo.modules.eaglecall

import android.media.AudioAttributes

const val EXTRA_ACTION = "eagle_call_action"

const val EXTRA_CALL_ID = "eagle_call_id"

const val EXTRA_DATA = "eagle_call_data"

const val EXTRA_URL = "eagle_call_url"

const val EXTRA_KEY = "eagle_call_key"

const val EXTRA_TOKEN = "eagle_call_token"

internal val RING_ATTRS =
    AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
