package sde

import org.json.JSONArray

/** Engagement attributes sent with an engagement request: entry points and SDEs. */
data class SdeData(val pageId: String?, val entryPoints: JSONArray?, val sdes: JSONArray?)
