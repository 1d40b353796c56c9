package items

import app.model.CloseReason

/** A conversation event handed to the host, with the reason it closed (null while open). */
class Item(val closeReason: CloseReason?)
