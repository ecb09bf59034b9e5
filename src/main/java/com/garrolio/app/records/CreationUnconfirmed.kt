package com.garrolio.app.records

/** À ne jamais réessayer automatiquement : l'objet peut déjà exister. */
class CreationUnconfirmed(val createdId: String? = null) : Exception()
