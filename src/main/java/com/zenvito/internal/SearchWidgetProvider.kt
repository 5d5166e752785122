/*
 * Refreshes every placed instance of the search widget so that tapping its box, button or title
 * opens the app's "tc-dictionary" search deep link. One PendingIntent is built for each update and
 * attached to all three views of every instance.
 */
package com.zenvito.internal

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

class SearchWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // There may be multiple widgets active, so update all of them
        val componentName = ComponentName(context, SearchWidgetProvider::class.java)
        // The ids are fetched again instead of relying on appWidgetIds, so every instance is
        // refreshed even when the update targets only some of them.
        val allWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

        // Setup search intent
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("tc-dictionary://?action=search"))
        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses the same PendingIntent across
        // updates, and FLAG_IMMUTABLE is required when targeting Android 12 or later.
        var pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        for (widgetId in allWidgetIds) {
            // Build the layout as RemoteViews from search_widget.xml
            val remoteViews = RemoteViews(context.packageName, R.layout.search_widget)

            // Assign the search function to the search box and buttons
            remoteViews.setOnClickPendingIntent(R.id.search_box, pendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.search_button, pendingIntent)
            remoteViews.setOnClickPendingIntent(R.id.search_title, pendingIntent)

            // Each instance gets its own RemoteViews, and replacing the layout wholesale discards
            // any views set earlier.
            appWidgetManager.updateAppWidget(widgetId, remoteViews)
        }
    }
}
