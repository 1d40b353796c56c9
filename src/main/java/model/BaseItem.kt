package model

import org.json.JSONObject
import visitor.ItemVisitor

/** An item parsed from a JSON object that a visitor handles. */
abstract class BaseItem(json: JSONObject) {
    abstract fun accept(visitor: ItemVisitor)
}
