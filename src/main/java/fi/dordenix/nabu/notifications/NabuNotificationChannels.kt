/*
 * Creates two notification channels on Android O and later, general and birthday, each with its
 * own raw sound resource and vibration. ensure can be called repeatedly, because re-creating an
 * existing channel ID only updates its name and description. Sound, vibration and importance keep
 * the values from the first creation.
 */
package fi.dordenix.nabu.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import fi.dordenix.nabu.R

object NabuNotificationChannels {
    /**
     * A channel's sound and importance cannot be changed once it exists, so different settings
     * need a new ID.
     */
    const val CHANNEL_ID_GENERAL = "nabu_general_v1"
    const val CHANNEL_ID_BIRTHDAY = "nabu_birthday_v1"

    fun ensure(context: Context) {
        // Channels do not exist below API 26, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val generalSound = rawSoundUri(context, R.raw.nabu_notification)
        val generalChannel = NotificationChannel(
            CHANNEL_ID_GENERAL,
            "Nabu notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "General notifications from Nabu"
            setSound(generalSound, audioAttrs)
            enableVibration(true)
        }

        val birthdaySound = rawSoundUri(context, R.raw.birthday_clip)
        val birthdayChannel = NotificationChannel(
            CHANNEL_ID_BIRTHDAY,
            "Birthday notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Birthday notifications from Nabu"
            setSound(birthdaySound, audioAttrs)
            enableVibration(true)
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(generalChannel)
        nm.createNotificationChannel(birthdayChannel)
    }

    private fun rawSoundUri(context: Context, resId: Int): Uri {
        return Uri.parse("android.resource://${context.packageName}/$resId")
    }
}
