// Stand-in for androidx.core's NotificationCompat: the builder and call style over the platform's
// Notification.Builder and Notification.CallStyle.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri

object NotificationCompat {
    const val CATEGORY_CALL = Notification.CATEGORY_CALL
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    abstract class Style {
        abstract fun platform(): Notification.Style
    }

    class CallStyle private constructor(
        private val person: Person,
        private val hangUp: PendingIntent,
        private val answer: PendingIntent,
    ) : Style() {
        /**
         * This always uses the platform CallStyle, which exists from API 31 only; androidx's
         * CallStyle also builds the call actions itself on older levels.
         */
        override fun platform(): Notification.Style =
            Notification.CallStyle.forIncomingCall(person.platform, hangUp, answer)

        companion object {
            @JvmStatic
            fun forIncomingCall(person: Person, declineIntent: PendingIntent, answerIntent: PendingIntent) =
                CallStyle(person, declineIntent, answerIntent)
        }
    }

    @Suppress("DEPRECATION")
    class Builder(context: Context, channelId: String) {
        /**
         * Uses the platform channel constructor, which needs API 26; androidx's builder also works
         * below it, where the channel is ignored.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setColor(color: Int) = apply { builder.setColor(color) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) =
            apply { builder.setFullScreenIntent(intent, highPriority) }
        fun setTimeoutAfter(durationMs: Long) = apply { builder.setTimeoutAfter(durationMs) }
        fun setSound(sound: Uri?) = apply { builder.setSound(sound) }
        fun setStyle(style: Style?) = apply { builder.setStyle(style?.platform()) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }
        fun setUsesChronometer(uses: Boolean) = apply { builder.setUsesChronometer(uses) }
        fun setShowWhen(show: Boolean) = apply { builder.setShowWhen(show) }
        fun setWhen(time: Long) = apply { builder.setWhen(time) }
        fun build(): Notification = builder.build()
    }
}
