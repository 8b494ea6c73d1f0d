/*
 * Builds and posts an Android notification from a Push. showNotification reads the color and icon
 * ids from manifest metadata and prepares a builder: a channel on Android O and later, or
 * per-notification sound, vibration and lights below it. It then downloads the icon and image,
 * picks a built-in style or a custom RemoteViews layout, wires up to two buttons, and posts the
 * notification unless the push is silent. When animation frames were fetched, a background thread
 * keeps reposting it with the next frame. context, log, pm, appInfo, smallIcon and largeIcon are
 * filled only by showNotification and read by the layout helpers and getIntent, so those helpers
 * see nulls if called before it.
 */
package com.oblazo.android.push.models

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.oblazo.android.R
import com.oblazo.android.commons.models.CoreAction
import com.oblazo.android.commons.models.Layout
import com.oblazo.android.commons.models.LayoutBasic
import com.oblazo.android.commons.utils.AppUtils
import com.oblazo.android.commons.utils.CorePreferenceUtils
import com.oblazo.android.commons.utils.IntentUtils
import com.oblazo.android.commons.utils.Log
import com.oblazo.android.push.HiddenActivity
import com.oblazo.android.push.services.StatisticService
import com.oblazo.android.push.utils.GifDecoder
import com.oblazo.android.push.utils.ImageUtils
import com.oblazo.android.push.utils.PushPreferenceUtils

import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.ArrayList

open class PushNotification(val push: Push) {
    private var pm: PackageManager? = null
    private var appInfo: ApplicationInfo? = null
    private var builder: NotificationCompat.Builder? = null
    /**
     * Set only by showNotification. getIntent returns null while it is still null.
     */
    private var context: Context? = null
    private var log: Log? = null
    /**
     * Resource ids read from the metadata keys oblazo.color and oblazo.icon. Zero means the key
     * was absent, and the default color or launcher icon is used.
     */
    private var colorManifest = 0
    private var iconManifest = 0
    /**
     * Tinted bitmap drawn into the custom layouts. The builder itself takes the icon's resource id
     * instead.
     */
    private var smallIcon: Bitmap? = null
    /**
     * Downloaded from push.icon and reused by BigPictureStyle, the custom layouts and each
     * animation frame in updateImage.
     */
    private var largeIcon: Bitmap? = null

    private var channelName: String? = null
    private var silentChannelName: String? = null

