/*
 * Opens a store details page for registered app ids and passes store open and close events to
 * suspend callbacks. addStore returns a list index, which the other calls take as the store id.
 * registerStoreEventHandler starts a collector on that store's event flow. showStore starts the
 * market intent and emits OPENED, then emits CLOSED after the container goes inactive and then
 * active again.
 */
package jp.obvanex.sdk.android.v2.banner.container

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.obvanex.sdk.android.v2.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

class StoreManager(private val context: Context, private val coroutineScope: CoroutineScope) {
    private val stores: MutableList<Store> = mutableListOf()
    private val eventHandlers = ConcurrentHashMap<String, suspend (Any?)->Unit>()

    private data class Store(
        val appId: String,
        val events: MutableSharedFlow<StoreEvent> = MutableSharedFlow(),
    )

    enum class StoreEvent {
        OPENED,
        CLOSED,
    }

    /**
     * Ids are list positions: the first store gets 0 and the second gets 1.
     */
    fun addStore(appId: String): Int {
        stores.add(Store(appId))
        return stores.size - 1
    }

    fun registerStoreEventHandler(storeId: Int, eventbackId: String, event: StoreEvent, callback: suspend (Any?)->Unit) {
        if (storeId in stores.indices) {
            val store = stores[storeId]
            // A key such as "0-OPENED-a" maps to one callback. Every collector with the same key
            // calls whichever callback the map holds at that moment.
            val handlerKey = "$storeId-$event-$eventbackId"
            eventHandlers[handlerKey] = callback
            coroutineScope.launch {
                // MutableSharedFlow() has no replay, so this collector never sees events emitted
                // before it subscribes.
                store.events.collect { storeEvent ->
                    if (storeEvent == event) eventHandlers[handlerKey]?.invoke(storeEvent)
                }
            }
        } else {
            Logger.error("Invalid store ID: $storeId")
        }
    }

    internal fun showStore(storeId: Int, adContainer: AdContainer) {
        if (storeId in stores.indices) {
            val store = stores[storeId]
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${store.appId}"))
            // The flag is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The store counts as closed once the container goes inactive and becomes active again
            val closeWatcher = coroutineScope.launch {
                adContainer._active.first { !it }
                adContainer._active.first { it }
                store.events.emit(StoreEvent.CLOSED)
            }

            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No store app: nothing opens, so nothing will close either.
                closeWatcher.cancel()
                Logger.error("No store app for: ${store.appId}")
                return
            }
            // OPENED is sent only after startActivity succeeds. With no buffer, emit suspends
            // until every collector has received the event.
            coroutineScope.launch {
                store.events.emit(StoreEvent.OPENED)
            }
        } else {
            Logger.error("Invalid store ID: $storeId")
        }
    }
}
