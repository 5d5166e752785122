/*
 * Converts content groups to and from Bundles under the fixed keys store, id, parent, name,
 * premium and contents, so that a group can travel as an intent extra. Lists of groups travel as
 * arrays of such Bundles.
 */
package com.quanetia.zenvito.library.android

import android.os.Bundle
import com.quanetia.zenvito.shared.model.TCContentGroup

/**
 * Content groups to and from intent extras.
 */
object TCBundle {

    @JvmStatic
    fun contentGroupAsExtra(group: TCContentGroup?): Bundle? = group?.let {
        Bundle().apply {
            putInt("store", it.storeType)
            putInt("id", it.groupID)
            putInt("parent", it.parentID)
            putString("name", it.name)
            putBoolean("premium", it.isPremium)
            putIntArray("contents", it.contentIDs)
        }
    }

    @JvmStatic
    fun contentGroupsAsExtra(groups: List<TCContentGroup>?): Array<Bundle>? =
        groups?.mapNotNull { contentGroupAsExtra(it) }?.toTypedArray()

    @JvmStatic
    fun getContentGroup(extra: Bundle?): TCContentGroup? = extra?.let {
        TCContentGroup(it.getInt("store"), it.getInt("id"), it.getInt("parent"), it.getString("name"),
            it.getBoolean("premium"), it.getIntArray("contents"))
    }

    /**
     * Entries that are not Bundles become null through the safe cast and are dropped. A missing
     * array gives null rather than an empty list.
     */
    @JvmStatic
    fun getContentGroups(data: Bundle, key: String): List<TCContentGroup>? =
        data.getParcelableArray(key)?.mapNotNull { getContentGroup(it as? Bundle) }
}