    /**
     * Runs every download on the calling thread, so posting waits for the icon, the image and all
     * frames. Any exception after setup is logged and swallowed, so the caller never learns that
     * nothing was shown.
     */
    @Suppress("DEPRECATION")
    open fun showNotification(context: Context) {
        this.context = context
        log = Log(TAG, context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        try {
            pm = context.packageManager
            // Failures here are only logged. The method goes on with colorManifest and
            // iconManifest at 0, which selects the default resources.
            appInfo = pm?.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = AppUtils.getAppMetada(context)
            if (bundle != null) {
                colorManifest = bundle.getInt("oblazo.color")
                iconManifest = bundle.getInt("oblazo.icon")
            }
        } catch (e: PackageManager.NameNotFoundException) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " showNotification: " + e.localizedMessage)?.writeLog()
        } catch (e: NullPointerException) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " showNotification: " + e.localizedMessage)?.writeLog()
        }
        try {
            // Android versions without channels take sound, vibration and lights from the builder.
            // On O and later the channel created below supplies them instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder = NotificationCompat.Builder(context, "")
                val soundUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                builder?.setSound(soundUri)
                builder?.setVibrate(longArrayOf(100, 300))
                builder?.setLights(Color.GREEN, 300, 100)
            } else {
                // createChannel returns a channel whose id is always "default", so every push
                // shares that channel. The builder is bound to that id.
                createChannel().also {
                    if (it != null) {
                        nm.createNotificationChannel(it)
                        builder = NotificationCompat.Builder(context, it.id).apply {
                            setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        }
                    }
                }
            }
            // The color is also kept as text, because tintBitmap and Color.parseColor in the
            // layout helpers take a string.
            var color = context.resources.getString(R.color.colorNotificationDefault)
            builder?.color = ContextCompat.getColor(context, R.color.colorNotificationDefault)

            // If the manifest color id does not resolve, the default color set just above stays in
            // place and the error is logged.
            if (colorManifest != 0) try {
                color = context.resources.getString(colorManifest)
                builder?.color = ContextCompat.getColor(context, colorManifest)
            } catch (e: Resources.NotFoundException) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " showNotification: " + e.localizedMessage)?.writeLog()
            }
            // tiny icon
            if (iconManifest != 0) {
                smallIcon = ImageUtils.getBitmap(context, iconManifest, color)
                builder?.setSmallIcon(iconManifest)
            } else {
                smallIcon = ImageUtils.tintBitmap(
                    BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_foreground),
                    color
                )
                builder?.setSmallIcon(R.mipmap.ic_launcher_foreground)
            }
            //icon
            if (push.icon != null) {
                largeIcon = getImage(push.icon)
            }
            largeIcon?.let {
                builder?.setLargeIcon(it)
            }
            // title
            builder?.setContentTitle(push.title)
			//body
			builder?.setContentText(push.body)
            //click action
            val action = push.action
            // autoCancel follows action.destroy. A body tap intent, with request slot 0, is
            // attached only when destroy is true, so with destroy false tapping the body opens
            // nothing.
            if (action != null) {
                builder?.setAutoCancel(action.destroy)
                if (action.destroy) {
                    builder?.setContentIntent(getIntent(action, 0))
                }
            }
            //buttons
            val buttons = push.buttons
            // Only the first two buttons are used, with slots 1 and 2. Any further buttons are
            // ignored. The 0 means the actions have no icon.
            if (!buttons.isNullOrEmpty()) {
                builder?.addAction(NotificationCompat.Action.Builder(0, buttons[0].label, getIntent(buttons[0].action, 1)).build())
                if (buttons.size > 1) {
                    builder?.addAction(NotificationCompat.Action.Builder(0, buttons[1].label, getIntent(buttons[1].action, 2)).build())
                }
            }

            val contentImage = if (push.image != null) getImage(push.image) else null

            // With an image, the basic layout preference first sets the collapsed view or a
            // BigPictureStyle. Then push.layout may override it. For example, basic custom plus
            // half_width gives customBasic's view, which customHalfWidth then replaces. Basic
            // custom with any other layout adds setImageComposition's expanded view.
            if (contentImage != null) {
				val layoutBasic = PushPreferenceUtils.getLayoutBasic(context)
                if (layoutBasic == LayoutBasic.custom) {
                    customBasic(builder, color)
                } else {
                    builder?.setStyle(
                        NotificationCompat.BigPictureStyle().bigPicture(contentImage).setSummaryText(push.body)
                            .bigLargeIcon(largeIcon)
                    )
                }
            	if (push.layout == Layout.half_width) {
                    customHalfWidth(builder, color, contentImage)
				} else if (push.layout == Layout.full_width) {
                    customFullWidth(builder, contentImage)
				} else if (push.layout == Layout.custom || layoutBasic == LayoutBasic.custom) {
                    setImageComposition(builder, contentImage, color)
				}
			} else {
                // Without an image, the body is shown as expandable long text.
                builder?.setStyle(NotificationCompat.BigTextStyle().bigText(push.body))
			}

            // Fetched whether or not there is a content image. A null or empty result means no
            // animation.
            val gif = getGif(push.gif)
            builder?.priority = NotificationCompat.PRIORITY_MAX
            // A push that is not disposable becomes ongoing, so the user cannot swipe it away.
            if (!push.isDisposable) {
                builder?.setOngoing(true)
            }

            // A silent push is built but never posted, and no animation starts for it.
            if (!push.silent) {
                nm.notify(push.id, builder?.build())
                if (!gif.isNullOrEmpty()) {
                    startGif(nm, builder, gif)
                }
            }
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " showNotification: " + e.localizedMessage)?.writeLog()
        }
    }

    /**
     * Builds the expanded custom view. It copies the header look with the small icon, the app
     * label in the accent color, a relative timestamp and a tinted arrow, then adds title, body,
     * optional large icon, the image and up to two buttons. color must parse with
     * Color.parseColor, for example "#FF2196F3". An unparsable string throws, and the exception is
     * only logged.
     */
    fun setImageComposition(builder: NotificationCompat.Builder?, image: Bitmap?, color: String?) {
        try {
            val contentView = RemoteViews(context?.packageName, R.layout.notification_custom_big_content)
            smallIcon?.let { contentView.setImageViewBitmap(R.id.small_icon, it) }

            appInfo?.let {
                contentView.setTextViewText(R.id.app_name, pm?.getApplicationLabel(it))
            }
            contentView.setTextColor(R.id.app_name, Color.parseColor(color))
            // These two methods are called by name on the view with id time, so that view's class
            // must have setShowRelativeTime and setTime.
            contentView.setBoolean(R.id.time, "setShowRelativeTime", true)
            contentView.setLong(R.id.time, "setTime", System.currentTimeMillis())

            ImageUtils.tintBitmap(BitmapFactory.decodeResource(context?.resources, R.drawable.ic_arrow_up), color)?.let {
                contentView.setImageViewBitmap(R.id.arrow, it)
            }

            contentView.setTextViewText(R.id.title, push.title)
            contentView.setTextViewText(R.id.body, push.body)

            largeIcon?.let {
                contentView.setImageViewBitmap(R.id.large_icon, it)
                // The icon container is made visible only when a large icon was downloaded.
                contentView.setViewVisibility(R.id.icon_content, View.VISIBLE)
            }
            contentView.setImageViewBitmap(R.id.image, image)

            builder?.setCustomBigContentView(contentView)
            // This empty BigPictureStyle replaces the picture style that showNotification may have
            // set just before.
            builder?.setStyle(NotificationCompat.BigPictureStyle())

            val buttons = push.buttons
            if (!buttons.isNullOrEmpty()) {
                contentView.setViewVisibility(R.id.buttons_content, View.VISIBLE)

                // These buttons reuse the same request slots 1 and 2 as the builder actions, so
                // both paths resolve to the same PendingIntents.
                contentView.setViewVisibility(R.id.button1, View.VISIBLE)
                contentView.setTextViewText(R.id.text_button1, buttons[0].label)
                contentView.setTextColor(R.id.text_button1, Color.parseColor(color))
                contentView.setOnClickPendingIntent(R.id.button1, getIntent(buttons[0].action, 1))
                if (buttons.size > 1) {
                    contentView.setViewVisibility(R.id.button2, View.VISIBLE)
                    contentView.setTextViewText(R.id.text_button2, buttons[1].label)
                    contentView.setTextColor(R.id.text_button2, Color.parseColor(color))
                    contentView.setOnClickPendingIntent(R.id.button2, getIntent(buttons[1].action, 2))
                }
            }

        } catch (e: Exception) {
            log!!.e(PushErrorCode.PUSH_RECEPTION_ERROR + "setImageComposition: " + e.localizedMessage).writeLog()
        }
    }

    /**
     * Collapsed and heads-up views show only the image. This layout gets no title, body or header
     * from here.
     */
    fun customFullWidth(builder: NotificationCompat.Builder?, image: Bitmap?) {
        try {
            val contentView = RemoteViews(context?.packageName, R.layout.notification_custom_full_width)
            image?.let {
                contentView.setImageViewBitmap(R.id.image, it)
            }
            builder?.setCustomContentView(contentView)
            builder?.setCustomHeadsUpContentView(contentView)
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "customFullWidth: " + e.localizedMessage)?.writeLog()
        }
    }

    /**
     * Like customBasic, but the collapsed view also shows the image. The up-arrow drawable is
     * tinted and then turned 180 degrees so that it points down.
     */
    protected fun customHalfWidth(builder: NotificationCompat.Builder?, color: String?, image: Bitmap?) {
        try {
            val contentView = RemoteViews(context?.packageName, R.layout.notification_custom_half_width)
            smallIcon?.let { contentView.setImageViewBitmap(R.id.small_icon, it) }

            appInfo?.let {
                contentView.setTextViewText(R.id.app_name, pm?.getApplicationLabel(it))
            }
            contentView.setTextColor(R.id.app_name, Color.parseColor(color))
            contentView.setBoolean(R.id.time, "setShowRelativeTime", true)
            contentView.setLong(R.id.time, "setTime", System.currentTimeMillis())

            val originalBitmap = ImageUtils.tintBitmap(BitmapFactory.decodeResource(context?.resources, R.drawable.ic_arrow_up), color)
            val matrix = Matrix().apply {
                postRotate(180f)
            }
            // The final true filters the bitmap while the matrix rotates it.
            Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)?.let {
                contentView.setImageViewBitmap(R.id.arrow, it)
            }

            contentView.setTextViewText(R.id.title, push.title)
            contentView.setTextViewText(R.id.body, push.body)

            image?.let {
                contentView.setImageViewBitmap(R.id.image, it)
            }

            builder?.setCustomContentView(contentView)
            builder?.setCustomHeadsUpContentView(contentView)
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "customHalfWidth: " + e.localizedMessage)?.writeLog()
        }
    }

    /**
     * Collapsed and heads-up view with header, title, body and optional large icon, but no content
     * image.
     */
    protected fun customBasic(builder: NotificationCompat.Builder?, color: String?) {
        try {
            val contentView = RemoteViews(context?.packageName, R.layout.notification_custom_base)
            smallIcon?.let { contentView.setImageViewBitmap(R.id.small_icon, it) }
            appInfo?.let {
                contentView.setTextViewText(R.id.app_name, pm?.getApplicationLabel(it))
            }
            contentView.setTextColor(R.id.app_name, Color.parseColor(color))
            contentView.setBoolean(R.id.time, "setShowRelativeTime", true)
            contentView.setLong(R.id.time, "setTime", System.currentTimeMillis())

            val originalBitmap = ImageUtils.tintBitmap(BitmapFactory.decodeResource(context?.resources, R.drawable.ic_arrow_up), color)
            val matrix = Matrix().apply {
                postRotate(180f)
            }
            Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.width, originalBitmap.height, matrix, true)?.let {
                contentView.setImageViewBitmap(R.id.arrow, it)
            }
            contentView.setTextViewText(R.id.title, push.title)
            contentView.setTextViewText(R.id.body, push.body)

            largeIcon?.let {
                contentView.setImageViewBitmap(R.id.large_icon, it)
                contentView.setViewVisibility(R.id.icon_content, View.VISIBLE)
            }
            builder?.setCustomContentView(contentView)
            builder?.setCustomHeadsUpContentView(contentView)
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "customBasic: " + e.localizedMessage)?.writeLog()
        }
    }

    /**
     * Starts a background thread that cycles the frames into the already-posted notification every
     * 2000 ms. With 3 frames it shows 0, 1, 2, 0 and so on, one full cycle every 6 s. Sound,
     * vibration and lights are cleared and onlyAlertOnce is set first, so the reposts do not alert
     * again. The thread mutates the same builder as the caller.
     */
    protected fun startGif(notificationManager: NotificationManager, builder: NotificationCompat.Builder?, gif: Array<Bitmap?>) {
        val t = Thread {
            try {
                var index = 0
                val gifCount = gif.size
                builder?.setSound(null)
                builder?.setVibrate(longArrayOf())
                builder?.setLights(Color.TRANSPARENT, 0, 0)
                builder?.setOnlyAlertOnce(true)
                var posted = false
                do {
                    // stop once this notification is no longer active, as when the user dismissed
                    // it; the check starts after the first frame is posted, since a post may not
                    // be listed at once
                    val activeNotifications = notificationManager.activeNotifications
                    // The loop ends only when the notification id no longer appears among active
                    // notifications.
                    if (posted && activeNotifications.none { it.id == push.id }) break
                    // Wraps the frame index back to 0 after the last frame.
                    if (index >= gifCount) {
                        index = 0
                    }
                    updateImage(builder, gif[index])
                    notificationManager.notify(push.id, builder?.build())
                    posted = true
                    index++
                    try {
                        Thread.sleep(2000)
                    } catch (e: InterruptedException) {
                        // An interrupt is only logged and the loop keeps running, so interrupting
                        // the thread does not stop the animation.
                        log?.d("Gif -> sleep failure")?.writeLog()
                    }
                } while (true)
            } catch (e: Exception) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "startGif: " + e.localizedMessage)?.writeLog()
            }
        }
        t.start()
    }

    /**
     * Replaces the style with a picture style holding this frame. When setImageComposition
     * supplied a custom expanded view, it also updates that view's image slot. A null frame is
     * passed through as it is.
     */
    protected fun updateImage(builder: NotificationCompat.Builder?, image: Bitmap?) {
        try {
            builder?.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(largeIcon))
            builder?.bigContentView?.setImageViewBitmap(R.id.image, image)
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "updateImage: " + e.localizedMessage)?.writeLog()
        }
    }

    /**
     * Blocking download and decode. The stream is closed by use. Every failure is logged and
     * yields null, and a stream that does not decode also gives null from decodeStream.
     */
    protected fun getImage(imageUrl: String?): Bitmap? {
        if (imageUrl != null) {
            try {
                val url = URL(imageUrl)
                log?.d("imageUrl: $imageUrl")?.writeLog()
                return url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: SecurityException) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " getImage SecurityException: " + e.localizedMessage)?.writeLog()
            } catch (e: FileNotFoundException) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " getImage FileNotFoundException: " + e.localizedMessage)?.writeLog()
            } catch (e: ImageDecoder.DecodeException) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " getImage DecodeException: " + e.localizedMessage)?.writeLog()
            } catch (e: Exception) {
                log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " getImage Exception: " + e.localizedMessage)?.writeLog()
            }
        }
        return null
    }


    /**
     * A single URL containing ".gif" is decoded as an animated GIF. Otherwise each URL is one
     * still frame, downloaded in order. For example, ["a.png", "b.png"] gives 2 frames, and a
     * failed download leaves a null slot. A null or empty list returns null.
     */
    protected fun getGif(gif: ArrayList<String>?): Array<Bitmap?>? {
        var bitmaps: Array<Bitmap?>? = null
        try {
            if (gif != null && gif.size > 0) {
                if (gif.size == 1 && gif[0].contains(".gif")) {
                    return decodeGif(gif[0])
                }
                bitmaps = arrayOfNulls(gif.size)
                for (i in gif.indices) {
                    bitmaps[i] = getImage(gif[i])
                }
            }
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "getGif: " + e.localizedMessage)?.writeLog()
        }
        return bitmaps
    }

    /**
     * If the URL cannot be opened, an empty array is returned, which showNotification treats as no
     * animation. If decoding fails midway, the partly filled array comes back with null in the
     * remaining slots. The stream is closed in every case.
     */
    protected fun decodeGif(url: String?): Array<Bitmap?>? {
        var bitmaps: Array<Bitmap?>? = null
        var inputStream: InputStream? = null
        try {
            inputStream = URL(url).openStream()
        } catch (e: IOException) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "decodeGif: " + e.localizedMessage)?.writeLog()
        }
        try {
            if (inputStream != null) {
                val decoder = GifDecoder()
                decoder.read(inputStream, 0)

                val n = decoder.frameCount
                bitmaps = arrayOfNulls(n)

                // The decoder is advanced once before each frame is read, and each frame gets its
                // own Bitmap slot.
                for (i in 0 until n) {
                    decoder.advance()
                    bitmaps[i] = Bitmap.createBitmap(decoder.nextFrame)
                }
            } else {
                bitmaps = arrayOfNulls(0)
            }
        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + "decodeGif: " + e.localizedMessage)?.writeLog()
        } finally {
            inputStream?.close()
        }
        return bitmaps
    }


    /**
     * Wraps the action's own intent inside an intent for HiddenActivity. That intent carries
     * statistics extras: app key, push, sending and campaign ids, and journey ids only when they
     * are nonzero. The original intent rides along as EXTRA_INTENT_ACTION. Returns null when
     * context or action is null, when the action yields no intent, or on any error.
     */
    open fun getIntent(action: PushAction?, clickedButton: Int): PendingIntent? {
        try {
            val context = this.context
            if (context != null) {
                var intentAction: Intent? = null
                if (action != null) {
                    intentAction = action.getIntent(context)
                }
                if (action != null && intentAction != null) {
                    // This writes to push.action, not to the action passed in, before the push is
                    // serialized. A call for button 1 therefore stores clickedButton 1 in
                    // push.toString().
                    push.action?.clickedButton = clickedButton
                    // Only APP and WEBVIEW actions receive the serialized push.
                    if (action.type == CoreAction.Type.APP || action.type == CoreAction.Type.WEBVIEW) {
                        intentAction.putExtra(Push.EXTRA_PUSH, push.toString())
                    }
                    val intent = Intent(context, HiddenActivity::class.java)
                    intent.putExtra(StatisticService.EXTRA_APP_KEY, CorePreferenceUtils.getAppKey(context))
                    intent.putExtra(StatisticService.EXTRA_PUSH_ID, push.id)
                    intent.putExtra(StatisticService.EXTRA_SENDING_ID, push.sendingId)
                    intent.putExtra(StatisticService.EXTRA_CAMPAIGN_ID, push.campaignId)
                    if (push.journeyStateId != 0) {
                        intent.putExtra(StatisticService.EXTRA_JOURNEY_STATE_ID, push.journeyStateId)
                    }
                    if (push.cjCurrentStateId != 0) {
                        intent.putExtra(StatisticService.EXTRA_CJ_CURRENT_STATE_ID, push.cjCurrentStateId)
                    }
                    if (push.journeyExecution != 0) {
                        intent.putExtra(StatisticService.EXTRA_JOURNEY_EXECUTION, push.journeyExecution)
                    }
                    intent.putExtra(StatisticService.EXTRA_CLICKED_BUTTON, clickedButton)
                    intent.putExtra(StatisticService.EXTRA_INTENT_ACTION, intentAction)
					val topics = action.topics
					if (!topics.isNullOrEmpty()) {
                        intent.putExtra(StatisticService.EXTRA_ACTION_TOPICS, action.topicsToString())
					}

                    val stackBuilder = TaskStackBuilder.create(context)
                    stackBuilder.addNextIntentWithParentStack(intent)

                    return if (action.destroy)
                        // The request code gives each slot its own PendingIntent. For push id 42,
                        // the body, button 1 and button 2 get 420, 421 and 422, so
                        // FLAG_UPDATE_CURRENT does not overwrite another slot's extras.
                        stackBuilder.getPendingIntent(push.id * 10 + clickedButton, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT))
                    else
                        PendingIntent.getActivity(context, 0, Intent(), IntentUtils.getPendingIntentFlags(0))
                }
            }

        } catch (e: Exception) {
            log?.e(PushErrorCode.PUSH_RECEPTION_ERROR + " getIntent: " + e.localizedMessage)?.writeLog()
        }

        return null
    }

    /**
     * Builds a new high-importance channel object on each call. The shown code always returns it,
     * never null.
     */
    @TargetApi(Build.VERSION_CODES.O)
    protected fun createChannel(): NotificationChannel? {
        // create android channel
        val androidChannel = NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH).apply {
            // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature
            enableLights(true)
            // Sets the notification light color for notifications posted to this channel, if the device supports this feature.
            lightColor = Color.WHITE
            // Sets whether notification posted to this channel should vibrate.
            enableVibration(true)
            // Sets whether notifications posted to this channel can appear as application icon badges in a Launcher.
            setShowBadge(true)
            // Sets the vibration pattern for notifications posted to this channel.
            vibrationPattern = longArrayOf(100, 300)
            // Sets the relative priority for notifications delivered on this channel.
            importance = NotificationManager.IMPORTANCE_HIGH
        }
        return androidChannel
    }

    /**
     * DEFAULT_CHANNEL_ID serves as both the channel id and its user-visible name.
     */
    companion object {
		private const val TAG = "[IND]PushNotification"
		private const val DEFAULT_CHANNEL_ID = "default"
    }
}
